package com.caldatro.app.api.assignment;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.widget.TextView;

import com.caldatro.app.api.ApiUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details of one assignment. The shifts parsed in the constructor form one pattern of weeks, which
 * expandWeeks repeats over weekCount weeks the first time getWeeks is called.
 */
public class AssignmentDetails {

///////////////////////////////////////////////////////////////////////////////
//                           Properties

	/** The context of the instance. */
	private Context context;

	/** The status of the assignment */
	private String status;

	/** The employer of the assignment */
	private String employer;

	/** The title of the assignment */
	private String jobTitle;

	/** The pay rate for the assignment */
	private double payRate;

	/** The currency symbol corresponging to the assignment pay rate */
	private String currencySymbol;

	/** The location of the assignment */
	private Location location;

	/** The description of the assignment */
	private String description;

	/** The work days over one work week */
	private boolean[] workDays;

	/** The total number of weeks worked. */
	private int weekCount;

	/** The list of week shifts during the duration of work assignment */
	private ArrayList<Assignment.WeekSchedule> weeks;

	/** The start date of the assignment */
	private Calendar startDate;

	/** The end date of the assignment */
	private Calendar endDate;

	/** If the weeks have already been expanded over all assignment weeks */
	private boolean loaded;

///////////////////////////////////////////////////////////////////////////////
//                         Methods - Public

	/** Shows the status of the assignment as text and coloured background on the given view. */
	public void applyStatusStyle( TextView txtStatusVal ) {
		// The matching uses contains, not equals. The first word found wins, and any other status,
		// including "", shows as unavailable.
		if( status.contains( "AWAITING" ) ) {
			txtStatusVal.setText( context.getString( R.string.tbapilib_application_status_awaiting ) );
			txtStatusVal.setBackgroundResource( R.drawable.assignment_card_status_yellow );
		} else if( status.contains( "ACCEPTED" ) ) {
			txtStatusVal.setText( context.getString( R.string.tbapilib_application_status_accepted ) );
			txtStatusVal.setBackgroundResource( R.drawable.assignment_card_status_green );
		} else if( status.contains( "REJECTED" ) ) {
			txtStatusVal.setText( context.getString( R.string.tbapilib_application_status_rejected ) );
			txtStatusVal.setBackgroundResource( R.drawable.assignment_card_status_red );
		} else {
			txtStatusVal.setText( context.getString( R.string.tbapilib_application_status_unavailable ) );
			txtStatusVal.setBackgroundResource( R.drawable.assignment_card_status_grey );
		}
	}

	public String getDescription() {
		// A null or empty description falls back to the placeholder text.
		return description != null && !description.isEmpty()
			? description
			: context.getString( R.string.tbapilib_assignment_empty_description );
	}

	public String getEmployer() {
		return employer;
	}

	public Location getLocation() {
		return location;
	}

	/** Returns the weeks of the assignment, expanding them over all assignment weeks first if needed. */
	public List<Assignment.WeekSchedule> getWeeks() {
		// Expansion runs only once per instance, because expandWeeks sets loaded at its end.
		if( !loaded )
			expandWeeks();

		return weeks;
	}

