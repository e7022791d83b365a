/*
 * Lists public job openings page by page for a visitor who is not logged in, and opens the details
 * of a tapped job. The server base URL comes from a stored custom URL or from the global client.
 * When that URL is empty or a regional-server URL, onStart first asks the user to pick a region,
 * which switches the session's server mode and URL. Every request shares one ResponseCallback,
 * which tells a page of results from a single job by whether data.results contains a hits array.
 * The jobs list, offset, isLoading and jobsCall are shared by the paging listener, the callback
 * and onPause.
 */
package com.caldatro.app.public_screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.account.JobModel;
import com.caldatro.app.api.SessionManager;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.app.tools.JobAdapter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class PublicJobsFragment extends BasePublicFragment {

	private PublicActivity activity;
	private ProgressBar progressBar;
	private View rootView;
	private RecyclerView recyclerView;
	private LinearLayout bottomLayout;
	/**
	 * Mirrors the adapter's rows. It maps a clicked position to its job and decides whether
	 * another page may exist.
	 */
	private ArrayList< JobModel > jobs;
	private JobAdapter jobsAdapter;
	/**
	 * Index of the first job in the most recently requested page; it grows by 5 for each page.
	 */
	private int offset;
	/**
	 * Blocks further paging. It is set once the first page comes back empty.
	 */
	private boolean isLoading;
	private AlertDialog regionDialog;
	private String baseUrl;
	/**
	 * Holds the most recent request, whether a list page or a single job, so that onPause can
	 * cancel it.
	 */
	private Call< ResponseBody > jobsCall;

	public static PublicJobsFragment newInstance() {
		return new PublicJobsFragment();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		activity = (PublicActivity)getActivity();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		rootView = inflater.inflate( R.layout.fragment_public_jobs, container, false );
		return rootView;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		setupViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start reloads from the first page with an empty list and adapter. An empty or
		// regional-server URL sends the user to the region picker instead.
		if ( !"".equals( baseUrl ) && !AppUtils.isRegionalServerUrl( baseUrl ) ) {
			offset = 0;
			jobs.clear();
			jobsAdapter.clearJobs();
			loadJobs();
			showProgress();
		} else
		showRegionPicker();
	}

	@Override
	public void onPause() {
		// Leaving the screen cancels any pending request and hides the progress bar along with it.
		if( jobsCall != null ) {
			hideProgress();
			jobsCall.cancel();
		}
		super.onPause();
	}

	@Override
	protected void onBackPressed() {
		activity.openScreen( ScreenId.LANDING );
	}

	private void setupViews() {
		// A stored custom URL takes precedence; when it is null or empty, the global client's
		// server URL is used.
		baseUrl = AppUtils.getStringPref( activity.getSharedPreferences( "SP_FILE_TB", Context.MODE_PRIVATE ), "custom_url" );
		baseUrl = baseUrl==null ||  baseUrl.isEmpty() ? SessionState.getInstance().getGlobalClass().getClient().getServerUrl() : baseUrl;
		offset = 0;
		isLoading = false;
		jobs = new ArrayList<>();
		progressBar = rootView.findViewById( R.id.progress_bar );
		recyclerView = rootView.findViewById( R.id.public_job_list );
		bottomLayout = rootView.findViewById( R.id.bottomLinearLayout );
		rootView.findViewById( R.id.backButton ).setOnClickListener(( view ) -> onBackPressed() );
		rootView.findViewById( R.id.publicJobsLogInButton ).setOnClickListener(( view ) -> {
			activity.openScreen( ScreenId.LOGIN );
		} );
		rootView.findViewById( R.id.publicJobsSignUpButton ).setOnClickListener(( view ) -> {
			startActivity( new Intent( getContext(), TermsAndConditionsActivity.class ) );
		} );
		recyclerView = rootView.findViewById( R.id.public_job_list );
		recyclerView.setLayoutManager( new LinearLayoutManager( activity ) );
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration( activity, DividerItemDecoration.VERTICAL );
		Drawable verticalDivider = ContextCompat.getDrawable( activity, R.drawable.card_divider );
		if( verticalDivider != null )
			dividerItemDecoration.setDrawable( verticalDivider );
		recyclerView.addItemDecoration( dividerItemDecoration );
		jobsAdapter = new JobAdapter( activity, new ArrayList<>(), R.layout.card_job_item );
		jobsAdapter.setOnItemClickListener(( view, position ) -> {
			// The position indexes jobs, which showHits fills in the same order as the adapter's
			// rows.
			JobModel clickedItem = jobs.get( position );
			loadJob( clickedItem.getJobId() );
		} );
		jobsAdapter.setOnLastItemListener(( position ) -> {
			// Another page is requested only when the last one came back full. For example, after
			// a first page of 5, jobs.size() is 5 and offset is 0, so offset becomes 5. If that
			// page brings only 3, the size of 8 is below 10 and paging stops.
			if( !isLoading && jobs.size() >= offset + 5 ) {
				offset += 5;
				loadJobs();
				showProgress();
			}
		} );
		jobsAdapter.setOnFirstItemListener(( position ) -> {} );
		recyclerView.setAdapter( jobsAdapter );
	}

	private void loadJobs() {
		HashMap< String, Object > params = new HashMap<>();
		params.put( "limit", 5 );
		params.put( "offset", offset );
		// Each page asks for 5 openings starting at offset, which matches the step used by the
		// last-item listener.
		jobsCall = new ApiRequest( callback ).getWithQuery( baseUrl, "api/mobile/public/openings", params );
	}

	private void loadJob( long jobId ) {
		// The reply to this call has data.results without a hits array, so onSuccess routes it to
		// openJobDetails.
		jobsCall = new ApiRequest( callback ).get( baseUrl, "api/mobile/public/openings/" + jobId );
	}

	private void showProgress() {
		progressBar.setVisibility( View.VISIBLE );
	}

	private void hideProgress() {
		progressBar.setVisibility( View.GONE );
	}

	private void showRegionPicker() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( activity );
		LayoutInflater inflater = this.getLayoutInflater();
		View layout = inflater.inflate( R.layout.region_picker_dialog, null );
		TextView title = layout.findViewById( R.id.title );
		title.setText( R.string.choose_region );
		title.setTextColor( ContextCompat.getColor( activity, R.color.primaryColor ) );
		title.setAllCaps( true );
		title.setVisibility( View.VISIBLE );
		dialogBuilder.setView( layout );
		String[] regions = {
			getString( R.string.europe ),
			getString( R.string.united_kingdom ),
			getString( R.string.north_america ),
			getString( R.string.asia_pacific ),
			getString( R.string.others ),
		};
		NumberPicker regionPicker = layout.findViewById( R.id.regionPicker );
		// Picker values 0 to 4 index the regions array directly.
		regionPicker.setMaxValue( regions.length - 1 );
		regionPicker.setMinValue( 0 );
		regionPicker.setWrapSelectorWheel( true );
		regionPicker.setDisplayedValues( regions );
		layout.findViewById( R.id.acceptButton ).setOnClickListener( ( view ) -> {
			regionDialog.dismiss();
			String region = regions[ regionPicker.getValue() ];
			// EU mode is the default, and only North America and Asia Pacific override it. Europe,
			// United Kingdom and Others therefore all use the EU server.
			getSession().setServerMode( SessionManager.ServerMode.CUSTOM_MODE_EU );
			String serverUrl;
			if( region.equals( getString( R.string.north_america ) ) ) {
				getSession().setServerMode( SessionManager.ServerMode.CUSTOM_MODE_US );
				serverUrl = "https://us.staffapp.example/";
			} else if( region.equals( getString( R.string.asia_pacific ) ) ) {
				getSession().setServerMode( SessionManager.ServerMode.CUSTOM_MODE_APAC );
				serverUrl = "https://apac.staffapp.example/";
			} else {
				serverUrl = "https://eu.staffapp.example/";
			}
			// The session, now in its new mode, becomes the global client, and the stored route
			// follows the new URL when one exists.
			SessionState.getInstance().getGlobalClass().setClient( getSession() );
			if( SessionState.getInstance().getRoute() != null ) {
				SessionState.getInstance().getRoute().setServerUrl( serverUrl );
			}
			baseUrl = serverUrl;
			// The first page from the chosen server loads right away, using the offset of 0 set in
			// setupViews.
			loadJobs();
			showProgress();
		} );
		layout.findViewById( R.id.cancelButton ).setVisibility( View.GONE );
		regionDialog = dialogBuilder.create();
		// The dialog cannot be cancelled and its cancel button is hidden, so the user must choose
		// a region.
		regionDialog.setCancelable( false );
		regionDialog.show();
	}
	
	private ResponseCallback callback = new ResponseCallback() {
		@Override
		public void onFailure( Response< ResponseBody > response, String service ) {
			Log.d( ErrorReporter.getStepTag(), "::service: " + service + "::response: " + AppUtils.getErrorMessage( response ) );
			hideProgress();
			String errorMessage = AppUtils.getErrorMessage( response );
			Toast.makeText( activity, errorMessage, Toast.LENGTH_LONG ).show();
			// Any failed request leaves the list and returns to the landing screen.
			onBackPressed();
		}

		@Override
		public void onSuccess( Response< ResponseBody > response, String service ) {
			hideProgress();
			ResponseBody body = response.body();
			if ( body != null ) {
				try {
					// An OkHttp body can be read only once, so the string is kept and
					// openJobDetails parses it again.
					String responseString = body.string();
					JsonObject responseJson = AppUtils.parseJsonObject( responseString );
					Log.d( ErrorReporter.getStepTag(), "::service: " + service + "::response: " + responseJson.toString() );
					// data.results with a hits array is a page of the list, and data.results
					// without one is a single job from loadJob. A reply without data.results is
					// treated as a bad response.
					if ( responseJson.has( "data" ) && responseJson.get( "data" ).getAsJsonObject().has( "results" ) ) {
						if ( responseJson.get( "data" ).getAsJsonObject().get( "results" ).getAsJsonObject().has( "hits" ) && 
						responseJson.get( "data" ).getAsJsonObject().get( "results" ).getAsJsonObject().get( "hits" ).isJsonArray() ) {	
							showHits( responseJson );
						}
						else {
							openJobDetails( responseString );
						}
					} else {
						onJsonError( AppUtils.errorJson( getString( R.string.bad_response ) ), service );
					}
				} catch ( IOException error ) {
					Log.e( ErrorReporter.getStepTag(), "Exception", error );
					onJsonError( AppUtils.errorJson( error.getMessage() ), service );
				}
			} else {
				onJsonError( AppUtils.errorJson( getString( R.string.bad_response ) ), service );
			}
		}

		@Override
		public void onJsonError( JsonObject jsonError, String service ) {
			hideProgress();
			Log.d( ErrorReporter.getStepTag(), "::service: " + service + "::response: " + jsonError.toString() );
			// The error JSON must carry an "error" string. "Request cancelled" shows no toast, but
			// the screen still goes back.
			String errorMessage = jsonError.get( "error" ).getAsString();
			if ( !"Request cancelled".equals( errorMessage ) ) {
				Toast.makeText( activity, getString( R.string.connection_error ), Toast.LENGTH_LONG ).show();
			}
			onBackPressed();
		}

		// Starts over with a fresh jobs list, offset 0 and an empty adapter; showNoResults uses it
		// when nothing was found.
		private void resetState() {
			offset = 0;
			jobs = new ArrayList<>();
			jobsAdapter.clearJobs();
		}

		private void showHits( JsonObject responseJson ) {
			JsonArray jobList = 
			responseJson
			.get( "data" )
			.getAsJsonObject()
			.get( "results" )
			.getAsJsonObject()
			.get( "hits" )
			.getAsJsonArray();
			if ( jobList.size() > 0 ) {
				ArrayList< JobModel > fullList = new ArrayList<>(); //retrieved items (full)
				for ( JsonElement hitElement : jobList ) {
					JsonObject hitObject = hitElement.getAsJsonObject();
					JobModel job = new JobModel( hitObject );
					// Each hit goes both into the batch for the adapter and into jobs, which keeps
					// click positions aligned with the rows.
					job.setConsent( JobModel.ListCategory.STANDARD );
					fullList.add( job );
					jobs.add( job );
				}
				jobsAdapter.addJobs( fullList );
			} else { //empty results
				// An empty later page only ends paging through the size check in the last-item
				// listener. Only an empty first page shows the no-results view and sets isLoading,
				// which stops paging for good.
				if ( offset == 0 ) { // completely no results
					isLoading = true;
					showNoResults();
				}
			}
		}

		private void openJobDetails( String response ) {
			JsonObject data = AppUtils.parseJsonObject( response );
			JsonObject jsonResult = data.get( "data" ).getAsJsonObject().get( "results" ).getAsJsonObject();
			JobModel jobModel = new JobModel( jsonResult );
			jobModel.setConsent( JobModel.ListCategory.STANDARD );
			Bundle args = new Bundle();
			// The job is marked as an opening, and JobDetailsFragment uses this type's label as
			// its title. That screen reads the model back under the "job" key.
			jobModel.setJobType( JobModel.JobType.JOB_OPENING );
			args.putSerializable( "job", jobModel );
			activity.openScreen( ScreenId.JOB_DETAILS, args );
		}

		private void showNoResults() {
			resetState();
			recyclerView.setVisibility( View.GONE );
			bottomLayout.setVisibility( View.GONE );
			( rootView.findViewById( R.id.no_results ) ).setVisibility( View.VISIBLE );
		}
	};
	
}
