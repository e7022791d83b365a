/*
 * Holds one timesheet in memory: its period, hour totals and a list of shifts, each owning a list
 * of breaks. It can also turn everything into flat form parameters. Changes go through Shift
 * methods that validate the new time, show a Toast and return false when it is rejected, and
 * otherwise recompute that shift's hours. TimeSheet takes its start and end from the first and
 * last shift in list order, and sums shift hours only when recalculateTotals is called. The one
 * Context is handed down to shifts for strings and Toasts.
 */
package com.caldatro.app.api.assignment;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.caldatro.app.api.ApiUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimeSheet {
    private Context context;

    private String timesheetRefId;
    private String agencyId;
    private String employeeName;
    private String department;
    private String currencySymbol;
    private String rateLabel;
    private String notes;
    private Calendar startTime;
    private Calendar endTime;
    private double totalHours;
    private double breakHours;
    private double workHours;
    private boolean paid;
    private List<Shift> shifts;
    private boolean approved;
    private boolean edited;
    private boolean locked;

    /**
     * startTime is required because it is passed straight to setTime. The shifts list is kept as
     * given, not copied, so it must be mutable: addShift, removeShift and updateShift change it in
     * place. edited always starts false.
     */
    public TimeSheet(Context context, String timesheetRefId, String agencyId, String employeeName, String department, String currencySymbol, String rateLabel, String notes, Date startTime, Date endTime, double totalHours, double breakHours, double workHours, boolean paid, boolean approved,boolean locked, List<Shift> shifts) {
        this.context = context;
        this.agencyId = agencyId;
        this.timesheetRefId = timesheetRefId;
        this.employeeName = employeeName;
        this.department = department;
        // Missing values get defaults here, so the getters never return null for these two fields.
        // The rate label falls back to the localized n_a string.
        this.currencySymbol = currencySymbol == null ? "£" : currencySymbol;
        this.rateLabel = rateLabel == null ? context.getString(R.string.n_a) : rateLabel;
        this.notes = notes;
        this.startTime = Calendar.getInstance();
        this.startTime.setTime(startTime);
        this.endTime = Calendar.getInstance();
        // With no end, the end copies the start, so getDateLabel shows a single day.
        if (endTime != null)
            this.endTime.setTime(endTime);
        else
            this.endTime.setTime(startTime);
        this.totalHours = totalHours;
        this.breakHours = breakHours;
        this.workHours = workHours;
        this.paid = paid;
        this.shifts = shifts;
        this.approved = approved;
        this.edited = false;
        this.locked = locked;
    }

    public Context getContext() {
        return context;
    }

    public String getTimesheetRefId() {
        return timesheetRefId;
    }

    public String getAgencyId() {
        return agencyId;
    }

    public String getDepartment() {
        return department;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getRateLabel() {
        return rateLabel;
    }

    public String getNotes() {
        return notes;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public double getTotalHours() {
        return totalHours;
    }

    public double getBreakHours() {
        return breakHours;
    }

    public double getWorkHours() {
        return workHours;
    }

    public boolean isPaid() {
        return paid;
    }

    public List<Shift> getShifts() {
        return shifts;
    }

    public boolean hasShifts() {
        return !shifts.isEmpty();
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    /**
     * Builds a label such as "3 X" or "3 X - 5 Y", where X and Y are entries of apilib_months at
     * the zero-based Calendar month index. The end part is added only when the end falls on a
     * different calendar day. The year is never shown, so a span from one year to the next still
     * shows only days and months.
     */
    public String getDateLabel() {
        String endDateLabel = "";
        if (!(endTime.get(Calendar.YEAR) == startTime.get(Calendar.YEAR)
                && endTime.get(Calendar.MONTH) == startTime.get(Calendar.MONTH)
                && endTime.get(Calendar.DATE) == startTime.get(Calendar.DATE))) {
            endDateLabel = " - " + endTime.get(Calendar.DATE) + " " + context.getResources().getStringArray(R.array.apilib_months)[endTime.get(Calendar.MONTH)];
        }
        return startTime.get(Calendar.DATE) + " " + context.getResources().getStringArray(R.array.apilib_months)[startTime.get(Calendar.MONTH)] + endDateLabel;
    }

    /**
     * Truncates rather than rounds, so 10:15:59.900 becomes 10:15:00.000. The getTime call makes
     * the Calendar recompute its instant from the changed fields before it is returned.
     */
    private static Calendar roundToMinute(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.getTime();
        return calendar;
    }

    /**
     * Inserts at the front rather than at the check-in position, and updates neither the start and
     * end times nor the totals. The shift is given this sheet's Context so its Toasts can be
     * shown.
     */
    public void addShift(TimeSheet.Shift shift) {
        shift.setContext(context);
        shifts.add(0, shift);
    }

    /**
     * An unknown id makes findShift return null; the remove then returns false and the times are
     * left alone. Hour totals are not recomputed here.
     */
    public boolean removeShift(String shiftId) {
        Shift shiftToRemove = findShift(shiftId);
        boolean delete = shifts.remove(shiftToRemove);
        if(delete) syncTimesFromShifts();
        return delete;
    }

    private Shift findShift(String shiftId) {
        for (Shift shift : shifts) {
            // With duplicate ids, the first match in list order is used.
            if (shift.getShiftId().contentEquals(shiftId)) return shift;
        }
        return null;
    }

    /**
     * Shift does not override equals, so remove only matches this very object. Removing it first
     * keeps it from counting itself in findInsertIndex. If the shift is not in the list, it is not
     * added, but the times are still synced.
     */
    public void updateShift(Shift shift) {
        if (shifts.remove(shift))
            shifts.add(findInsertIndex(shift.getCheckInDate()), shift);
        syncTimesFromShifts();
    }

    /**
     * Counts the leading shifts whose check-in is missing or not later, so a new shift goes after
     * equal times. For example, check-ins 08:00, 12:00 and 16:00 with a new 12:00 give index 2.
     * The result only means "in order" if the list already is.
     */
    private int findInsertIndex(Date checkInDate) {
        int index = 0;
        for (Shift shift : shifts) {
            if (shift.getCheckInDate() == null || !shift.getCheckInDate().after(checkInDate))
                index++;
            else
                break;
        }
        return index;
    }

    public boolean isSlotFree(Shift s) {
        // A candidate without both times is never checked and is reported free.
        if (s.getCheckInDate() != null && s.getCheckOutDate() != null) {
            for (Shift shift : shifts) {
                if (shift.isEnabled() && shift.getCheckInDate() != null && shift.getCheckOutDate() != null
                        && !shift.getShiftId().contentEquals(s.getShiftId())) {
                    // Two shifts clash unless the candidate lies wholly before or wholly after the
                    // other. A shared boundary minute counts as a clash. Disabled shifts, shifts
                    // without both times and the shift with the same id are ignored.
                    if (s.getCheckInDate().before(shift.getCheckInDate()) && s.getCheckOutDate().before(shift.getCheckInDate()))
                        continue;
                    // For example, a candidate 13:00-14:00 against 09:00-12:00 starts and ends
                    // after 12:00, so it is skipped. A candidate 12:00-14:00 would fall through to
                    // false.
                    if (s.getCheckInDate().after(shift.getCheckOutDate()) && s.getCheckOutDate().after(shift.getCheckOutDate()))
                        continue;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only approved sheets show a badge; any other sheet hides the view entirely.
     */
    public void showStatus(TextView txtStatus) {
        if (approved) {
            txtStatus.setText(R.string.tbapilib_time_sheet_status_approved);
            txtStatus.setBackgroundResource(R.drawable.assignment_card_status_green);
            txtStatus.setVisibility(View.VISIBLE);
        } else
            txtStatus.setVisibility(View.GONE);
    }

    /**
     * Sums every shift, enabled or not. totalHours is left as it was.
     */
    public void recalculateTotals() {
        double workHours = 0;
        double breakHours = 0;
        for (int i = 0; i < shifts.size(); i++) {
            workHours += shifts.get(i).getWorkHours();
            breakHours += shifts.get(i).getBreakHours();
        }
        this.breakHours = breakHours;
        this.workHours = workHours;
    }

    /**
     * LinkedHashMap keeps the insertion order of the keys. Shift i gives keys like shifts[i][in],
     * and break j adds shifts[i][statusShifts][j][out]. An empty list or an empty break list is
     * sent as the literal string "[]" instead.
     */
    public Map<String, String> toFormParams() {
        Map<String, String> formParams = new LinkedHashMap<>();
        formParams.put("agencyID", agencyId);
        formParams.put("timesheetRefID", timesheetRefId);
        if (shifts.isEmpty()) formParams.put("shifts", "[]");
        else
            for (int i = 0; i < shifts.size(); i++) {
                Shift shift = shifts.get(i);
                formParams.put("shifts[" + i + "][shiftID]", shift.getShiftId());
                // A shift without a check-in or check-out is sent with an empty string for that
                // field.
                formParams.put("shifts[" + i + "][in]", shift.getCheckInString());
                formParams.put("shifts[" + i + "][out]", shift.getCheckOutString());
                List<Break> breaks = shift.getBreaks();
                if (breaks.isEmpty())
                    formParams.put("shifts[" + i + "][statusShifts]", "[]");
                else
                    for (int j = 0; j < breaks.size(); j++) {
                        Break breakSet = breaks.get(j);
                        // The break id goes under the key named shiftID.
                        formParams.put("shifts[" + i + "][statusShifts][" + j + "][shiftID]", breakSet.getBreakId());
                        formParams.put("shifts[" + i + "][statusShifts][" + j + "][in]", ApiUtils.formatDateTime(breakSet.getStart().getTime()));
                        formParams.put("shifts[" + i + "][statusShifts][" + j + "][out]", ApiUtils.formatDateTime(breakSet.getEnd().getTime()));
                        formParams.put("shifts[" + i + "][statusShifts][" + j + "][status]", breakSet.getStatus());
                    }
            }
        return formParams;
    }

    /**
     * Uses list positions, not the earliest check-in or latest check-out. A null time on that
     * shift leaves the old start or end in place, and an empty list changes nothing.
     */
    public void syncTimesFromShifts() {
        if (!shifts.isEmpty()) {
            setStartTime(shifts.get(0).getCheckInDate());
            setEndTime(shifts.get(shifts.size() - 1).getCheckOutDate());
        }
    }

    private void setEndTime(Date date) {
        if (date != null)
            endTime.setTime(date);
    }

    private void setStartTime(Date date) {
        if (date != null)
            startTime.setTime(date);
    }

    /**
     * Builds a copy with a new shift list. The start and end go into new Calendar instances, so
     * moving them here does not move the original's. Break and work hours are recomputed from the
     * given shifts, while totalHours is copied unchanged.
     */
    public TimeSheet(TimeSheet timeSheet, List<TimeSheet.Shift> shifts) {
        this.context = timeSheet.getContext();
        this.agencyId = timeSheet.getAgencyId();
        this.timesheetRefId = timeSheet.getTimesheetRefId();
        this.employeeName = timeSheet.getEmployeeName();
        this.department = timeSheet.getDepartment();
        this.currencySymbol = timeSheet.getCurrencySymbol();
        this.rateLabel = timeSheet.getRateLabel();
        this.notes = timeSheet.getNotes();
        this.startTime = Calendar.getInstance();
        this.startTime.setTime(timeSheet.getStartTime().getTime());
        this.endTime = Calendar.getInstance();
        this.endTime.setTime(timeSheet.getEndTime().getTime());
        this.totalHours = timeSheet.getTotalHours();
        this.breakHours = timeSheet.getBreakHours();
        this.workHours = timeSheet.getWorkHours();
        this.paid = timeSheet.isPaid();
        this.shifts = shifts;
        this.approved = timeSheet.isApproved();
        this.edited = false;
        this.locked = timeSheet.locked;
        recalculateTotals();
    }

    /**
     * One worked period with optional check-in and check-out and its own breaks. Every successful
     * change ends in recalculate, so breakHours and workHours stay in step with the times. enabled
     * is only read by isSlotFree.
     */
    public static class Shift {
        private Context context;

        private String shiftId;
        private Calendar checkIn;
        private Calendar checkOut;
        private double breakHours;
        private double workHours;
        private List<Break> breaks;
        private boolean enabled;

        /**
         * Either time may be null; recalculate then sets both hour values to zero. The breaks list
         * is kept by reference and must be mutable, since saveBreak and removeBreak change it.
         */
        public Shift(Context context, String shiftId, Date checkIn, Date checkOut, List<Break> breaks) {
            this.context = context;
            this.shiftId = shiftId;
            if (checkIn != null)
                this.checkIn = roundToMinute(checkIn);
            if (checkOut != null)
                this.checkOut = roundToMinute(checkOut);
            this.breaks = breaks;
            this.enabled = true;
            recalculate();
        }

        public List<Break> getBreaks() {
            return breaks;
        }

        public Date getCheckOutDate() {
            return (checkOut != null) ? checkOut.getTime() : null;
        }

        public String getCheckOutString() {
            return (checkOut != null) ? ApiUtils.formatDateTime(checkOut.getTime()) : "";
        }

        public Calendar getCheckOut() {
            return checkOut;
        }

        public String getShiftId() {
            return shiftId;
        }

        public Date getCheckInDate() {
            return (checkIn != null) ? checkIn.getTime() : null;
        }

        public String getCheckInString() {
            return (checkIn != null) ? ApiUtils.formatDateTime(checkIn.getTime()) : "";
        }

        public Calendar getCheckIn() {
            return checkIn;
        }

        public double getBreakHours() {
            return breakHours;
        }

        public double getWorkHours() {
            return workHours;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        /**
         * Rejects a check-in later than the check-out or later than any break start; equal times
         * pass. Unlike the constructor, this keeps the seconds of checkInDate. A missing check-in
         * Calendar is created on first use.
         */
        public boolean setCheckIn(Date checkInDate) {
            if (checkOut != null && checkInDate.after(checkOut.getTime())) {
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_check_in_after_check_out, Toast.LENGTH_LONG).show();
                return false;
            }
            for (int i = 0; i < breaks.size(); i++) {
                Break breakSet = breaks.get(i);
                if ((breakSet.getStart() != null) && checkInDate.after(breakSet.getStart().getTime())) {
                    Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_check_in_after_break, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            if (checkIn == null) {
                checkIn = Calendar.getInstance();
            }
            checkIn.setTime(checkInDate);
            recalculate();
            return true;
        }

        /**
         * Mirrors setCheckIn: it rejects a check-out earlier than the check-in or earlier than any
         * break end.
         */
        public boolean setCheckOut(Date checkOutDate) {
            if (checkIn != null && checkOutDate.before(checkIn.getTime())) {
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_check_out_before_check_in, Toast.LENGTH_LONG).show();
                return false;
            }
            for (int i = 0; i < breaks.size(); i++) {
                Break breakSet = breaks.get(i);
                if (breakSet.getEnd() != null && checkOutDate.before(breakSet.getEnd().getTime())) {
                    Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_check_out_before_break, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            if (checkOut == null) {
                checkOut = Calendar.getInstance();
            }
            checkOut.setTime(checkOutDate);
            recalculate();
            return true;
        }

        public Shift copy() {
            // The copy gets its own Break objects, so editing a break of either shift, for example
            // via saveBreak, leaves the other's break as it was.
            ArrayList<Break> breakCopies = new ArrayList<>();
            for (Break b : breaks)
                breakCopies.add(new Break(b.getBreakId(), b.getStart(), b.getEnd(), b.getStatus()));
            // The copy always starts enabled, whatever this shift's flag is.
            return new Shift(context, shiftId, this.getCheckInDate(), this.getCheckOutDate(), breakCopies);
        }

        /**
         * Unlike copy, this takes over the other shift's Break objects themselves, so later edits
         * to a break show in both shifts.
         */
        public void copyFrom(Shift shift) {
            // Requires both shifts to have check-in and check-out.
            checkIn.setTime(shift.getCheckInDate());
            checkOut.setTime(shift.getCheckOutDate());
            breaks.clear();
            breaks.addAll(shift.getBreaks());
            recalculate();
        }

        /**
         * Same rule as findInsertIndex: the new break goes after breaks that start at the same
         * time or have no start.
         */
        private int findBreakIndex(Calendar start) {
            int index = 0;
            for (Break b : breaks) {
                if ((b.getStart() == null || !b.getStart().after(start)))
                    index++;
                else
                    break;
            }
            return index;
        }

        /**
         * A null breakPeriod adds a new break; otherwise the given break is edited in place. The
         * start must be strictly before the end, the start not before check-in, and the end not
         * after check-out.
         */
        public boolean saveBreak(Break breakPeriod, Calendar newBreakStart, Calendar newBreakEnd, String status) {
            if (newBreakStart.before(newBreakEnd)) {
                if (newBreakStart.before(this.checkIn)) {
                    Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_before_check_in, Toast.LENGTH_LONG).show();
                    return false;
                }
                if (newBreakEnd.after(this.checkOut)) {
                    Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_after_check_out, Toast.LENGTH_LONG).show();
                    return false;
                }
                if (!breaks.isEmpty()) {
                    for (Break breakToCheck : breaks) {
                        // The break being edited is skipped by identity. As in isSlotFree,
                        // touching breaks clash: 12:30-13:00 against 12:00-12:30 does not start
                        // after 12:30, so it is rejected.
                        if (breakToCheck != breakPeriod) {
                            if (newBreakStart.before(breakToCheck.getStart()) && newBreakEnd.before(breakToCheck.getStart()))
                                continue;
                            if (newBreakStart.after(breakToCheck.getEnd()) && newBreakEnd.after(breakToCheck.getEnd()))
                                continue;
                            Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_override, Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                }
                if (breakPeriod == null) {
                    // The id is "-", then the current count, then "1", so with two breaks it is
                    // "-21". The Calendar arguments select the private Break constructor, which
                    // copies them, so the caller's Calendars are not shared.
                    breaks.add(findBreakIndex(newBreakStart), new Break("-" + breaks.size() + "1", newBreakStart, newBreakEnd, status));
                } else {
                    // An edited break keeps its list position even if its start moves past another
                    // break.
                    int exactlyBreakIndex = breaks.indexOf(breakPeriod);
                    Break.applyStart(breaks.get(exactlyBreakIndex), newBreakStart);
                    Break.applyEnd(breaks.get(exactlyBreakIndex), newBreakEnd);
                    breaks.get(exactlyBreakIndex).setStatus(status);
                }
                recalculate();
                return true;
            } else {
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_error, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * An unknown break gives index -1, and remove(int) then throws. The catch turns that into
         * a log entry, a Toast and false.
         */
        public boolean removeBreak(Break breakPeriod) {
            try {
                breaks.remove(breaks.indexOf(breakPeriod));
                recalculate();
                return true;
            } catch (Exception e) {
                Log.e(ErrorReporter.getStepTag(), "Error! During remove break action", e);
                Toast.makeText(context, R.string.tbapilib_alert_time_sheet_message_break_remove_error, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * Each break is rounded to hundredths of an hour before summing. A 20-minute break is 1200
         * s, or 0.3333 h, which becomes 0.33, so three of them total 0.99 rather than 1.00.
         */
        private double computeBreakHours() {
            double wholeBreakHours = 0.0d;
            for (int i = 0; i < breaks.size(); i++) {
                double breakSeconds = breaks.get(i).getDurationSeconds();
                wholeBreakHours += (double) Math.round(breakSeconds / 3600 * 100) / 100;
            }
            return wholeBreakHours;
        }

        /**
         * Work hours are the shift length rounded to hundredths, minus the rounded break hours.
         * For example, 08:00-16:30 is 30600 s, or 8.5 h; a 30-minute break gives 0.5, leaving 8.0.
         */
        private void recalculate() {
            if (checkIn != null && checkOut != null) {
                double workSeconds = getDurationSeconds();
                double wholeWorkHours = (double) Math.round(workSeconds / 3600 * 100) / 100;
                this.breakHours = computeBreakHours();
                this.workHours = (wholeWorkHours) - breakHours;
            } else {
                this.breakHours = 0;
                this.workHours = 0;
            }
        }

        /**
         * Requires both check-in and check-out; the whole milliseconds are truncated to int
         * seconds.
         */
        public int getDurationSeconds() {
            return (int) ((checkOut.getTimeInMillis() - checkIn.getTimeInMillis()) / 1000);
        }
    }

    public static class Break {
        private String breakId;
        private Calendar start;
        private Calendar end;
        private String status;

        /**
         * Both dates are required; each is copied into a new Calendar with seconds dropped.
         */
        public Break(String breakId, Date start, Date end, String status) {
            this.breakId = breakId;
            this.start = TimeSheet.roundToMinute(start);
            this.end = TimeSheet.roundToMinute(end);
            this.status = status;
        }

        private Break(String breakId, Calendar start, Calendar end, String status) {
            this.breakId = breakId;
            this.start = TimeSheet.roundToMinute(start.getTime());
            this.end = TimeSheet.roundToMinute(end.getTime());
            this.status = status;
        }

        public Calendar getStart() {
            return start;
        }

        public Calendar getEnd() {
            return end;
        }

        public String getStatus() {
            return status;
        }

        public String getBreakId() {
            return breakId;
        }

        /**
         * If the end is before the start, the result is negative.
         */
        public int getDurationSeconds() {
            return (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 1000);
        }

        /**
         * Copies the time into the existing Calendar without dropping seconds, so anyone holding
         * getEnd sees the change.
         */
        private void setEnd(Calendar calendar) {
            end.setTime(calendar.getTime());
        }

        private void setStart(Calendar calendar) {
            start.setTime(calendar.getTime());
        }

        /**
         * These go through the private setters, so an edited break keeps the caller's seconds,
         * unlike a newly built one.
         */
        static void applyEnd(Break b, Calendar calendar) {
            b.setEnd(calendar);
        }

        static void applyStart(Break b, Calendar calendar) {
            b.setStart(calendar);
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