	/**
	 * Repeats the shifts of the current weeks for each further week of the assignment,
	 * adding them to an existing week of the same week number or as a new week.
	 */
	public void expandWeeks() {
		// The weeks are snapshotted before the loop, so weeks added during expansion are not
		// repeated again.
		ArrayList<Assignment.WeekSchedule> arrCurrWeeks = buildWeeks();

		// The offset starts at 1 because offset 0 is the pattern week itself, which is already in
		// weeks.
		for( int idx = 1; idx < weekCount; ++idx ) {
			for( int idy = 0; idy < arrCurrWeeks.size(); ++idy ) {
				Assignment.WeekSchedule currentWeek = arrCurrWeeks.get( idy );

				// If a week with the target number already exists, its days are replaced through
				// the setters. Otherwise the shifted ranges are collected to form a new week.
				int weekIndex = indexOfWeek(
					addWeeks( currentWeek.getFirstPeriod().getStart(), idx ).get( Calendar.WEEK_OF_YEAR ) );
				ArrayList<Assignment.TimeRange> arrTimeRanges = new ArrayList<Assignment.TimeRange>();
				Calendar monday;
				Calendar tuesday;
				Calendar wednesday;
				Calendar thursday;
				Calendar friday;
				Calendar saturday;
				Calendar sunday;

				if( currentWeek.hasMonday() ) {
					monday = addWeeks( currentWeek.getMonday().getStart(), idx );
					Calendar end = addWeeks( currentWeek.getMonday().getEnd(), idx );
					if( weekIndex != -1 )
						weeks.get( weekIndex ).setMonday( new Assignment.TimeRange( monday, end ) );
					else
						arrTimeRanges.add( new Assignment.TimeRange( monday, end ) );
				}
				if( currentWeek.hasTuesday() ) {
					tuesday = addWeeks( currentWeek.getTuesday().getStart(), idx );
					Calendar end = addWeeks( currentWeek.getTuesday().getEnd(), idx );
					if( weekIndex != -1 )
						weeks.get( weekIndex ).setTuesday( new Assignment.TimeRange( tuesday, end ) );
					else
						arrTimeRanges.add( new Assignment.TimeRange( tuesday, end ) );
				}
				if( currentWeek.hasWednesday() ) {
					wednesday = addWeeks( currentWeek.getWednesday().getStart(), idx );
					Calendar end = addWeeks( currentWeek.getWednesday().getEnd(), idx );
					if( weekIndex != -1 )
						weeks.get( weekIndex ).setWednesday( new Assignment.TimeRange( wednesday, end ) );
					else
						arrTimeRanges.add( new Assignment.TimeRange( wednesday, end ) );
				}
				if( currentWeek.hasThursday() ) {
					thursday = addWeeks( currentWeek.getThursday().getStart(), idx );
					Calendar end = addWeeks( currentWeek.getThursday().getEnd(), idx );
					if( weekIndex != -1 )
						weeks.get( weekIndex ).setThursday( new Assignment.TimeRange( thursday, end ) );
					else
						arrTimeRanges.add( new Assignment.TimeRange( thursday, end ) );
				}
				if( currentWeek.hasFriday() ) {
					friday = addWeeks( currentWeek.getFriday().getStart(), idx );
					Calendar end = addWeeks( currentWeek.getFriday().getEnd(), idx );
					if( weekIndex != -1 )
						weeks.get( weekIndex ).setFriday( new Assignment.TimeRange( friday, end ));
					else
						arrTimeRanges.add( new Assignment.TimeRange( friday, end ));
				}
				if( currentWeek.hasSaturday() ) {
					saturday = addWeeks( currentWeek.getSaturday().getStart(), idx );
					Calendar end = addWeeks( currentWeek.getSaturday().getEnd(), idx );
					if( weekIndex != -1 )
						weeks.get( weekIndex ).setSaturday( new Assignment.TimeRange( saturday, end ));
					else
						arrTimeRanges.add( new Assignment.TimeRange( saturday, end ));
				}
				if( currentWeek.hasSunday() ) {
					sunday = addWeeks( currentWeek.getSunday().getStart(), idx );
					Calendar end = addWeeks( currentWeek.getSunday().getEnd(), idx );
					if( weekIndex != -1 )
						weeks.get( weekIndex ).setSunday( new Assignment.TimeRange( sunday, end ) );
					else
						arrTimeRanges.add( new Assignment.TimeRange( sunday, end ) );
				}
				// If every day went to an existing week, or the pattern week has no shifts,
				// nothing new is added.
				if( arrTimeRanges.isEmpty() )
					continue;

				weeks.add( new Assignment.WeekSchedule( context, arrTimeRanges ) );
			}
		}

		loaded = true;
	}

	public String formatDateRange() {
		if( startDate == null || endDate == null )
			return "";

		String[] strMonths = context.getResources().getStringArray( R.array.apilib_months );
		// The month names are indexed by Calendar.MONTH, which is 0 for January, so the array
		// needs 12 entries in calendar order.
		return startDate.get( Calendar.DAY_OF_MONTH ) + " " + strMonths[startDate.get( Calendar.MONTH )]
			+ " - " + endDate.get( Calendar.DAY_OF_MONTH ) + " " + strMonths[endDate.get( Calendar.MONTH )];
	}

	/** Formats the pay rate with its currency symbol, leaving out the decimals of whole amounts. */
	public String formatPayRate() {
		double rate = payRate;
		// A whole amount drops its decimals, so 12.0 gives "12" and 12.5 gives "12.5". The int
		// cast caps values above Integer.MAX_VALUE.
		return currencySymbol
			+ ( rate % 1.0 == 0 ? String.valueOf( (int) rate ) : String.valueOf( rate ) )
			+ context.getString( R.string.tbapilib_unit_pay_rate );
	}

	public String getJobTitle() {
		return jobTitle;
	}

///////////////////////////////////////////////////////////////////////////////
//                         Methods - Private


