package com.caldatro.app.intercom;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.caldatro.app.GlobalClass;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.monarch.workerapp.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

/**
 * Starts the support chat and shows the help dialog that leads into it: the help centre, a new
 * message, or the close button.
 */
public class IntercomHelper {

    private Activity activity;
    private AlertDialog openDialog;
    private AlertDialog dialog;
    private View.OnClickListener crossListener;
    private View.OnClickListener helpCenterListener;
    private View.OnClickListener messageListener;

    /**
     * The user stored at login (PREFS_INTERCOM_USER) is registered again, so the chat keeps its
     * history after a restart; with none the user stays anonymous.
     */
    public static void initIntercom(GlobalClass app, SharedPreferences prefs) {
        Intercom.initialize(app, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        String user = prefs.getString("PREFS_INTERCOM_USER", null);
        if (user == null) {
            Intercom.client().registerUnidentifiedUser();
        } else {
            Intercom.client().registerIdentifiedUser(new Registration().withUserId(user));
        }
    }

    /**
     * The screen's open dialog, if any, is closed before the help dialog shows. Each button
     * closes the help dialog, then opens its Intercom screen.
     */
    public IntercomHelper(Activity activity, AlertDialog openDialog) {
        this.activity = activity;
        this.openDialog = openDialog;
        this.crossListener = v -> dialog.dismiss();
        this.helpCenterListener = v -> {
            dialog.dismiss();
            Intercom.client().displayHelpCenter();
        };
        this.messageListener = v -> {
            dialog.dismiss();
            Intercom.client().displayMessageComposer();
        };
    }

    /**
     * The caller's listeners handle the buttons, closing the dialog included.
     */
    public static IntercomHelper buildHelpDialog(FragmentActivity activity, View.OnClickListener crossListener,
                                                 View.OnClickListener helpCenterListener,
                                                 View.OnClickListener messageListener) {
        IntercomHelper helper = new IntercomHelper(activity, null);
        helper.crossListener = crossListener;
        helper.helpCenterListener = helpCenterListener;
        helper.messageListener = messageListener;
        return helper;
    }

    public AlertDialog showDialog() {
        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
        }
        CustomAlertDialog builder = new CustomAlertDialog(activity, activity.getString(R.string.help),
                activity.getString(R.string.help_dialog_text));
        builder.showPositiveButton(activity.getString(R.string.help_center)).setOnClickListener(helpCenterListener);
        builder.showNegativeButton(activity.getString(R.string.help_send_message)).setOnClickListener(messageListener);
        builder.showNeutralButton(activity.getString(R.string.close)).setOnClickListener(crossListener);
        dialog = builder.createDialog();
        dialog.show();
        return dialog;
    }
}
