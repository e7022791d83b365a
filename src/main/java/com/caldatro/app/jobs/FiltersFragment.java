/*
 * Hosts the job-filter pages, shows one child page at a time in its container and owns the shared
 * session map of filter values. On view creation it fills that map with a null entry for each
 * filter page if no map exists, then opens refine search. Child pages call executeWithProgress to
 * switch pages, and the header shows cancel on refine search and back on the other pages. Cancel
 * leaves for the jobs screen, first asking to discard when any filter value is non-null.
 */
package com.caldatro.app.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.monarch.workerapp.R;

import java.util.HashMap;
import java.util.Map;

public class FiltersFragment extends BaseFragment {
    private MainActivity activity;
    private View rootView;
    private ImageView backButton;
    private androidx.appcompat.app.AlertDialog dialog;
    private TextView cancelButton;

    public FiltersFragment() {

    }

    public static FiltersFragment newInstance() {
        return new FiltersFragment();
    }

    /**
     * Check if filters are already used
     */
    private boolean hasActiveFilters() {
        // Any non-null value counts as active; child pages store null for an empty choice, so
        // clearing a filter does not trigger the discard prompt.
        Map<Object, Object> filters = SessionState.getInstance().getData();
        for (Map.Entry<Object, Object> entry : filters.entrySet()) {
            if (entry.getValue() != null) {
                return true;
            }
        }
        return false;
    }

    private void setupViews() {
        cancelButton = (TextView) rootView.findViewById(R.id.cancelButton);
        backButton = (ImageView) rootView.findViewById(R.id.backButton);
        // Creates the map only when none exists, so values from an earlier visit are kept across
        // re-creation of this view.
        if (SessionState.getInstance().getData() == null) {
            Map<Object, Object> data = new HashMap<>();

            for (FilterPage page : FilterPage.values()) {
                data.put(page, null);
            }

            // remove the non-filter page
            data.remove(FilterPage.REFINE_SEARCH);
            SessionState.getInstance().setData(data);
        }

        cancelButton.setOnClickListener(view -> {
            if (hasActiveFilters()) {
                // Discard clears all filter values and then leaves for the jobs screen; with no
                // active filters the screen is left without asking.
                View.OnClickListener onPositiveClick = view1 -> {
                    dialog.dismiss();
                    // reset filter data
                    SessionState.getInstance().clearData();
                    onBackPressed();
                };

                showConfirmDialog(getString(R.string.unsaved_changes), getString(R.string.discard_question), getString(R.string.discard), getString(R.string.cancel),
                        onPositiveClick);
            } else {
                onBackPressed();
            }
        });
        backButton.setOnClickListener(view -> {
            executeWithProgress(FilterPage.REFINE_SEARCH);
        });
        executeWithProgress(FilterPage.REFINE_SEARCH);
    }

    /**
     * Always opens the page with no arguments; showPageWithArgs does the actual switch.
     */
    public void executeWithProgress(FilterPage page) {
        showPageWithArgs(page, null);
    }

    @Override
    protected void onBackPressed() {
        // The jobs screen is opened with a search flag set to true, whether or not filters were
        // applied.
        Bundle extras = new Bundle();
        extras.putBoolean("search", true);
        activity.showScreen(ScreenId.JOBS, extras);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filters, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    /**
     * Sets the title and header buttons first, then swaps in the page's fragment; it must run
     * after setupViews because it uses rootView and cancelButton.
     */
    protected void showPageWithArgs(FilterPage page, Bundle args) {
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setText(page.title);

        // Every page other than refine search shows back instead of cancel; the refine-search case
        // below restores cancel.
        if (page != FilterPage.REFINE_SEARCH) {
            cancelButton.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
        }

        switch (page) {
            case REFINE_SEARCH:
                cancelButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                addChildFragment(RefineSearchFragment.class.getSimpleName(), RefineSearchFragment.newInstance(), args);
                break;
            case LOCATION:
                addChildFragment(LocationFragment.class.getSimpleName(), LocationFragment.newInstance(), args);
                break;
            case KEYWORDS:
                addChildFragment(KeywordsFragment.class.getSimpleName(), KeywordsFragment.newInstance(), args);
                break;
            case TIME_PERIOD:
                addChildFragment(TimePeriodFragment.class.getSimpleName(), TimePeriodFragment.newInstance(), args);
                break;
            case CATEGORIES:
                addChildFragment(CategoriesFragment.class.getSimpleName(), CategoriesFragment.newInstance(), args);
                break;
            default:
        }
    }

    /**
     * Show custom alert dialog
     */
    private void showConfirmDialog(String title, String message, String positiveButton, String negativeButton, View.OnClickListener onPositiveClick) {
        // Closes any dialog still showing so the dialog field always refers to the one on screen,
        // which the negative button then dismisses.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        View.OnClickListener onNegativeClick = view -> dialog.dismiss();

        dialog = AppUtils.createTwoButtonDialog(activity, title, message, positiveButton, negativeButton, onPositiveClick, onNegativeClick).createDialog();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Tags are fragment class names. If a fragment with the tag is already in the child manager,
     * nothing is added and its arguments are not changed; otherwise it replaces whatever fills the
     * container.
     */
    private void addChildFragment(String tag, Fragment child, Bundle args) {
        FragmentManager fm = getChildFragmentManager();

        if (fm.findFragmentByTag(tag) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            if (args != null) {
                child.setArguments(args);
            }
            ft.replace(R.id.container, child, tag);
            ft.commit();
        }
    }

    /**
     * The constants double as keys in the session filter map, and each title is shown in the
     * header when its page opens.
     */
    protected enum FilterPage {
        REFINE_SEARCH(0, "Refine search"),
        KEYWORDS(1, "Keywords"),
        CATEGORIES(2, "Categories"),
        TIME_PERIOD(3, "Time Period"),
        LOCATION(4, "Location");

        protected final int index;
        protected final String title;

        FilterPage(int index, String title) {
            this.index = index;
            this.title = title;
        }
    }

}