	/**
	 * Builds copies of the current weeks, keeping only the weeks that have at least one shift.
	 *
	 * @return the copied weeks
	 */
	private ArrayList<Assignment.WeekSchedule> buildWeeks()  {
		// The copies are new Calendar objects built from milliseconds, so the snapshot shares no
		// instances with the live list.
		ArrayList<Assignment.WeekSchedule> arrWeeks = new ArrayList<Assignment.WeekSchedule>();

		for( int idx = 0; idx < weeks.size(); ++idx ) {
			ArrayList<Assignment.TimeRange> arrTimeRanges = new ArrayList<Assignment.TimeRange>();
			Assignment.WeekSchedule week = weeks.get( idx );

			if( week.hasMonday() ) {
				Calendar start = toCalendar( week.getMonday().getStart().getTimeInMillis() );
				Calendar end = toCalendar( week.getMonday().getEnd().getTimeInMillis() );
				arrTimeRanges.add( new Assignment.TimeRange( start, end ));
			}
			if( week.hasTuesday() ) {
				Calendar start = toCalendar( week.getTuesday().getStart().getTimeInMillis() );
				Calendar end = toCalendar( week.getTuesday().getEnd().getTimeInMillis() );
				arrTimeRanges.add( new Assignment.TimeRange( start, end ));
			}
			if( week.hasWednesday() ) {
				Calendar start = toCalendar( week.getWednesday().getStart().getTimeInMillis() );
				Calendar end = toCalendar( week.getWednesday().getEnd().getTimeInMillis() );
				arrTimeRanges.add( new Assignment.TimeRange( start, end ));
			}
			if( week.hasThursday() ) {
				Calendar start = toCalendar( week.getThursday().getStart().getTimeInMillis() );
				Calendar end = toCalendar( week.getThursday().getEnd().getTimeInMillis() );
				arrTimeRanges.add( new Assignment.TimeRange( start, end ));
			}
			if( week.hasFriday() ) {
				Calendar start = toCalendar( week.getFriday().getStart().getTimeInMillis() );
				Calendar end = toCalendar( week.getFriday().getEnd().getTimeInMillis() );
				arrTimeRanges.add( new Assignment.TimeRange( start, end ) );
			}
			if( week.hasSaturday() ) {
				Calendar start = toCalendar( week.getSaturday().getStart().getTimeInMillis() );
				Calendar end = toCalendar( week.getSaturday().getEnd().getTimeInMillis() );
				arrTimeRanges.add( new Assignment.TimeRange( start, end ) );
			}
			if( week.hasSunday() ) {
				Calendar start = toCalendar( week.getSunday().getStart().getTimeInMillis() );
				Calendar end = toCalendar( week.getSunday().getEnd().getTimeInMillis() );
				arrTimeRanges.add( new Assignment.TimeRange( start, end ) );
			}
			if( arrTimeRanges.isEmpty() )
				continue;

			arrWeeks.add( new Assignment.WeekSchedule( context, arrTimeRanges ) );
		}

		return arrWeeks;
	}


///////////////////////////////////////////////////////////////////////////////
//                        Methods - Life Cycle

	public AssignmentDetails( Context context ) {
		this.context = context;
		status = "";
		employer = "";
		jobTitle = "";
		payRate = 0.0;
		currencySymbol = "";
		location = new Location( "" );
		description = "";

		workDays = new boolean[7];
		Arrays.fill( workDays, false );
		// A count of 1 means there are no further weeks to expand.
		weekCount = 1;
		weeks = new ArrayList<Assignment.WeekSchedule>();
		loaded = false;
	}

