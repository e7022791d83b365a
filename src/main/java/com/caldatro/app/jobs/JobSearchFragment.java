/*
 * Shows job openings fetched from the server five at a time, filtered by the search filters kept
 * in the shared SessionState map. setupViews wires the list, pull-to-refresh, filter buttons and
 * keyword input; the input, refresh and scrolling paths call loadOpenings, which turns the session
 * filters into query parameters through buildRequestParams and sends them with ApiRequest. The
 * single ResponseCallback either appends a page of hits, opens job details for a one-opening
 * response, or shows the empty state. The offset field and the jobs list are shared paging state:
 * the last-item listener advances offset by 5, and resetPaging returns both to their start. A 401
 * hands off to TokenRefresher, whose onRefreshSucceeded reloads.
 */
package com.caldatro.app.jobs;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.JobModel;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.network.TokenRefresher;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.DateFormatter;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.JobAdapter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class JobSearchFragment extends BaseFragment
{
	/**
	 * Kept in the same order as the adapter's items, because the item click listener looks jobs up
	 * by adapter position; resetPaging empties both together.
	 */
	private ArrayList<JobModel> jobs;
	private MainActivity activity;
	private SwipeRefreshLayout swipeContainer;
	private View rootView;
	private JobAdapter resultsAdapter;
	private RecyclerView resultsList;
	/**
	 * Sent as the "offset" query value; it moves in steps of 5 to match the "limit" of 5 set in
	 * loadOpenings.
	 */
	private int offset;
	private TextView filtersLabel;
	/**
	 * Set only when the first page comes back empty; reset in setupViews and when the results are
	 * shown again.
	 */
	private boolean endReached;
	private AlertDialog dialog;
	private Location location;
	/**
	 * Set by buildRequestParams whenever the LOCATION filter has a value, and read together with
	 * location in handleHits to decide on the location warning.
	 */
	private boolean usingLocation;
	/**
	 * While true, onDestroy clears the session filters; it is set false before going to the
	 * filters or job details screens so the filters survive that trip.
	 */
	private boolean filtersApplied;
	/**
	 * Only the filtered search call is stored here, so onPause can cancel it.
	 */
	private Call<ResponseBody> currentCall;

	/**
	 * Fills the field from the KEYWORDS filter and, on Enter, rebuilds that filter from the typed
	 * text and starts a new search from offset 0.
	 */
	private void setupSearchInput()
	{
		EditText searchInput = rootView.findViewById(R.id.search_edit_frame);
		String initialText = "";

		Map<Object, Object> data = SessionState.getInstance().getData();
		if(data != null)
		{
			List keywords = (List) data.get(FiltersFragment.FilterPage.KEYWORDS);
			if(keywords != null)
			{
				initialText = keywords.toString();
				// Strips the brackets of List.toString; with the comma removal below, a list
				// [nurse, night] becomes "nurse, night" and then "nurse night".
				initialText = initialText.substring(1, initialText.length() - 1);
			}

			initialText = initialText.replaceAll(",", "");
		}

		searchInput.setText(initialText);
		searchInput.setOnKeyListener((v, keyCode, event) -> {
			if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
			{
				resetPaging();
				if(filtersLabel.getVisibility() == View.VISIBLE)
				{
					showResults();
				}

				// Each listed character becomes a space, so "a,b.c" is searched as "a b c";
				// writing it back makes the field show the same text the query uses.
				String searchText = searchInput.getText().toString().replaceAll("[;\\\\/:*?\"<>|&.,]", " ");
				searchInput.setText(searchText);
				// Empty text stores null, which buildRequestParams skips, so the keyword filter is
				// dropped rather than sent empty.
				ArrayList<String> keywords = searchText.isEmpty() ? null : new ArrayList<>(Arrays.asList(searchText.split("\\s+")));

				// The map may not exist yet, and put needs one.
				if(SessionState.getInstance().getData() == null)
					SessionState.getInstance().setData(new HashMap<>());

				SessionState.getInstance().getData().put(FiltersFragment.FilterPage.KEYWORDS, keywords);

				loadOpenings();

				// Returning true consumes the Enter key so the field does not handle it as well.
				return true;
			}
			return false;
		});

	}

	/**
	 * Serves both the filtered search and the single-opening request; onSuccess tells them apart
	 * by the shape of data.results.
	 */
	private ResponseCallback callback = new ResponseCallback()
	{
		@Override
		public void onFailure(final Response<ResponseBody> response, final String service)
		{
			Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + AppUtils.getErrorMessage(response));

			// A 401 hands off to TokenRefresher; other codes show the message and the empty state.
			// hideProgressDialog only stops the refresh spinner.
			if(response.code() == 401)
			{
				new TokenRefresher(activity, getWorkerApi(),
					JobSearchFragment.this);
			}
			else
			{
				JobSearchFragment.this.hideProgressDialog();
				String errorMessage = AppUtils.getErrorMessage(response);
				JobSearchFragment.this.showSnackBar(getString(R.string.error), errorMessage, - 1, R.color.red, null);
				showNoResults();
			}

		}

		@Override
		public void onSuccess(final Response<ResponseBody> response, final String service)
		{
			JobSearchFragment.this.hideProgressDialog();
			ResponseBody responseBody = response.body();

			if(responseBody != null)
			{
				try
				{
					String responseMessage = responseBody.string();
					JsonObject jsonObject = AppUtils.parseJsonObject(responseMessage);

					Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + jsonObject.toString());

					// A usable body has data.results; anything else is reported through
					// onJsonError as a bad response.
					if(jsonObject.has("data")
					   && jsonObject.get("data").getAsJsonObject().has("results"))
					{
						if(jsonObject.get("data")
								   .getAsJsonObject()
								   .get("results")
								   .getAsJsonObject()
								   .has("hits")
						   && jsonObject.get("data")
										.getAsJsonObject()
										.get("results")
										.getAsJsonObject()
										.get("hits")
										.isJsonArray()
						) //result array is returned, this is a search response
						{
							handleHits(jsonObject);
						}
						else //a single opening was returned
						{
							// Here results is taken to be one opening object rather than a hits
							// array.
							openJobDetails(responseMessage);
						}
					}
					else
					{
						JsonObject errorJson = AppUtils.errorJson(getString(R.string.bad_response));
						onJsonError(errorJson, service);
					}
				}
				catch(IOException e)
				{
					Log.e(ErrorReporter.getStepTag(), "IOException", e);
					JsonObject errorJson = AppUtils.errorJson(e.getMessage());
					onJsonError(errorJson, service);
				}
			}
			else
			{
				JsonObject errorJson = AppUtils.errorJson(getString(R.string.bad_response));
				onJsonError(errorJson, service);
			}

		}

		// Builds the opening from data.results, marks it as a standard job opening found by
		// search, and names JOBS as the screen to return to; filtersApplied goes false so
		// onDestroy keeps the session filters.
		private void openJobDetails(String responseMessage)
		{
			JsonObject jsonObject = AppUtils.parseJsonObject(responseMessage);
			JsonObject jobObject = jsonObject.get("data").getAsJsonObject().get("results").getAsJsonObject();
			JobModel job = new JobModel(jobObject);
			job.setConsent(JobModel.ListCategory.STANDARD);
			Bundle bundle = new Bundle();
			job.setJobType(JobModel.JobType.JOB_OPENING);
			bundle.putSerializable("job", job);
			bundle.putBoolean("search", true);
			bundle.putSerializable("previousScreen", ScreenId.JOBS);
			filtersApplied = false;
			activity.showScreen(ScreenId.JOB_DETAILS, bundle);
		}

		// Appends each hit to both the adapter and jobs in the same order, keeping positions
		// aligned.
		private void handleHits(JsonObject jsonObject)
		{
			JsonArray hits = jsonObject.get("data")
									   .getAsJsonObject()
									   .get("results")
									   .getAsJsonObject()
									   .get("hits")
									   .getAsJsonArray();
			//if there are hits, show them; an empty first page means there are no results
			if(hits.size() > 0)
			{
				ArrayList<JobModel> items = new ArrayList<>();
				for(JsonElement element : hits)
				{
					JsonObject jobObject = element.getAsJsonObject();
					JobModel jobModel = new JobModel(jobObject);
					jobModel.setConsent(JobModel.ListCategory.STANDARD);
					items.add(jobModel);
					JobSearchFragment.this.jobs.add(jobModel);
				}
				resultsAdapter.addJobs(items);

				// The location filter was set but no last location was known, so lat and lng were
				// left out; retry starts again from offset 0.
				if(JobSearchFragment.this.usingLocation && JobSearchFragment.this.location == null)
				{
					CustomAlertDialog dialogBuilderLoc = new CustomAlertDialog(activity, getString(R.string.warning), getString(R.string.we_were_not_determinate_your_location));
					dialogBuilderLoc.showNegativeButton(getString(R.string.ok))
									.setOnClickListener(view1 -> dialog.dismiss());
					dialogBuilderLoc
							.showPositiveButton(getString(R.string.try_again))
							.setOnClickListener(view1 -> {
								offset = 0;
								dialog.dismiss();
								JobSearchFragment.this.loadOpenings();
							});
					AlertDialog tempDialog = dialogBuilderLoc.createDialog();
												  JobSearchFragment.this.dialog = tempDialog;
					JobSearchFragment.this.dialog.setCancelable(false);
					JobSearchFragment.this.dialog.show();
				}
			}
			else
			{
				// An empty page after the first changes nothing here; offset stays advanced, which
				// the last-item check then uses to stop asking for more.
				if(offset == 0) //first page
				{
					endReached = true;
					showNoResults();
				}
			}
		}

		// An error whose text is "Request cancelled" gets no snackbar; the empty state is shown in
		// every case.
		@Override
		public void onJsonError(JsonObject jsonObj, String service)
		{
			JobSearchFragment.this.hideProgressDialog();
			Log.d(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + jsonObj.toString());
			//show a snackbar unless the request was cancelled
			if(!"Request cancelled".equals(jsonObj.get("error").getAsString()))
				JobSearchFragment.this.showSnackBar(getString(R.string.error), getString(R.string.connection_error), - 1, R.color.red, null);

			showNoResults();
		}

		// Clears paging, then swaps the list for the no_results view; loadOpenings checks that
		// view's visibility to switch back.
		private void showNoResults()
		{
			JobSearchFragment.this.resetPaging();
			JobSearchFragment.this.resultsList.setVisibility(View.GONE);
			JobSearchFragment.this.rootView.findViewById(R.id.no_results).setVisibility(View.VISIBLE);
		}
	};

	public static JobSearchFragment newInstance()
	{
		return new JobSearchFragment();
	}

	/**
	 * Keeps offset, jobs and the adapter in step; every fresh search goes through here.
	 */
	private void resetPaging()
	{
		offset = 0;
		jobs = new ArrayList<>();
		resultsAdapter.clearJobs();
	}

	private void showRefreshing()
	{
		swipeContainer.setRefreshing(true);
	}

	/**
	 * Turns each non-null session entry into query parameters; keys are cast to FilterPage, so the
	 * map must hold only those keys. usingLocation is recomputed on every call.
	 */
	private HashMap<String, Object> buildRequestParams()
	{
		HashMap<String, Object> params = new HashMap<>();
		Map<Object, Object> data = SessionState.getInstance().getData();
		usingLocation = false;

		if(data != null && ! data.isEmpty())
		{
			for(Map.Entry<Object, Object> entry : data.entrySet())
			{
				FiltersFragment.FilterPage key = (FiltersFragment.FilterPage) entry.getKey();
				Object value = entry.getValue();

				if(value != null)
				{
					switch(key)
					{
						case KEYWORDS:
							// KEYWORDS is stored as "filtering" and CATEGORIES as "categories";
							// loadOpenings takes both back out and passes them to getFiltered as
							// separate arguments.
							params.put("filtering", (List) value);
							break;
						case CATEGORIES:
							params.put("categories", (List) value);
							break;
						case TIME_PERIOD:
							HashMap<String, Calendar> date = (HashMap<String, Calendar>) value;
							// T and Z in the formatted date become spaces and the ends are
							// trimmed, so a value of the form "<date>T<time>Z" is sent as "<date>
							// <time>"; the class also replaces any '|'.
							String dateFrom = new DateFormatter(date.get("from")).toString().replaceAll("[T|Z]", " ").trim();
							String dateTo = new DateFormatter(date.get("to")).toString().replaceAll("[T|Z]", " ").trim();
							params.put("from", dateFrom);
							params.put("to", dateTo);
							break;
						case LOCATION:
							usingLocation = true;
							String radius = (String) value;
							// The last location is read at request time; when it is unknown, lat
							// and lng are left out, as a query value can't be null.
							location = activity.getLastLocation();
							String lat = location == null ? null : String.valueOf(location.getLatitude());
							String lng = location == null ? null : String.valueOf(location.getLongitude());
							params.put("radius", radius);
							if(location != null)
							{
								params.put("lat", lat);
								params.put("lng", lng);
							}
							break;
						default:
							Log.e(ErrorReporter.getStepTag(), "Invalid key " + key);
					}
				}
			}
		}

		return params;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = (MainActivity) this.getActivity();
	}

	@Override
	public @Nullable
	View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_search_job, container, false);
		return rootView;
	}

	@Override
	public void onDestroy()
	{
		// Session filters are cleared only when the fragment goes away by a path that did not set
		// filtersApplied to false.
		if(filtersApplied)
			SessionState.getInstance().clearData();

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Stops the spinner and cancels the pending search so its result does not arrive after the
		// screen is left.
		if(currentCall != null)
		{
			JobSearchFragment.this.hideProgressDialog();
			currentCall.cancel();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Loads only when the arguments carry search=true, as RefineSearchFragment sends on apply
		// and back; an optional "data" map replaces the session filters first.
		Bundle bundle = getArguments();
		if(bundle != null && bundle.getBoolean("search"))
		{
			if(bundle.getSerializable("data") != null)
				SessionState.getInstance().setData((HashMap) bundle.getSerializable("data"));

			loadOpenings();
		}
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		setupViews();
	}

	/**
	 * Resets paging and counts non-null filters for the label; two set filters give the filters
	 * string followed by "(2)".
	 */
	private void setupViews()
	{
		this.offset = 0;
		this.jobs = new ArrayList<>();
		this.endReached = false;

		filtersLabel = rootView.findViewById(R.id.refine_filters);
		// Starts true so leaving this screen normally clears the filters.
		filtersApplied = true;

		Map<Object, Object> data = SessionState.getInstance().getData();

		if(data != null && !data.isEmpty())
		{
			int count = 0;
			for(Map.Entry<Object, Object> entry : data.entrySet())
			{
				if(entry.getValue() != null)
					count ++;
			}

			String filterLabel = count == 0 ? getString(R.string.filters) : getString(R.string.filters) + "(" + count + ")";
			TextView filterText = rootView.findViewById(R.id.filter);
			filterText.setText(filterLabel);
		}

		swipeContainer = rootView.findViewById(R.id.swipe_container);
		// Configure the refreshing colors
		swipeContainer.setColorSchemeColors(ContextCompat.getColor(activity, R.color.secondaryColor));
		// Pull-to-refresh always restarts at offset 0.
		swipeContainer.setOnRefreshListener(() -> {
			resetPaging();
			loadOpenings();
		});

		resultsList = rootView.findViewById(R.id.list_result);
		resultsList.setLayoutManager(new LinearLayoutManager(activity));

		DividerItemDecoration divider = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
		Drawable dividerDrawable = ContextCompat.getDrawable(activity, R.drawable.card_divider);
		if(dividerDrawable != null)
			divider.setDrawable(dividerDrawable);

		resultsList.addItemDecoration(divider);

		resultsAdapter = new JobAdapter(activity, new ArrayList<>(), R.layout.card_job_item);
		resultsAdapter.setOnItemClickListener((v, position) -> {
			// position indexes jobs, which handleHits fills in adapter order.
			long jobId = jobs.get(position).getJobId();
			loadOpening(jobId);
		});

		resultsAdapter.setOnLastItemListener((JobAdapter.OnLastItemListener) position -> {
			Log.d(ErrorReporter.getStepTag(), "myRecyclerCardViewAdapter::onBottomReached " + position);
			// Loads the next page only when the last page was full: with 10 jobs and offset 5, 10
			// >= 10 moves offset to 10; if that page is empty, 10 >= 15 then stops further loads.
			if(!endReached && jobs.size() >= offset + 5)
			{
				offset += 5;
				loadOpenings();
			}
		});

		// No action is taken when the first item is reached.
		resultsAdapter.setOnFirstItemListener((JobAdapter.OnFirstItemListener) position -> {});
		resultsList.setAdapter(resultsAdapter);

		View.OnClickListener filterClick = view -> {
			filtersApplied = false;
			activity.navigateTo(ScreenId.JOB_SEARCH_FILTERS);
		};

		rootView.findViewById(R.id.filter).setOnClickListener(filterClick);

		filtersLabel.setOnClickListener(filterClick);

		setupSearchInput();
	}

	/**
	 * Leaves the empty state when it is shown; otherwise resetPaging runs only when the list holds
	 * items and is not computing layout, so a call made during a layout pass keeps the current
	 * offset and items.
	 */
	public void loadOpenings()
	{
		if(rootView.findViewById(R.id.no_results).getVisibility() == View.VISIBLE)
		{
			showResults();
		}
		else
		{
			if(! resultsList.isComputingLayout() && resultsAdapter.getItemCount() > 0)
			{
				resetPaging();
			}
		}

		HashMap<String, Object> params = buildRequestParams();
		// Keywords and categories go to getFiltered as their own arguments, so they are removed
		// from the plain parameter map.
		List category = (List) params.get("filtering");
		params.remove("filtering");
		List subcategory = (List) params.get("categories");
		params.remove("categories");
		// Page size; it must match the step of 5 used by the last-item listener.
		params.put("limit", 5);
		params.put("offset", offset);

		String base = getWorkerApi().getServerUrl() + "api/mobile/";
		ApiRequest apiRequest = new ApiRequest(callback);
		currentCall = apiRequest.getFiltered(getWorkerApi().getAccessToken(), base, "openings", category, subcategory, params);
		showRefreshing();
	}

	@Override
	protected void onBackPressed()
	{
		exitOnBackPress();
	}

	/**
	 * Called after TokenRefresher gets a new token, so the request that failed with 401 is sent
	 * again.
	 */
	@Override
	public void onRefreshSucceeded()
	{
		hideProgressDialog();
		loadOpenings();
	}

	@Override
	protected void hideProgressDialog()
	{
		// This only turns the swipe-refresh spinner off.
		if(swipeContainer.isRefreshing())
		{
			swipeContainer.setRefreshing(false);
		}
	}

	/**
	 * Clears endReached so scrolling can request more pages again.
	 */
	private void showResults()
	{
		endReached = false;
		resultsList.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.no_results).setVisibility(View.GONE);
	}

	@Override
	public void onRefreshError(final String responseMessage)
	{
		// An empty message stops the spinner without a snackbar.
		hideProgressDialog();
		if(! responseMessage.isEmpty())
			showSnackBar(getString(R.string.error), responseMessage, - 1, R.color.red, null);
	}

	/**
	 * Fetches one opening by id; the shared callback sees results without hits and opens the
	 * details screen. This call is not kept in currentCall, so onPause does not cancel it.
	 */
	private void loadOpening(long jobId)
	{
		String base = getWorkerApi().getServerUrl() + "api/mobile/";
		ApiRequest request = new ApiRequest(callback);
		request.getWithToken(getWorkerApi().getAccessToken(), base, "openings/" + jobId);

		showRefreshing();
	}
}
