/*
 * Shows the timesheets in three tabs, in progress, pending and approved, each a
 * TimesheetListFragment given a "TAG" argument. onStart picks the opening tab from the fragment
 * arguments or, failing that, from a bundle kept in SessionState. reloadTimesheets only raises a
 * flag, and the next onResume passes the refresh on to the current tab. The shared
 * ResponseCallback binds a reply's deep link to the timesheet button, hands a 401 to
 * TokenRefresher and reports other errors in a snackbar.
 */
package com.caldatro.app.timesheet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class TimesheetFragment extends BaseFragment {
    private MainActivity mainActivity;
    private FragmentTabHost tabHost;
    /**
     * Request that onPause cancels, hiding the progress dialog, whenever it is set.
     */
    private Call<ResponseBody> call;
    private TextView inProgressText;
    private TextView pendingText;
    private TextView approvedText;
    private View rootView;
    /**
     * Set by reloadTimesheets and cleared in onResume before the tab is refreshed, so each request
     * causes one refresh.
     */
    private boolean refreshPending;

    private ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(Response<ResponseBody> error, String url) {
            hideProgressDialog();
            // With a body, the parsed JSON is bound to the timesheet button, so a tap opens
            // its deep link. An unreadable body, or no body, goes through onJsonError.
            ResponseBody errorBody = error.body();
            if (errorBody != null) {
                try {
                    JsonObject jsonResponse = AppUtils.parseJsonObject(errorBody.string());
                    Log.d(ErrorReporter.getStepTag(), "::response: " + jsonResponse.toString());
                    rootView.findViewById(R.id.timesheetButton).setOnClickListener(v -> openDeepLink(jsonResponse));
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
            // A 401 goes to TokenRefresher with this fragment and leaves the progress dialog up.
            // Other codes hide it and show the server's message, but only while the fragment still
            // has a context.
            if (response.code() == 401) {
                new TokenRefresher(mainActivity, getWorkerApi(), TimesheetFragment.this);
            } else {
                hideProgressDialog();
                String errorMsg = AppUtils.getErrorMessage(response);
                if (getContext() != null) {
                    showSnackBar(getString(R.string.error), errorMsg, -1, R.color.red, null);
                }
            }
        }

        @Override
        public void onJsonError(JsonObject errorJson, String url) {
            Log.e(ErrorReporter.getStepTag(), "::service: " + url + "::response: " + errorJson.toString());
            hideProgressDialog();
            // An error whose "error" field reads exactly "Request cancelled" is only logged; any
            // other shows a generic connection snackbar. The field must be present, since get is
            // called on it without a check.
            if (!"Request cancelled".equals(errorJson.get("error").getAsString()) && getContext() != null) {
                showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
            }
        }
    };

    public static TimesheetFragment newInstance() {
        return new TimesheetFragment();
    }

    /**
     * Indexes follow the addTab order in onCreateView: 0 in progress, 1 pending, 2 approved. Runs
     * in onActivityCreated, after onCreateView has set the three text views.
     */
    private void bindTabClicks() {
        inProgressText.setOnClickListener(v -> tabHost.setCurrentTab(0));
        pendingText.setOnClickListener(v -> tabHost.setCurrentTab(1));
        approvedText.setOnClickListener(v -> tabHost.setCurrentTab(2));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindTabClicks();
    }

    @Override
    protected void onBackPressed() {
        exitOnBackPress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        refreshPending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_timesheets, container, false);
        tabHost = rootView.findViewById(R.id.timeSheetsTabHost);
        FrameLayout tabContentContainer = rootView.findViewById(android.R.id.tabcontent);
        // setup must come before addTab; the tab fragments live in the child fragment manager,
        // inside the tabcontent frame.
        tabHost.setup(getContext(), getChildFragmentManager(), tabContentContainer.getId());

        // Setup "In Progress" tab
        Bundle inProgressArgs = new Bundle();
        // Each tab's TAG argument equals the tag of its tab spec.
        inProgressArgs.putString("TAG", "TIME_SHEET_IN_PROGRESS");
        View inProgressTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_timesheet_in_progress, null);
        inProgressText = inProgressTabView.findViewById(R.id.tabTimeSheetInProgressText);
        tabHost.addTab(
                tabHost.newTabSpec("TIME_SHEET_IN_PROGRESS").setIndicator(inProgressTabView),
                TimesheetListFragment.class,
                inProgressArgs
        );

        // Setup "Pending" tab
        Bundle pendingArgs = new Bundle();
        pendingArgs.putString("TAG", "TIME_SHEET_PENDING");
        View pendingTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_timesheet_pending, null);
        pendingText = pendingTabView.findViewById(R.id.tabTimeSheetPendingText);
        tabHost.addTab(
                tabHost.newTabSpec("TIME_SHEET_PENDING").setIndicator(pendingTabView),
                TimesheetListFragment.class,
                pendingArgs
        );

        // Setup "Approved" tab
        Bundle approvedArgs = new Bundle();
        approvedArgs.putString("TAG", "TIME_SHEET_APPROVED");
        View approvedTabView = LayoutInflater.from(getContext()).inflate(R.layout.tab_timesheet_approved, null);
        approvedText = approvedTabView.findViewById(R.id.tabTimeSheetApprovedText);
        tabHost.addTab(
                tabHost.newTabSpec("TIME_SHEET_APPROVED").setIndicator(approvedTabView),
                TimesheetListFragment.class,
                approvedArgs
        );

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabHost = null;
    }

    @Override
    public void onPause() {
        // Resets activity state, then hides the progress dialog and cancels a request that is
        // still set.
        resetActivityState();
        if (call != null) {
            hideProgressDialog();
            call.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks up the visible tab by its tag; a refresh requested while away runs once, through
        // that tab's onResume, on return.
        TimesheetListFragment currentTabFragment = (TimesheetListFragment) getCurrentTab(tabHost.getCurrentTabTag());
        if (currentTabFragment != null && refreshPending) {
            refreshPending = false;
            currentTabFragment.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // Fragment arguments win; otherwise a Bundle stored under "timeSheetTab" in SessionState
        // is used, and the session data is cleared right after, so it applies only once.
        if (args == null) {
            Map<Object, Object> sessionData = SessionState.getInstance().getData();
            if (sessionData != null) {
                args = (Bundle) sessionData.get("timeSheetTab");
                SessionState.getInstance().clearData();
            }
        }
        if (args != null) {
            // getInt gives 0 when the key is missing, so the first tab is the default; an unknown
            // value such as 5 also falls back to tab 0 and is logged.
            int initialTab = args.getInt("timeSheetTab");
            switch (initialTab) {
                case 0:
                    tabHost.setCurrentTab(0);
                    break;
                case 1:
                    tabHost.setCurrentTab(1);
                    break;
                case 2:
                    tabHost.setCurrentTab(2);
                    break;
                default:
                    tabHost.setCurrentTab(0);
                    Log.e(ErrorReporter.getStepTag(), "Unexpected tab: " + initialTab);
                    break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only sets the flag; the current tab refreshes at this fragment's next onResume.
     */
    public void reloadTimesheets() {
        refreshPending = true;
    }

    @Override
    public void onRefreshFailed() {
        // Not used
    }

    /**
     * Opens the reply's "deeplink" value as a URI with ACTION_VIEW. When no app handles it, the
     * catch opens the Play Store listing for "package_name", with the store app set as the
     * intent's package.
     */
    private void openDeepLink(JsonObject jsonResponse) {
        String deeplink = "";
        String packageName = "";
        if (jsonResponse.has("deeplink")) {
            deeplink = jsonResponse.get("deeplink").getAsString();
        }
        try {
            Uri deeplinkUri = Uri.parse(deeplink);
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW);
            deeplinkIntent.setData(deeplinkUri);
            startActivity(deeplinkIntent);
        } catch (ActivityNotFoundException e) {
            if (jsonResponse.has("package_name")) {
                packageName = jsonResponse.get("package_name").getAsString();
            }
            Log.e(ErrorReporter.getStepTag(), "Invalid link or app not found: ");
            Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            marketIntent.setPackage("com.android.vending");
            startActivity(marketIntent);
        }
    }
}