	public AssignmentDetails( Context context, String status, String employer, String jobTitle, double payRate,
							  String currencySymbol, Location location, String description, int totalWeeks,
							  String strStartEnd, String strShifts
	){
		this.context = context;
		this.status = status;
		this.employer = employer;
		this.jobTitle = jobTitle;
		this.payRate = payRate;
		this.currencySymbol = currencySymbol;
		this.location = location;
		this.description = description;

		this.workDays = new boolean[7];
		Arrays.fill( workDays, false );
		weekCount = totalWeeks;
		weeks = new ArrayList<Assignment.WeekSchedule>();

		try {
			JSONArray arrShifts = new JSONArray( strShifts );
			ArrayList<Assignment.TimeRange> arrWeekShifts = new ArrayList<Assignment.TimeRange>();
			int currentWeekNo = 1;

			for( int idx = 0; idx < arrShifts.length(); ++idx ) {
				JSONObject shift = arrShifts.getJSONObject( idx );

				Date startDate = ApiUtils.parseDate( shift.getString( "start" ) );
				Date endDate = ApiUtils.parseDate( shift.getString( "end" ) );

				Calendar start = toCalendar( startDate.getTime() );
				Calendar end = toCalendar( endDate.getTime() );

				// Shifts are grouped by the week of year of their start, in Monday-first weeks as
				// set by toCalendar. A group closes only when that number changes, so shifts must
				// arrive in date order; a week seen again later becomes a separate entry.
				if( start.get( Calendar.WEEK_OF_YEAR ) != currentWeekNo ) {
					if( !arrWeekShifts.isEmpty() ) {
						weeks.add( new Assignment.WeekSchedule( context, arrWeekShifts ) );
						arrWeekShifts.clear();
					}
					currentWeekNo = start.get( Calendar.WEEK_OF_YEAR );
				}
				arrWeekShifts.add( new Assignment.TimeRange( start, end ));
			}

			if( !arrWeekShifts.isEmpty() ) {
				weeks.add( new Assignment.WeekSchedule( context, arrWeekShifts ) );
			}

			if( !weeks.isEmpty() ) {
				Assignment.TimeRange firstPeriod = weeks.get( 0 ).getFirstPeriod();
				// if there is more than one week, the end date comes from the last period of the last week
				Assignment.TimeRange lastPeriod = ( weeks.size() > 1 )
					? weeks.get( weeks.size() - 1 ).getLastPeriod()
					: weeks.get( 0 ).getLastPeriod();

				startDate = toCalendar( firstPeriod.getStart().getTimeInMillis() );
				// The end date is the start time of the last period, not its end time.
				endDate = toCalendar( lastPeriod.getStart().getTimeInMillis() );
			} else {
				// getInstance keeps the current time of day, because set below replaces only the
				// year, month and day.
				startDate = Calendar.getInstance();
				endDate = Calendar.getInstance();
				// The start date runs from index 13 up to the first comma, and the end date from
				// 16 characters after that comma up to the first '<'. Each part is split on '-'
				// and read as month (counted from 1), day and year. A string that does not fit
				// this layout throws and is handled by the catch below.
				String strStart = strStartEnd.substring( 13, strStartEnd.indexOf( ',' ) );
				String strEnd = strStartEnd.substring(
					strStartEnd.indexOf( ',' ) + 16, strStartEnd.indexOf( '<' ) );
				String[] arrStart = strStart.split( "-" );
				String[] arrEnd = strEnd.split( "-" );
				startDate.set( Integer.valueOf( arrStart[2] ), Integer.valueOf( arrStart[0] ) - 1, Integer.valueOf( arrStart[1] ));
				endDate.set( Integer.valueOf( arrEnd[2] ),  Integer.valueOf( arrEnd[0] ) - 1, Integer.valueOf( arrEnd[1] ));
			}

			// if there is more than one week, move the end date on by the remaining weeks (milliseconds)
			if( this.weekCount > 1 )
				endDate.setTimeInMillis( endDate.getTimeInMillis() + ( ( this.weekCount - 1 ) * 604800000L ) );
		} catch( Exception ex ) {
			startDate = null;
			endDate = null;
			Log.e( ErrorReporter.getStepTag(), "Error during shifts array parse action", ex );
		}
		// Expansion is deferred until the first getWeeks call.
		loaded = false;
	}


	/**
	 * Creates a calendar object set with the specified time in milliseconds since the epoch.
	 *
	 * @param dateTime the time in milliseconds since the epoch
	 * @return the calendar object
	 */
	private Calendar toCalendar( long dateTime ) {
		Calendar calendar = Calendar.getInstance();
		// With Monday as the first day, WEEK_OF_YEAR treats Monday to Sunday as one week, which is
		// the grouping the constructor and indexOfWeek rely on.
		calendar.setFirstDayOfWeek( Calendar.MONDAY );
		calendar.setTimeInMillis( dateTime );

		return calendar;
	}

	/** Returns a copy of the calendar moved on by the given number of weeks. */
	private Calendar addWeeks( Calendar calendar, int weeks ) {
		Calendar newCalendar = Calendar.getInstance();
		newCalendar.setFirstDayOfWeek( Calendar.MONDAY );
		newCalendar.setTime( calendar.getTime() );
		// Adding whole weeks through the calendar keeps the local time of day across daylight
		// saving changes. Adding a fixed count of milliseconds would not.
		newCalendar.add( Calendar.WEEK_OF_MONTH, weeks );

		return newCalendar;
	}

	/** Returns the index of the week with the given week number, or -1 if there is none. */
	private int indexOfWeek( int weekOfYear ) {
		for( int idx = 0; idx < weeks.size(); ++idx )
			if( weeks.get( idx ).getWeekOfYear() == weekOfYear )
				return idx;

		return -1;
	}

}
