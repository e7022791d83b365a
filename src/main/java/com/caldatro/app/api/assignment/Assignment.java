/*
 * Models one job assignment for display. The constructor reads a JSON array of shift periods, each
 * with "start" and "end" strings, groups consecutive periods into WeekSchedule objects by week of
 * year, and derives a start and end date from them. The shift calendars use Monday as the first
 * day of the week, so week numbers and weekday slots follow a Monday-to-Sunday week. On its first
 * call, getShifts copies the parsed weeks forward for the configured number of repeat weeks,
 * merging into weeks that already exist and appending the rest. The other methods turn the fields
 * into localized text, colours and backgrounds on Android TextViews, using resources from the
 * given Context.
 */
package com.caldatro.app.api.assignment;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

public class Assignment {

    /**
     * Used for resource lookups in the text and binding methods, and handed to each WeekSchedule
     * built here.
     */
    private Context context;
    private String title;
    private String location_name;
    private String code;
    private double pay_rate;
    private String currency;
    private Location location;
    private String description;
    /**
     * Weeks of shifts in parse order; expandRepeatedWeeks later overwrites days in this list or
     * appends repeated weeks to it.
     */
    private ArrayList<WeekSchedule> shifts;
    /**
     * False until expandRepeatedWeeks has run, so getShifts does the expansion only once per
     * object.
     */
    private boolean shiftsBuilt;
    private boolean[] work_days;
    /**
     * How many consecutive weeks the parsed shift pattern covers; a value of 1 or less adds no
     * copies.
     */
    private int weeks;

    /**
     * Both stay null when no shift parses; endDate holds the start instant of the last shift, not
     * its end.
     */
    private Calendar startDate, endDate;

    /**
     * Empty assignment with a zero pay rate, one week and no shifts, so startDate and endDate stay
     * null and the text methods fall back to their placeholders.
     */
    public Assignment(Context context) {
        this.context = context;
        title = "";
        location_name = "";
        code = "";
        pay_rate = 0;
        currency = "";
        location = new Location("");
        description = "";
        work_days = new boolean[7];
        Arrays.fill(work_days, false);
        weeks = 1;
        shifts = new ArrayList<>();
        shiftsBuilt = false;
    }

    /**
     * Here the bare name shifts is the JSON text parameter, while this.shifts is the list being
     * filled.
     */
    public Assignment(Context context, String title, String location_name, String code, double pay_rate, String currency,
                      Location location, String description, int weeks, String work_days, String shifts) {

        this.context = context;
        this.title = title;
        this.location_name = location_name;
        this.code = code;
        this.pay_rate = pay_rate;
        this.currency = currency;
        this.location = location;
        this.description = description;
        this.work_days = new boolean[7];
        Arrays.fill(this.work_days, false);
        this.weeks = weeks;
        this.shifts = new ArrayList<>();

        // Any exception while parsing is logged and swallowed, so the object keeps whatever weeks
        // were added before the failure.
        try {
            JSONArray shiftPeriods = new JSONArray(shifts);

            Date start, end;
            Calendar calStart, calEnd;
            JSONObject period;
            ArrayList<TimeRange> weekUnits = new ArrayList<>();
            // Starting at 1 does no harm: if the first period's week differs, the flush below
            // finds weekUnits empty and adds nothing.
            int currentWeek = 1;

            for (int i = 0; i < shiftPeriods.length(); i++) {
                period = shiftPeriods.getJSONObject(i);
                start = ApiUtils.parseDate(period.getString("start"));
                end = ApiUtils.parseDate(period.getString("end"));

                calStart = calendarFromMillis(start.getTime());
                calEnd = calendarFromMillis(end.getTime());

                // A new group begins only when the week number changes from the previous period,
                // so periods must arrive in time order; a later period from an earlier week starts
                // its own WeekSchedule rather than joining the old one.
                if (calStart.get(Calendar.WEEK_OF_YEAR) != currentWeek) {
                    currentWeek = calStart.get(Calendar.WEEK_OF_YEAR);

                    if (!weekUnits.isEmpty()) {
                        this.shifts.add(new WeekSchedule(context, weekUnits));
                        // Clearing and reusing the list works because WeekSchedule copies each
                        // range into a day slot and does not keep the list.
                        weekUnits.clear();
                    }
                }

                weekUnits.add(new TimeRange(calStart, calEnd));
            }

            // The last group never sees a week change, so it is flushed here.
            if (!weekUnits.isEmpty()) {
                this.shifts.add(new WeekSchedule(context, weekUnits));
            }

            // startDate comes from the earliest weekday of the first group. Both branches of the
            // ternary read the final group, because with a single group index 0 is also the last.
            if (!this.shifts.isEmpty()) {
                this.startDate = calendarFromMillis(this.shifts.get(0).getFirstPeriod().getStart().getTimeInMillis());
                this.endDate = calendarFromMillis(
                        (this.shifts.size() > 1 ?
                                this.shifts.get(this.shifts.size() - 1).getLastPeriod().getStart() :
                                this.shifts.get(0).getLastPeriod().getStart()).getTimeInMillis()
                );
            }

            // Pushes the end forward by whole weeks: weeks = 3 adds 2 × 604,800,000 ms, which is
            // 14 days. If no shift parsed, endDate is null here and the catch below logs the
            // exception.
            if (this.weeks > 1) {
                long toAdd = (weeks - 1) * (7 * 24 * 60 * 60 * 1000L);
                long newTimestamp = this.endDate.getTimeInMillis() + toAdd;
                this.endDate.setTimeInMillis(newTimestamp);
            }
        }
        catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error during shifts array parse action", e);
        }

