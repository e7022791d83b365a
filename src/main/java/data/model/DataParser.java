package data.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns the values kept in the tables' TEXT columns into objects and back. Dates and times are
 * stored as UTC text with milliseconds, so they read back to the same instant; a location is
 * stored as "latitude,longitude". Null text, or a date in another form, gives null.
 */
public class DataParser
{
    private final static String STORED_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private final static String LOCAL_TIME = "yyyy-MM-dd HH:mm:ss";

    private DataParser()
    {
    }

    public static boolean columnExists(SQLiteDatabase db, String table, String column)
    {
        Cursor cursor = db.query(table, null, null, null, null, null, null, "0");
        boolean exists = cursor.getColumnIndex(column) != -1;
        cursor.close();

        return exists;
    }

    public static String formatCalendar(Calendar calendar)
    {
        return calendar == null ? null : formatTime(calendar.getTime());
    }

    public static Calendar parseCalendar(String text)
    {
        Date date = parseTime(text);
        if (date == null)
            return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static String formatTime(Date time)
    {
        if (time == null)
            return null;

        SimpleDateFormat format = new SimpleDateFormat(STORED_TIME, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    public static Date parseTime(String text)
    {
        if (text == null)
            return null;

        SimpleDateFormat format = new SimpleDateFormat(STORED_TIME, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            return format.parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * The device's own clock and zone, for reading in the log report.
     */
    public static String formatLocalTime(Date time)
    {
        return new SimpleDateFormat(LOCAL_TIME, Locale.ROOT).format(time);
    }

    public static Location parseLocation(String text)
    {
        if (text == null)
            return null;

        String[] parts = text.split(",");
        return parts.length == 2 ? toLocation(parts[0], parts[1]) : null;
    }

    public static Location toLocation(String latitude, String longitude)
    {
        if (latitude == null || longitude == null)
            return null;

        Location location = new Location("database");
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        return location;
    }
}
