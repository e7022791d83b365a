/*
 * Shows one tab of timesheet cards whose source and paging depend on the "TAG" argument read in
 * onCreate. The "TIME_SHEET_APPROVED" tab pulls pages of 10 from the worker API as the user
 * scrolls, while the other tabs reload a full list on every resume. Tapping a card requests that
 * timesheet's details and, on code 3, opens the details screen with its reference id and the tab
 * tag. The paging, list and detail requests are held in three fields, and cancelTasks stops the
 * others whenever one starts; onPause stops all three.
 */
package com.caldatro.app.timesheet;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldatro.app.MainActivity;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.api.assignment.TimeSheet;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TimesheetListFragment extends BaseFragment {

	private TimesheetAdapter adapter;

	/**
	 * Zero-based page number last requested on the approved tab; reset to 0 on each resume.
	 */
	private int pageIndex;

	private LinearLayout emptyLayout;

	private ListView listView;

	/**
	 * Set while a page request is running so loadPage ignores further calls; cleared in that
	 * request's callback and in onPause.
	 */
	private boolean loadingPage;

	private ApiRequestTask pageTask;

	private ApiRequestTask refreshTask;

	private ApiRequestTask detailTask;

	/**
	 * After each load this refers to the list fetched from the API, not the adapter's own backing
	 * list, so updateEmptyState and item clicks read it.
	 */
	private List<TimeSheet> entries;

	private MainActivity activity;

	/**
	 * Selects the empty-state texts, the list source and whether paging is on; stays empty when no
	 * "TAG" argument is passed.
	 */
	private String tabTag;

	private void updateEmptyState() {
		// The empty layout shows only when the last loaded list has no entries.
		emptyLayout.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private class TimesheetAdapter extends ArrayAdapter<TimeSheet> {

		public TimesheetAdapter(List<TimeSheet> data) {
			super(activity, 0, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TimeSheet entry = getItem(position);

			if (convertView == null) {
				// Inflates a card only when there is no recycled view to reuse, so the ListView
				// can recycle rows.
				convertView = LayoutInflater.from(activity).inflate(R.layout.assignment_card, parent, false);
			}

			final TextView job = (TextView) convertView.findViewById(R.id.assignmentCardJob);
			final TextView company = (TextView) convertView.findViewById(R.id.assignmentCardCompany);
			final TextView ready = (TextView) convertView.findViewById(R.id.assignmentCardReady);
			final TextView calendar = (TextView) convertView.findViewById(R.id.assignmentCardCalendar);
			final TextView workedTime = (TextView) convertView.findViewById(R.id.assignmentCardWorkedTime);

			job.setText(entry.getEmployeeName());
			company.setText(entry.getDepartment());
			entry.showStatus(ready);
			calendar.setText(entry.getDateLabel());
			workedTime.setText(AppUtils.formatHoursMinutes(getContext(), entry.getWorkHours()));

			// The stopwatch icon is set on every bind, so recycled rows get it too.
			final Drawable stopWatchDrawable = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic20_stopwatch_thumbnail);
			workedTime.setCompoundDrawablesWithIntrinsicBounds(stopWatchDrawable, null, null, null);

			return (convertView);
		}
	}

	@Override
	protected void onBackPressed() {
		exitOnBackPress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		activity = (MainActivity) getActivity();

		loadingPage = false;

		tabTag = "";

		if (getArguments() != null) {
			if (getArguments().containsKey("TAG")) {
				tabTag = getArguments().getString("TAG", "");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_cards_list_tab, container, false);

		listView = (ListView) view.findViewById(R.id.assignmentListTabListView);
		emptyLayout = (LinearLayout) view.findViewById(R.id.assignmentListTabEmptyLayout);
		final TextView emptyTitle = (TextView) view.findViewById(R.id.assignmentListTabEmptyTitle);
		final TextView emptyText = (TextView) view.findViewById(R.id.assignmentListTabEmptyText);

		// Any tag other than the in-progress and pending ones falls to the approved texts, with an
		// empty body text.
		if (tabTag.contentEquals("TIME_SHEET_IN_PROGRESS")) {
			emptyTitle.setText(getString(R.string.time_sheet_empty_list_title_in_progress));
			emptyText.setText(getString(R.string.time_sheet_empty_list_text_in_progress));
		} else if (tabTag.contentEquals("TIME_SHEET_PENDING")) {
			emptyTitle.setText(getString(R.string.time_sheet_empty_list_title_pending));
			emptyText.setText(getString(R.string.time_sheet_empty_list_text_pending));
		} else {
			emptyTitle.setText(getString(R.string.time_sheet_empty_list_title_approved));
			emptyText.setText("");
		}

		// Starts empty on each view creation; onResume fills it.
		entries = new ArrayList<>();

		adapter = new TimesheetAdapter(entries);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener((parent, view1, position, id) -> {

			final TimeSheet entry = entries.get(position);

			// Stops paging, refresh and earlier detail requests, so only the new detail request is left running.
			cancelTasks(0);

			if (detailTask != null)
				detailTask.cancel(true);

			refreshContent();

			detailTask = getWorkerApi().requestTimesheetDetail(entry.getTimesheetRefId(), entry.getAgencyId(), (code, response) -> {

				if (isAdded()) {

					switch (code) {

						case 3:

							final Bundle args = new Bundle();

							// The details screen gets the timesheet reference id as a long plus
							// the tab tag, so it knows which entry and tab it came from.
							args.putLong("E_POS", Long.valueOf(entry.getTimesheetRefId()));
							args.putString("E_TAB", tabTag);

							activity.showScreen(ScreenId.TIMESHEET_DETAILS, args);

							break;

						case 1:

							// Every branch except code 3 calls resetActivityState here; code 3
							// leaves it to the screen being opened.
							resetActivityState();

							showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);

							logout();

							break;

						case 2:

							resetActivityState();

							showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);

							break;

						case -1:

							resetActivityState();

							Log.e(ErrorReporter.getStepTag(), "RESPONSE STATUS ERROR");

							showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);

							break;

						case 4:

							resetActivityState();

							openUpgradeRequired();

							break;

						default:

							Log.e(ErrorReporter.getStepTag(), "::code: " + code);
							Log.e(ErrorReporter.getStepTag(), "::response: " + response);

							resetActivityState();

							showSnackBar(getString(R.string.error), response, -1, R.color.red, null);

							break;
					}
				}
			});
		});

		// Only the approved tab pages; the other tabs load their whole list at once.
		if (tabTag.contentEquals("TIME_SHEET_APPROVED")) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Load the next page of 10 once the end of the loaded items is reached
					if (firstVisibleItem + visibleItemCount >= (pageIndex + 1) * 10) {
						pageIndex++;
						loadPage(pageIndex);
					}
				}
			});
		}

		return view;
	}

	@Override
	public void onPause() {
		// Stops every request (any value other than 0, 1 or 2 takes the cancel-all branch) so no
		// callback updates a paused fragment.
		cancelTasks(-1);
		// Cleared because the cancelled page request may be the one that would have reset it,
		// which would otherwise block loadPage after resume.
		loadingPage = false;
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		// The approved tab starts again from page 0 with an empty adapter each time the fragment
		// resumes.
		if (tabTag.contentEquals("TIME_SHEET_APPROVED")) {
			pageIndex = 0;
			adapter.clear();
			loadPage(pageIndex);
		} else {
			loadInitialList();
		}
	}

	protected void loadInitialList() {

		// Keeps only this refresh: paging and detail requests are cancelled first.
		cancelTasks(2);

		refreshContent();

		refreshTask = getWorkerApi().requestCode33((code, response) -> {

			if (isAdded()) {

				switch (code) {

					case 3:

						// Code 3 fills the in-progress tab from the new timesheets and every other
						// tab from the pending ones.
						if (tabTag.contentEquals("TIME_SHEET_IN_PROGRESS")) {
							adapter.clear();
							entries = getWorkerApi().getNewTimesheets();
							adapter.addAll(entries);
							updateEmptyState();
						} else {
							adapter.clear();
							entries = getWorkerApi().getPendingTimesheets();
							adapter.addAll(entries);
							updateEmptyState();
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

						// Only this error branch refreshes the empty state; the others leave the
						// list and empty layout as they were.
						updateEmptyState();

						break;

					case 4:

						openUpgradeRequired();

						break;

					default:

						Log.e(ErrorReporter.getStepTag(), "::code: " + code);
						Log.e(ErrorReporter.getStepTag(), "::response: " + response);

						showSnackBar(getString(R.string.error), response, -1, R.color.red, null);

						break;
				}
			}

			// Called whether or not the fragment is still attached, unlike the switch above.
			resetActivityState();
		});
	}

	// Cancels the running requests other than the one started by the caller (0: details, 1: paging, 2: list refresh, other: all)
	private void cancelTasks(int phase) {

		switch (phase) {

			case 0:

				if (pageTask != null)
					pageTask.cancel(true);

				if (refreshTask != null)
					refreshTask.cancel(true);

				break;

			case 1:

				if (refreshTask != null)
					refreshTask.cancel(true);

				if (detailTask != null)
					detailTask.cancel(true);

				break;

			case 2:

				if (pageTask != null)
					pageTask.cancel(true);

				if (detailTask != null)
					detailTask.cancel(true);

				break;

			default:

				if (pageTask != null)
					pageTask.cancel(true);

				if (refreshTask != null)
					refreshTask.cancel(true);

				if (detailTask != null)
					detailTask.cancel(true);

				break;
		}
	}

	protected void loadPage(final int index) {

		// Cancels refresh and detail requests even when a page load is already running and this
		// call is ignored.
		cancelTasks(1);

		if (!loadingPage) {

			loadingPage = true;

			refreshContent();

			// Requests page index with a page size of 10, the same size the scroll threshold uses.
			pageTask = getWorkerApi().requestPagedTimesheets(index, 10, (code, response) -> {

				if (isAdded()) {

					switch (code) {

						case 3:

							try {

								JSONObject root = new JSONObject(response);

								JSONObject results = root.getJSONObject("results");

								// A page with fewer than 10 timesheets is the last, so the scroll
								// listener is removed and no further pages are requested.
								if (results.getInt("sentTimesheetCount") < 10) {

									listView.setOnScrollListener(null);
								}
							} catch (Exception e) {
								// A parse failure is only logged; the list is still rebuilt below.
								Log.e(ErrorReporter.getStepTag(), "Error! parsing json response on successfully petition for getSentTimeSheets", e);
								ErrorReporter.logException(e);
							}

							// The whole list is replaced with the API's sent timesheets rather
							// than the new page being appended.
							adapter.clear();
							entries = getWorkerApi().getSentTimesheets();
							adapter.addAll(entries);
							updateEmptyState();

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

							updateEmptyState();

							break;

						case 4:

							openUpgradeRequired();

							break;

						default:

							Log.e(ErrorReporter.getStepTag(), "::code: " + code);
							Log.e(ErrorReporter.getStepTag(), "::response: " + response);

							showSnackBar(getString(R.string.error), response, -1, R.color.red, null);

							break;
					}

					// Reset only when the fragment is attached; otherwise onPause has already
					// cleared it.
					loadingPage = false;
				}

				// Runs even when the fragment is no longer attached.
				resetActivityState();

			});
		}
	}

	@Override
	public void onRefreshFailed() { }
}
