/*
 * Draws a month calendar as a GridView of day cells that always starts on a Monday and fills whole
 * weeks. refreshGrid rebuilds the cell list from currentDate and hands it to a new
 * CalendarDayAdapter, which colours each cell against currentDate and today and adds indicator
 * icons from a map keyed by formatDate. Month buttons and grid taps change currentDate and redraw
 * the grid; so do showDate, setDayAfter and setIndicators. The grid is also rebuilt after
 * inflation, after the first layout pass and on attach to a window.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldatro.monarch.workerapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomCalendar extends LinearLayout {

	/**
	 * When set, the day right after currentDate gets a bordered background.
	 */
	private boolean dayAfter;

	/**
	 * Chooses whether the filled background marks today or currentDate; it also controls whether
	 * indicator icons are visible.
	 */
	private boolean highlightToday;

	/**
	 * The selected date; it is shared with callers of getCurrentDate and showDate and is changed
	 * in place by the month buttons.
	 */
	private Calendar currentDate = Calendar.getInstance();

	private Calendar today = Calendar.getInstance();

	private ImageButton prevButton;

	private TextView monthLabel;

	private ImageButton nextButton;

	private GridView gridView;

	/**
	 * Maps a "yyyy_MM_dd" key from formatDate to drawable resource ids drawn under that day.
	 */
	private Map<String, List<Integer>> indicators;

	private class CalendarDayAdapter extends ArrayAdapter<Calendar> {

		private LayoutInflater inflater;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final Calendar current = getItem(position);

			final int year = current.get(Calendar.YEAR);
			final int month = current.get(Calendar.MONTH);
			final int day = current.get(Calendar.DATE);

			final boolean createView = (convertView == null);

			if (createView)
				convertView = inflater.inflate(R.layout.custom_calendar_day, parent, false);

			final TextView dayText = (TextView) convertView.findViewById(R.id.customCalendarDayText);
			final LinearLayout indicatorsLayout = (LinearLayout) convertView.findViewById(R.id.customCalendarDayIndicators);

			// Indicator icons are added only when a cell is first inflated, not when a recycled
			// view is rebound.
			if (createView) {

				final List<Integer> indicators = CustomCalendar.this.indicators.get(formatDate(current.getTime()));

				if (indicators != null) {

					for (final Integer iconRes : indicators) {

						final View icon = new View(parent.getContext());

						icon.setBackgroundResource(iconRes);

						final int sizePx = getResources().getDimensionPixelSize(R.dimen.schedule_calendar_shift_indicator_size);

						final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							sizePx,
							sizePx
						);

						final int marginPx = AppUtils.dpToPx(getContext(), 1);

						params.setMargins(marginPx, 0, marginPx, 0);

						indicatorsLayout.addView(icon, params);
					}
				}
			}

			// Days outside currentDate's month and year are greyed.
			if (month != currentDate.get(Calendar.MONTH) || year != currentDate.get(Calendar.YEAR))
				dayText.setTextColor(AppUtils.getColorCompat(getContext(), R.color.PassiveGrey));
			else if ((!highlightToday && year == currentDate.get(Calendar.YEAR) && month == currentDate.get(Calendar.MONTH) && day == currentDate.get(Calendar.DATE)) || (highlightToday && year == today.get(Calendar.YEAR) && month == today.get(Calendar.MONTH) && day == today.get(Calendar.DATE))) {

				dayText.setTextColor(AppUtils.getColorCompat(getContext(), R.color.white));
				dayText.setBackgroundResource(R.drawable.custom_calendar_day_background_fill);
			}

			if (dayAfter && current.after(currentDate)) {

				final Calendar dayAfter = (Calendar) currentDate.clone();

				dayAfter.add(Calendar.DAY_OF_MONTH, 1);

				// The match works because each cell is a clone of currentDate shifted by whole
				// days, so it carries the same time of day.
				if (dayAfter.compareTo(current) == 0)
					dayText.setBackgroundResource(R.drawable.custom_calendar_day_background_border);
			}

			dayText.setText(String.valueOf(day));

			indicatorsLayout.setVisibility((highlightToday) ? View.VISIBLE : View.GONE);

			return (convertView);
		}

		public CalendarDayAdapter(final Context context, final List<Calendar> daysOfTheMonth) {

			super(context, R.layout.custom_calendar_day, daysOfTheMonth);
			inflater = LayoutInflater.from(context);
		}
	}

	public CustomCalendar(final Context context, final AttributeSet attrs, final int defStyle) {

		super(context, attrs, defStyle);

		initView(context);
	}

	public CustomCalendar(Context context) {
		super(context);
		initView(context);
	}

	public static String formatDate(Date date) {
		// Builds the key format used by the indicators map, so keys passed to setIndicators must
		// follow it.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd");
		return dateFormat.format(date);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		refreshGrid();
	}

	public boolean isDayAfter() {
		return dayAfter;
	}

	public Calendar getCurrentDate() {
		return currentDate;
	}

	public void setDayAfter(boolean dayAfter) {
		this.dayAfter = dayAfter;
		refreshGrid();
	}

	public void setGridEnable(boolean enable) {

		if (enable)
			gridView.setOnItemClickListener((view, childView, position, id) -> {
				// The tapped cell's Calendar becomes currentDate itself, without a copy.
				currentDate = (Calendar) gridView.getItemAtPosition(position);
				refreshGrid();
			});
		else
			gridView.setOnItemClickListener(null);
	}

	public void setIndicators(final Map<String, List<Integer>> indicators) {
		this.indicators = indicators;
		refreshGrid();
	}

	public void showDate(final Calendar date, final boolean dayAfter) {

		// Stores the caller's Calendar without copying, so the month buttons will change that
		// caller's object.
		currentDate = date;
		this.dayAfter = dayAfter;

		refreshGrid();
	}

	public void refreshGrid() {

		final ArrayList<Calendar> cells = new ArrayList<>();

		final Calendar calendar = (Calendar) currentDate.clone();

		calendar.set(Calendar.DAY_OF_MONTH, 1);

		//Number of leading days from the previous month, with weeks starting on Monday
		final int offset = (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ? 6 : (calendar.get(Calendar.DAY_OF_WEEK) - 2);

		// Moves back to the Monday on or before the 1st; the cells are clones, so currentDate
		// itself is untouched.
		calendar.add(Calendar.DAY_OF_MONTH, -offset);

		// Example: a 31-day month starting on Wednesday has offset 2, so this loop adds 33 cells
		// from the Monday before the 1st, and the padding loop below brings it to 35.
		while (cells.size() < currentDate.getActualMaximum(Calendar.DAY_OF_MONTH) + offset) {

			cells.add((Calendar) calendar.clone());

			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// Pads with days of the next month until the last week is complete.
		while (cells.size() % 7 != 0) {

			cells.add((Calendar) calendar.clone());

			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		gridView.setAdapter(new CalendarDayAdapter(getContext(), cells));

		final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");

		final String monthString = dateFormat.format(currentDate.getTime());

		monthLabel.setText(monthString);
	}

	private void initView(final Context context) {

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.custom_calendar_view, this);

		indicators = new HashMap<>();

		currentDate.setFirstDayOfWeek(Calendar.MONDAY);
		today.setFirstDayOfWeek(Calendar.MONDAY);

		final ImageButton topLeftButton = (ImageButton) findViewById(R.id.customCalendarTopLeftButton);
		prevButton = (ImageButton) findViewById(R.id.customCalendarMonthPrev);
		monthLabel = (TextView) findViewById(R.id.customCalendarMonth);
		nextButton = (ImageButton) findViewById(R.id.customCalendarMonthNext);
		final ImageButton topRightButton = (ImageButton) findViewById(R.id.customCalendarTopRightButton);

		// The grid must be found before bindNavigation, which attaches its click listener, and
		// before refreshGrid uses it.
		gridView = (GridView) findViewById(R.id.customCalendarGrid);

		bindNavigation();

		//Redraw the grid once its first layout pass is complete
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// Removes itself first so the grid is rebuilt only once, after the first layout
				// pass.
				gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				refreshGrid();
			}
		});

		dayAfter = false;
		highlightToday = false;

		refreshGrid();
	}

	public CustomCalendar(final Context context, final AttributeSet attrs) {

		super(context, attrs);

		initView(context);
	}

	private void bindNavigation() {

		nextButton.setOnClickListener(view -> {

			// Changes the shared currentDate in place, so callers holding it see the new month.
			currentDate.add(Calendar.MONTH, 1);

			refreshGrid();
		});

		prevButton.setOnClickListener(view -> {

			currentDate.add(Calendar.MONTH, -1);

			refreshGrid();
		});

		setGridEnable(true);
	}
}
