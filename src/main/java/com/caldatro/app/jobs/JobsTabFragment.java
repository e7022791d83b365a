package com.caldatro.app.jobs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.TabPagerAdapter;
import com.caldatro.monarch.workerapp.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Diese Klasse enthält die beiden möglichen Schnittstellen, die den Bereich Jobs steuern.
 * Das sind die, die "My Jobs" und die die "Job Search" enthalten.
 */
public class JobsTabFragment extends BaseFragment {

    private MainActivity activity;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View rootView;

    /**
     * Fabrikmethode Erstellen Sie eine neue Instanz dieses Fragments.
     *
     * @return Eine neue Instanz des Fragments JobsTabFragment.
     */
    public static JobsTabFragment newInstance() {
        return new JobsTabFragment();
    }

    /**
     * Konfiguriert die beiden Tabs in der Anzeige und übergibt die Argumente an die Unterfragmente.
     */
    private void setupTabs() {
        Bundle args = this.getArguments();

        Bundle subArgs = new Bundle();

        /*
         * Determine which of the tabs it's showing from.
         */
        if ((null != args) && args.getBoolean("search")) {
            subArgs.putBoolean("search", true);

            if (null != args.get("data")) {
                subArgs.putSerializable("data", (Serializable) args.get("data"));
            }
        }

        // Einrichten der Registerkarten
        final List<Fragment> fragments = new ArrayList<>();

        MyJobsFragment myJobsFragment = MyJobsFragment.newInstance();
        myJobsFragment.setArguments(subArgs);
        fragments.add(myJobsFragment);

        JobSearchFragment jobSearchFragment = JobSearchFragment.newInstance();
        jobSearchFragment.setArguments(subArgs);
        fragments.add(jobSearchFragment);

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments, activity);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Bei einer Suche den Such-Tab anzeigen
        if ((null != args) && args.getBoolean("search")) {
            viewPager.setCurrentItem(1);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Nicht implementiert
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(ErrorReporter.getStepTag(), "onPageSelected::pos: " + position);

                switch (position) {
                    case 0:
                        myJobsFragment.onResume();
                        break;
                    case 1:
                        jobSearchFragment.loadOpenings();
                        break;
                    default:
                        Log.e(ErrorReporter.getStepTag(), "Impossible tab page: " + position);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Nicht implementiert
            }
        });
    }

    /**
     * Finden Sie alle Ansichten des Fragments
     */
    private void bindViews() {
        tabLayout = rootView.findViewById(R.id.tabs);

        viewPager = rootView.findViewById(R.id.viewPager);

        setupTabs();
    }

    /**
     * @see Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
    }

    /**
     * @see Fragment#onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_job, container, false);
        return rootView;
    }

    /**
     * @see Fragment#onViewCreated
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
    }

    /**
     * @see BaseFragment#onBackPressed
     */
    @Override
    protected void onBackPressed() {
        // nicht verwendet
    }
}