        // Repeated weeks are expanded later by getShifts, not here.
        this.shiftsBuilt = false;
    }

    /**
     * Monday is set as the first day so that WEEK_OF_YEAR and the set(DAY_OF_WEEK) calls in
     * describeRange treat a week as Monday to Sunday; the shift calendars are all built here or in
     * shiftByWeeks.
     */
    private Calendar calendarFromMillis(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Returns a new Calendar so the source range is untouched. Adding to WEEK_OF_MONTH moves the
     * date by whole weeks and keeps the weekday and time of day, rolling into later months and
     * years as needed.
     */
    private Calendar shiftByWeeks(Calendar calendar, int weeks) {
        Calendar nCalendar = Calendar.getInstance();
        nCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        nCalendar.setTime(calendar.getTime());
        nCalendar.add(Calendar.WEEK_OF_MONTH, weeks);
        return nCalendar;
    }

    /**
     * Builds a detached copy of shifts with fresh Calendar objects for every set day.
     * expandRepeatedWeeks can then loop over the original pattern while it appends to and edits
     * the live list. Weeks with no day set are dropped. The local weeks here is a list and shadows
     * the int field.
     */
    private ArrayList<WeekSchedule> groupShiftsByWeek() {
        ArrayList<WeekSchedule> weeks = new ArrayList<>();

        for (int i = 0; i < shifts.size(); i++) {
            ArrayList<TimeRange> rangedWeek = new ArrayList<>();
            WeekSchedule wArea = shifts.get(i);

            if (wArea.hasMonday()) {
                Calendar start = calendarFromMillis(wArea.getMonday().getStart().getTimeInMillis());
                Calendar end = calendarFromMillis(wArea.getMonday().getEnd().getTimeInMillis());
                rangedWeek.add(new TimeRange(start, end));
            }

            if (wArea.hasTuesday()) {
                Calendar start = calendarFromMillis(wArea.getTuesday().getStart().getTimeInMillis());
                Calendar end = calendarFromMillis(wArea.getTuesday().getEnd().getTimeInMillis());
                rangedWeek.add(new TimeRange(start, end));
            }

            if (wArea.hasWednesday()) {
                Calendar start = calendarFromMillis(wArea.getWednesday().getStart().getTimeInMillis());
                Calendar end = calendarFromMillis(wArea.getWednesday().getEnd().getTimeInMillis());
                rangedWeek.add(new TimeRange(start, end));
            }

            if (wArea.hasThursday()) {
                Calendar start = calendarFromMillis(wArea.getThursday().getStart().getTimeInMillis());
                Calendar end = calendarFromMillis(wArea.getThursday().getEnd().getTimeInMillis());
                rangedWeek.add(new TimeRange(start, end));
            }

            if (wArea.hasFriday()) {
                Calendar start = calendarFromMillis(wArea.getFriday().getStart().getTimeInMillis());
                Calendar end = calendarFromMillis(wArea.getFriday().getEnd().getTimeInMillis());
                rangedWeek.add(new TimeRange(start, end));
            }

            if (wArea.hasSaturday()) {
                Calendar start = calendarFromMillis(wArea.getSaturday().getStart().getTimeInMillis());
                Calendar end = calendarFromMillis(wArea.getSaturday().getEnd().getTimeInMillis());
                rangedWeek.add(new TimeRange(start, end));
            }

            if (wArea.hasSunday()) {
                Calendar start = calendarFromMillis(wArea.getSunday().getStart().getTimeInMillis());
                Calendar end = calendarFromMillis(wArea.getSunday().getEnd().getTimeInMillis());
                rangedWeek.add(new TimeRange(start, end));
            }

            if (!rangedWeek.isEmpty()) {
                weeks.add(new WeekSchedule(context, rangedWeek));
            }
        }

        return weeks;
    }

    /**
     * Linear search on week number alone, returning the first match or -1; the year is not
     * compared.
     */
    private int findShiftIndex(int weekOfYear) {
        for (int i = 0; i < this.shifts.size(); i++) {
            if (this.shifts.get(i).getWeekOfYear() == weekOfYear)
                return i;
        }

        return -1;
    }

    /**
     * For each repeat w from 1 to weeks - 1 and each original week, every set day is moved forward
     * w weeks. Example: weeks = 3 and one parsed week 10 holding Monday and Wednesday. w = 1
     * targets week 11 and w = 2 targets week 12; if neither exists, both are appended, giving
     * three weeks. If week 11 already held a Friday, its Monday and Wednesday are replaced and the
     * Friday is kept.
     */
    private void expandRepeatedWeeks() {
        int wIndex;
        ArrayList<WeekSchedule> origin = groupShiftsByWeek();

        for (int w = 1; w < this.weeks; w++) {
            for (int s = 0; s < origin.size(); s++) {
                WeekSchedule repWeek = origin.get(s);
                // The target week comes from the shifted first period, so all days of this copy
                // land in the same existing week or in one new WeekSchedule.
                wIndex = findShiftIndex(shiftByWeeks(repWeek.getFirstPeriod().getStart(), w).get(Calendar.WEEK_OF_YEAR));
                ArrayList<TimeRange> newSchedule = new ArrayList<>();

                if (repWeek.hasMonday()) {
                    Calendar start = shiftByWeeks(repWeek.getMonday().getStart(), w);
                    Calendar end = shiftByWeeks(repWeek.getMonday().getEnd(), w);

                    // The setter replaces the slot, so a day already present in the target week is
                    // overwritten by the copy; the other weekdays below follow the same rule.
                    if (wIndex != -1)
                        shifts.get(wIndex).setMonday(new TimeRange(start, end));
                    else
                        newSchedule.add(new TimeRange(start, end));
                }

                if (repWeek.hasTuesday()) {
                    Calendar start = shiftByWeeks(repWeek.getTuesday().getStart(), w);
                    Calendar end = shiftByWeeks(repWeek.getTuesday().getEnd(), w);

                    if (wIndex != -1)
                        shifts.get(wIndex).setTuesday(new TimeRange(start, end));
                    else
                        newSchedule.add(new TimeRange(start, end));
                }

                if (repWeek.hasWednesday()) {
                    Calendar start = shiftByWeeks(repWeek.getWednesday().getStart(), w);
                    Calendar end = shiftByWeeks(repWeek.getWednesday().getEnd(), w);

                    if (wIndex != -1)
                        shifts.get(wIndex).setWednesday(new TimeRange(start, end));
                    else
                        newSchedule.add(new TimeRange(start, end));
                }

                if (repWeek.hasThursday()) {
                    Calendar start = shiftByWeeks(repWeek.getThursday().getStart(), w);
                    Calendar end = shiftByWeeks(repWeek.getThursday().getEnd(), w);

                    if (wIndex != -1)
                        shifts.get(wIndex).setThursday(new TimeRange(start, end));
                    else
                        newSchedule.add(new TimeRange(start, end));
                }

                if (repWeek.hasFriday()) {
                    Calendar start = shiftByWeeks(repWeek.getFriday().getStart(), w);
                    Calendar end = shiftByWeeks(repWeek.getFriday().getEnd(), w);

                    if (wIndex != -1)
                        shifts.get(wIndex).setFriday(new TimeRange(start, end));
                    else
                        newSchedule.add(new TimeRange(start, end));
                }

                if (repWeek.hasSaturday()) {
                    Calendar start = shiftByWeeks(repWeek.getSaturday().getStart(), w);
                    Calendar end = shiftByWeeks(repWeek.getSaturday().getEnd(), w);

                    if (wIndex != -1)
                        shifts.get(wIndex).setSaturday(new TimeRange(start, end));
                    else
                        newSchedule.add(new TimeRange(start, end));
                }

                if (repWeek.hasSunday()) {
                    Calendar start = shiftByWeeks(repWeek.getSunday().getStart(), w);
                    Calendar end = shiftByWeeks(repWeek.getSunday().getEnd(), w);

                    if (wIndex != -1)
                        shifts.get(wIndex).setSunday(new TimeRange(start, end));
                    else
                        newSchedule.add(new TimeRange(start, end));
                }

                // New weeks are appended after all existing ones, not inserted by date.
                if (!newSchedule.isEmpty()) {
                    shifts.add(new WeekSchedule(context, newSchedule));
                }
            }
        }

        // Set even when weeks is 1 or less and nothing was copied, so later getShifts calls return
        // the list as it is.
        this.shiftsBuilt = true;
    }

    /**
     * Whole rates drop the decimal part: 12.0 gives "12", while 12.5 stays "12.5". The currency
     * text goes first and the rate unit string last.
     */
    public String getPayRateText() {
        String strPayRate = (pay_rate % 1 == 0 ? String.valueOf((int) pay_rate) : String.valueOf(pay_rate));

        return  currency + strPayRate + context.getString(R.string.tbapilib_unit_pay_rate);
    }

    /**
     * Month names come from an array indexed by Calendar.MONTH, which counts from 0 for January,
     * so the array needs twelve entries in calendar order. A placeholder is returned when either
     * date is missing.
     */
    public String getDateRangeText() {
        String dateRange = context.getString(R.string.n_a);

        if (this.startDate != null && this.endDate != null) {
            dateRange = this.startDate.get(Calendar.DAY_OF_MONTH) + " "
                    + context.getResources().getStringArray(R.array.apilib_months)[this.startDate.get(Calendar.MONTH)]
                    + " - "
                    + this.endDate.get(Calendar.DAY_OF_MONTH) + " "
                    + context.getResources().getStringArray(R.array.apilib_months)[this.endDate.get(Calendar.MONTH)];
        }

        return dateRange;
    }

    /**
     * Styles the view by the number of whole days between now and startDate.
     */
    public void bindStatus(TextView statusView) {
        int days;

        if (this.startDate != null) {
            Calendar now = Calendar.getInstance();

            long diff = now.getTimeInMillis() - this.startDate.getTimeInMillis();
            // Division truncates before abs, so starts in the past and in the future both count as
            // positive days. A start 5.5 days ahead gives -5, then 5, and a yellow badge. The
            // bands are 8 and up green, 4 to 7 yellow, and 0 to 3 red.
            days = (int) Math.abs(diff / (24 * 60 * 60 * 1000));

            statusView.setText(days + context.getString(R.string.tbapilib_time_unit_days_left));
            statusView.setTextColor(ContextCompat.getColor(context, R.color.white));

            if (days >= 8)
                statusView.setBackgroundResource(R.drawable.assignment_card_status_green);
            else if (days >= 4)
                statusView.setBackgroundResource(R.drawable.assignment_card_status_yellow);
            else
                statusView.setBackgroundResource(R.drawable.assignment_card_status_red);

            statusView.setGravity(Gravity.CENTER);
        }
        else {
            // Without a start date the view shows the placeholder in grey, right-aligned, on a
            // transparent background.
            statusView.setText(context.getString(R.string.n_a));
            statusView.setTextColor(ContextCompat.getColor(context, R.color.deepGrey));
            statusView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
            statusView.setGravity(Gravity.RIGHT);
        }
    }

    /**
     * Null and empty descriptions both fall back to a localized placeholder.
     */
    public String getDescription() {
        if (description == null || description.isEmpty())
            return context.getString(R.string.tbapilib_assignment_empty_description);
        return description;
    }

    public String getTitle() {
        return title;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * The first call expands repeated weeks into the live list, which is returned directly, so
     * changes made by callers show in later calls.
     */
    public List<WeekSchedule> getShifts() {
        if (!this.shiftsBuilt)
            expandRepeatedWeeks();

        return shifts;
    }

    /**
     * Returns location_name; the currency field is read only inside getPayRateText.
     */
    public String getCurrency() {
        return location_name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Holds the two Calendar references as given; the callers in this file pass fresh ones, so
     * editing one range does not reach another.
     */
    public static class TimeRange {

        private Calendar start, end;

        public TimeRange(Calendar start, Calendar end) {
            this.start = start;
            this.end = end;
        }

        public Calendar getEnd() {
            return end;
        }

        public Calendar getStart() {
            return start;
        }

        /**
         * ApiUtils formats each end in 12-hour or 24-hour style, and the two are joined with " -
         * ".
         */
        public String formatRange(boolean twentyFourMode) {
            return ApiUtils.formatTimeStyled(twentyFourMode, start) + " - " + ApiUtils.formatTimeStyled(twentyFourMode, end);
        }
    }

    /**
     * Has one slot per weekday, each holding at most one TimeRange; null means no shift that day.
     */
    public static class WeekSchedule {

        /**
         * Taken once from the first range passed in and not changed by the setters, so
         * findShiftIndex matches on the week the schedule was built for.
         */
        private int weekOfYear;

        private TimeRange monday, tuesday, wednesday, thursday, friday, saturday, sunday;

        private Context context;

        /**
         * The list must hold at least one range, because its first element sets weekOfYear; every
         * caller here checks for an empty list first. Ranges are slotted by the weekday of their
         * start, and a later range on the same weekday replaces an earlier one. The list itself is
         * not kept.
         */
        public WeekSchedule(Context context, List<TimeRange> timeRanges) {
            this.context = context;

            weekOfYear = timeRanges.get(0).getStart().get(Calendar.WEEK_OF_YEAR);
            TimeRange current;
            for (int i = 0; i < timeRanges.size(); i++) {
                current = timeRanges.get(i);

                switch (current.getStart().get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY:
                        sunday = current;
                        break;
                    case Calendar.SATURDAY:
                        saturday = current;
                        break;
                    case Calendar.FRIDAY:
                        friday = current;
                        break;
                    case Calendar.THURSDAY:
                        thursday = current;
                        break;
                    case Calendar.WEDNESDAY:
                        wednesday = current;
                        break;
                    case Calendar.TUESDAY:
                        tuesday = current;
                        break;
                    case Calendar.MONDAY:
                        monday = current;
                        break;
                    default:
                        Log.e(ErrorReporter.getStepTag(), "Invalid Calendar day: " + current.getStart().get(Calendar.DAY_OF_WEEK));
                }
            }
        }

        public void setFriday(TimeRange friday) {
            this.friday = friday;
        }

        public void setMonday(TimeRange monday) {
            this.monday = monday;
        }

        public void setSaturday(TimeRange saturday) {
            this.saturday = saturday;
        }

        public void setSunday(TimeRange sunday) {
            this.sunday = sunday;
        }

        public void setThursday(TimeRange thursday) {
            this.thursday = thursday;
        }

        public void setTuesday(TimeRange tuesday) {
            this.tuesday = tuesday;
        }

        public void setWednesday(TimeRange wednesday) {
            this.wednesday = wednesday;
        }

        public TimeRange getSaturday() {
            return saturday;
        }

        public TimeRange getTuesday() {
            return tuesday;
        }

        public int getWeekOfYear() {
            return weekOfYear;
        }

        /**
         * Gives the Monday-to-Sunday span of the week that contains the first set day; with no day
         * set, it uses the current week.
         */
        public String describeRange() {
            Calendar date = Calendar.getInstance();
            date.setFirstDayOfWeek(Calendar.MONDAY);

            if (this.hasMonday())
                date = monday.getStart();
            else if (this.hasTuesday())
                date = tuesday.getStart();
            else if (this.hasWednesday())
                date = wednesday.getStart();
            else if (this.hasThursday())
                date = thursday.getStart();
            else if (this.hasFriday())
                date = friday.getStart();
            else if (this.hasSaturday())
                date = saturday.getStart();
            else if (this.hasSunday())
                date = sunday.getStart();

            // Cloning keeps the stored range unchanged when the weekday is moved. The shift
            // calendars use Monday as the first day of the week, so setting MONDAY and then SUNDAY
            // stays inside the same week: a Wednesday the 12th yields 10 and 16. Each end looks up
            // its own month, so a week that crosses a month boundary shows two month names.
            date = (Calendar) date.clone();
            date.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            String range = String.valueOf(date.get(Calendar.DAY_OF_MONTH))
                    + ' '
                    + context.getResources().getStringArray(R.array.apilib_months)[date.get(Calendar.MONTH)]
                    + " - ";

            date.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            range += String.valueOf(date.get(Calendar.DAY_OF_MONTH))
                    + ' '
                    + context.getResources().getStringArray(R.array.apilib_months)[date.get(Calendar.MONTH)];

            return range;
        }

        public boolean hasFriday() {
            return friday != null;
        }

        public boolean hasMonday() {
            return monday != null;
        }

        public boolean hasSaturday() {
            return saturday != null;
        }

        public boolean hasSunday() {
            return sunday != null;
        }

        public boolean hasThursday() {
            return thursday != null;
        }

        public boolean hasTuesday() {
            return tuesday != null;
        }

        public boolean hasWednesday() {
            return wednesday != null;
        }

        /**
         * Scans from Sunday back to Monday, so the latest day in a Monday-first week wins; returns
         * null when the week is empty. The Assignment constructor reads this to set endDate.
         */
        public TimeRange getLastPeriod() {
            if (hasSunday())
                return sunday;
            else if (hasSaturday())
                return saturday;
            else if (hasFriday())
                return friday;
            else if (hasThursday())
                return thursday;
            else if (hasWednesday())
                return wednesday;
            else if (hasTuesday())
                return tuesday;
            else if (hasMonday())
                return monday;

            return null;
        }

        public TimeRange getFriday() {
            return friday;
        }

        public TimeRange getMonday() {
            return monday;
        }

        /**
         * Mirrors getLastPeriod, scanning forward from Monday; used for startDate and to find the
         * target week when weeks are repeated.
         */
        public TimeRange getFirstPeriod() {
            if (hasMonday())
                return monday;
            if (hasTuesday())
                return tuesday;
            if (hasWednesday())
                return wednesday;
            if (hasThursday())
                return thursday;
            if (hasFriday())
                return friday;
            if (hasSaturday())
                return saturday;
            if (hasSunday())
                return sunday;

            return null;
        }

        public TimeRange getSunday() {
            return sunday;
        }

        public TimeRange getThursday() {
            return thursday;
        }

        public TimeRange getWednesday() {
            return wednesday;
        }

        /**
         * A set day shows "name - time range"; an empty day shows only the name, in grey. The
         * other bind methods follow the same pattern for their own day.
         */
        public void bindMonday(TextView view, boolean twentyFourHours) {
            if (hasMonday())
                view.setText(context.getString(R.string.monday)
                        + " - "
                        + monday.formatRange(twentyFourHours));
            else {
                view.setText(context.getString(R.string.monday));
                view.setTextColor(ContextCompat.getColor(context, R.color.passiveGrey));
            }
        }

        public void bindSaturday(TextView view, boolean twentyFourHours) {
            if (hasSaturday())
                view.setText(context.getString(R.string.saturday)
                        + " - "
                        + saturday.formatRange(twentyFourHours));
            else {
                view.setText(context.getString(R.string.saturday));
                view.setTextColor(ContextCompat.getColor(context, R.color.passiveGrey));
            }
        }

        public void bindSunday(TextView view, boolean twentyFourHours) {
            if (hasSunday())
                view.setText(context.getString(R.string.sunday)
                        + " - "
                        + sunday.formatRange(twentyFourHours));
            else {
                view.setText(context.getString(R.string.sunday));
                view.setTextColor(ContextCompat.getColor(context, R.color.passiveGrey));
            }
        }

        public void bindTuesday(TextView view, boolean twentyFourHours) {
            if (hasTuesday())
                view.setText(context.getString(R.string.tuesday)
                        + " - "
                        + tuesday.formatRange(twentyFourHours));
            else {
                view.setText(context.getString(R.string.tuesday));
                view.setTextColor(ContextCompat.getColor(context, R.color.passiveGrey));
            }
        }

        public void bindWednesday(TextView view, boolean twentyFourHours) {
            if (hasWednesday())
                view.setText(context.getString(R.string.wednesday)
                        + " - "
                        + wednesday.formatRange(twentyFourHours));
            else {
                view.setText(context.getString(R.string.wednesday));
                view.setTextColor(ContextCompat.getColor(context, R.color.passiveGrey));
            }
        }

        public void bindFriday(TextView view, boolean twentyFourHours) {
            if (hasFriday())
                view.setText(context.getString(R.string.friday)
                        + " - "
                        + friday.formatRange(twentyFourHours));
            else {
                view.setText(context.getString(R.string.friday));
                view.setTextColor(ContextCompat.getColor(context, R.color.passiveGrey));
            }
        }

        public void bindThursday(TextView view, boolean twentyFourHours) {
            if (hasThursday())
                view.setText(context.getString(R.string.thursday)
                        + " - "
                        + thursday.formatRange(twentyFourHours));
            else {
                view.setText(context.getString(R.string.thursday));
                view.setTextColor(ContextCompat.getColor(context, R.color.passiveGrey));
            }
        }
    }
}
