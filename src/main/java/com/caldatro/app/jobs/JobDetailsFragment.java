package com.caldatro.app.jobs;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.JobModel;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.ScheduleAdapter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Zeigt die Details eines Jobs und die je nach Jobtyp und Status möglichen Aktionen an.
 */
public class JobDetailsFragment extends BaseFragment {

    private JobModel job;
    private MainActivity mainActivity;
    private Button mainButton, secondaryButton, auxButton;
    private AlertDialog dialog;
    private String baseUrl, endpoint;
    private ScheduleAdapter shiftAdapter;
    private TextView statusLabel;
    private View rootView;
    private Call<ResponseBody> activeCall;
    private JsonObject requestBody;
    private ResponseCallback activeCallback = new ResponseCallback() {

        @Override
        public void onSuccess(Response<ResponseBody> response, String url) {
            hideProgressDialog();

            ResponseBody body = response.body();
            if (body != null) {
                try {
                    JsonObject json = AppUtils.parseJsonObject(body.string());

                    Log.d(ErrorReporter.getStepTag(), "::service: " + url + "::response: " + json.toString());

                    if (json.has("data") &&
                            json.get("data").getAsJsonObject().has("results")) {
                        showSnackBar(getString(R.string.success), "", -1,
                                R.color.green, null);
                        onBackPressed();
                    }
                } catch (IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);

                    onJsonError(AppUtils.errorJson(e.getMessage()), url);
                }
            } else {
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), url);
            }
        }

        @Override
        public void onFailure(Response<ResponseBody> response, String url) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + url + "::response: " + AppUtils.getErrorMessage(response));

            if (response.code() == 401) {
                new TokenRefresher(mainActivity, getWorkerApi(), JobDetailsFragment.this);
            } else {
                hideProgressDialog();

                String summary = AppUtils.getErrorMessage(response);
                showSnackBar(getString(R.string.error), summary, -1,
                        R.color.red, null);
                onBackPressed();
            }
        }

        @Override
        public void onJsonError(JsonObject json, String url) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + url + "::response: " + json.toString());
            String msg = json.get("error").getAsString();

            if (!"Request cancelled".equals(msg)) {
                showSnackBar(getString(R.string.error),
                        getString(R.string.connection_error), -1,
                        R.color.red, null);
            }

            onBackPressed();
        }
    };
    private ResponseCallback replyCallback = new ResponseCallback() {

        @Override
        public void onSuccess(Response<ResponseBody> response, String url) {
            hideProgressDialog();
            showSnackBar(getString(R.string.success), "", -1,
                    R.color.green, null);
            onBackPressed();
        }

        @Override
        public void onFailure(Response<ResponseBody> response, String url) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + url + "::response: " + AppUtils.getErrorMessage(response));

            if (response.code() == 401) {
                new TokenRefresher(mainActivity, getWorkerApi(), JobDetailsFragment.this);
            } else {
                hideProgressDialog();

                String summary = AppUtils.getErrorMessage(response);
                showSnackBar(getString(R.string.error), summary, -1,
                        R.color.red, null);
            }
        }

        @Override
        public void onJsonError(JsonObject json, String url) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + url + "::response: " + json.toString());
            String msg = json.get("error").getAsString();

            if (!"Request cancelled".equals(msg)) {
                showSnackBar(getString(R.string.error),
                        getString(R.string.connection_error), -1,
                        R.color.red, null);
            }
        }
    };

    /**
     * Fabrikmeethode Erstellen Sie eine neue Instanz dieses Fragments
     *
     * @return Eine neue Instanz des Fragments JobDetailsFragment.
     */
    public static JobDetailsFragment newInstance() {
        return new JobDetailsFragment();
    }

    /**
     * Ansicht für die Schichten aktualisieren
     */
    private void updateShifts() {
        shiftAdapter.addItems(job.getShifts());
    }

    /**
     * Anforderungstext mit der Job-ID aufbauen
     */
    private void buildJobIdBody() {
        requestBody = new JsonObject();
        requestBody.addProperty("id", job.getJobId());
    }

    /**
     * Sendet die Nachricht zurück, dass der Benutzer den Job zur Kenntnis genommen hat
     */
    private void sendAwareness() {
        Map<String, Object> params = new HashMap<>();
        params.put("agencyid", job.getAgencyId());
        params.put("aware", true);

        ApiRequest request = new ApiRequest(replyCallback);
        activeCall = request.getWithQueryAndToken(getWorkerApi().getAccessToken(),
                baseUrl, endpoint + "/" + job.getJobId(), params);
        executeWithProgress(activeCall);
    }

    /**
     * Grundlegende Ansichten finden
     */
    private void bindViews() {
        baseUrl = getWorkerApi().getServerUrl() + "api/mobile/";
        mainButton = rootView.findViewById(R.id.mainButton);
        secondaryButton = rootView.findViewById(R.id.secondaryButton);
        auxButton = rootView.findViewById(R.id.auxButton);
        View cardContainer = rootView.findViewById(R.id.title);
        ((TextView) cardContainer).setText(job.getJobType().getLabel());

        statusLabel = rootView.findViewById(R.id.label);
        setupStatusLabel();
        setupActionButtons();

        View cardItem = rootView.findViewById(R.id.card_item);
        // Image avatar
        cardItem.findViewById(R.id.backgroundAvatar).setVisibility(View.VISIBLE);
        cardItem.findViewById(R.id.foregroundAvatar).setVisibility(View.VISIBLE);

        // Job title
        TextView title = cardItem.findViewById(R.id.jobName);
        title.setText(job.getTitle());
        title.setTextColor(Color.WHITE);

        // Company name
        String subTitle;

        switch (job.getJobType()) {
            case JOB_ADVERT:
            case JOB_OFFER:
            case JOB_ASSIGNMENT:
                subTitle = job.getClientName();
                break;
            case JOB_OPENING:
            case JOB_APPLICATION:
                subTitle = job.getLimitedAddress();
                break;
            default:
                subTitle = "";
                break;

        }

        TextView company = cardItem.findViewById(R.id.companyName);
        company.setText(subTitle);
        company.setTextColor(Color.WHITE);

        // Pay rate
        String pay = job.getCurrency() + job.getPayRate() + "/" +
                job.getJobInstance().substring(0, 1).toLowerCase(Locale.ROOT);
        TextView hourlyRate = cardItem.findViewById(R.id.payRate);
        hourlyRate.setText(pay);
        hourlyRate.setTextColor(Color.WHITE);

        // Date
        String date = AppUtils.formatDateRange(job);
        TextView dueDate = cardItem.findViewById(R.id.date);
        dueDate.setText(date);
        dueDate.setTextColor(Color.WHITE);

        // Address
        String address = AppUtils.getJobDistance(mainActivity, job);
        TextView location = cardItem.findViewById(R.id.location);
        location.setText(address);
        location.setTextColor(Color.WHITE);

        // Time left or time waiting

        String timeRemaining = job.getJobType().equals(JobModel.JobType.JOB_OPENING) ?
                AppUtils.formatExpiresIn(job) : AppUtils.formatTimeAgo(job.getModifiedDate());

        TextView hoursLeft = cardItem.findViewById(R.id.timeRemaining);
        hoursLeft.setText(timeRemaining);

        // Description
        String text = job.getJobDescription().isEmpty() ?
                getString(R.string.this_assignment_has_no_job_description) :
                job.getJobDescription();
        TextView description = rootView.findViewById(R.id.jobDescription);
        description.setText(text);

        text = job.getShifts().size() + " " + getString(R.string.shifts);
        TextView shiftsNumber = rootView.findViewById(R.id.numberOfShifts);
        shiftsNumber.setText(text);

        RecyclerView workSchedule = rootView.findViewById(R.id.shiftList);
        workSchedule.setLayoutManager(new LinearLayoutManager(mainActivity));

        shiftAdapter = new ScheduleAdapter(mainActivity, new ArrayList<>(),
                R.layout.work_schedule);
        shiftAdapter.setOnItemClickListener(new ScheduleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
            }
        });
        shiftAdapter.setLastItemListener(position -> {
        });
        shiftAdapter.setFirstItemListener(position -> {
        });

        workSchedule.setAdapter(shiftAdapter);

        // Go back
        rootView.findViewById(R.id.backButton).setOnClickListener(view -> onBackPressed());

        auxButton.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("job", job);
            mainActivity.showScreen(ScreenId.MAP, bundle);
        });
    }

    /**
     * vollständige API-Anfrage zum Übertragen der Job-Antwort erstellen
     */
    private void submitRequest() {
        ApiRequest request = new ApiRequest(activeCallback);
        activeCall = request.postJsonWithToken(getWorkerApi().getAccessToken(),
                baseUrl, endpoint, requestBody);
    }

    /**
     * Richten Sie die Formularebenen je nach Jobtyp ein
     */
    private void setupActionButtons() {
        View.OnClickListener dismissDialogListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };

        switch (job.getJobType()) {

            case JOB_ADVERT: {
                endpoint = "adverts";

                if (job.getStatus().equals("NOASWERED")) {
                    mainButton.setText(getString(R.string.yes_i_am_interested));
                    secondaryButton.setText(getString(R.string.not_interested));

                    View.OnClickListener onClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();

                            buildReplyBody(true);
                            submitRequest();
                            executeWithProgress(activeCall);
                        }
                    };

                    mainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showConfirmDialog(getString(R.string.are_you_sure),
                                    getString(R.string.do_you_want_to_express_interest_in_this_job_advert),
                                    getString(R.string.yes),
                                    getString(R.string.cancel),
                                    onClickListener,
                                    dismissDialogListener);

                        }
                    });

                    View.OnClickListener decline = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();

                            buildReplyBody(false);
                            submitRequest();
                            executeWithProgress(activeCall);
                        }
                    };

                    secondaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showConfirmDialog(getString(R.string.do_you_want_to_decline_this_job_offer),
                                    getString(R.string.are_you_not_interested_in_this_job_advert),
                                    getString(R.string.decline),
                                    getString(R.string.cancel),
                                    decline,
                                    dismissDialogListener);

                        }
                    });
                } else {
                    mainButton.setVisibility(View.GONE);
                    secondaryButton.setVisibility(View.GONE);
                }

                break;
            }

            case JOB_OFFER: {
                endpoint = "offers";
                mainButton.setText(getString(R.string.accept_offer));
                secondaryButton.setText(getString(R.string.decline));

                View.OnClickListener onClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        buildReplyBody(true);
                        submitRequest();
                        executeWithProgress(activeCall);
                    }
                };

                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showConfirmDialog(getString(R.string.are_you_sure),
                                getString(R.string.do_you_want_to_accept_this_job_offer),
                                getString(R.string.accept),
                                getString(R.string.cancel),
                                onClickListener,
                                dismissDialogListener);

                    }
                });

                View.OnClickListener decline = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        buildReplyBody(false);
                        submitRequest();
                        executeWithProgress(activeCall);
                    }
                };

                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showConfirmDialog(getString(R.string.are_you_sure),
                                getString(R.string.do_you_want_to_decline_this_job_offer),
                                getString(R.string.decline),
                                getString(R.string.cancel),
                                decline,
                                dismissDialogListener);

                    }
                });

                break;
            }

            case JOB_ASSIGNMENT: {
                endpoint = "assignments";

                String status = job.getStatus();

                int state = -1;

                switch (status) {
                    case "WWAIT":
                        state = 1;
                        break;
                    case "CONFIRMED":
                        state = 3;
                        break;
                    case "UNCONFIRMED":
                        state = 0;
                        break;
                    case "CANCELLED":
                        state = 2;
                        break;
                }

                switch (state) {
                    case 0:
                    case 1:
                        View.OnClickListener onClickListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

                                buildReplyBody(true);
                                submitRequest();
                                executeWithProgress(activeCall);
                            }
                        };

                        View.OnClickListener decline = new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

                                buildReplyBody(false);
                                submitRequest();
                                executeWithProgress(activeCall);
                            }
                        };

                        mainButton.setText(getString(R.string.accept));
                        secondaryButton.setText(getString(R.string.decline));

                        mainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showConfirmDialog(getString(R.string.are_you_sure),
                                        getString(R.string.do_you_want_to_accept_this_job_offer),
                                        getString(R.string.accept),
                                        getString(R.string.cancel),
                                        onClickListener,
                                        dismissDialogListener);
                            }
                        });

                        secondaryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showConfirmDialog(getString(R.string.are_you_sure),
                                        getString(R.string.do_you_want_to_decline_this_job_offer),
                                        getString(R.string.decline),
                                        getString(R.string.cancel),
                                        decline,
                                        dismissDialogListener);

                            }
                        });
                        break;
                    case 2:
                    case 3:
                        secondaryButton.setVisibility(View.GONE);

                        if (!job.getAware()) {
                            mainButton.setText(getString(R.string.got_it));

                            mainButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendAwareness();
                                }
                            });
                        } else {
                            mainButton.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        mainButton.setVisibility(View.GONE);
                        secondaryButton.setVisibility(View.GONE);
                        break;
                }

                break;
            }

            case JOB_OPENING: {
                endpoint = "openings";
                mainButton.setText(getString(R.string.apply_now));
                secondaryButton.setVisibility(View.GONE);

                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        buildJobIdBody();
                        submitRequest();
                        executeWithProgress(activeCall);
                    }
                });

                break;
            }

            case JOB_APPLICATION: {
                endpoint = "applications";

                if ("REJECTED".equals(job.getStatus())) {
                    secondaryButton.setVisibility(View.GONE);

                    if (!job.getAware()) {
                        mainButton.setText(getString(R.string.got_it));

                        mainButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendAwareness();
                            }
                        });
                    } else {
                        mainButton.setVisibility(View.GONE);
                    }
                } else {
                    mainButton.setVisibility(View.GONE);
                    secondaryButton.setVisibility(View.GONE);
                }

                break;
            }

            default:
                Log.e(ErrorReporter.getStepTag(), "Undefined job instance: " + job.getJobType());
                break;
        }
    }

    /**
     * Konfigurieren Sie das Statusetikett
     */
    private void setupStatusLabel() {
        String status = job.getStatus();
        int state = -1;

        switch (job.getJobType()) {
            case JOB_ADVERT: {
                auxButton.setVisibility(View.VISIBLE);

                switch (status) {
                    case "NOASWERED":
                        state = 1;
                        break;
                    case "CONFIRMED":
                        state = 2;
                        break;
                    case "REJECTED":
                        state = 3;
                        break;
                    case "UNCONFIRMED":
                        state = 0;
                        break;
                    case "EXPIRED":
                        state = 4;
                        break;
                }

                switch (state) {
                    case 0:
                    case 1:
                        showStatus(getString(R.string.do_you_want_to_be_considered_for_this_job),
                                R.color.primaryColor, R.color.white);
                        break;
                    case 2:
                        showStatus(getString(R.string.you_expressed_interest_in_this_job),
                                R.color.white, R.color.green);
                        break;
                    case 3:
                        showStatus(getString(R.string.you_did_not_express_interest_in_this_job),
                                R.color.passiveGrey, R.color.white);
                        break;
                    case 4:
                        showStatus(getString(R.string.this_advert_has_expired),
                                R.color.red, R.color.white);
                        break;
                    default:
                        showStatus("", R.color.grey, R.color.white);
                        break;
                }

                break;
            }

            case JOB_OFFER: {
                auxButton.setVisibility(View.VISIBLE);

                switch (status) {
                    case "NOASWERED":
                        state = 0;
                        break;
                    case "CWAIT":
                        state = 1;
                        break;
                    case "CONFIRMED":
                        state = 2;
                        break;
                    case "REJECTED":
                        state = 3;
                        break;
                    case "EXPIRED":
                        state = 4;
                        break;
                    case "CANCELLED":
                        state = 5;
                        break;
                }

                switch (state) {
                    case 0:
                        statusLabel.setText(getString(R.string.you_have_been_offered_this_job));
                        break;
                    case 1:
                        showStatus(getString(R.string.this_offer_is_put_on_hold_until_your_agency_confirms_it),
                                R.color.white, R.color.green);
                        break;
                    case 2:
                        showStatus(getString(R.string.you_have_been_given_an_assignment_by_your_agency),
                                R.color.green, R.color.white);
                        break;
                    case 3:
                        showStatus(getString(R.string.you_declined_this_offer),
                                R.color.green, R.color.white);
                        break;
                    case 4:
                        showStatus(getString(R.string.this_offer_has_expired),
                                R.color.red, R.color.white);
                        break;
                    case 5:
                        showStatus(getString(R.string.this_job_has_been_canceled),
                                R.color.red, R.color.white);
                        break;
                    default:
                        showStatus("", R.color.grey, R.color.white);
                        break;
                }

                break;
            }

            case JOB_ASSIGNMENT: {
                auxButton.setVisibility(View.VISIBLE);

                switch (status) {
                    case "CWAIT":
                        showStatus(getString(R.string.this_assignment_is_put_on_hold_until_your_agency_confirms_it),
                                R.color.green, R.color.white);
                        break;

                    case "CANCELLED":
                        showStatus(getString(R.string.this_job_has_been_canceled),
                                R.color.red, R.color.white);
                        break;
                    case "CONFIRMED":
                        showStatus(getString(R.string.you_have_been_given_this_assignment_by_your_agency),
                                R.color.green, R.color.white);
                        break;
                    case "UNCONFIRMED":
                    case "WWAIT":
                        showStatus(getString(R.string.do_you_want_to_be_considered_for_this_job),
                                R.color.primaryColor, R.color.white);
                        break;
                    case "REJECTED":
                        showStatus(getString(R.string.you_declined_this_offer), R.color.red,
                                R.color.white);
                        break;
                    case "EXPIRED":
                        showStatus(getString(R.string.this_job_has_expired), R.color.red,
                                R.color.white);
                        break;
                    default:
                        showStatus("", R.color.grey, R.color.white);
                        break;
                }

                break;
            }

            case JOB_OPENING:
                statusLabel.setText(getString(R.string.would_apply_for_this_job));
                break;

            case JOB_APPLICATION: {
                switch (status) {
                    case "APPLIED":
                        state = 0;
                        break;
                    case "CANCELLED":
                        state = 2;
                        break;
                    case "IN_RESERVE":
                        state = 3;
                        break;
                    case "REJECTED":
                        state = 1;
                        break;
                }

                switch (state) {
                    case 0:
                        showStatus(getString(R.string.your_application_for_this_job_is_pending_review),
                                R.color.yellow, R.color.white);
                        break;
                    case 1:
                        showStatus(getString(R.string.your_application_for_this_job_has_been_rejected),
                                R.color.red, R.color.white);
                        break;
                    case 2:
                        showStatus(getString(R.string.your_application_for_this_job_has_been_cancelled),
                                R.color.red, R.color.white);
                        break;
                    case 3:
                        showStatus(getString(R.string.this_job_has_expired),
                                R.color.red, R.color.white);
                        break;
                    default:
                        showStatus("", R.color.grey, R.color.white);
                        break;
                }

                break;
            }

            default:
                Log.e(ErrorReporter.getStepTag(), "Undefined job instance: " + job.getJobType());
                break;
        }

        statusLabel.setVisibility(View.VISIBLE);
    }

    /**
     * @see BaseFragment#onBackPressed
     */
    @Override
    protected void onBackPressed() {
        Bundle args = this.getArguments();
        if (null == args) {
            mainActivity.navigateTo(ScreenId.JOBS);
            return;
        }

        ScreenId previousScreen = (ScreenId) args.getSerializable("previousScreen");
        if (null == previousScreen) {
            previousScreen = ScreenId.JOBS;
        }

        Bundle data = new Bundle();

        if (previousScreen == ScreenId.MY_JOB_SECTION) {
            JobModel.ListCategory category = (JobModel.ListCategory) args.getSerializable("data");
            if (null == category) {
                category = JobModel.ListCategory.ACTION_REQUIRED;
            }

            switch (category) {
                case ACTION_REQUIRED:
                    data.putSerializable("data", JobModel.ListCategory.ACTION_REQUIRED);
                    break;
                case AWAITING_RESPONSE:
                    data.putSerializable("data", JobModel.ListCategory.AWAITING_RESPONSE);
                    break;
                case HISTORY:
                    data.putSerializable("data", JobModel.ListCategory.HISTORY);
                    break;
                default:
                    Log.e(ErrorReporter.getStepTag(), "Invalid previous screen: " + previousScreen.name());
                    break;
            }
        } else {
            boolean search = args.getBoolean("search", false);
            data.putBoolean("search", search);

            Map<Object, Object> dataMap = SessionState.getInstance().getData();
            if (null != dataMap) {
                data.putSerializable("data", new HashMap<>(dataMap));
            }
        }

        mainActivity.showScreen(previousScreen, data);
    }

    /**
     * @see Fragment#onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();

        Bundle args = this.getArguments();
        if (null != args) {
            job = (JobModel) args.get("job");
        } else {
            onBackPressed(); // Kann nicht fortfahren, Argumente fehlen
        }
    }

    /**
     * @see Fragment#onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_job_details_template, container, false);
        return rootView;
    }

    /**
     * @see Fragment#onPause
     */
    @Override
    public void onPause() {
        if (null != activeCall) {
            hideProgressDialog();
            activeCall.cancel();
        }

        super.onPause();
    }

    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        if (shiftAdapter.getItemCount() > 0) {
            shiftAdapter.clearItems();
        }

        updateShifts();
    }

    /**
     * @see Fragment#onViewCreated
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    @Override
    public void onRefreshError(String message) {
        hideProgressDialog();
        if (!message.isEmpty()) {
            showSnackBar(getString(R.string.error), message, -1,
                    R.color.red, null);
        }

        onBackPressed();
    }

    @Override
    public void onRefreshSucceeded() {
        hideProgressDialog();

        submitRequest(); // So, we can now try again
        executeWithProgress(activeCall);
    }

    /**
     * Status-Banner-Farben einstellen und Text festlegen
     *
     * @param text
     * @param bkg
     * @param fg
     */
    private void showStatus(String text, int bkg, int fg) {
        statusLabel.setBackgroundColor(ContextCompat.getColor(mainActivity, bkg));
        statusLabel.setText(text);
        statusLabel.setTextColor(ContextCompat.getColor(mainActivity, fg));
    }

    /**
     * Zeigt einen benutzerdefinierten Dialog mit zwei Ereignis-Listenern an
     *
     * @param title
     * @param message
     * @param button
     * @param cancel
     * @param listener
     */
    private void showConfirmDialog(String title, String message, String button, String cancel,
                                   View.OnClickListener listener, View.OnClickListener cancelListener) {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = AppUtils.createTwoButtonDialog(mainActivity, title, message, button, cancel,
                listener, cancelListener).createDialog();
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * Erzeugt den Antworttext der Anwendung
     *
     * @param positive
     */
    private void buildReplyBody(boolean positive) {
        requestBody = new JsonObject();

        String reply = positive ? getString(R.string.yes) : getString(R.string.no);

        requestBody.addProperty("id", job.getJobId());
        requestBody.addProperty("reply", reply.toUpperCase(Locale.ROOT));

        requestBody.addProperty("agencyid", job.getAgencyId());
    }
}
