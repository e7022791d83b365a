/*
 * Shows one message passed in the fragment arguments and, for messages of type "REPLY", lets the
 * user send a text reply through the worker API. The Message is read in onCreateView; if it cannot
 * be read, the screen reports an error and goes back instead of filling its views. The reply
 * request is kept in a field so onPause can cancel it. Its callback maps numeric result codes to
 * snack bars, logout, the upgrade screen or navigation back.
 */
package com.caldatro.app.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.Message;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

public class MessageDetailFragment extends BaseFragment {

    public static MessageDetailFragment newInstance() {
        return new MessageDetailFragment();
    }

    private MainActivity activity;

    /**
     * Latest request call.
     */
    private ApiRequestTask request;

    /**
     * Message at position which has been clicked from the messages fragment.
     */
    private Message message;

    @Override
    protected void onBackPressed(){
        // Going back always opens the messages list with "fromNotificationMessage" set to true.
        Bundle b = new Bundle();
        b.putBoolean("fromNotificationMessage", true);
        activity.showScreen(ScreenId.MESSAGES, b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications_message, container, false);
        ImageButton backButton = rootView.findViewById(R.id.backButton);
        TextView title = rootView.findViewById(R.id.title);
        TextView messageText = rootView.findViewById(R.id.notificationsMessageText);
        LinearLayout replyLayout = rootView.findViewById(R.id.notificationsMessageReplyLayout);
        EditText replyText = rootView.findViewById(R.id.notificationsMessageReplyText);
        Button replyButton = rootView.findViewById(R.id.notificationsMessageReplyButton);
        // Null arguments, a value of another type and the explicit null check all lead to the same
        // error path through this catch.
        try {
            //noinspection ConstantConditions
            message = (Message) getArguments().getSerializable("E_MESSAGE_POSITION");
            if (message == null) {
                throw new IllegalArgumentException("E_MESSAGE_POSITION");
            }
        }
        catch(Exception ex){
            ErrorReporter.logException(ex);
            showSnackBar("", getString(R.string.this_job_offer_seems_unavailable), -1, R.color.yellow, null);
            onBackPressed();
            // Returns the inflated view without texts or listeners, since going back has already
            // been requested.
            return rootView;
        }
        title.setText(message.getSenderName());
        messageText.setText(message.getMessage());

        backButton.setOnClickListener((v) -> onBackPressed());

        replyButton.setOnClickListener((v) -> {
            String replyString = replyText.getText().toString();
            // Nothing is sent when the reply is empty or the message id is empty. refreshContent
            // is called before the request starts.
            if (!replyString.isEmpty() && !message.getId().isEmpty()) {
                refreshContent();
                request = getWorkerApi().requestReply(message.getId(), message.getSenderId(), message.getAgency(), "REPLY", replyString, (String) null,
                        (code, response) -> {
                            //Global unauthorised (code 1) returned from the ws
                            if (isAdded()) {
                                switch (code) {
                                    case -1:
                                        Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                                        break;
                                    case 1:
                                        this.showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                                        this.logout();
                                        break;
                                    case 2:
                                        showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                                        break;
                                    case 3:
                                        // Code 3 is the success case: show a confirmation, then
                                        // return to the messages list.
                                        showSnackBar(getString(R.string.success), getString(R.string.your_message_was_sent_successfully), -1, R.color.green, null);
                                        this.onBackPressed();
                                        break;
                                    case 4:
                                        this.openUpgradeRequired();
                                        break;
                                    default:
                                        Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                                        Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                                }
                                // Runs after every code, including unknown ones that are only
                                // logged.
                                this.resetActivityState();
                            }
                        });
            }
        });

        // The reply area is shown only when the type is exactly "REPLY"; any other type, including
        // an empty one, hides it.
        int visibility = !message.getType().contentEquals("REPLY") ? View.GONE : View.VISIBLE;
        replyLayout.setVisibility(visibility);

        return rootView;
    }

    @Override
    public void onPause() {
        if (request != null) {
            // Only the most recent request is held, so that is the one cancelled when the fragment
            // pauses.
            request.cancel(true);
        }
        super.onPause();
    }
}
