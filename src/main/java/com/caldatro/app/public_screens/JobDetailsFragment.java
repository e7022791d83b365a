/*
 * Shows one job opening, passed in the arguments under "job", and lets a visitor who is not logged
 * in start applying for it. onCreate reads the job, or goes back to the public job list when there
 * are no arguments. onViewCreated fills the card, description and shift list from the job and
 * wires the buttons. onResume refills the shift adapter each time the screen comes back. The apply
 * button opens a two-button dialog that leads to sign-up or login, and both choices first record
 * the job id in SessionState.
 */
package com.caldatro.app.public_screens;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.account.JobModel;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ScheduleAdapter;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class JobDetailsFragment extends BasePublicFragment {

	private PublicActivity activity;
	private View rootView;
	/**
	 * Only one confirm dialog is kept. showConfirmDialog dismisses any showing one before
	 * replacing it, and both apply-dialog listeners dismiss through this field.
	 */
	private AlertDialog dialog;
	private JobModel job;
	/**
	 * Created in populateViews, which runs from onViewCreated. onResume uses it, so it depends on
	 * that step having run first.
	 */
	private ScheduleAdapter shiftAdapter;
	private Button applyButton;
	private TextView statusLabel;
	private Button secondaryButton;

	public static JobDetailsFragment newInstance() {
		return new JobDetailsFragment();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		activity = (PublicActivity)getActivity();
		Bundle args = getArguments();
		if ( args != null ) {
			// The key matches the one PublicJobsFragment uses when it opens this screen with a
			// job.
			job = (JobModel)args.getSerializable( "job" );
		} else {
			// Without arguments there is no job to show, so the screen returns to the public job
			// list.
			onBackPressed();
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		rootView = inflater.inflate( R.layout.fragment_job_details_template, container, false );
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing before reloading keeps the list from holding the job's shifts twice when the
		// fragment resumes again after a pause.
		if ( shiftAdapter.getItemCount() > 0 ) {
			shiftAdapter.clearItems();
		}
		loadShifts();
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		populateViews();
	}

	@Override
	protected void onBackPressed() {
		activity.openScreen( ScreenId.PUBLIC_JOBS );
	}

	private void showConfirmDialog( String title, String message, String positive, String negative, View.OnClickListener acceptListener, View.OnClickListener cancelListener ) {
		if ( dialog != null && dialog.isShowing() ) {
			dialog.dismiss();
		}
		dialog = AppUtils.createTwoButtonDialog( activity, title, message, positive, negative, acceptListener, cancelListener ).createDialog();
		dialog.setCancelable( true );
		dialog.show();
	}

	private void setDaysLeftBackground( TextView timeTextView, String timeText ) {
		// Thresholds are under 4 days red, 4 to 7 yellow, and 8 or more green. For example, a text
		// whose digits give 5 picks the yellow shape.
		long daysLeft = AppUtils.parseDigits( timeText );
		Drawable newBackground;
		if ( daysLeft < 4 ) {
			newBackground = ContextCompat.getDrawable( activity, R.drawable.shape_rounded_days_left_red );
		} else if ( daysLeft < 8 ) {
			newBackground = ContextCompat.getDrawable( activity, R.drawable.shape_rounded_days_left_yellow );
		} else {
			newBackground = ContextCompat.getDrawable( activity, R.drawable.shape_rounded_days_left_green );
		}
		timeTextView.setBackground( newBackground );
	}

	private void populateViews() {
		applyButton = rootView.findViewById( R.id.mainButton );
		secondaryButton = rootView.findViewById( R.id.secondaryButton );
		TextView title = rootView.findViewById( R.id.title );
		title.setText( job.getJobType().getLabel() );
		statusLabel = rootView.findViewById( R.id.label );
		// Runs before setupApplyButton. It hides the aux (map) button and shows the apply question
		// in the status label.
		showApplyLabel();
		setupApplyButton();
		View card = rootView.findViewById( R.id.card_item );
		card.findViewById( R.id.backgroundAvatar ).setVisibility( View.VISIBLE );
		card.findViewById( R.id.foregroundAvatar ).setVisibility( View.VISIBLE );
		TextView jobName = card.findViewById( R.id.jobName );
		jobName.setText( job.getTitle() );
		jobName.setTextColor( Color.WHITE );
		TextView companyName = card.findViewById( R.id.companyName );
		companyName.setText( job.getLimitedAddress() );
		companyName.setTextColor( Color.WHITE );
		// Built from the currency, the rate, a slash and the lowercased first letter of the job
		// instance; for example "$", 12 and "Hour" give "$12/h". An empty instance string makes
		// substring throw here.
		String payRateText = job.getCurrency() + job.getPayRate() + "/" + job.getJobInstance().substring( 0, 1 ).toLowerCase( Locale.ROOT );
		TextView payRate = card.findViewById( R.id.payRate );
		payRate.setText( payRateText );
		String dateText = AppUtils.formatDateRange( job );
		TextView date = card.findViewById( R.id.date );
		date.setText( dateText );
		date.setTextColor( Color.WHITE );
		String locationText = AppUtils.getJobDistance( activity, job );
		TextView location = card.findViewById( R.id.location );
		location.setText( locationText );
		location.setTextColor( Color.WHITE );
		String timeText = AppUtils.formatExpiresIn( job );
		TextView timeTextView = card.findViewById( R.id.timeRemaining );
		timeTextView.setText( timeText );
		setDaysLeftBackground( timeTextView, timeText );
		TextView description = rootView.findViewById( R.id.jobDescription );
		description.setText( job.getJobDescription() );
		// The count comes straight from the job, while the rows themselves are added later by
		// loadShifts during onResume.
		String shifts = job.getShifts().size() + " " + getString( R.string.shifts );
		TextView shiftsQty = rootView.findViewById( R.id.numberOfShifts );
		shiftsQty.setText( shifts );
		RecyclerView schedule = rootView.findViewById( R.id.shiftList );
		schedule.setLayoutManager( new LinearLayoutManager( activity ) );
		// Starts with an empty list. The no-op listeners fill the adapter's callbacks, so rows
		// react neither to clicks nor to reaching either end.
		shiftAdapter = new ScheduleAdapter( activity, new ArrayList<>(), R.layout.work_schedule );
		shiftAdapter.setOnItemClickListener(( view, position ) -> {} );
		shiftAdapter.setLastItemListener(( position ) -> {} );
		shiftAdapter.setFirstItemListener(( position ) -> {} );
		schedule.setAdapter( shiftAdapter );
		View backButton = rootView.findViewById( R.id.backButton );
		backButton.setOnClickListener(( view ) -> onBackPressed() );
		View mapButton = rootView.findViewById( R.id.auxButton );
		// Hands the same job model to the map screen under the same "job" key.
		mapButton.setOnClickListener(( view ) -> {
			Bundle args = new Bundle();
			args.putSerializable( "job", job );
			activity.openScreen( ScreenId.MAP, args );
		} );
	}

	private void showApplyLabel() {
		View mapButton = rootView.findViewById( R.id.auxButton );
		mapButton.setVisibility( View.GONE );
		statusLabel.setText( getString( R.string.would_apply_for_this_job ) );
		statusLabel.setVisibility( View.VISIBLE );
	}

	private void setupApplyButton() {
		// Negative dialog choice (log in). It stores the job id in SessionState, then opens the
		// login screen with the id as a string and this fragment's tag as the parent tag.
		View.OnClickListener logListener = ( view ) -> {
			dialog.dismiss();
			HashMap< Object, Object > data = new HashMap<>();
			data.put( "E_JOB_ID", job.getJobId() );
			SessionState.getInstance().setData( data );
			Bundle args = new Bundle();
			args.putString( "E_JOB_ID", String.valueOf( job.getJobId() ) );
			args.putString( "E_PARENT_TAG", getTag() );
			activity.openScreen( ScreenId.LOGIN, args );
		};
		// Positive dialog choice (sign up). It records the job id in SessionState the same way,
		// then opens the terms and conditions activity.
		View.OnClickListener signUpClick = ( View view ) -> {
			dialog.dismiss();
			Intent intent = new Intent( activity, TermsAndConditionsActivity.class );
			HashMap< Object, Object > data = new HashMap<>();
			data.put( "E_JOB_ID", job.getJobId() );
			SessionState.getInstance().setData( data );
			startActivity( intent );
		};
		applyButton.setText( getString( R.string.apply_for_this_job ) );
		// Only the single apply action is offered on this screen, so the second button is hidden.
		secondaryButton.setVisibility( View.GONE );
		applyButton.setOnClickListener( ( view ) -> {
			// The positive button is sign up and the negative one is log in. Both listeners
			// dismiss the dialog themselves before leaving this screen.
			showConfirmDialog(
				getString( R.string.are_you_sure ),
				getString( R.string.schedule_alert_dialog_apply_text ),
				getString( R.string.sign_up ),
				getString( R.string.log_in ),
				signUpClick,
				logListener
			);
		} );
	}

	private void loadShifts() {
		// Adds every shift of the job in one call. onResume clears the adapter first, so repeated
		// resumes don't stack them.
		shiftAdapter.addItems( job.getShifts() );
	}
	
}
