/*
 * Models a week of availability as seven per-weekday slot lists, indexed by the Calendar weekday
 * constants, plus a separate list of dated extra slots. loadFromJson builds extra slots from UTC
 * ISO start and end values. addSlotsFromJson reads one record day's times, places each slot on the
 * weekday it actually falls on, wraps Sunday and Saturday by shifting a week, and splits slots
 * that cross midnight. mergeAdjacentSlots can then join slots that nearly touch. TimeSlot and
 * DayAvailability clone Calendars on the way in and out, but slot lists passed in are kept as
 * given.
 */
package com.caldatro.app.api;

import android.util.Log;

import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeeklyAvailability {

    // Custom calendar instance to be used
    private Calendar customCalendar;

    // Slots for each day of the week, indexed by Calendar.SUNDAY..Calendar.SATURDAY
    private DayAvailability[] days;

    // Slots with full dates, kept apart from the weekly days above
    private ArrayList<TimeSlot> extraSlots;

    /**
     * Null means getTimeZone reports the default zone.
     */
    private TimeZone timeZone;

    public TimeZone getTimeZone() {

        return timeZone == null ? TimeZone.getDefault() : timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {

        this.timeZone = timeZone;
    }

    /**
     * One weekday's slots, kept in start order when added one at a time through addSlot. The date
     * is optional and is null for days made by the WeeklyAvailability constructor.
     */
    public static class DayAvailability {

        private Calendar date;
        private List<TimeSlot> slots;

        public DayAvailability(Calendar date) {

            this.date = date == null ? null : (Calendar) date.clone();
            slots = new ArrayList<>();
        }

        public DayAvailability(Calendar date, List<TimeSlot> slots) {

            this.date = date == null ? null : (Calendar) date.clone();
            // The given list is kept, not copied, so later changes by the caller show here.
            this.slots = slots;
        }

        public void setSlots(List<TimeSlot> slots) {

            this.slots = slots;
        }

        public List<TimeSlot> getSlots() {

            return slots;
        }

        // Inserts the slot before the first slot that starts after it ends
        public void addSlot(TimeSlot slot) {

            // Counts the existing slots the new one does not lie wholly before. Example: with
            // 09:00-10:00 and 14:00-15:00, adding 11:00-12:00 passes the first (11:00 is not
            // before 09:00) and stops at the second, so it lands at index 1. A slot that overlaps
            // an existing start is placed after it.
            int position = 0;

            for (TimeSlot item : slots) {

                if (!(slot.getStart().before(item.getStart()) && slot.getEnd().before(item.getStart()))) {

                    position++;

                } else {

                    break;
                }
            }

            slots.add(position, slot);
        }

        public Calendar getDate() {

            return date != null ? (Calendar) date.clone() : null;
        }
    }

    public static class TimeSlot {

        private Calendar start;
        private Calendar end;

        private boolean available;

        public TimeSlot(Calendar start, Calendar end, boolean available) throws Exception {

            // Both times must be null, or both set with start strictly before end. Equal times
            // throw too, which is why callers skip zero-length slots.
            if (!(start == null && end == null) && !(start != null && end != null && start.before(end))) {

                if (start != null && end != null) {

                    Log.d(ErrorReporter.getStepTag(), "Error! Start: " + start.toString() + "\nEnd: " + end.toString());

                } else {

                    Log.d(ErrorReporter.getStepTag(), "Error! Null dates");
                }

                throw new Exception("Error. End time cannot be earlier than start time");
            }

            this.start = start == null ? null : (Calendar) start.clone();
            this.end = end != null ? (Calendar) end.clone() : null;
            this.available = available;
        }

        public Calendar getEnd() {

            return end == null ? null : (Calendar) end.clone();
        }

        public Calendar getStart() {

            return start == null ? null : (Calendar) start.clone();
        }

        public boolean isAvailable() {

            return available;
        }

        public String formatRange() {

            return ApiUtils.formatTime(this.start) + " - " + ApiUtils.formatTime(this.end);
        }

        /**
         * Compares weekday and time of day, not the date, so the same weekly slot from different
         * weeks matches. Start is compared to the second and end to the minute. Both slots need
         * non-null times.
         */
        public boolean matchesSlot(TimeSlot slot) {

            Calendar slotStart = slot.getStart();
            Calendar slotEnd = slot.getEnd();

            return available == slot.isAvailable() &&
                    start.get(Calendar.DAY_OF_WEEK) == slotStart.get(Calendar.DAY_OF_WEEK) &&
                    start.get(Calendar.HOUR_OF_DAY) == slotStart.get(Calendar.HOUR_OF_DAY) &&
                    start.get(Calendar.MINUTE) == slotStart.get(Calendar.MINUTE) &&
                    start.get(Calendar.SECOND) == slotStart.get(Calendar.SECOND) &&
                    end.get(Calendar.DAY_OF_WEEK) == slotEnd.get(Calendar.DAY_OF_WEEK) &&
                    end.get(Calendar.HOUR_OF_DAY) == slotEnd.get(Calendar.HOUR_OF_DAY) &&
                    end.get(Calendar.MINUTE) == slotEnd.get(Calendar.MINUTE);
        }

        /**
         * Unlike the constructor, the setters do not check order; a reversed pair makes clone
         * return null.
         */
        public void setStart(Calendar start) {

            this.start = (Calendar) start.clone();
        }

        @Override
        public TimeSlot clone() {

            // Rebuilding through the constructor checks the order rule again. On failure it logs
            // and returns null.
            try {

                return new TimeSlot(start, end, available);

            } catch (Exception ex) {

                Log.d(ErrorReporter.getStepTag(), "Error! during shift clone action", ex);

                return null;
            }
        }

        public void setEnd(Calendar end) {

            this.end = (Calendar) end.clone();
        }
    }

    public WeeklyAvailability() {

        // Index 0 stays null; entries 1 to 7 line up with Calendar.SUNDAY to Calendar.SATURDAY.
        days = new DayAvailability[8];

        for (int i = 1; i < days.length; i++) {

            days[i] = new DayAvailability(null);
        }

        extraSlots = new ArrayList<>();
    }

    public void addExtraSlot(TimeSlot slot) {

        extraSlots.add(slot);
    }

    // Returns new Calendar instance by default
    public Calendar getCustomCalendar() {

        // The clone lets callers move the calendar without affecting this instance.
        return customCalendar == null ? Calendar.getInstance() : (Calendar) customCalendar.clone();
    }

    protected void mergeAdjacentSlots() throws Exception {

        // Walks each day's list in pairs. When the next slot starts no more than a minute after
        // the current one ends, both are replaced by one slot and the next is skipped. Each slot
        // merges with at most one neighbour per call, so with three touching slots the first two
        // merge and the third stays.
        for (int i = 1; i < days.length; i++) {

            List<TimeSlot> slots = days[i].getSlots();
            ArrayList<TimeSlot> betterSlots = new ArrayList<>();

            for (int j = 0; j < slots.size(); j++) {

                if (slots.size() > j + 1) {

                    TimeSlot currentSlot = slots.get(j);
                    TimeSlot nextSlot = slots.get(j + 1);

                    if (isWithinMinute(currentSlot, nextSlot)) {

                        // Example: 08:00-08:59:59 and 09:00-10:00 are one second apart and become
                        // 08:00-10:00. The merged slot is always marked available, and the
                        // constructor throws if the next slot ends before the current one starts.
                        betterSlots.add(new TimeSlot(currentSlot.getStart(), nextSlot.getEnd(), true));

                        j++;

                    } else {

                        betterSlots.add(currentSlot);
                    }

                } else {

                    betterSlots.add(slots.get(j));
                }
            }

            days[i].setSlots(betterSlots);
        }
    }

    /**
     * Each element needs start, end and available. The first bad element or invalid time pair
     * stops the loop and is logged, and the slots added before it are kept.
     */
    public void loadFromJson(JSONArray availabilityData) {

        try {
            for (int i = 0; i < availabilityData.length(); i++) {

                JSONObject data = availabilityData.getJSONObject(i);

                addExtraSlot(new TimeSlot(
                        ApiUtils.parseUtcIsoCalendar(data.getString("start")),
                        ApiUtils.parseUtcIsoCalendar(data.getString("end")),
                        data.getBoolean("available")));
            }

        } catch (Exception ex) {

            Log.e(ErrorReporter.getStepTag(), "Availability exception parser error!", ex);
        }
    }

    /**
     * day is the record's weekday index and calendar its date. Each slot time is joined to that
     * date as yyyy-MM-dd'T'time, parsed as UTC for weekly records, then sorted by the day of year
     * it lands on. A TimeSlot error propagates and leaves earlier slots in place.
     */
    protected void addSlotsFromJson(int day, Calendar calendar, JSONArray slotsData, boolean isWeeklyRecord)
            throws Exception {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Formatting in the record calendar's own zone makes the string name the same day the
        // calendar holds.
        dateFormat.setTimeZone(calendar.getTimeZone());
        String date = dateFormat.format(calendar.getTime());

        for (int i = 0; i < slotsData.length(); i++) {

            JSONObject slot = slotsData.getJSONObject(i);

            Calendar start = isWeeklyRecord ? ApiUtils.parseUtcIsoCalendar(date + 'T' + slot.getString("start")) :
                    ApiUtils.parseIsoCalendar(date + 'T' + slot.getString("start"));

            Calendar end = isWeeklyRecord ? ApiUtils.parseUtcIsoCalendar(date + 'T' + slot.getString("end")) :
                    ApiUtils.parseIsoCalendar(date + 'T' + slot.getString("end"));

            // Zero-length slots are dropped, since TimeSlot would reject them.
            if (start.getTimeInMillis() != end.getTimeInMillis()) {

                if (start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR) &&
                        start.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {

                    days[day].addSlot(new TimeSlot(start, end, true));

                } else if (start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)) {

                    // When the whole slot lies on one other day, an earlier day goes to the
                    // previous weekday and a later one to the next.
                    if (start.before(calendar)) {

                        // Sunday's previous day is Saturday of the week before; moving it 7 days
                        // forward keeps it in this week's Saturday entry. The Saturday branch
                        // below does the reverse.
                        if (day == Calendar.SUNDAY) {

                            start.add(Calendar.DAY_OF_YEAR, 7);
                            end.add(Calendar.DAY_OF_YEAR, 7);

                            days[Calendar.SATURDAY].addSlot(new TimeSlot(start, end, true));

                        } else {

                            days[day - 1].addSlot(new TimeSlot(start, end, true));
                        }

                    } else {

                        if (day == Calendar.SATURDAY) {

                            start.add(Calendar.DAY_OF_YEAR, -7);
                            end.add(Calendar.DAY_OF_YEAR, -7);

                            days[Calendar.SUNDAY].addSlot(new TimeSlot(start, end, true));

                        } else {

                            days[day + 1].addSlot(new TimeSlot(start, end, true));
                        }
                    }

                } else {

                    // The slot crosses midnight, so it is split into one part per day. The parsed
                    // times have no milliseconds, so neither has the split point.
                    Calendar temp = (Calendar) calendar.clone();
                    temp.set(Calendar.MILLISECOND, 0);

                    // When the slot started the day before, the head goes to the previous weekday
                    // and the tail, from midnight to end, stays on this day.
                    if (start.get(Calendar.DAY_OF_YEAR) != calendar.get(Calendar.DAY_OF_YEAR)) {

                        // Sets temp to one second before the record day's midnight, the previous
                        // day's 23:59:59.
                        temp.add(Calendar.DAY_OF_YEAR, -1);
                        temp = AppUtils.endOfDay(temp);

                        if (day == Calendar.SUNDAY) {

                            start.add(Calendar.DAY_OF_YEAR, 7);

                            Calendar endTemp = (Calendar) temp.clone();
                            endTemp.add(Calendar.DAY_OF_YEAR, 7);

                            days[Calendar.SATURDAY].addSlot(new TimeSlot(start, endTemp, true));

                        } else {

                            days[day - 1].addSlot(new TimeSlot(start, temp, true));
                        }

                        // One second later is the record day's midnight, where the tail starts; an
                        // end exactly at midnight leaves no tail. Example: Monday 23:00 to Tuesday
                        // 01:00 on a Tuesday record gives Monday 23:00-23:59:59 and Tuesday
                        // 00:00:00-01:00.
                        temp.add(Calendar.SECOND, 1);

                        if (temp.getTimeInMillis() != end.getTimeInMillis())
                            days[day].addSlot(new TimeSlot(temp, end, true));

                    } else {

                        // Sets temp to 23:59:59 of the record day.
                        temp = AppUtils.endOfDay(temp);

                        // A start at exactly 23:59:59 would give a zero-length head, which
                        // TimeSlot rejects.
                        if (!(start.getTimeInMillis() == temp.getTimeInMillis())) {

                            days[day].addSlot(new TimeSlot(start, temp, true));
                        }

                        temp.add(Calendar.SECOND, 1);

                        // The tail from the next midnight goes to the next weekday, and Saturday
                        // wraps to this week's Sunday by moving the tail 7 days back.
                        if (day == Calendar.SATURDAY && temp.getTimeInMillis() != end.getTimeInMillis()) {

                            temp.add(Calendar.DAY_OF_YEAR, -7);
                            end.add(Calendar.DAY_OF_YEAR, -7);

                            days[Calendar.SUNDAY].addSlot(new TimeSlot(temp, end, true));

                        } else if (day != Calendar.SATURDAY && temp.getTimeInMillis() != end.getTimeInMillis()) {

                            days[day + 1].addSlot(new TimeSlot(temp, end, true));
                        }
                    }
                }
            }
        }
    }

    @Override
    public WeeklyAvailability clone() {

        // The copy starts empty. Each day's slots are cloned, its date is copied and extra slots
        // are rebuilt, so times cannot be changed through the original.
        WeeklyAvailability availability = new WeeklyAvailability();

        for (int i = 1; i < days.length; i++) {

            List<TimeSlot> slots = new ArrayList<>();

            for (TimeSlot slot : days[i].getSlots()) {

                try {

                    slots.add(slot.clone());

                } catch (Exception ex) {

                    Log.e(ErrorReporter.getStepTag(), "Error! during Shift creating action", ex);
                }
            }

            availability.setDay(i, days[i].getDate(), slots);
        }

        for (TimeSlot slot : extraSlots) {

            try {

                availability.addExtraSlot(new TimeSlot(slot.getStart(), slot.getEnd(), slot.isAvailable()));

            } catch (Exception e) {

                Log.e(ErrorReporter.getStepTag(), "Error! during Shift creating action", e);
            }
        }

        // The copy gets a custom calendar only when this instance has one.
        if (customCalendar != null) {

            availability.setCustomCalendar(customCalendar);
        }
        // The TimeZone object itself is shared, and null stays null.
        availability.setTimeZone(this.timeZone);

        return availability;
    }

    /**
     * The live list is returned, so additions through it land in this instance.
     */
    public List<TimeSlot> getExtraSlots() {

        return extraSlots;
    }

    /**
     * Valid indexes are 1 to 7; 0 gives null and others throw.
     */
    public DayAvailability getDay(int day) {

        return days[day];
    }

    /**
     * Stores a clone; the argument must not be null.
     */
    public void setCustomCalendar(Calendar customCalendar) {

        this.customCalendar = (Calendar) customCalendar.clone();
    }

    /**
     * Replaces the whole day, sharing the given list rather than copying it.
     */
    public void setDay(int day, Calendar realDateOfThatDay, List<TimeSlot> slots) {

        days[day] = new DayAvailability(realDateOfThatDay, slots);
    }

    private boolean isWithinMinute(TimeSlot current, TimeSlot next) {

        // Also true when next starts before current ends, since the difference is then negative.
        return next.getStart().getTimeInMillis() - current.getEnd().getTimeInMillis() <= 60000;
    }
}
