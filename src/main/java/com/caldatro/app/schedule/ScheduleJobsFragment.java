/*
 * Shows one of two job lists, chosen by the "TAG" argument. With "SCHEDULE_JOBS_SEARCH" it shows a
 * RecyclerView of job postings that can be swiped away with an undo bar; otherwise it shows a
 * ListView of the worker's job applications that opens a details screen on tap. onCreate reads the
 * tag, onCreateView builds only the views for that mode, and onResume requests fresh data and
 * fills the matching list. A swiped job waits in removedJobs while the undo bar is shown, and
 * commitRemoval sends its request on confirm, after a 10-second Handler post, before the next
 * swipe, or in onPause. Fields that belong to the other mode stay null, so code that touches them
 * first checks the tag or tests for null.
 */
package com.caldatro.app.schedule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.assignment.Assignment;
import com.caldatro.app.api.assignment.AssignmentDetails;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.SwipeDismissTouchListener;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedule Jobs
 */
public class ScheduleJobsFragment extends BaseFragment {
    private MainActivity activity;
    private Handler handler;
    /**
     * Posted on handler to commit a waiting removal after a delay; this same instance must be
     * passed to removeCallbacks, or the pending post cannot be cancelled.
     */
    private Runnable r;
    /**
     * Bar holding the confirm and undo actions, visible only while a swiped job is waiting. It
     * exists only in search mode.
     */
    private RelativeLayout undoLayout;
    /**
     * Swiped jobs not yet sent to the server, oldest first. commitRemoval, undo and onPause all
     * take element 0. The field is null in applications mode.
     */
    private ArrayList<Assignment> removedJobs;
    /**
     * Position of the last swiped row, where undo puts the job back.
     */
    private int index;

    private LinearLayout emptyLayout;
    /**
     * List wrapped by assignmentsAdapter in applications mode, and null in search mode.
     */
    private ArrayList<AssignmentDetails> appliedAssignments;
    /**
     * In search mode, the list jobsAdapter draws from. After a successful load it is replaced by
     * the WorkerApi's list and handed to the adapter again, so swipes and undo edit the same list
     * the adapter shows.
     */
    private List<Assignment> jobs;

    private AssignmentCardAdapter assignmentsAdapter;
    private JobsRecyclerAdapter jobsAdapter;

    /**
     * Kept so onPause can cancel any request still running. Each one is null until its request
     * starts.
     */
    private ApiRequestTask pendingSearchTask;
    private ApiRequestTask searchTask;
    private ApiRequestTask removeTask;

    /**
     * Mode from the "TAG" argument; any value other than "SCHEDULE_JOBS_SEARCH", including the
     * default "", selects applications mode.
     */
    private String tag;

