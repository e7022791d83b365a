/*
 * Shows the About screen of the profile section: version text, an about blurb, and entries for
 * help, FAQ, terms and a diagnostic log report. Help opens a dialog whose buttons open the
 * Intercom help center or message composer. FAQ pushes a ProfileFaqFragment, and terms starts
 * TermsAndConditionsActivity. The report flow is the longest path: a confirm dialog, then loadLogs
 * on the network helper, then an HTML table built from the entries and posted through
 * requestLogReport, whose result code picks the message shown. The dialog field is shared by both
 * dialogs, and reportTask is kept so onPause can cancel an upload in flight.
 */
package com.caldatro.app.privacy;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.intercom.IntercomHelper;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import data.model.LogEntry;

import io.intercom.android.sdk.Intercom;

import java.util.List;

public class ProfileAboutFragment extends BaseFragment {

    /**
     * Holds whichever dialog was shown last, help or report confirm; the button listeners dismiss
     * through this field when clicked, which is after it has been assigned and shown.
     */
    private AlertDialog dialog;
    /**
     * Set when an upload starts so onPause can cancel it.
     */
    private ApiRequestTask reportTask;
    /**
     * Cast in onCreate, so the host activity must be a MainActivity or that cast throws.
     */
    private MainActivity activity;
    /**
     * Rebuilt on each successful log load and only read to pass to requestLogReport.
     */
    private String reportHtml;

    public static ProfileAboutFragment newInstance() { return new ProfileAboutFragment(); }

    // Builds from a "td-" branch show the branch and commit hash instead of the version.
    private String getVersionText() {
        StringBuilder versionText = new StringBuilder();
        // Any other branch gets the two fixed strings joined by a newline, giving "2.6.4\n6"; a
        // branch "td-x" with hash "ab12" gives "td-x.ab12".
        if (!getString(R.string.gitBranch).startsWith("td-")) {
            versionText.append("2.6.4")
                    .append("\n").append("6");
        } else {
            versionText.append(getString(R.string.gitBranch)).append(".")
                    .append(getString(R.string.gitShortHash));
        }
        return versionText.toString();
    }

    private void showHelpDialog() {
        // Each action listener dismisses the dialog before opening an Intercom screen, so the
        // dialog is not left open behind it.
        View.OnClickListener helpCenterListener = v -> {
            dialog.dismiss();
            Intercom.client().displayHelpCenter();
        };
        View.OnClickListener messageListener = v -> {
            dialog.dismiss();
            Intercom.client().displayMessageComposer();
        };
        View.OnClickListener crossListener = v -> dialog.dismiss();

        // buildHelpDialog wires the three listeners into the dialog, and the result is stored in
        // the field those listeners read at click time.
        dialog = IntercomHelper.buildHelpDialog(getActivity(), crossListener, helpCenterListener,
                messageListener).showDialog();

        // Not cancelable, so the cross or one of the two actions is the only way to close it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onBackPressed() {
        // Back goes to the settings screen through MainActivity navigation rather than popping a
        // back stack.
        activity.navigateTo(ScreenId.PROFILE_SETTINGS);
    }

