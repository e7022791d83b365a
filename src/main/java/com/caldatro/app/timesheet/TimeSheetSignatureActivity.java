/*
 * Collects a handwritten signature and an approver choice for a timesheet and sends them for
 * approval. onCreate parses the JSON in the launching intent's extras into a timesheet reference,
 * an agency id and two parallel arrays of approver ids and types. It fills the spinner with
 * approver names after a placeholder. The approve button checks both inputs, shows the loading
 * overlay and submits through WorkerApi. The callback then signs the user out, finishes with
 * RESULT_OK and a tab index left in SessionState, or shows the server message and finishes.
 * Pausing discards the drawing and cancels a running submission.
 */
package com.caldatro.app.timesheet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caldatro.app.GlobalClass;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.LoadingOverlay;
import com.caldatro.app.tools.SignatureView;
import com.caldatro.monarch.workerapp.R;

import data.model.DatabaseTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSheetSignatureActivity extends Activity {

  private Handler handler;
  private LoadingOverlay progressOverlay;
  private ApiRequestTask submitTask;
  private SignatureView signatureView;
  private DatabaseTasks sessionStore;
  private WorkerApi api;
  private SharedPreferences preferences;
  /**
   * Index i of both arrays matches spinner position i + 1, because position 0 holds the
   * placeholder.
   */
  private String[] approverIds;
  private String[] approverTypes;
  private String timesheetRefId, agencyId;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_time_sheet_signature);

    api = ((GlobalClass) getApplication()).getClient();
    preferences = getSharedPreferences("SP_FILE_TB", MODE_PRIVATE);
    sessionStore = new DatabaseTasks(getApplicationContext());

    Button backBtn = findViewById(R.id.timeSheetSignatureBackButton);
    Spinner approversSpinner = findViewById(R.id.timeSheetSignatureApprovedBy);
    signatureView = findViewById(R.id.timeSheetSignatureSurface);
    TextView clearButton = findViewById(R.id.timeSheetSignatureClearButton);
    Button approveSubmit = findViewById(R.id.timeSheetSignatureApproveButton);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      try {
        // A missing extra or a malformed field throws inside this block; the catch only logs and
        // reports it, so fields not yet assigned stay null and the spinner gets no adapter.
        JSONObject json = new JSONObject(extras.getString("E_SIGN_RESPONSE_JSON"));
        timesheetRefId = json.getString("timesheetRefID");
        agencyId = json.getString("agencyID");
        JSONArray approvers = json.getJSONArray("approverList");
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.time_sheet_signature_approver_default));
        approverIds = new String[approvers.length()];
        approverTypes = new String[approvers.length()];
        for (int i = 0; i < approvers.length(); i++) {
          JSONObject approver = approvers.getJSONObject(i);
          approverIds[i] = approver.getString("approverID");
          approverTypes[i] = approver.getString("approverType");
          names.add(approver.getString("approverName"));
        }
        approversSpinner.setAdapter(new ApproverAdapter(this, R.layout.spinner_editing_item, names));
      } catch (Exception e) {
        Log.e(ErrorReporter.getStepTag(), "Error!", e);
        ErrorReporter.logException(e);
      }
    }

    backBtn.setOnClickListener(v -> onBackPressed());
    clearButton.setOnClickListener(v -> signatureView.clear());
    approveSubmit.setOnClickListener(v -> {
      if (!signatureView.isEmpty() && approversSpinner.getSelectedItemPosition() > 0) {
        // position 0 is the placeholder entry
        int approverIdx = approversSpinner.getSelectedItemPosition() - 1;
        // Clears every message pending on the handler and shows the progress overlay; the callback
        // below hides it again.
        cancelPendingWork();

        // Selecting spinner position 2 gives approverIdx 1, so the id and type of the second
        // approverList entry are sent. The signature bitmap goes as JPEG bytes from
        // toJpegBytesScaled with 500 and 200, and the task is kept so onPause can cancel it.
        submitTask = api.requestTimesheetApproval(
                timesheetRefId,
                agencyId,
                approverIds[approverIdx],
                approverTypes[approverIdx],
                AppUtils.toJpegBytesScaled(signatureView.getBitmap(), 500, 200),
                (i, s) -> {
                  // The callback code selects the outcome: 1 shows the invalid-grant text and
                  // signs out, 3 counts as success, and any other code shows the accompanying
                  // message before closing.
                  switch (i) {
                    case 1:
                      showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                      signOut();
                      break;
                    case 3:
                      setResult(RESULT_OK);
                      Bundle b = new Bundle();
                      // The tab index the screen was opened with is passed back through
                      // SessionState under timeSheetTab, and it defaults to 0 when absent.
                      b.putInt("timeSheetTab", extras != null ? extras.getInt("timeSheetTab", 0) : 0);
                      Map<Object, Object> objMap = new HashMap<>();
                      objMap.put("timeSheetTab", b);
                      SessionState.getInstance().setData(objMap);
                      finish();
                      break;
                    default:
                      showToast(s, Toast.LENGTH_LONG);
                      finish();
                  }
                  // Runs after every branch, including those that called finish, since finish does
                  // not stop this code.
                  hideProgress();
                });
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(TimeSheetSignatureActivity.this);
        builder.setTitle(R.string.warning);
        // An empty signature takes precedence, so when both inputs are missing only the signature
        // message is shown.
        if (signatureView.isEmpty()) builder.setMessage(R.string.time_sheet_signature_alert_dialog_signature_empty);
        else builder.setMessage(R.string.time_sheet_signature_alert_dialog_approver_empty);
        builder.setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss());
        AlertDialog alert = builder.show();
        // The dialog's buttons exist only once it is shown, so the colour is applied after show.
        Button positiveBtn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(AppUtils.getColorCompat(getApplicationContext(), R.color.secondaryColor));
      }
    });
    progressOverlay = new LoadingOverlay((ViewGroup) findViewById(R.id.timeSheetSignatureProgressLayout), true);
    handler = new Handler();
  }

  @Override
  protected void onPause() {
    // Leaving the screen discards the drawing, so a returning user must sign again.
    signatureView.clear();

    if (submitTask != null) submitTask.cancel(true);

    super.onPause();
  }

  @Override
  protected void onUserLeaveHint() {
    // Leaving by Home or a similar action is handled like Back, which closes the screen.
    onBackPressed();
    super.onUserLeaveHint();
  }

  public void cancelPendingWork() {
    handler.removeCallbacksAndMessages(null);
    progressOverlay.show();
  }

  protected void hideProgress() {
    if (progressOverlay != null && progressOverlay.isShown())
      progressOverlay.hide();
  }

  protected void signOut() {
    api.clearSession();
    // commit writes synchronously, so the preferences are empty before the public screen starts.
    preferences.edit().clear().commit();
    boolean b;
    b = deleteFile("picture.jpg");
    if (!b) Log.e(ErrorReporter.getStepTag(), "Profile image file could not be removed!");
    sessionStore.deleteDatabase();
    startActivity(new Intent(this, PublicActivity.class));
    finish();
  }

  public void showToast(String message, int length) {
    Toast.makeText(this, message, length).show();
  }

  private class ApproverAdapter extends ArrayAdapter<String> {
    public ApproverAdapter(Context context, int resource, List<String> objects) {
      super(context, resource, objects);
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      TextView view = (TextView) super.getDropDownView(position, convertView, parent);
      // Resources.getFont exists only from API 26, so older devices keep the default typeface.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        view.setTypeface(getResources().getFont(R.font.roboto_regular));
      return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView view = (TextView) super.getView(position, convertView, parent);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        view.setTypeface(getResources().getFont(R.font.roboto_regular));
      return view;
    }
  }
}
