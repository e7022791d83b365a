/*
 * Holds one assignment: its start, end and clock times, place, display texts, an action string and
 * status flags, plus a Context used to look up localized strings. The time-text methods measure
 * between a caller's reference time and startTime or endTime, and all of them go through the
 * static formatDuration. Calendars and the Location are kept by reference, except that setEndTime
 * and setClockTime store copies.
 */
package com.caldatro.app.api.assignment;

import android.content.Context;
import android.location.Location;

import com.caldatro.monarch.workerapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AssignmentInfo {
    private Context context;
    private Calendar startTime;
    private Calendar endTime;
    private Calendar clockTime;
    private String address;
    private String title;
    private String description;
    private String subtitle;
    private String notes;
    private String phone;
    private String tag;
    private String action;
    private String code;
    private Location location;
    private boolean started;
    private boolean finished;
    private boolean canceled;
    private boolean confirmed;

    /**
     * Leaves the other fields unset; action starts as "NO_ACTION", so hasNoAction is true until
     * setAction changes it.
     */
    public AssignmentInfo(Context context) {
        this.context = context;
        this.action = "NO_ACTION";
    }

    public AssignmentInfo(Context context, String title, Calendar start, Calendar end,
                          String subtitle, String description, Location location, String address,
                          String notes, String code, String action, String tag, String phone,
                          Calendar clockTime, boolean started, boolean finished, boolean isConfirmed,
                          boolean isCanceled) {
        this.context = context;
        this.title = title;
        this.startTime = start;
        this.endTime = end;
        this.subtitle = subtitle;
        this.description = description;
        this.location = location;
        this.address = address;
        this.notes = notes;
        this.code = code;
        this.action = action;
        this.tag = tag;
        this.phone = phone;
        this.clockTime = clockTime;
        this.started = started;
        this.finished = finished;
        this.confirmed = isConfirmed;
        this.canceled = isCanceled;
    }

    @Override
    public AssignmentInfo clone() {
        return new AssignmentInfo(context, title, startTime, endTime, subtitle, description, location, address,
                notes, code, action, tag, phone, clockTime, started, finished, confirmed, canceled);
    }

    /**
     * Formats start and end with one pattern and joins them with a hyphen, e.g. "HH:mm" gives
     * "09:00-17:00"; both times must be set.
     */
    public String formatTimes(String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return new StringBuilder().append(simpleDateFormat.format(getStartTime().getTime()))
                .append("-")
                .append(simpleDateFormat.format(getEndTime().getTime()))
                .toString();
    }

    /**
     * Once refTime is past endTime the difference is negative and formatDuration gives "00:00".
     */
    public String formatTimeUntilEnd(Calendar refTime) {
        return formatDuration(context, refTime.getTime(), endTime.getTime());
    }

    /**
     * formatDuration subtracts its first Date from its second, so the earlier time goes first.
     */
    public String formatTimeSinceStart(Calendar refTime) {
        return formatDuration(context, startTime.getTime(), refTime.getTime());
    }

    public String formatTimeUntilStart(Calendar refTime) {
        return formatDuration(context, refTime.getTime(), startTime.getTime());
    }

    /**
     * Elapsed fraction, e.g. start 09:00, end 17:00 and refTime 11:00 give 2/8 = 0.25. It is
     * capped at 1 after the end but not floored, so a refTime before the start gives a negative
     * value.
     */
    public float getProgress(Calendar refTime) {
        float progress = (float)(refTime.getTimeInMillis() - startTime.getTimeInMillis()) /
                (float)(endTime.getTimeInMillis() - startTime.getTimeInMillis());
        return progress > 1f ? 1f : progress;
    }

    public String getCode() {
        return this.code;
    }

    public Location getLocation() {
        return this.location;
    }

    public String getAddress() {
        return this.address;
    }

    public String getNotes() {
        return this.notes;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Unboxed from Location and boxed again; throws NullPointerException when no location is set.
     */
    public Double getLatitude() {
        return this.location.getLatitude();
    }

    public Double getLongitude() {
        return this.location.getLongitude();
    }

    /**
     * A null or empty description falls back to a localized placeholder.
     */
    public String getDescription() {
        if (this.description != null && !this.description.isEmpty()) {
            return this.description;
        } else {
            return context.getString(R.string.tbapilib_assignment_empty_description);
        }
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Calendar getStartTime() {
        return this.startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public Calendar getClockTime() {
        return clockTime;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public Context getContext() {
        return context;
    }

    public String getPhone() {
        return phone;
    }

    public String getTag() {
        return tag;
    }

    public String getPayRateLabel() {
        // Concatenates phone, tag and the pay-rate unit string with no separators; a null field is
        // written as "null".
        return phone + tag + context.getResources().getString(R.string.tbapilib_unit_pay_rate);
    }

    public String getAction() {
        return action;
    }

    public boolean hasNoAction() {
        // Throws NullPointerException when action was set to null.
        return this.action.contentEquals("NO_ACTION");
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Stores the caller's Calendar itself, whereas setEndTime and setClockTime store clones and
     * throw on null.
     */
    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = (Calendar) endTime.clone();
    }

    public void setClockTime(Calendar clockTime) {
        this.clockTime = (Calendar) clockTime.clone();
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * Each unit is truncated. Over a day gives days and leftover hours, e.g. 26h30m gives 1 day 2
     * hours. Over an hour gives hours and minutes, e.g. 90 minutes gives 1 hour 30 minutes. Up to
     * an hour gives minutes only, so exactly one hour shows as 60 minutes and exactly one day as
     * 24 hours 0 minutes. Zero or negative gives "00:00", and a null argument gives "--:--".
     */
    public static String formatDuration(Context context, Date startTime, Date endTime) {
        if (startTime != null && endTime != null) {
            long diff = endTime.getTime() - startTime.getTime();
            if (diff > 3600000L) {
                if (diff > 86400000L) {
                    long durationInDays = TimeUnit.MILLISECONDS.toDays(diff);
                    // Removes the whole days so toHours counts only the remainder below 24.
                    diff -= durationInDays * 24L * 60L * 60L * 1000L;
                    long durationInHours = TimeUnit.MILLISECONDS.toHours(diff);
                    return durationInDays + context.getString(R.string.tbapilib_time_unit_days) + " " + durationInHours + context.getString(R.string.tbapilib_time_unit_hours);
                } else {
                    long durationInHours = TimeUnit.MILLISECONDS.toHours(diff);
                    // Removes the whole hours so toMinutes counts only the remainder below 60.
                    diff -= durationInHours * 60L * 60L * 1000L;
                    long durationInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
                    return durationInHours + context.getString(R.string.tbapilib_time_unit_hours) + " " + durationInMinutes + context.getString(R.string.tbapilib_time_unit_minutes);
                }
            } else {
                if (diff > 0L) {
                    return TimeUnit.MILLISECONDS.toMinutes(diff) + context.getString(R.string.tbapilib_time_unit_minutes);
                }
                return "00:00";
            }
        }
        return "--:--";
    }
}
