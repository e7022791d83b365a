/*
 * Loads the user's messages from the "api/myMessages" endpoint each time the fragment resumes. It
 * shows them in a list, or a no-results layout when none come back. loadMessages starts a request
 * with the access token and switches to the loading state. The callback then hides the progress
 * bar, parses the JSON array into Message objects and sets up the list. A 401 response hands off
 * to TokenRefresher with this fragment, and its onRefreshSucceeded reloads. The pending call is
 * kept so onStop can cancel it, and tapping a message opens the message screen with that Message
 * in the arguments.
 */
package com.caldatro.app.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.Message;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.MessageAdapter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class MessagesFragment extends BaseFragment {

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    private View rootView;

    private MainActivity  activity;

    /**
     * Latest request call.
     */
    private Call<ResponseBody> call;

    /**
     * List with the loaded messages.
     */
    private ListView listView;

    private LinearLayout noResultsLayout;

    private ProgressBar progressBar;

    /**
     * Callback for the messages list request.
     */
    private ResponseCallback requestCallback = new ResponseCallback(){

        @Override
        public void onSuccess(Response<ResponseBody> response, String successMessage) {
            // hideProgressDialog is overridden below to hide the progress bar, so each callback
            // ends the loading state first.
            hideProgressDialog();
            // A null body is reported as a bad response and is not parsed.
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    // body.string() reads the whole body and can throw IOException, which is shown
                    // as a red snack bar with the exception's message.
                    JsonArray messageArray = AppUtils.parseJsonArray(body.string());
                    parseMessages(messageArray);
                } catch (IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    showSnackBar(getString(R.string.error), e.getMessage(), -1, R.color.red, null);
                }
            }
            else {
                showSnackBar(getString(R.string.error), getString(R.string.bad_response), -1, R.color.red, null);
            }
        }

        @Override
        public void onFailure(Response<ResponseBody> response, String errorMessage) {
            Log.d(ErrorReporter.getStepTag(), "::service: " + errorMessage +  "::response: " +  AppUtils.getErrorMessage(response));
            // On 401 the progress bar stays visible, because a successful refresh leads to
            // onRefreshSucceeded starting a new load.
            if (response.code() == 401) {
                new TokenRefresher(activity, getWorkerApi(), MessagesFragment.this);
            }
            else {
                hideProgressDialog();
                // getContext guards getString, which needs the fragment to be attached.
                if (getContext() != null) {
                    String errormsg = AppUtils.getErrorMessage(response);
                    showSnackBar(getString(R.string.error), errormsg, -1, R.color.red, null);
                }
            }
        }

        @Override
        public void onJsonError(JsonObject response, String informationMessage) {
            hideProgressDialog();
            // A response whose "error" value is "Request cancelled" is dropped without a message;
            // other JSON errors show a connection error if still attached. The lookup expects the
            // "error" key to be present.
            if (!"Request cancelled".equals(response.get("error").getAsString())) {
                if (getContext() != null) {
                    showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                }
            }
        }

        private void parseMessages(JsonArray messages) {
            // showLoading hid both the list and the no-results layout, so the list is made visible
            // again here before it is filled or hidden.
            if (listView.getVisibility() == View.GONE) listView.setVisibility(View.VISIBLE);
            if ((messages != null) && (messages.size() > 0)) {
                List<Message> messageList = new ArrayList<>();
                for (JsonElement element : messages) {
                    JsonObject message = element.getAsJsonObject();
                    // Each missing key falls back to an empty string and a missing "read" counts
                    // as unread. The sender id is read from the "senderID" key.
                    String id = message.has("id") ? message.get("id").getAsString() : "";
                    String type = message.has("type") ? message.get("type").getAsString() : "";
                    String content = message.has("message") ? message.get("message").getAsString() : "";
                    String senderName = message.has("senderName") ? message.get("senderName").getAsString() : "";
                    String senderId = message.has("senderID") ? message.get("senderID").getAsString() : "";
                    String agency = message.has("agency") ? message.get("agency").getAsString() : "";
                    String time = message.has("time") ? message.get("time").getAsString() : "";
                    boolean read = message.has("read") && message.get("read").getAsBoolean();
                    Message messageObject = new Message(id, type, content, senderName, senderId, agency, read, time, null);
                    messageList.add(messageObject);
                }
                MessageAdapter jobAdapter = new MessageAdapter(activity, messageList, R.layout.message_card_item);
                listView.setAdapter(jobAdapter);
                // The click position indexes messageList, the same list given to the adapter, so
                // the tapped card and the passed Message match. The key "E_MESSAGE_POSITION" must
                // match the one MessageDetailFragment reads.
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("E_MESSAGE_POSITION", (Serializable) messageList.get(position));
                    activity.showScreen(ScreenId.MESSAGE, bundle);
                });
            }
            else {
                // A null or empty array clears the adapter and shows the no-results layout
                // instead.
                listView.setAdapter(null);
                listView.setVisibility(View.GONE);
                noResultsLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Requests the messages of the user and shows the loading state.
     */
    private void loadMessages() {
        String accessToken = getWorkerApi().getAccessToken();
        // Replaces the stored call with the new one, so onStop cancels only the latest request.
        call = new ApiRequest(requestCallback).postWithToken(accessToken, getWorkerApi().getServerUrl(), "api/myMessages");
        showLoading();
    }

    /**
     * Hides the loading progress bar.
     */
    @Override
    protected void hideProgressDialog(){
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onRefreshSucceeded() {
        // Reloads once a token refresh reports success, repeating the request that ended with 401.
        loadMessages();
    }

    @Override
    protected void onBackPressed(){
        openScreen(ScreenId.PROFILE_SETTINGS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        bindViews();
        return rootView;
    }

    private void bindViews(){
        listView = rootView.findViewById(R.id.listView);
        noResultsLayout = rootView.findViewById(R.id.no_results);
        progressBar = rootView.findViewById(R.id.progress_bar);
        rootView.findViewById(R.id.profile).setOnClickListener(v -> {
            openScreen(ScreenId.PROFILE);
        });
        rootView.findViewById(R.id.settings).setOnClickListener(v -> {
            openScreen(ScreenId.PROFILE_SETTINGS);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a message's detail screen reloads the list.
        loadMessages();
    }

    @Override
    public void onStop() {
        // Cancels the pending request when the fragment stops.
        if (call != null) call.cancel();
        super.onStop();
    }

    private void showLoading() {
        if (listView.getVisibility() == View.VISIBLE) listView.setVisibility(View.GONE);
        if (noResultsLayout.getVisibility() == View.VISIBLE) noResultsLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }
}
