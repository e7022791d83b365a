/*
 * Shows the user's assignments as a selectable list and hands the chosen one back to the
 * NewJobFragment registered under the DASHBOARD_NEW_JOB tag. Each time the fragment resumes, it
 * requests a report from the worker API, reloads the stored state, drops entries that repeat an
 * earlier getTitle value and fills the adapter. Pausing cancels that request. The id passed in
 * E_JOB_ID marks the matching row with its icon, and tapping a row passes a clone of that
 * assignment to openScreen on the new-job fragment before leaving.
 */
package com.caldatro.app.jobs2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JobPickerFragment extends BaseFragment {

    private AssignmentAdapter adapter;
    private List<AssignmentInfo> assignments;
    private LinearLayout emptyLayout;
    private View listFooter;
    /**
     * Compared with each row's getTitle value to decide whether the selection icon is shown; set
     * from the E_JOB_ID argument, with an empty default when no arguments are given.
     */
    private String selectedJobId;
    /**
     * Held so that onPause can cancel the request still in flight.
     */
    private ApiRequestTask apiTask;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_job_picker, container, false);

        Bundle args = getArguments();

        ImageButton backButton = v.findViewById(R.id.jobPickerBackButton);
        emptyLayout = v.findViewById(R.id.jobPickerEmptyLayout);
        ListView list = v.findViewById(R.id.jobPickerList);
        listFooter = v.findViewById(R.id.jobPickerListFooter);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The adapter keeps this list object, while later reloads replace the field, so new
        // entries reach the screen only through the adapter's clear and addAll calls.
        assignments = new ArrayList<>();
        adapter = new AssignmentAdapter(assignments);
        list.setAdapter(adapter);

        selectedJobId = args != null ? args.getString("E_JOB_ID", "") : "";

        return v;
    }

    @Override
    protected void onBackPressed() {

        removeFragment("DASHBOARD_NEW_JOB");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a request cancelled in onPause is issued again when the screen
        // comes back.
        loadAssignments();
    }

    @Override
    public void onPause() {
        if(apiTask != null)
            apiTask.cancel(true);

        super.onPause();
    }

    @Override
    public void onRefreshFailed() {

    }

    private void loadAssignments() {

        // Puts the activity into its loading state; resetActivityState at the end of the callback
        // undoes it for every status.
        refreshContent();

        apiTask =  getWorkerApi().requestReport((Date) null, (Date) null, (status, response) -> {

            // The callback can arrive after the fragment is detached; the view and resource work
            // is skipped then, but resetActivityState below still runs.
            if(isAdded()){
                switch(status){
                    // Status 3 is handled as success: the report is read from
                    // getWorkerApi().loadState(), not from the response string.
                    case 3:
                        adapter.clear();
                        assignments = getWorkerApi().loadState();

                        // Keeps the first assignment for each getTitle value, in order; for titles
                        // A, B, A the list shows the first A, then B.
                        List<AssignmentInfo> uniqueAssignments = new ArrayList<>();
                        List<String> uniqueIds = new ArrayList<>();
                        if (!assignments.isEmpty()){
                            for (AssignmentInfo assignment : assignments) {
                                if (!uniqueIds.contains(assignment.getTitle())){
                                    uniqueIds.add(assignment.getTitle());
                                    uniqueAssignments.add(assignment);
                                }
                            }

                            adapter.addAll(uniqueAssignments);
                        }else{
                            // With nothing to pick, the new-job screen is reset to its
                            // no-selection state, while this screen shows its empty layout.
                            NewJobFragment f = (NewJobFragment) findFragmentByTag("DASHBOARD_NEW_JOB");
                            f.openScreen(null);
                        }
                        break;
                    case 1:
                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                        logout();
                        break;
                    case 2:
                        showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                        break;
                    case -1:
                        Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                        break;
                    case 4:
                        openUpgradeRequired();
                        break;
                    default:
                        Log.e(ErrorReporter.getStepTag(), "::code: " + status);
                        Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                        showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
                        break;
                }

                // Reads the field, which after a non-success status still holds the previous list
                // (the empty initial one on a first failure), so the footer and empty layout
                // follow that list.
                listFooter.setVisibility(assignments.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                emptyLayout.setVisibility(assignments.isEmpty() ? View.VISIBLE : View.GONE);
            }

            resetActivityState();
        });
    }

    private class AssignmentAdapter extends ArrayAdapter<AssignmentInfo> {

        public AssignmentAdapter(List<AssignmentInfo> data) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(getActivity(), 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every view below, including the click listener that captures
            // this row's assignment, is set again on each call.
            if (convertView == null)
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.resumed_assignment_layout, parent, false);

            final AssignmentInfo assignment = getItem(position);

            TextView assignmentName = convertView.findViewById(R.id.resumedAssignmentName);
            TextView assignmentCompany = convertView.findViewById(R.id.resumedAssignmentCompany);
            TextView assignmentPayRate = convertView.findViewById(R.id.resumedAssignmentPayRate);
            ImageView assignmentSelection = convertView.findViewById(R.id.resumedAssignmentIcon);
            LinearLayout assignmentFooter = convertView.findViewById(R.id.resumedAssignmentFooter);

            assignmentName.setText(assignment.getSubtitle());
            assignmentCompany.setText(assignment.getNotes());
            // The pay text joins getPhone, getTag and the unit string with no separators.
            assignmentPayRate.setText(assignment.getPhone() + assignment.getTag() + getString(R.string.assignment_pay_rate_unit));
            assignmentSelection.setVisibility(assignment.getTitle().contentEquals(selectedJobId) ? View.VISIBLE : View.INVISIBLE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewJobFragment f = (NewJobFragment) findFragmentByTag("DASHBOARD_NEW_JOB");
                    f.openScreen(assignment.clone());
                    onBackPressed();
                }
            });

            // The divider is hidden only on the last row; with 3 rows, positions 0 and 1 show it
            // and position 2 does not.
            assignmentFooter.setVisibility(position == getCount() -1 ? View.INVISIBLE : View.VISIBLE);

            return convertView;
        }
    }
}
