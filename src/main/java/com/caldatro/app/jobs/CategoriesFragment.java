/*
 * Shows the job-opening categories as a selectable list inside the filters host and saves the
 * chosen labels into the shared session data. loadCategories requests pages of up to 999 labels,
 * and apiCallback appends each page to both the adapter and the items list. It then re-marks any
 * labels saved earlier and updates the select-all and deselect-all buttons. An icon visibility of
 * 0 means a row is selected; 4 means it is not. The host's apply button stores the selected
 * labels, or null when none are selected, and returns to the refine-search page.
 */
package com.caldatro.app.jobs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.FilterItem;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.RowAdapter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import retrofit2.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoriesFragment extends BaseFragment {
    private MainActivity activity;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private RowAdapter adapter;
    /**
     * Kept in step with the adapter's rows, so an index here is the same row in the adapter; the
     * click, restore and select-all code all rely on this.
     */
    private ArrayList<FilterItem> items;
    /**
     * Offset sent with the next request; it grows by 999 for each further page.
     */
    private int offset;
    /**
     * Set when a page comes back with no hits, which stops both the paging listener and onResume
     * from requesting again.
     */
    private boolean allLoaded;
    private FiltersFragment filtersFragment;
    private TextView selectAllButton;
    private TextView deselectAllButton;
    /**
     * Set by any row toggle or select/deselect-all, and decides whether going back first asks to
     * discard.
     */
    private boolean hasChanges;
    private androidx.appcompat.app.AlertDialog dialog;
    /**
     * Holds the last bulk choice; its visibility becomes the starting state of rows that arrive on
     * later pages.
     */
    private SelectionState selection;

    /**
     * Rows are only added through onSuccess, which parses the body and adds the hits. onFailure
     * only refreshes the token on 401, or reports an error and leaves the page.
     */
    private ResponseCallback apiCallback = new ResponseCallback() {
        @Override
        public void onFailure(Response<ResponseBody> apiResponse, String serviceName) {
            int code = apiResponse.code();
            Log.d(ErrorReporter.getStepTag(), "::code: " + code + "::response: " + apiResponse.toString());

            // A 401 hands the retry to TokenRefresher, which reports back through
            // onRefreshSucceeded (reloading the same offset) or onRefreshError.
            if (code == 401) {
                new TokenRefresher(activity, getWorkerApi(), CategoriesFragment.this);
            } else {
                // Any other error code stops the spinner, shows the server's message and leaves
                // the page, but only while the fragment is still attached to a context.
                hideProgressDialog();
                String errorText = AppUtils.getErrorMessage(apiResponse);
                if (getContext() != null) {
                    activity.showSnackBar(getString(R.string.error), errorText, -1, R.color.red, null);
                    onBackPressed();
                }
            }
        }

        @Override
        public void onSuccess(Response<ResponseBody> apiResponse, String serviceName) {
            hideProgressDialog();
            ResponseBody responseBody = apiResponse.body();
            if (responseBody != null) {
                try {
                    String responseString = responseBody.string();
                    JsonObject result = AppUtils.parseJsonObject(responseString);
                    Log.d(ErrorReporter.getStepTag(), "::code: " + apiResponse.code() + "::response: " + result.toString());

                    // Requires the path data.results.hits; any other shape is treated as a bad
                    // response instead of being parsed further.
                    if (result.has("data") && result.get("data").getAsJsonObject().has("results") && result.get("data")
                            .getAsJsonObject().get("results").getAsJsonObject().has("hits")) {
                        handleHits(result);
                    } else {
                        onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), serviceName);
                    }
                } catch (IOException e) {
                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    onJsonError(AppUtils.errorJson(e.getMessage()), serviceName);
                }
            } else {
                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), serviceName);
            }
        }

        // Turns each hit into an unselected or selected row depending on the current bulk choice.
        // An empty array marks the list as complete instead of adding rows.
        private void handleHits(JsonObject response) {
            JsonArray hits = response.get("data").getAsJsonObject().get("results").getAsJsonObject().get("hits").getAsJsonArray();
            List<FilterItem> result = new ArrayList<>();

            if (hits.size() > 0) {
                for (JsonElement hit : hits) {
                    // With SELECT_ALL chosen earlier, rows from this page arrive already selected
                    // (0); otherwise they arrive with 4.
                    result.add(new FilterItem(hit.getAsString(), selection.visibility));
                }

                // Recorded before appending, so restoreSelections starts at the first row of this
                // page; with 999 rows already loaded, the scan covers index 999 onward.
                firstNewRow = items.size();
                adapter.addRows(result);
                items.addAll(result);
                // This runs after appending and scans only the rows of this page.
                restoreSelections();
                enableApplyButton();
            } else {
                allLoaded = true;
            }
        }

        // Index of the first row added by the latest page, written only by handleHits.
        private int firstNewRow;

        private void restoreSelections() {
            /**
             * Restore previously selected items
             */
            List<String> previouslySelectedOnes = (List<String>) SessionState.getInstance().getData().get(FiltersFragment.FilterPage.CATEGORIES);
            int rows = items.size();
            if (previouslySelectedOnes != null && !previouslySelectedOnes.isEmpty()) {
                // The joined form, such as "[Retail, Sales]", is used only as a substring
                // pre-filter; the exact equals check below decides the match.
                String previouslySelectedLabels = previouslySelectedOnes.toString();
                for (String label : previouslySelectedOnes) {
                    for (int i = firstNewRow; i < rows; i++) {
                        // quick check that the row label occurs in the previously selected labels
                        if (previouslySelectedLabels.contains(items.get(i).getText())) {
                            FilterItem item = items.get(i);

                            // compare the item label with this previously selected label
                            if (label.equals(item.getText())) {
                                item.setIconVisibility(0);
                                adapter.updateRow(i, item);
                                // Stops at the first matching row, so a label that appears twice
                                // in one page only re-marks the first occurrence.
                                break;
                            }
                        }
                    }
                }
                // Runs only when saved labels exist, so a page with nothing to restore leaves the
                // button states unchanged.
                updateSelectionButtons();
            }
        }

        // Restyles the host's apply button and makes it clickable once rows exist; it does nothing
        // when the host has no view.
        private void enableApplyButton() {
            View parentView = filtersFragment.getView();
            if (parentView != null) {
                Button applyButton = (Button) parentView.findViewById(R.id.applyButton);
                applyButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_primary_cta));
                applyButton.setClickable(true);
            }
        }

        @Override
        public void onJsonError(JsonObject result, String serviceName) {
            hideProgressDialog();
            Log.d(ErrorReporter.getStepTag(), "::service: " + serviceName + "::response: " + result.toString());

            // A cancelled request stops the spinner but stays on the page silently; every other
            // JSON error shows a generic server error and goes back.
            if (!"Request cancelled".equals(result.get("error").getAsString())) {
                if (getContext() != null) {
                    activity.showSnackBar(getString(R.string.error), getString(R.string.server_error), -1, R.color.red, null);
                    onBackPressed();
                }
            }
        }
    };

    public CategoriesFragment() {

    }

    public static CategoriesFragment newInstance() {
        return new CategoriesFragment();
    }

    private void showLoading() {
        swipeRefresh.setRefreshing(true);
    }

    /**
     * Builds the request from the session's server URL and access token, so the session must be
     * set up first; results arrive in apiCallback.
     */
    private void loadCategories() {
        showLoading();

        GlobalClass globalClass = SessionState.getInstance().getGlobalClass();
        String baseUrl = globalClass.getClient().getServerUrl();
        baseUrl += "api/mobile/";
        String path = "openings/categories";

        ApiRequest request = new ApiRequest(apiCallback);
        String token = globalClass.getClient().getAccessToken();
        Map<String, Object> query = new HashMap<>();
        // The page size here must match the 999 used by the paging check in setupViews.
        query.put("limit", 999);
        query.put("offset", offset);

        request.getWithQueryAndToken(token, baseUrl, path, query);
    }

    /**
     * Counts rows whose icon visibility is 0, which is the same test the apply button uses to
     * collect labels.
     */
    private int countSelected() {
        int result = 0;
        for (FilterItem item : items) {
            if (item.getIconVisibility() == 0) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * Resets all paging and selection state, so each new view starts empty. It must run before
     * onResume, which reads items and allLoaded.
     */
    private void setupViews() {
        offset = 0;
        items = new ArrayList<>();
        allLoaded = false;
        filtersFragment = (FiltersFragment) getParentFragment();
        deselectAllButton = (TextView) rootView.findViewById(R.id.deselect_all);
        selectAllButton = (TextView) rootView.findViewById(R.id.select_all);
        hasChanges = false;
        selection = SelectionState.BOTH;

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.secondaryColor));
        // A pull-to-refresh only stops the spinner; it does not reload the list.
        swipeRefresh.setOnRefreshListener(this::hideProgressDialog);

        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.categories);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

        adapter = new RowAdapter(activity, new ArrayList<>(), R.layout.row_item);
        adapter.setOnItemClickListener((view, position) -> {
            hasChanges = true;
            FilterItem item = adapter.getItem(position);
            // Toggles between 0 and 4. The updated item is written back to both items and the
            // adapter so the two stay in step.
            item.setIconVisibility(item.getIconVisibility() == 0 ? 4 : 0);
            items.set(position, item);
            adapter.updateRow(position, item);
            updateSelectionButtons();
		});
        adapter.setOnLastItemListener(position -> {
			Log.d(ErrorReporter.getStepTag(),"myRecyclerCardViewAdapter::onBottomReached " + position); 
			// Requests the next page only when the last page was full: with 999 rows and offset 0,
			// 999 >= 999 loads offset 999, while 500 rows stop paging. Because offset grows right
			// away, scrolling again before the page arrives cannot request it twice.
			if (!allLoaded && items.size() >= offset + 999) {
	            offset += 999;
	            loadCategories();
			}
        });
		
		adapter.setOnFirstItemListener(position -> {
			// do nothing
		});
        
        listView.setAdapter(adapter);

        // Besides marking every loaded row, this makes later pages arrive selected.
        selectAllButton.setOnClickListener(view -> {
            selection = SelectionState.SELECT_ALL;
            setAllSelected(0);
        });

        deselectAllButton.setOnClickListener(view -> {
            selection = SelectionState.DESELECT_ALL;
            setAllSelected(4);
        });

        setupApplyButton();
    }

    private void setupApplyButton() {
        View parentView = filtersFragment.getView();
        if (parentView != null) {
            View applyButton = parentView.findViewById(R.id.applyButton);
            // Collects the labels of every loaded row with visibility 0 in list order; rows on
            // pages never loaded are not included.
            applyButton.setOnClickListener(view -> {
                List<String> value = new ArrayList<>();

                for (FilterItem item : items) {
                    if (item.getIconVisibility() == 0) {
                        value.add(item.getText());
                    }
                }

                // Stores null rather than an empty list, so the host's hasActiveFilters treats an
                // empty choice as no filter.
                if (value.isEmpty()) {
                    value = null;
                }

                SessionState.getInstance().getData().put(FiltersFragment.FilterPage.CATEGORIES, value);
                filtersFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
            });

            View backButton = (View) parentView.findViewById(R.id.backButton);
            backButton.setOnClickListener(view -> onBackPressed());
        }
    }

    /**
     * Chooses the button state from the selected count: 0 of 10 enables only select-all, 10 of 10
     * enables only deselect-all, and 3 of 10 enables both.
     */
    private void updateSelectionButtons() {
        int rowsSize = adapter.getItemCount();
        int countSelected = countSelected();
        if (countSelected == 0) {
            updateSelectionUi(SelectionState.SELECT_ALL);
        } else if (countSelected == rowsSize) {
            updateSelectionUi(SelectionState.DESELECT_ALL);
        } else {
            updateSelectionUi(SelectionState.BOTH);
        }
    }

    @Override
    protected void hideProgressDialog() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * =============================================================================================
     * Lifecycle Methods
     * =============================================================================================
     */
    @Override
    protected void onBackPressed() {
        // With unsaved toggles, asks first: discard returns to refine search without writing
        // session data, and cancel stays here. The dialog field is assigned below, before either
        // button can be pressed.
        if (hasChanges) {
            CustomAlertDialog builder = new CustomAlertDialog(activity,
                    getString(R.string.unsaved_changes), getString(R.string.discard));

            builder.showPositiveButton(getString(R.string.discard)).setOnClickListener(view -> {
                dialog.dismiss();
                filtersFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
            });

            builder.showNegativeButton(getString(R.string.cancel)).setOnClickListener(view -> {
                dialog.dismiss();
            });

            dialog = builder.createDialog();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            filtersFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the first page only while no rows have been loaded yet.
        if (items.isEmpty() && !allLoaded) {
            loadCategories();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    @Override
    public void onRefreshSucceeded() {
        loadCategories();
    }

    @Override
    public void onRefreshError(String errorText) {
        hideProgressDialog();
        // Shows the refresh error only when its text is non-empty and the activity's main snack
        // bar view is visible.
        if (!errorText.isEmpty() && activity.findViewById(R.id.mainSnackBar).getVisibility() == View.VISIBLE) {
            showSnackBar(getString(R.string.error), errorText, -1, R.color.red, null);
        }
    }

    /**
     * Only the visibility argument is kept; it is the starting icon state for rows loaded after
     * this choice.
     */
    private enum SelectionState {
        SELECT_ALL(0, "Select all", 0),
        DESELECT_ALL(1, "Deselect all", 4),
        BOTH(2, "Both", 4);

        protected int visibility;

        SelectionState(int index, String text, int visibility) {
            this.visibility = visibility;
        }
    }

    /**
     * Writes the same visibility into every loaded row in both items and the adapter, then marks
     * the page as changed.
     */
    private void setAllSelected(int visibility) {
        int rowsSize = items.size();
        for (int i = 0; i < rowsSize; i++) {
            FilterItem item = items.get(i);
            item.setIconVisibility(visibility);
            adapter.updateRow(i, item);
        }
        // After selecting all (0), only deselect-all stays clickable, and after deselecting all
        // (4), only select-all does.
        SelectionState newState = visibility == 0 ? SelectionState.DESELECT_ALL : SelectionState.SELECT_ALL;
        updateSelectionUi(newState);
        hasChanges = true;
    }

    /**
     * In the chosen state, the clickable button is drawn in primaryColor and a disabled one in
     * accentColor.
     */
    private void updateSelectionUi(SelectionState newState) {
        switch (newState) {
            case SELECT_ALL:
                selectAllButton.setTextColor(ContextCompat.getColor(activity, R.color.primaryColor));
                deselectAllButton.setTextColor(ContextCompat.getColor(activity, R.color.accentColor));
                selectAllButton.setClickable(true);
                deselectAllButton.setClickable(false);
                break;
            case DESELECT_ALL:
                selectAllButton.setTextColor(ContextCompat.getColor(activity, R.color.accentColor));
                deselectAllButton.setTextColor(ContextCompat.getColor(activity, R.color.primaryColor));
                selectAllButton.setClickable(false);
                deselectAllButton.setClickable(true);
                break;
            case BOTH:
                selectAllButton.setTextColor(ContextCompat.getColor(activity, R.color.primaryColor));
                deselectAllButton.setTextColor(ContextCompat.getColor(activity, R.color.primaryColor));
                selectAllButton.setClickable(true);
                deselectAllButton.setClickable(true);
                break;
            default:
        }
    }

}
