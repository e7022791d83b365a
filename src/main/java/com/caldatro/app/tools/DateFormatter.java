package com.caldatro.app.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds one date, read from text in a given pattern or taken from a Calendar, and prints it.
 */
public class DateFormatter {

    private Calendar calendar;

    /**
     * The text is read in the device's zone. Text that does not match the pattern, such as "",
     * leaves the calendar null.
     */
    public DateFormatter(String date, String pattern) {
        try {
            calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(pattern, Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            calendar = null;
        }
    }

    public DateFormatter(Calendar calendar) {
        this.calendar = (Calendar) calendar.clone();
    }

    /**
     * The same instant, with its fields read in the given zone.
     */
    public DateFormatter(Calendar calendar, TimeZone timeZone) {
        this(calendar);
        this.calendar.setTimeZone(timeZone);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * ISO 8601 in UTC, e.g. "2024-03-05T09:30:00Z".
     */
    @Override
    public String toString() {
        return AppUtils.formatIsoUtc(calendar);
    }

    /**
     * Formats the calendar's fields in its own zone.
     */
    public static String formatCalendar(Calendar calendar, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