    /**
     * Hides the undo bar and sends the request for the oldest queued job, passing its title to
     * requestJobDetails; with an empty queue only the bar is hidden. The job leaves removedJobs
     * before the request goes out, so a second call commits the next job or nothing.
     */
    private void commitRemoval() {
        undoLayout.setVisibility(View.INVISIBLE);
        if (!removedJobs.isEmpty()) {
            Assignment removedJob = removedJobs.remove(0);
            removeTask = getWorkerApi().requestJobDetails(removedJob.getTitle(), (code, response) -> {
                if (isAdded()) { // Ignore if the fragment has been removed from the activity.
                    switch (code) {
                        case -1:
                            Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                            showSnackBar(getString(R.string.snack_bar_server_response_error_title), response,
                                    -1, R.color.red, null);
                            break;

                        case 1: // Unauthorized
                            showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                            logout();
                            break;

                        case 2: // Connection error
                            showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                                    -1, R.color.red, null);
                            break;

                        case 3: // Success
                            // On success the row needs no change, because it was already taken out
                            // of jobs when it was swiped; only a log line and a snack bar follow.
                            getWorkerApi().logDebug(ErrorReporter.getStepTag(), "Removed successfully: " + removedJob.getCurrency());
                            showSnackBar(getString(R.string.action_completed), getString(R.string.the_job_was_removed),
                                    -1, R.color.Green, null);
                            break;

                        case 4:
                            openUpgradeRequired();
                            break;

                        default:
                            Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                            Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                            showSnackBar(getString(R.string.error), response,
                                    -1, R.color.red, null);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Checks jobs in search mode and appliedAssignments otherwise, since only the current mode's
     * list exists and the other is null.
     */
    private void updateEmptyState() {
        if (tag.contentEquals("SCHEDULE_JOBS_SEARCH")) {
            emptyLayout.setVisibility(jobs.isEmpty() ? View.VISIBLE : View.GONE);
        } else {
            emptyLayout.setVisibility(appliedAssignments.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onBackPressed() {
        activity.navigateTo(ScreenId.SCHEDULE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the host is a MainActivity, or the cast throws. It is cached for navigation, the
        // last location and the adapters' context.
        activity = (MainActivity) getActivity();

        // Starts as "" so later contentEquals calls never see null, even when there are no
        // arguments or no "TAG" key.
        tag = "";
        if ((getArguments() != null) && getArguments().containsKey("TAG")) {
            tag = getArguments().getString("TAG", "");
        }

        // Created in onCreate on the main thread, so delayed commits run on the UI thread where
        // the list and views can be touched.
        handler = new Handler();
        // One Runnable instance is built for the fragment's life, so removeCallbacks(r) always
        // matches what postDelayed queued.
        r = () -> commitRemoval();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;

        if (tag.contentEquals("SCHEDULE_JOBS_SEARCH")) {
            view = inflater.inflate(R.layout.fragment_schedule_public_jobs, container, false);
            RecyclerView jobsRecycler = (RecyclerView) view.findViewById(R.id.schedulePublicJobsRecycler);
            emptyLayout = (LinearLayout) view.findViewById(R.id.schedulePublicJobsEmptyLayout);
            TextView removeConfirmView = (TextView) view.findViewById(R.id.schedulePublicJobsRemoveConfirm);
            undoLayout = (RelativeLayout) view.findViewById(R.id.schedulePublicJobsRemoveLayout);
            TextView removeUndoView = (TextView) view.findViewById(R.id.schedulePublicJobsRemoveUndo);

            // Declares that adapter changes do not change the RecyclerView's own size.
            jobsRecycler.setHasFixedSize(true);
            jobsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

            // Starts with an empty list so the adapter has something to count before the first
            // load; onResume replaces it on success.
            jobs = new ArrayList<>();
            jobsAdapter = new JobsRecyclerAdapter(jobs);
            jobsRecycler.setAdapter(jobsAdapter);

            // Created only in search mode; onPause tests it for null to tell the modes apart.
            removedJobs = new ArrayList<>();

            // Enable swipe to dismiss with undo for RecyclerView
            SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(jobsRecycler, new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(int position) {
                    // Every row can be swiped away.
                    return true;
                }

                @Override
                public void onDismissedLeft(RecyclerView recyclerView, int[] reverseSortedPositions) {
                    // Both swipe directions remove rows the same way.
                    removeSwipedItems(reverseSortedPositions);
                }

                @Override
                public void onDismissedRight(RecyclerView recyclerView, int[] reverseSortedPositions) {
                    removeSwipedItems(reverseSortedPositions);
                }
            });
            jobsRecycler.addOnItemTouchListener(touchListener);

            // Remove confirmation
            removeConfirmView.setOnClickListener(v -> {
                // Cancels the timer before committing, so a later post cannot fire commitRemoval
                // again and send a job queued after this one.
                handler.removeCallbacks(r);
                commitRemoval();
            });

            // Click undo while removing
            removeUndoView.setOnClickListener(v -> {
                // Cancel the pending removal before restoring the item.
                handler.removeCallbacks(r);

                // Return the item
                jobs.add(index, removedJobs.remove(0));
                // The job comes back from the head of removedJobs to position index, and only that
                // one insertion is announced. For example, a job swiped from row 3 returns to row
                // 3 and the bar hides.
                jobsAdapter.notifyItemInserted(index);
                undoLayout.setVisibility(View.INVISIBLE);
            });

            // Adds a divider drawn under each row (see ItemDividerDecoration).
            jobsRecycler.addItemDecoration(new ItemDividerDecoration(activity,
                    R.drawable.transparent_divider));
        } else {
            // Applications mode: a ListView of cards over appliedAssignments, with no swipe or
            // undo.
            view = inflater.inflate(R.layout.fragment_cards_list_tab, container, false);

            ListView assignmentsListView = (ListView) view.findViewById(R.id.assignmentListTabListView);
            emptyLayout = (LinearLayout) view.findViewById(R.id.assignmentListTabEmptyLayout);

            TextView emptyTitle = (TextView) view.findViewById(R.id.assignmentListTabEmptyTitle);
            emptyTitle.setText(getString(R.string.you_have_not_applied_for_any_public_jobs));

            appliedAssignments = new ArrayList<>();
            assignmentsAdapter = new AssignmentCardAdapter(appliedAssignments);
            assignmentsListView.setAdapter(assignmentsAdapter);
            // A tap passes only the row position as "E_POSITION", with the
            // "SCHEDULE_JOBS_DETAILS_APPLICATION" tag, so the position refers to the row order at
            // the moment of the tap.
            assignmentsListView.setOnItemClickListener((parent, itemView, position, id) -> {
                Bundle arguments = new Bundle();
                arguments.putInt("E_POSITION", position);

                Fragment fragment = new ScheduleJobDetailsFragment();
                fragment.setArguments(arguments);
                this.addFragment(fragment, "SCHEDULE_JOBS_DETAILS_APPLICATION");
            });
        }

        return view;
    }

    @Override
    public void onPause() {
        // Cancels running requests so their callbacks do not update a paused fragment.
        if (searchTask != null) { searchTask.cancel(true); }
        if (pendingSearchTask != null) { pendingSearchTask.cancel(true); }
        if (removeTask != null) { removeTask.cancel(true); }

        // removedJobs is null in applications mode. A waiting removal is sent now instead of left
        // on the timer, with a null callback so no UI work follows the pause; only the oldest
        // queued job is sent here.
        if ((removedJobs != null) && !removedJobs.isEmpty()) {
            handler.removeCallbacks(r);
            undoLayout.setVisibility(View.INVISIBLE);

            Assignment removedJob = removedJobs.remove(0);
            getWorkerApi().requestJobDetails(removedJob.getTitle(), null);
        }

        super.onPause();
    }

    @Override
    public void onRefreshFailed() {}

    @Override
    public void onResume() {
        super.onResume();

        refreshContent();

        // Search mode loads postings with requestCode20 and applications mode loads with
        // requestCode21. Each task is stored so onPause can cancel it.
        if (tag.contentEquals("SCHEDULE_JOBS_SEARCH")) {
            searchTask = getWorkerApi().requestCode20((code, response) -> {
                if (isAdded()) { // Ignore if the fragment has been removed from the activity.
                    switch (code) {
                        case -1:
                            Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                            showSnackBar(getString(R.string.snack_bar_server_response_error_title), response,
                                    -1, R.color.red, null);
                            // On a status error the empty layout reflects whatever the list
                            // already holds, so an empty list shows it.
                            updateEmptyState();
                            break;

                        case 1: // Unauthorized
                            showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                            logout();
                            break;

                        case 2: // Connection error
                            showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                                    -1, R.color.red, null);
                            break;

                        case 3: // Success
                            // jobs is reassigned and then passed to setItems, keeping the field
                            // and the adapter on the same list object so later swipes and undo
                            // edit what the adapter draws.
                            jobs = getWorkerApi().getJobPostings();
                            jobsAdapter.setItems(jobs);

                            updateEmptyState();
                            break;

                        case 4:
                            openUpgradeRequired();
                            break;

                        default:
                            Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                            Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                            showSnackBar(getString(R.string.error), response,
                                    -1, R.color.red, null);
                            break;
                    }
                }
                // Runs outside the isAdded check, so it happens for every response, even after the
                // fragment is removed.
                resetActivityState();
            });
        } else {
            pendingSearchTask = getWorkerApi().requestCode21((code, response) -> {
                if (isAdded()) { // Ignore if the fragment has been removed from the activity.
                    switch (code) {
                        case -1:
                            Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");
                            showSnackBar(getString(R.string.snack_bar_server_response_error_title), response,
                                    -1, R.color.red, null);
                            updateEmptyState();
                            break;

                        case 1: // Unauthorized
                            showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                            logout();
                            break;

                        case 2: // Connection error
                            showSnackBar(getString(R.string.error), getString(R.string.connection_error),
                                    -1, R.color.red, null);
                            break;

                        case 3: // Success
                            // clear and addAll change appliedAssignments in place, because the
                            // adapter wraps that list, so updateEmptyState then sees the new
                            // count.
                            assignmentsAdapter.clear();
                            assignmentsAdapter.addAll(getWorkerApi().getJobApplications());
                            updateEmptyState();
                            break;

                        case 4:
                            openUpgradeRequired();
                            break;

                        default:
                            Log.e(ErrorReporter.getStepTag(), "::code: " + code);
                            Log.e(ErrorReporter.getStepTag(), "::response: " + response);
                            showSnackBar(getString(R.string.error), response,
                                    -1, R.color.red, null);
                            break;
                    }
                }
                resetActivityState();
            });
        }
    }

    /**
     * First sends the oldest waiting job, so the new swipe replaces it on the undo bar. Positions
     * arrive in descending order, so removing them one by one never shifts a position still to be
     * handled; for [5, 2], row 5 goes first, then row 2, and index ends as 2.
     */
    private void removeSwipedItems(int[] reverseSortedPositions) {
        // Commit any previously pending removal first
        handler.removeCallbacks(r);
        if (!removedJobs.isEmpty()) {
            commitRemoval();
        }

        for (int position : reverseSortedPositions) {
            removedJobs.add(jobs.remove(position));

            index = position;
            jobsAdapter.notifyItemRemoved(position);
        }
        // Rebinds every row after the removals so each view's position matches the shortened list.
        jobsAdapter.notifyDataSetChanged();
        undoLayout.setVisibility(View.VISIBLE);
        // The removal is committed automatically after 10000 ms, that is 10 seconds, unless
        // confirm or undo cancels the post first.
        handler.postDelayed(r, 10000);
    }

    /**
     * Passes 0 as the layout resource because getView inflates assignment_card itself. A recycled
     * convertView still holds the previous row's values, so every field is set on each call.
     */
    public class AssignmentCardAdapter extends ArrayAdapter<AssignmentDetails> {
        public AssignmentCardAdapter(List<AssignmentDetails> jobs) {
            super(activity, 0, jobs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            AssignmentDetails assignment = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.assignment_card, parent, false);
            }

            TextView title = (TextView) convertView.findViewById(R.id.assignmentCardJob);
            TextView subtitle = (TextView) convertView.findViewById(R.id.assignmentCardCompany);
            TextView time = (TextView) convertView.findViewById(R.id.assignmentCardPayRate);
            TextView code = (TextView) convertView.findViewById(R.id.assignmentCardReady);
            TextView notes = (TextView) convertView.findViewById(R.id.assignmentCardCalendar);
            TextView distance = (TextView) convertView.findViewById(R.id.assignmentCardWorkedTime);

            title.setText(assignment.getJobTitle());
            subtitle.setText(assignment.getEmployer());
            time.setText(assignment.formatPayRate());
            // The status view is styled by the AssignmentDetails object instead of receiving plain
            // text.
            assignment.applyStatusStyle(code);
            notes.setText(assignment.formatDateRange());
            // Shows the distance from the activity's last location to the assignment, with a
            // distance icon placed left of the text.
            distance.setText(AppUtils.formatDistance(getActivity(), activity.getLastLocation(), assignment.getLocation()));

            Drawable status = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic20_distance_to);
            distance.setCompoundDrawablesWithIntrinsicBounds(status, null, null, null);

            return convertView;
        }
    }

    /**
     * Keeps a reference to the list it is given, not a copy, so the fragment's swipes and undo on
     * jobs show up here once notified.
     */
    public class JobsRecyclerAdapter extends RecyclerView.Adapter<JobsRecyclerAdapter.JobViewHolder> {
        private List<Assignment> items;

        public JobsRecyclerAdapter(List<Assignment> items) {
            this.items = items;
        }

        // Create new views (invoked by the layout manager).
        @Override
        public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.assignment_card, parent, false);

            return new JobViewHolder(itemView);
        }

        // Replace the contents of a view (invoked by the layout manager).
        @Override
        public void onBindViewHolder(JobViewHolder holder, int position) {
            // Get the data item for this position.
            // Replace the contents of the view with that element.
            if (!items.isEmpty()) {
                // Binding is skipped entirely when the list is empty.
                Assignment assignment = items.get(position);

                holder.titleView.setText(assignment.getCurrency());
                holder.companyView.setText(assignment.getCode());
                holder.payRateView.setText(assignment.getPayRateText());
                assignment.bindStatus(holder.readyView);
                holder.calendarView.setText(assignment.getDateRangeText());
                // Distance from the activity's last location to the job, with the same left icon
                // as the applications cards.
                holder.workedTimeView.setText(AppUtils.formatDistance(ScheduleJobsFragment.this.getActivity(), (activity).getLastLocation(), assignment.getLocation()));

                Drawable status = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic20_distance_to);
                holder.workedTimeView.setCompoundDrawablesWithIntrinsicBounds(status, null, null, null);

                // The details screen reads the job at this row position from the same list.
                holder.itemView.setOnClickListener(clicked -> {
                    Bundle arguments = new Bundle();
                    // Reads the position when the row is clicked, not when it was bound, so after
                    // swipes above this row it still matches the current list.
                    arguments.putInt("E_POSITION", holder.getAdapterPosition());

                    Fragment fragment = new ScheduleJobDetailsFragment();
                    fragment.setArguments(arguments);
                    addFragment(fragment, "SCHEDULE_JOBS_DETAILS_SEARCH");
                });
            }
        }

        // Return the size of your dataset (invoked by the layout manager).
        @Override
        public int getItemCount() {
            // The count comes straight from the shared list, so it already reflects swipes before
            // the adapter is notified.
            return items.size();
        }

        /**
         * Swaps the reference rather than the contents and redraws everything. Callers must keep
         * editing this same list afterwards, which the fragment does by reassigning jobs to it.
         */
        public void setItems(List<Assignment> jobs) {
            items = jobs;

            notifyDataSetChanged();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        public class JobViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views found once per inflated card, so binding does not repeat findViewById.
             */
            private TextView calendarView;
            private TextView companyView;
            private TextView payRateView;
            private TextView readyView;
            private TextView titleView;
            private TextView workedTimeView;

            public JobViewHolder(View view) {
                super(view);

                titleView = (TextView) view.findViewById(R.id.assignmentCardJob);
                companyView = (TextView) view.findViewById(R.id.assignmentCardCompany);
                payRateView = (TextView) view.findViewById(R.id.assignmentCardPayRate);
                readyView = (TextView) view.findViewById(R.id.assignmentCardReady);
                calendarView = (TextView) view.findViewById(R.id.assignmentCardCalendar);
                workedTimeView = (TextView) view.findViewById(R.id.assignmentCardWorkedTime);
            }
        }
    }

    /**
     * Draws one drawable as a divider under every visible row.
     */
    public class ItemDividerDecoration extends RecyclerView.ItemDecoration {

        private Drawable drawable;

        public ItemDividerDecoration(Context context, int resId) {
            // The drawable is loaded once and reused for every row on every frame.
            this.drawable = AppUtils.getDrawableCompat(context, resId);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Drawn after the rows, so each divider lies on top of them. It spans the padded width
            // just below the row's bottom margin and is one intrinsic height tall; for example, a
            // bottom of 300, a margin of 8 and a height of 2 give bounds 308 to 310. Bounds are
            // reset before each draw because the drawable is shared.
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            for (int i = 0; i < parent.getChildCount(); i++) {
                View childView = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) childView.getLayoutParams();

                int dividerTop = childView.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + drawable.getIntrinsicHeight();

                drawable.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                drawable.draw(c);
            }
        }
    }
}
