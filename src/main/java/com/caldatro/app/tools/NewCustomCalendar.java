/*
 * A month calendar view that also edits and serializes a worker's availability. buildDays fills
 * days with whole weeks around the month of currentDate, padding with cells from the neighbouring
 * months, and DayAdapter draws those cells in the grid. setAvailability spreads a
 * WeeklyAvailability's weekday slots over the matching cells and inserts its extra slots. Edits to
 * the selected day set modified. getAvailabilityJSON turns the month into a weekly repeat pattern
 * plus per-day exceptions wherever a day differs from its weekday template. Days must be built
 * before setAvailability runs, which initView ensures. Methods that read availability need
 * setAvailability to have been called first.
 */
package com.caldatro.app.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldatro.app.api.WeeklyAvailability;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.schedule.CustomCalendarDay;
import com.caldatro.monarch.workerapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomCalendar extends LinearLayout {

    /**
     * Holds the selected day, and its month decides which month buildDays lays out.
     */
    private Calendar currentDate;
    private TextView monthLabel, dateLabel;
    private Button previousMonthButton, nextMonthButton;
    private SimpleDateFormat monthFormat, dayFormat;
    private GridView dayGrid;
    private ArrayList<CustomCalendarDay> days;
    /**
     * A clone of the data given to setAvailability, or null before that call and after reset.
     */
    private WeeklyAvailability availability;
    /**
     * modified is set by day edits and cleared by setAvailability and reset. futureEnabled marks
     * the day after the selection. gridEnabled controls cell clicks and selection styling.
     */
    private boolean modified, futureEnabled, gridEnabled;
    /**
     * leadingDays counts cells from the previous month before day 1; trailingDays counts cells
     * from the next month after the last day. dayAt depends on leadingDays.
     */
    private int leadingDays, trailingDays;
    private OnMonthChangeListener monthChangeListener;
    private OnDayChangeListener dayChangeListener;

    public NewCustomCalendar(Context context) {
        super(context);
        initView(context);
    }

    public NewCustomCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NewCustomCalendar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.new_custom_calendar_view, this);
        // Initialize attributes
        currentDate = Calendar.getInstance();
        monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        dayFormat = new SimpleDateFormat("EEEE dd MMMM", Locale.getDefault());
        monthLabel = findViewById(R.id.customCalendarMonth);
        previousMonthButton = findViewById(R.id.customCalendarPreviousMonth);
        nextMonthButton = findViewById(R.id.customCalendarNextMonth);
        TextView firstDayLabel = findViewById(R.id.customCalendarFirstDay);
        TextView secondDayLabel = findViewById(R.id.customCalendarSecondDay);
        TextView thirdDayLabel = findViewById(R.id.customCalendarThirdDay);
        TextView fourthDayLabel = findViewById(R.id.customCalendarFourthDay);
        TextView fifthDayLabel = findViewById(R.id.customCalendarFifthDay);
        TextView sixthDayLabel = findViewById(R.id.customCalendarSixthDay);
        TextView seventhDayLabel = findViewById(R.id.customCalendarSeventhDay);
        dayGrid = findViewById(R.id.customCalendarGrid);
        dateLabel = findViewById(R.id.customCalendarDate);
        // Initialize the labels for the days
        int firstWeekDay = currentDate.getFirstDayOfWeek();
        String[] dayNames = getResources().getStringArray(R.array.calendarDaysNames);
        firstDayLabel.setText(dayNames[firstWeekDay]);
        firstWeekDay++;
        secondDayLabel.setText(dayNames[firstWeekDay]);
        firstWeekDay++;
        thirdDayLabel.setText(dayNames[firstWeekDay]);
        firstWeekDay++;
        fourthDayLabel.setText(dayNames[firstWeekDay]);
        firstWeekDay++;
        fifthDayLabel.setText(dayNames[firstWeekDay]);
        firstWeekDay++;
        sixthDayLabel.setText(dayNames[firstWeekDay]);
        firstWeekDay++;
        seventhDayLabel.setText(dayNames[firstWeekDay]);
        initListeners();
        // Add event listener to initialize the view when available
        final ViewTreeObserver observer = dayGrid.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the grid is refreshed only once, after its first
                // layout pass.
                dayGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                refreshView();

            }
        });
        modified = false;
        futureEnabled = false;
        gridEnabled = true;
        // buildDays also calls refreshView, which is harmless here because no day listener has
        // been set yet.
        buildDays();
    }

    private void initListeners() {
        // Bind the listener
        nextMonthButton.setOnClickListener(view -> {
            // While edits are unsaved, the month is not changed; instead the listener gets a null
            // date with the direction. It must therefore be set before anything marks the calendar
            // modified.
            if (isModified())
                monthChangeListener.onMonthChanged(null, true);
            else
                nextMonth();
        });
        previousMonthButton.setOnClickListener(view -> {
            if (isModified())
                monthChangeListener.onMonthChanged(null, false);
            else
                previousMonth();
        });
        setGridEnabled(true);
    }

    private void buildDays() {
        // Create the container
        days = new ArrayList<>();
        // Initialize the cursor
        Calendar cursor = (Calendar) currentDate.clone();
        // Moves the cursor back to day 1; for example, on the 15th firstDay is 14 and the cursor
        // steps back 14 days.
        int firstDay = cursor.get(Calendar.DAY_OF_MONTH) - 1;
        cursor.add(Calendar.DAY_OF_MONTH, -firstDay); // move to the first day of the month
        // Calculate the leading and trailing days
        int firstWeekDay = cursor.getFirstDayOfWeek();
        // The offset of day 1 from the first weekday, wrapped into the range 0 to 6. With Monday
        // first (2) and a month starting on Sunday (1), 1 - 2 = -1 gives 6 leading days.
        leadingDays = cursor.get(Calendar.DAY_OF_WEEK) - firstWeekDay;
        if (leadingDays < 0) leadingDays += 7;
        // Initialize the loop to add the days
        cursor.add(Calendar.DAY_OF_MONTH, - leadingDays);
        // Adds the leading cells plus every day of the month; a 31-day month with 6 leading days
        // gives 37 cells.
        while (days.size() < currentDate.getActualMaximum(Calendar.DAY_OF_MONTH) + leadingDays) {
            days.add(new CustomCalendarDay(getContext(), cursor));
            cursor.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Pads to whole weeks, so 37 cells become 42 and trailingDays is 42 - 31 - 6 = 5.
        while (days.size() % 7 != 0) {
            days.add(new CustomCalendarDay(getContext(), cursor));
            cursor.add(Calendar.DAY_OF_MONTH, 1);
        }
        trailingDays = days.size() - currentDate.getActualMaximum(Calendar.DAY_OF_MONTH) - leadingDays;
        refreshView();
    }

    /**
     * For each day of the displayed month, compares its slots with the weekly template for its
     * weekday. When they differ, the whole day is written out as alternating unavailable gaps and
     * available slots. Days that match the template produce nothing.
     */
    private JSONArray buildExceptions() throws Exception {
        JSONArray exceptions = new JSONArray();
        for (CustomCalendarDay day : days)
            if (AppUtils.isSameMonth(currentDate, day.getDate())) {
                List<WeeklyAvailability.TimeSlot> weeklySlots = availability.getDay(day.getDate().get(Calendar.DAY_OF_WEEK)).getSlots();
                List<WeeklyAvailability.TimeSlot> daySlots = day.getSlots();
                // Empty template: a day with slots is written out in full, while a day without
                // slots adds nothing.
                if (weeklySlots.isEmpty()) {
                    if (!daySlots.isEmpty()) {
                        Calendar cursor = AppUtils.startOfDay(day.getDate());
                        for (WeeklyAvailability.TimeSlot slot : daySlots) {
                            // A gap before the slot becomes an unavailable range ending one second
                            // before the slot starts.
                            if (cursor.getTimeInMillis() != slot.getStart().getTimeInMillis()) {
                                Calendar end = slot.getStart();
                                end.add(Calendar.SECOND, -1);
                                appendRange(exceptions, cursor, end, false);
                            }
                            appendRange(exceptions, slot.getStart(), slot.getEnd(), true);
                            // The cursor moves to one second after the slot. With a single slot
                            // from 09:00:00 to 12:00:00 this yields unavailable 00:00:00–08:59:59,
                            // available 09:00:00–12:00:00, and the cursor at 12:00:01.
                            cursor = slot.getEnd();
                            cursor.add(Calendar.SECOND, 1);
                        }
                        Calendar endOfDay = AppUtils.endOfDay(day.getDate());
                        // Whatever is left of the day after the last slot is written out as
                        // unavailable.
                        if (cursor.before(endOfDay))
                            appendRange(exceptions, cursor, endOfDay, false);
                    }
                } else if (daySlots.isEmpty()) {
                    Calendar start = (Calendar) day.getDate().clone();
                    appendRange(exceptions, AppUtils.startOfDay(start), AppUtils.endOfDay(start), false);
                } else {
                    // The day matches only when both lists have the same length and each slot
                    // matches the one at the same position.
                    boolean coincide = weeklySlots.size() == daySlots.size();
                    for (int i = 0; coincide && i < weeklySlots.size(); i++)
                        if (!weeklySlots.get(i).matchesSlot(daySlots.get(i)))
                            coincide = false;
                    if (!coincide) {
                        Calendar cursor = AppUtils.startOfDay(day.getDate());
                        for (int i = 0; i < daySlots.size(); i++) {
                            WeeklyAvailability.TimeSlot slot = daySlots.get(i);
                            if (cursor.before(slot.getStart())) {
                                Calendar end = slot.getStart();
                                end.add(Calendar.SECOND, -1);
                                appendRange(exceptions, cursor, end, false);
                            }
                            appendRange(exceptions, slot.getStart(), slot.getEnd(), true);
                            cursor = slot.getEnd();
                            cursor.add(Calendar.SECOND, 1);
                        }
                        Calendar endOfDay = AppUtils.endOfDay(day.getDate());
                        if (cursor.before(endOfDay))
                            appendRange(exceptions, cursor, endOfDay, false);
                    }
                }
            }
        return exceptions;
    }

    /**
     * Builds one entry per weekday from the split weekly days. Each entry lists slots as UTC
     * times, and a weekday without slots gets a single 00:00:00–00:00:00 entry. The key is the
     * lowercase name from the resource array, indexed by that day's own weekday.
     */
    private JSONObject buildRepeatPattern() throws Exception {
        CustomCalendarDay[] days = buildWeeklyDays();
        JSONObject recurringPattern = new JSONObject();
        for (int i = 1; i < days.length; i++) {
            JSONArray daySlots = new JSONArray();
            CustomCalendarDay day = days[i];
            if (day.hasSlots()) {
                for (WeeklyAvailability.TimeSlot slot : day.getSlots()) {
                    JSONObject timeSlot = new JSONObject();
                    timeSlot.put("start", AppUtils.formatTimeUtc(slot.getStart()));
                    timeSlot.put("end", AppUtils.formatTimeUtc(slot.getEnd()));
                    daySlots.put(timeSlot);
                }
            } else {
                JSONObject timeSlot = new JSONObject();
                timeSlot.put("start", "00:00:00");
                timeSlot.put("end", "00:00:00");
                daySlots.put(timeSlot);
            }
            String dayName = getResources().getStringArray(R.array.recurringHoursDaysOfWeek)[day.getDate().get(Calendar.DAY_OF_WEEK)].toLowerCase(Locale.ROOT);
            recurringPattern.put(dayName, daySlots);
        }
        return recurringPattern;
    }

    private CustomCalendarDay[] buildWeeklyDays() throws Exception {
        // Sized 8 so each index equals a Calendar weekday constant from 1 to 7; index 0 is left
        // null.
        CustomCalendarDay[] weeklyDays = new CustomCalendarDay[8];
        // Initialize day slots
        for (int i = 1; i < weeklyDays.length; i++) {
            weeklyDays[i] = new CustomCalendarDay(getContext(), availability.getDay(i).getDate());
            List<WeeklyAvailability.TimeSlot> slots = availability.getDay(i).getSlots();
            if (!slots.isEmpty()) {
                for (WeeklyAvailability.TimeSlot slot : slots)
                    weeklyDays[i].addSlot(slot.clone());
                weeklyDays[i].setFreeDay(true);
            }
        }
        // Apply the update to cover the whole week
        return AppUtils.splitShiftsByDay(getContext(), weeklyDays);
    }

    public boolean isTimeZoneChanged() {
        // Compares display names of the device's default time zone and the selected day's time
        // zone.
        return !Calendar.getInstance().getTimeZone().getDisplayName().contentEquals(getCurrentDay().getDate().getTimeZone().getDisplayName());
    }

    public void clearSlots() {
        for (CustomCalendarDay day : days)
            day.getExceptions().clear();
    }

    /**
     * The keys are added in order. If any step throws, the error is logged and the partly filled
     * object is returned, so later keys such as exceptions may be missing.
     */
    public JSONObject getAvailabilityJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("startDate", AppUtils.formatStartOfMonthIso(currentDate));
            json.put("endDate", AppUtils.formatEndOfMonthIso(currentDate));
            json.put("repeatPattern", buildRepeatPattern());
            json.put("sourceDate", AppUtils.formatIsoUtc(availability.getCustomCalendar()));
            String timeZone = availability.getTimeZone().getID();
            // The older zone ID Asia/Calcutta is sent as Asia/Kolkata; any other ID is sent as is.
            json.put("timezone", timeZone.contentEquals("Asia/Calcutta") ? "Asia/Kolkata" : timeZone);
            json.put("exceptions", buildExceptions());
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error! during creation of the availability json", e);
        }
        return json;
    }

    public Calendar getCurrentDate() {
        // Returns a clone, so callers cannot move the selection by changing the result.
        return (Calendar) currentDate.clone();
    }

    public CustomCalendarDay getCurrentDay() {
        return dayAt(currentDate.get(Calendar.DAY_OF_MONTH));
    }

    public void refresh() {
        buildDays();
    }

    /**
     * Replaces the selected day's slots with the weekly template for its weekday, or resets it to
     * a free day when the template is empty. It needs availability to be set.
     */
    public void applyWeekdayDefaults() throws Exception {
        int weekDay = currentDate.get(Calendar.DAY_OF_WEEK);
        List<WeeklyAvailability.TimeSlot> slots = availability.getDay(weekDay).getSlots();
        if (!slots.isEmpty()) {
            CustomCalendarDay day = getCurrentDay();
            day.getSlots().clear(); // Clean up the slots
            for (WeeklyAvailability.TimeSlot slot : slots)
                day.addSlotOnSameDay(slot);
        } else
            dayAt(currentDate.get(Calendar.DAY_OF_MONTH)).resetToFreeDay();
        modified = true;
        refreshView();
    }

    public void clearCurrentDay() {
        dayAt(currentDate.get(Calendar.DAY_OF_MONTH)).getSlots().clear();
        modified = true;
        refreshView();
    }

    /**
     * A new adapter is created on every call over the same days list. The listener gets the
     * selected cell at index day + leadingDays - 1; for example, the 15th with 6 leading days is
     * index 20.
     */
    public void refreshView() {
        // Create an array adapter associated with the grid view
        DayAdapter weeksArrayAdapter = new DayAdapter(getContext());
        dayGrid.setAdapter(weeksArrayAdapter);
        // Update the labels
        monthLabel.setText(monthFormat.format(currentDate.getTime()));
        dateLabel.setText(dayFormat.format(currentDate.getTime()));
        if (dayChangeListener != null)
            dayChangeListener.onDayChanged(days.get(currentDate.get(Calendar.DAY_OF_MONTH) + leadingDays - 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshView();
    }

    /**
     * Walks the seven columns of the first row, starting from the default first weekday, and
     * copies that weekday's slots into every cell of the displayed month in the column. A
     * first-row cell from the previous month makes the walk start one row lower, and the walk
     * stops before the trailing cells.
     */
    public void setAvailability(WeeklyAvailability availability) throws Exception {
        this.availability = availability.clone();
        int weekDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            int weekCursor = i;
            if (!AppUtils.isSameMonth(currentDate, days.get(i).getDate()))
                weekCursor += 7;
            List<WeeklyAvailability.TimeSlot> slots = this.availability.getDay(weekDay).getSlots();
            if (!slots.isEmpty())
                do {
                    for (WeeklyAvailability.TimeSlot slot : slots)
                        days.get(weekCursor).addSlotOnSameDay(slot);
                    weekCursor += 7;
                } while (weekCursor < days.size() - trailingDays);
            // Wraps Saturday (7) back to Sunday (1).
            if (weekDay == 7) weekDay = 1;
            else weekDay++;
        }
        for (WeeklyAvailability.TimeSlot slot : this.availability.getExtraSlots()) {
            Calendar start = slot.getStart();
            Calendar end = slot.getEnd();
            // An extra slot that crosses midnight is split in two. The first part runs from its
            // start to the end of that day; the second runs from the following midnight to its
            // end. Zero-length parts are skipped. For example, 22:00 to 02:00 becomes
            // 22:00–23:59:59 and 00:00:00–02:00.
            if (start.get(Calendar.DAY_OF_WEEK) != end.get(Calendar.DAY_OF_WEEK)) {
                Calendar endOfDay = AppUtils.endOfDay(start);
                // Initial range
                if (start.getTimeInMillis() != endOfDay.getTimeInMillis()) {
                    WeeklyAvailability.TimeSlot startingSlot = new WeeklyAvailability.TimeSlot(start, endOfDay, slot.isAvailable());
                    // dayAt only uses the day of the month, so extra slots are assumed to fall in
                    // the displayed month.
                    dayAt(slot.getStart().get(Calendar.DAY_OF_MONTH)).insertSlot(startingSlot);
                }
                // Ending range
                endOfDay.add(Calendar.SECOND, 1);
                if (end.getTimeInMillis() != endOfDay.getTimeInMillis()) {
                    WeeklyAvailability.TimeSlot endingSlot = new WeeklyAvailability.TimeSlot(endOfDay, end, slot.isAvailable());
                    dayAt(slot.getEnd().get(Calendar.DAY_OF_MONTH)).insertSlot(endingSlot);
                }
            } else
                dayAt(slot.getStart().get(Calendar.DAY_OF_MONTH)).insertSlot(slot);
        }
        // Freshly loaded availability counts as unedited.
        modified = false;
        refreshView();
    }

    public boolean hasAvailability() {
        return availability != null;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * The cells keep their slots until the next buildDays, for example through refresh.
     */
    public void reset() {
        availability = null;
        modified = false;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setGridEnabled(boolean gridEnabled) {
        this.gridEnabled = gridEnabled;
        if (gridEnabled)
            dayGrid.setOnItemClickListener((adapterView, view, idx, id) -> {
                CustomCalendarDay day = (CustomCalendarDay) dayGrid.getItemAtPosition(idx);
                if (AppUtils.isSameMonth(currentDate, day.getDate())) {
                    currentDate = day.getDate();
                    refreshView();
                }
            });
        else
            dayGrid.setOnItemClickListener(null);
    }

    public void setOnDayChangeListener(OnDayChangeListener dayChangeListener) {
        this.dayChangeListener = dayChangeListener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener monthChangeListener) {
        this.monthChangeListener = monthChangeListener;
    }

    /**
     * The Calendar is stored as given, so nextMonth and previousMonth later change the caller's
     * instance. Only refreshView runs, so moving to another month also needs refresh to rebuild
     * the cells.
     */
    public void setDate(Calendar date, boolean futureEnabled) {
        this.currentDate = date;
        this.futureEnabled = futureEnabled;
        refreshView();
    }

    public void addEvent(AssignmentInfo info) {
        // Only assignments that start in the displayed year and month are attached, each to the
        // cell of its start day.
        if (info.getStartTime().get(Calendar.YEAR) == currentDate.get(Calendar.YEAR) && info.getStartTime().get(Calendar.MONTH) == currentDate.get(Calendar.MONTH))
            dayAt(((Calendar) info.getStartTime().clone()).get(Calendar.DAY_OF_MONTH)).addException(info);
    }

    /**
     * Both ends are converted to UTC first. A range that then spans two UTC days is split at the
     * day boundary. For example, at UTC+2, 00:00:00–08:59:59 local becomes UTC 22:00:00–23:59:59
     * of the previous day plus 00:00:00–06:59:59.
     */
    private void appendRange(JSONArray exceptions, Calendar start, Calendar end, boolean available) throws JSONException {
        start = AppUtils.toUtcCalendar(start);
        end = AppUtils.toUtcCalendar(end);
        if (AppUtils.isSameDay(start, end)) {
            JSONObject range = new JSONObject();
            range.put("start", AppUtils.formatIsoUtc(start));
            range.put("end", AppUtils.formatIsoUtc(end));
            range.put("available", available);
            exceptions.put(range);
        } else {
            JSONObject range = new JSONObject();
            range.put("start", AppUtils.formatIsoUtc(start));
            range.put("end", AppUtils.formatIsoUtc(AppUtils.endOfDay(start)));
            range.put("available", available);
            exceptions.put(range);
            range = new JSONObject();
            range.put("start", AppUtils.formatIsoUtc(AppUtils.startOfDay(end)));
            range.put("end", AppUtils.formatIsoUtc(end));
            range.put("available", available);
            exceptions.put(range);
        }
    }

    /**
     * Maps a 1-based day of the month to its cell index; day 1 with 3 leading days is index 3.
     */
    private CustomCalendarDay dayAt(int number) {
        return days.get(number + leadingDays - 1);
    }

    public void nextMonth() {
        // Calendar clamps the day of the month, so January 31 becomes the last day of February.
        currentDate.add(Calendar.MONTH, 1);
        buildDays();
        if (monthChangeListener != null)
            monthChangeListener.onMonthChanged((Calendar) currentDate.clone(), true);
    }

    public void previousMonth() {
        currentDate.add(Calendar.MONTH, -1);
        buildDays();
        if (monthChangeListener != null)
            monthChangeListener.onMonthChanged((Calendar) currentDate.clone(), false);
    }

    /**
     * Backed directly by the days list, so rebuilding days takes effect on the next refreshView.
     */
    private class DayAdapter extends ArrayAdapter<CustomCalendarDay> {

        private LayoutInflater inflater;

        DayAdapter(Context context) {
            super(context, R.layout.new_custom_calendar_day, days);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Compares day, month and year only, so the time of day is ignored.
         */
        private boolean isSameDay(Calendar cursor) {
            return cursor.get(Calendar.DAY_OF_MONTH) == currentDate.get(Calendar.DAY_OF_MONTH)
                    && cursor.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH)
                    && cursor.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomCalendarDay day = getItem(position);
            // Update the day contents
            boolean newView = convertView == null;
            View view = convertView;
            if (newView)
                view = inflater.inflate(R.layout.new_custom_calendar_day, parent, false);
            TextView dayText = view.findViewById(R.id.customCalendarDayText);
            View busyView = view.findViewById(R.id.customCalendarDayBusy);
            TextView defaultView = view.findViewById(R.id.customCalendarDayAvailability);
            if (day != null) {
                // The busy marker for exceptions takes precedence. The availability marker appears
                // only for days of the displayed month that have slots and no exceptions.
                if (day.hasExceptions()) {
                    busyView.setVisibility(VISIBLE);
                    defaultView.setVisibility(INVISIBLE);
                } else if (day.hasSlotsOnly() && AppUtils.isSameMonth(currentDate, day.getDate())) {
                    busyView.setVisibility(INVISIBLE);
                    defaultView.setVisibility(VISIBLE);
                } else {
                    busyView.setVisibility(INVISIBLE);
                    defaultView.setVisibility(INVISIBLE);
                }
                // Padding cells keep their markers logic but hide their number.
                if (!AppUtils.isSameMonth(currentDate, day.getDate()))
                    dayText.setVisibility(INVISIBLE);
                else if (gridEnabled) {
                    // Change the background to paint the current date
                    if (isSameDay(day.getDate())) {
                        dayText.setTextColor(AppUtils.getColorCompat(getContext(), R.color.white));
                        dayText.setBackgroundResource(R.drawable.custom_calendar_day_background_fill);
                    } else if(AppUtils.isSameDay(Calendar.getInstance(), day.getDate())) // Border for today
                    {
                        dayText.setBackgroundResource(R.drawable.custom_calendar_day_background_border_new);
                    }
                }
                if (futureEnabled && day.getDate().after(currentDate)) {
                    Calendar tomorrow = (Calendar) currentDate.clone();
                    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                    // The match needs the exact same instant, time of day included, as the
                    // selected date plus one day.
                    if (tomorrow.compareTo(day.getDate()) == 0)
                        dayText.setBackgroundResource(R.drawable.custom_calendar_day_background_border);
                }
                // Add day number to the text
                dayText.setText(String.valueOf(day.getDate().get(Calendar.DAY_OF_MONTH)));
            }
            // Return the view with the values applied
            return view;
        }
    }

    /**
     * forward is true for the next month. current is null when the move was held back because of
     * unsaved edits.
     */
    public interface OnMonthChangeListener {
        void onMonthChanged(Calendar current, boolean forward);
    }

    public interface OnDayChangeListener {
        void onDayChanged(CustomCalendarDay day);
    }
}