    @Override
    public void onRefreshFailed() { }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_profile_about, container, false);

        TextView profileAboutText = view.findViewById(R.id.profileAboutText);
        RelativeLayout helpButton = view.findViewById(R.id.profileAboutHelpButton);
        RelativeLayout faqButton = view.findViewById(R.id.profileAboutFAQButton);
        RelativeLayout termsButton = view.findViewById(R.id.profileAboutTermsButton);
        Button reportButton = view.findViewById(R.id.profileAboutReportButton);
        TextView profileAboutVersion = view.findViewById(R.id.profileAboutVersion);

        profileAboutVersion.setText(getVersionText());
        // The about text is a format string filled in with the app name.
        profileAboutText.setText(getString(R.string.about_screen_text_wl, getString(R.string.app_name)));

        view.findViewById(R.id.profileAboutBackButton).setOnClickListener(v -> onBackPressed());

        helpButton.setOnClickListener(v -> showHelpDialog());

        faqButton.setOnClickListener(v ->
                addFragment(new ProfileFaqFragment(), "PROFILE_FAQ"));

        termsButton.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), TermsAndConditionsActivity.class);
            intent.putExtra("hideBottomButtons", true);
            startActivity(intent);
        });

        reportButton.setOnClickListener(v -> {
            // Confirmation first: the log load and upload only start from the positive button.
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity,
                    getString(R.string.only_send_if_request_by_your_agency),
                    getString(R.string.this_will_send_us_a_record_of_you));

            customAlertDialog.showNegativeButton(getString(R.string.do_not_send))
                    .setOnClickListener(view1 -> dialog.dismiss());

            customAlertDialog.showPositiveButton(getString(R.string.send_report))
                    .setOnClickListener(view1 -> {
                        // refreshContent here is paired with resetActivityState, which every
                        // branch below calls once the load or upload ends, including the
                        // load-failure branch.
                        dialog.dismiss();
                        refreshContent();
                        getNetworkHelper().loadLogs((result, response) -> {
                            // The callback delivers the entries as an untyped response, so they
                            // are cast to a list here, before result is checked.
                            List<LogEntry> entries = (List<LogEntry>) response;
                            if (result) {
                                // Header row of ten columns in the same order as the cells
                                // appended for each entry below, so adding a field means changing
                                // both places.
                                reportHtml = "<html><body>" +
                                        "<table border=\"1\" style=\"width:100%\">" +
                                        "<tr><th>assignmentID</th><th>assignmentTitle</th><th>lat</th><th>lng</th>" +
                                        "<th>localTime</th><th>serverTime</th><th>status</th><th>action</th><th>type</th>" +
                                        "<th>comment</th></tr>";
                                StringBuilder sb = new StringBuilder(reportHtml);
                                // One row per entry; an empty list gives a table with only the
                                // header row. Each value is appended through its string form.
                                for (LogEntry logEntry : entries) {
                                    sb.append("<tr>");
                                    sb.append("<td>").append(logEntry.getAssignmentId()).append("</td>");
                                    sb.append("<td>").append(logEntry.getAssignmentTitle()).append("</td>");
                                    // Every entry must have a non-null location, or this line
                                    // throws.
                                    sb.append("<td>").append(logEntry.getLocation().getLatitude()).append("</td>");
                                    sb.append("<td>").append(logEntry.getLocation().getLongitude()).append("</td>");
                                    sb.append("<td>").append(logEntry.getLocalTime()).append("</td>");
                                    sb.append("<td>").append(logEntry.getServerTime()).append("</td>");
                                    sb.append("<td>").append(logEntry.getStatus()).append("</td>");
                                    sb.append("<td>").append(logEntry.getAction()).append("</td>");
                                    sb.append("<td>").append(logEntry.getType()).append("</td>");
                                    sb.append("<td>").append(logEntry.getComment()).append("</td>");
                                    sb.append("</tr>");
                                }
                                reportHtml = sb.toString();
                                // Closes the table and document, then appends plain lines with the
                                // fixed version string, the stored Intercom user id ("unknown"
                                // when unset), the Android release and the device model.
                                reportHtml = new StringBuilder(reportHtml)
                                        .append("</table>")
                                        .append("</body></html>")
                                        .append("<br>App Version ").append("2.6.4")
                                        .append("<br>User ").append(getPrefs().getString("PREFS_INTERCOM_USER", "unknown"))
                                        .append("<br>Android Version ").append(android.os.Build.VERSION.RELEASE)
                                        .append("<br>Device ").append(android.os.Build.MODEL).toString();
                                // The returned task is stored so onPause can cancel it; the
                                // callback receives a result code and a message.
                                reportTask = getWorkerApi().requestLogReport(reportHtml, (resultCode, message) -> {
                                    // UI work is skipped once the fragment is detached, but state
                                    // is still reset below.
                                    if (isAdded()) {
                                        // Codes 1 to 4 and -1 each map to a message; any other
                                        // code shows nothing.
                                        switch (resultCode) {
                                            case 1: // Unauthorized
                                                showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                                                // An unauthorized reply warns the user and then ends
                                                // the session.
                                                logout();
                                                break;
                                            case 2: // Connection error
                                                showSnackBar(getString(R.string.error),
                                                        getString(R.string.connection_error),
                                                        -1, R.color.yellow, null);
                                                break;
                                            case 4: // Upgrade issue
                                                openUpgradeRequired();
                                                break;
                                            // Code 3 is the success case.
                                            case 3:
                                                showSnackBar(getString(R.string.action_completed),
                                                        getString(R.string.the_report_has_been_sent_successfully),
                                                        -1, R.color.Green, null);
                                                break;
                                            case -1: // Server has responded with an error message.
                                                Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                                                showSnackBar(getString(R.string.snack_bar_server_response_error_title),
                                                        message, -1, R.color.red, null);
                                                break;
                                        }
                                    }
                                    // Runs whatever the code and whether or not the fragment is
                                    // still added.
                                    resetActivityState();
                                });
                            } else {
                                // DB error
                                showSnackBar(getString(R.string.snack_bar_db_error_title),
                                        getString(R.string.snack_bar_db_error_text),
                                        -1, R.color.red, null);
                                // The load failed, so no upload starts and state is reset here
                                // instead.
                                resetActivityState();
                            }
                        });

                    });

            // Assigned before show so the button listeners above find it; not cancelable, so the
            // user must pick one of the two buttons.
            dialog = customAlertDialog.createDialog();
            dialog.setCancelable(false);
            dialog.show();
        });

        return view;
    }

    @Override
    public void onPause() {
        // cancel(true) lets the running task be interrupted when the screen is left.
        if (reportTask != null) reportTask.cancel(true);
        super.onPause();
    }
}
