package com.caldatro.app.tools;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.caldatro.monarch.workerapp.R;

import java.util.List;

/**
 * Pages of the jobs tab: "My jobs" first, then "Job search", titled in that order.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private static final int[] TITLES = {R.string.jobs_tab_my_jobs, R.string.jobs_tab_search};

    private List<Fragment> fragments;
    private Context context;

    public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, Context context) {
        super(fragmentManager);
        this.fragments = fragments;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }
}
