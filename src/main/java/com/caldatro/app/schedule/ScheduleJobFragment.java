/*
 * Hosts two tabs in a FragmentTabHost: search and applications, both ScheduleJobsFragment
 * instances told apart by a "TAG" argument and the tab tag. onCreateView builds the tabs with the
 * child fragment manager. onActivityCreated wires the tab labels to switch tabs. onResume forwards
 * a resume to the current tab's fragment, and back removes the fragment tagged "SCHEDULE".
 */
package com.caldatro.app.schedule;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

public class ScheduleJobFragment extends BaseFragment {

    private FragmentTabHost tabHost;
    private TextView searchText;
    private TextView applicationsText;

    /**
     * Looks through the child fragments for the one whose tag equals the given tab tag. It logs
     * and returns null when none matches.
     */
    private ScheduleJobsFragment getTabFragment(String tag) {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f.getTag().contentEquals(tag)) {
                return (ScheduleJobsFragment) f;
            }
        }
        Log.e(ErrorReporter.getStepTag(), "Error! getCurrentTab returns null");
        return null;
    }

    public static ScheduleJobFragment newInstance() {
        return new ScheduleJobFragment();
    }

    private void bindTabClicks() {
        // Indices 0 and 1 follow the addTab order in onCreateView: search first, then
        // applications.
        searchText.setOnClickListener(view -> tabHost.setCurrentTab(0));
        applicationsText.setOnClickListener(view -> tabHost.setCurrentTab(1));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so searchText and applicationsText are already assigned.
        bindTabClicks();
    }

    @Override
    protected void onBackPressed() {
        removeFragment("SCHEDULE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_job, container, false);
        ImageButton backButton = v.findViewById(R.id.scheduleJobTabBackButton);
        tabHost = v.findViewById(R.id.scheduleJobTabTabHost);
        FrameLayout tabContentLayout = v.findViewById(android.R.id.tabcontent);
        // setup must precede addTab. Using the child fragment manager makes the tab fragments
        // children, which is where getTabFragment looks for them.
        tabHost.setup(getContext(), getChildFragmentManager(), tabContentLayout.getId());

        Bundle newBundle = new Bundle();
        newBundle.putString("TAG", "SCHEDULE_JOBS_SEARCH");

        View tabSearch = LayoutInflater.from(getContext()).inflate(R.layout.tab_schedule_search, null);
        searchText = tabSearch.findViewById(R.id.tabScheduleSearchText);
        tabHost.addTab(tabHost.newTabSpec("SCHEDULE_JOBS_SEARCH").setIndicator(tabSearch), ScheduleJobsFragment.class, newBundle);

        // A new Bundle gives the applications tab its own TAG value rather than changing the one
        // handed to the search tab.
        newBundle = new Bundle();
        newBundle.putString("TAG", "SCHEDULE_JOBS_APPLICATIONS");

        View tabApplications = LayoutInflater.from(getContext()).inflate(R.layout.tab_schedule_applications, null);
        applicationsText = tabApplications.findViewById(R.id.tabScheduleApplicationsText);
        tabHost.addTab(tabHost.newTabSpec("SCHEDULE_JOBS_APPLICATIONS").setIndicator(tabApplications), ScheduleJobsFragment.class, newBundle);

        backButton.setOnClickListener(clicked -> onBackPressed());

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabHost = null;
    }

    @Override
    public void onRefreshFailed() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls the current tab's onResume directly, on top of any call the fragment manager
        // makes. Nothing is forwarded when no child fragment has the current tab's tag.
        ScheduleJobsFragment tab = getTabFragment(tabHost.getCurrentTabTag());
        if (tab != null) {
            tab.onResume();
        }
    }
}
