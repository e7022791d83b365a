package com.caldatro.app.tools;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ApiUtils;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.api.WeeklyAvailability.TimeSlot;
import com.caldatro.app.account.JobModel;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.schedule.CustomCalendarDay;
import com.caldatro.app.session.SessionState;
import com.caldatro.monarch.workerapp.R;
import data.model.Assignment;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Utility class
 */

public class AppUtils {

    private AppUtils() {
        //This class it's only static
    }

    public static AssignmentInfo toAssignmentInfo(Assignment e) {

        // Null in gives null out.
        return e != null ? new AssignmentInfo(e.getContext(), e.getId(), e.getStartDate(), e.getEndDate(), e.getTitle(),
                e.getDescription(), e.getLocation(), e.getAddress(), e.getCompany(), e.getStatus(), e.getAction(), e.getPayRate(),
                e.getCurrency(), e.getLastCheck(), e.isPicInRequired(), e.isPicOutRequired(), e.isChecked(), e.isTimeCaptureEnabled()) : null;
    }

    public static Bitmap createThumbnail(@NonNull Bitmap bitmap) {
        double bitmapAspectRatio = (double) ((double) bitmap.getWidth() / (double) bitmap.getHeight());

        int bitmapHeight = 480;
        int bitmapWidth = 480;

        // Portrait images keep width 480 and scale height by the aspect ratio. Landscape and
        // square images keep height 480. Either way the shorter side ends up at 480, e.g.
        // 1920x1080 becomes 853x480.
        if (bitmap.getWidth() < bitmap.getHeight()) {
            bitmapHeight = (int) ((double) 480 / bitmapAspectRatio);
        } else {
            bitmapWidth = (int) ((double) 480 * bitmapAspectRatio);
        }
        Bitmap imageThumbnail = Bitmap
                .createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
        return cropToSquare(imageThumbnail);
    }

    /**
     * Expects the shorter side to be exactly 480, as the scaling in createThumbnail and
     * saveThumbnail produces, and cuts the longer side to match. The crop starts 20% into the
     * excess, not at its centre. Example: 1080x1920 scales to 480x853, the excess is 373 and the
     * offset 74, so rows 74 to 553 are kept.
     */
    private static Bitmap cropToSquare(@NonNull Bitmap bitmap) {
        int size = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
        size -= 480;
        int offset = (int) (size * 0.2);

        return bitmap.getWidth() > bitmap.getHeight() ?
                Bitmap.createBitmap(bitmap, offset, 0, bitmap.getHeight(), bitmap.getHeight()) :
                Bitmap.createBitmap(bitmap, 0, offset, bitmap.getWidth(), bitmap.getWidth());
    }

    /**
     * This method return a {@link String} that contains the time in UTC
     *
     * @param date search for date
     * @return time in UTC or empty string if date is null
     */
    public static String formatTimeUtc(Calendar date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (date != null) {
            return sdf.format(date.getTime());
        } else return "";
    }

    public static String formatIsoUtc(Calendar date) {
        // The 'Z' is literal text, which is only correct because the zone is set to UTC on the
        // next line. Null gives "".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (date != null) {
            return sdf.format(date.getTime());
        } else return "";
    }

    public static String formatLongDate(Calendar date) {
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, d MMM", Locale.getDefault());
            return sdf.format(date.getTime());
        } else return "";
    }

    public static String formatOnDate(Calendar date) {
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
            return "On " + sdf.format(date.getTime());
        } else return "";
    }

    public static Bitmap decodeBase64Bitmap(String base64) {
        if (base64 != null && !base64.isEmpty()) {
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        } else return null;
    }

    public static String formatEndOfMonthIso(Calendar calendar) {
        Calendar lastDay = (Calendar) calendar.clone();
        // Adds the days left until the month's last day, e.g. day 17 of a 30-day month adds 13.
        // The end of day is taken in the calendar's own zone and then printed in UTC, so at UTC+2
        // it prints as 21:59:59Z.
        lastDay.add(Calendar.DATE, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH) - lastDay.get(Calendar.DATE));
        lastDay = endOfDay(lastDay);
        return formatIsoUtc(lastDay);
    }

    public static Calendar endOfMonth(Calendar calendar) {
        Calendar lastDay = (Calendar) calendar.clone();
        // Same step as formatEndOfMonthIso. It works on a clone, so the argument is left
        // unchanged.
        lastDay.add(Calendar.DATE, lastDay.getActualMaximum(Calendar.DAY_OF_MONTH) - lastDay.get(Calendar.DATE));
        return endOfDay(lastDay);
    }

    public static Calendar startOfDay(Calendar calendar) {
        Calendar startOfDay = (Calendar) calendar.clone();
        // Works on a clone, so the argument is untouched. Example: 14:30:15.500 becomes
        // 00:00:00.000 on the same day, in the calendar's own zone.
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        return startOfDay;
    }

    public static Calendar toUtcCalendar(Calendar calendar) {
        Calendar UTCCalendar = (Calendar) calendar.clone();
        // Same instant; only the zone used to read fields such as HOUR_OF_DAY changes.
        UTCCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        return UTCCalendar;
    }

    public static String formatStartOfMonthIso(Calendar calendar) {
        Calendar firstDay = (Calendar) calendar.clone();
        // Day 17 adds -16 to reach day 1. Start of day is local and then printed in UTC, so the
        // time part shifts by the zone offset.
        firstDay.add(Calendar.DAY_OF_MONTH, 1 - firstDay.get(Calendar.DAY_OF_MONTH));
        firstDay = startOfDay(firstDay);
        return formatIsoUtc(firstDay);
    }


    public static JsonObject errorJson(String error) {
        JsonObject object = new JsonObject();
        // Writes the "error" key that getErrorMessage reads.
        object.addProperty("error", error);
        return object;
    }

    public static int parseDigits(String s) {
        // Every digit in the string is joined into one number, so "3 of 10" gives 310. A string
        // with no digits left, a value outside int range, or a null argument throws.
        String digits = s.replaceAll("[^-?0-9]+", ""); // remove characters other than number
        return Integer.parseInt(digits.trim());
    }

    public static boolean isRegionalServerUrl(String serverUrl) {
        // Exact string match, so scheme, host and trailing slash must all be identical. A URL
        // without the final slash returns false.
        return "https://us.server.example/".equals(serverUrl) ||
                "https://eu.server.example/".equals(serverUrl) ||
                "https://apac.server.example/".equals(serverUrl);
    }

    public static String shortenAddress(String address) {
        // Splits only on a comma followed by one space. With three or more parts the last two are
        // kept, so "a, b, c" gives "b, c". Null throws.
        final List<String> tokens = Arrays.asList(address.split(", "));
        final int size = tokens.size();

        if (!address.isEmpty() && size >= 3)
            return tokens.get(size - 2) + ", " + tokens.get(size - 1);

        return address;
    }

    /**
     * This method value parse {@link Calendar} in format
     * time ago
     *
     * @param date search for date
     * @return value with format time ago or empty string if date is null
     */
    public static String formatTimeAgo(Calendar date) {
        if (date != null) {
            long foo = Calendar.getInstance().getTime().getTime();
            long bar = date.getTime().getTime();
            // The difference is absolute, so a future date also reads as "ago". Under 24 hours it
            // shows whole hours. Otherwise it shows whole days, capped at 1000 with a leading "+".
            // Example: 30 hours gives "1d ago", and 23 h 59 min gives "23 h ago".
            long difference = Math.abs(bar - foo);

            String timeAgo;
            if (TimeUnit.MILLISECONDS.toHours(difference) > 23) {
                long days = TimeUnit.MILLISECONDS.toDays(difference);
                if (days > 1000) {
                    days = 1000;
                    timeAgo = "+" + String.valueOf(days) + "d ago";
                } else {
                    timeAgo = String.valueOf(days) + "d ago";
                }
            } else {
                timeAgo = String.valueOf(TimeUnit.MILLISECONDS.toHours(difference)) + " h ago";
            }

            return timeAgo;
        } else return "";
    }

    /**
     * This method returns parse a String to JsonObject
     *
     * @param json value that contains json as string
     * @return a instance of JsonObject or empty if json is empty
     */
    public static JsonObject parseJsonObject(String json) {
        JsonObject jsonObject = new JsonObject();
        // Null, empty and the literal text "null" all give an empty object. Parse errors are
        // logged and also give an empty object, so callers cannot tell bad input from "{}".
        if (!(json == null) && !json.isEmpty() && !"null".equals(json)) {
            JsonParser parser = new JsonParser();
            try {
                JsonElement element = parser.parse(json);
                if (element.isJsonPrimitive()) {
                    jsonObject.addProperty("return", json);
                    return jsonObject;
                } else return element.getAsJsonObject();
            } catch (JsonSyntaxException | IllegalStateException e) {
                Log.e(ErrorReporter.getStepTag(), "Error parsing json", e);
                return jsonObject;
            }

        } else return jsonObject;
    }

    /**
     * This method returns parse a String to JsonArray
     *
     * @param json value that contains json as string
     * @return a instance of JsonArray or empty if json is empty
     */
    public static JsonArray parseJsonArray(String json) {
        JsonArray jarray = new JsonArray();
        if (!(json == null) && !json.isEmpty() && !"null".equals(json)) {
            JsonParser parser = new JsonParser();
            try {
                // Valid JSON that is not an array gives an empty array. Null, empty or the text
                // "null" gives an empty array.
                JsonElement element = parser.parse(json);
                if (element.isJsonArray()) {
                    return element.getAsJsonArray();
                } else return jarray;
            } catch (JsonSyntaxException e) {
                Log.e("Error parsing json", e.getMessage());
                return jarray;
            }
        } else return jarray;
    }

    /**
     * This method returns the start of the month of a {@link Calendar}
     *
     * @param calendar a instance of calendar
     * @return a Calendar at start of month
     */
    public static Calendar formatLongDateCalendarStart(Calendar calendar) {
        Calendar firstDay = (Calendar) calendar.clone();
        // Same as formatStartOfMonthIso but returns the calendar unformatted.
        firstDay.add(Calendar.DAY_OF_MONTH, 1 - firstDay.get(Calendar.DAY_OF_MONTH));
        return startOfDay(firstDay);
    }

    @ColorInt
    public static int getColorCompat(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * This method return if location service is enabled
     *
     * @param mContext a application Context
     * @return true if it's enabled, false otherwise
     */
    public static boolean isLocationEnabled(Context mContext) {
        LocationManager lm = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // Android 9 added LocationManager.isLocationEnabled. Before that, either the GPS or
            // the network provider being on counts. With no service the result is false.
            if (Build.VERSION.SDK_INT >= 28) // Device api 28 or greater
                return lm.isLocationEnabled();
            else {
                return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } else return false;
    }

    /**
     * This method gets a {@link Drawable} from its resource id
     *
     * @param context a instance of {@link Context}
     * @param res     an id of {@link R} of drawable
     * @return a {@link Drawable} with the id requested
     */
    public static Drawable getDrawableCompat(Context context, @DrawableRes int res) {
        return ContextCompat.getDrawable(context, res);
    }

    /**
     * This method return a {@link String} with the days until the expiry date
     * of a {@link JobModel} in "Expires in ... d" format
     *
     * @param job a instance of {@link JobModel}
     * @return a String in "Expires in ... d" format if {@link JobModel#getExpireDate()}
     * isn't null, empty string otherwise
     */
    public static String formatExpiresIn(JobModel job) {
        if (job.getExpireDate() != null) {
            long foo = Calendar.getInstance().getTime().getTime();
            long bar = job.getExpireDate().getTime().getTime();
            // As in formatTimeAgo the difference is absolute, so an expiry already past still
            // shows a positive count. Days are truncated and capped at "+1000"; 36 hours away
            // gives "Expires in 1 d". A null job throws.
            long difference = Math.abs(bar - foo);
            long days = TimeUnit.MILLISECONDS.toDays(difference);
            String daysString;
            if (days > 1000) {
                days = 1000;
                daysString = "+" + String.valueOf(days);
            } else {
                daysString = String.valueOf(days);
            }
            return "Expires in " + daysString + " d";
        } else return "";

    }

    public static boolean isSameMonth(Calendar calendar, Calendar calendar1) {
        // As in isSameDay, fields are read in each calendar's own zone.
        return calendar.get(Calendar.MONTH) == calendar1.get(Calendar.MONTH) &&
                calendar.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR);
    }

    public static int pxToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Truncates toward zero: 31 px at scaledDensity 2 gives 15.
        return (int) (px / scaledDensity);
    }

    public static boolean isAmericanCountry(String isoCountryCode) {
        String[] americanCountries = new String[]{
                "AG",
                "AI",
                "AN",
                "AW",
                "BB",
                "BL",
                "BM",
                "BS",
                "BZ",
                "CA",
                "CR",
                "CU",
                "DM",
                "DO",
                "GD",
                "GL",
                "GP",
                "GT",
                "HN",
                "HT",
                "JM",
                "KN",
                "KY",
                "LC",
                "MF",
                "MQ",
                "MS",
                "MX",
                "NI",
                "PA",
                "PM",
                "PR",
                "SV",
                "TC",
                "TT",
                "US",
                "VC",
                "VG",
                "VI"
        };
        // Exact, case-sensitive match, so "us" returns false.
        return Arrays.asList(americanCountries).contains(isoCountryCode);
    }

    /**
     * This method return a {@link String} with the dates of a
     * {@link JobModel} in "d MMM - d MMM" format
     *
     * @param job a instance of {@link JobModel}
     * @return a String in "d MMM - d MMM" format (or a single "d MMM" if both are equal) if
     * {@link JobModel#getStartDate()} and {@link JobModel#getFinishDate()} aren't null, empty string otherwise
     */
    public static String formatDateRange(JobModel job) {
        if (job.getStartDate() != null && job.getFinishDate() != null) {
            TimeZone timeZone = TimeZone.getDefault();
            DateFormatter formatterStart = new DateFormatter(job.getStartDate(), timeZone);
            DateFormatter formatterEnd = new DateFormatter(job.getFinishDate(), timeZone);

            String dateStart = formatterStart.getCalendar().get(Calendar.DAY_OF_MONTH) + " " +
                    DateFormatter.formatCalendar(formatterStart.getCalendar(), "MMM");
            String dateEnd = formatterEnd.getCalendar().get(Calendar.DAY_OF_MONTH) + " " +
                    DateFormatter.formatCalendar(formatterEnd.getCalendar(), "MMM");
            // Compares day and month text only, so two times on the same day give a single date.
            if (dateStart.equals(dateEnd))
                return dateStart;
            else
                return dateStart + " - " + dateEnd;
        } else return "";

    }

    /**
     * This method test if {@link String} presented is an ip url.
     *
     * @param url a {@link String} representative an url.
     * @return true if url is an ip url, false otherwise.
     */
    public static boolean isIpUrl(String url) {
        // Accepts only plain http with four dotted parts of 0 to 255, an optional one- to
        // five-digit port and an optional trailing slash. Any path, https or host name fails. The
        // port's digit count is checked, not its value.
        String PATTERN_URL = "^http://(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:[0-9]{1,5})?/?$";

        Pattern patternUrl = Pattern.compile(PATTERN_URL);
        return patternUrl.matcher(url).find();
    }

    public static Assignment toExternalJob(AssignmentInfo info) {
        // Null in gives null out.
        return info != null ? new Assignment(info.getContext(), info.getTitle(), info.getStartTime(),
                info.getEndTime(), info.getSubtitle(), info.getDescription(), info.getLocation(),
                info.getAddress(), info.getNotes(), info.getCode(), info.getAction(), info.getTag(),
                info.getPhone(), info.getClockTime(), info.isStarted(), info.isFinished(),
                info.isConfirmed(), info.isCanceled()) : null;
    }

    /**
     * This method returns the end (23:59:59) of the day of a {@link Calendar}.
     *
     * @param calendar a instance of calendar.
     * @return a Calendar at the end of the day.
     */
    public static Calendar endOfDay(Calendar calendar) {
        Calendar endOfDay = (Calendar) calendar.clone();
        // 14:30:15.500 becomes 23:59:59.000; milliseconds are zeroed, not set to 999.
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        endOfDay.set(Calendar.MILLISECOND, 0);
        return endOfDay;
    }

    public static byte[] toJpegBytes(Bitmap image) {
        // Resize photo from camera byte array
        Matrix m = new Matrix();
        // Source and target rectangles are equal, so the bitmap keeps its size and is only copied
        // before encoding.
        m.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), new RectF(0, 0, image.getWidth(), image.getHeight()), Matrix.ScaleToFit.CENTER);
        Bitmap imageRotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);

        // Return byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        imageRotated.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static byte[] toJpegBytesScaled(Bitmap image, int width, int height) {
        // Resize photo from camera byte array
        Matrix m = new Matrix();
        // Fits the image inside width x height and keeps its aspect ratio, so 4000x3000 into
        // 800x800 becomes 800x600.
        m.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        Bitmap imageRotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);

        // Return byte array
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        imageRotated.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * This method creates a thumbnail from a bitmap image and writes it to a stream.
     * Maximises the width or height and cuts the remaining pixels.
     *
     * @param bitmap The image to be thumbnailed
     * @param fos    The stream the thumbnail is written to
     * @return true if the thumbnail was written, false otherwise
     */
    public static boolean saveThumbnail(Bitmap bitmap, FileOutputStream fos) {

        double bitmapAspectRatio = (double) ((double) bitmap.getWidth() / (double) bitmap.getHeight());

        int bitmapHeight = 480;
        int bitmapWidth = 480;

        // Same scaling as createThumbnail, so cropToSquare gets a 480-pixel short side.
        if (bitmap.getWidth() < bitmap.getHeight()) {
            bitmapHeight = (int) ((double) 480 / bitmapAspectRatio);
        } else {
            bitmapWidth = (int) ((double) 480 * bitmapAspectRatio);
        }
        Bitmap imageThumbnail = Bitmap
                .createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);

        imageThumbnail = cropToSquare(imageThumbnail);
        // The stream is neither flushed nor closed here; the caller owns it.
        return imageThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    }

    /**
     * This method formats a distance to a String.
     *
     * @param activity The activity in which the String is going to be used
     * @param foo      first location
     * @param bar      second location
     * @return A {@link String} value for the distance
     */
    public static String formatDistance(FragmentActivity activity, Location foo, Location bar) {
        String distText = "";
        if (bar != null && foo != null) {

            float distance = foo.distanceTo(bar);
            // Miles are used if the user chose them. They are also used when the public fragment
            // container is present and the locale's country is in the list below. This list is
            // separate from isAmericanCountry.
            boolean isTab = activity.getSupportFragmentManager().findFragmentById(R.id.publicFragmentLayout) != null;
            String country = activity.getResources().getConfiguration().locale.getCountry();
            String[] americanCountries = {"US", "AS", "GU", "MP", "PR", "UM", "VI"};
            boolean prefMiles = activity.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE)
                    .getBoolean("PREFS_SET_MILES", false);

            if (prefMiles || (isTab && Arrays.asList(americanCountries).contains(country))) {
                // Uses 1609.344 metres per mile. Miles print through doubleValue and drop trailing
                // zeros, so 4989 m gives "3.1". Kilometres print the BigDecimal and keep them, so
                // 3100 m gives "3.10".
                double miles = ((double) distance) / 1609.344;
                BigDecimal bd = BigDecimal.valueOf(miles);
                bd = bd.setScale(2, RoundingMode.HALF_UP);
                distText = String.valueOf(bd.doubleValue()) + " " + activity.getString(R.string.mi);
            } else {
                distance = (distance / 1000);

                BigDecimal bd = BigDecimal.valueOf(distance);
                bd = bd.setScale(2, RoundingMode.HALF_UP);

                distText = bd + " " + activity.getString(R.string.km);
            }
            return distText;
        } else {
            // If either location is missing, the result is the non_assigned text, not an empty
            // string.
            distText = activity.getString(R.string.non_assigned);
            return distText;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Uses the physical horizontal density xdpi, not the density bucket, so devices in the
        // same bucket can differ. Example: xdpi 320 turns 10 dp into 20 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / 160f));
    }

    public static int dpToPxFloat(Context context, float dp) {
        // Same conversion, rounded to a whole pixel despite the float input.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / 160f));
    }

    /**
     * This method parse {@link Date} to formatted date time
     *
     * @param date search for date
     * @return a date and time in format yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        if (date != null) {
            return sdf.format(date);
        } else return "";
    }

    /**
     * This method parse {@link Date} to formatted time according the user setting
     *
     * @param context a {@link Context} instance that will be used to get user setting
     * @param date    search for date
     * @return hour in format 24H (HH:mm) or AM/PM (hh:mm a)
     */
    public static String formatTime(Context context, Date date) {
        String formattedHour = "";

        if (date != null) {
            SimpleDateFormat sdf;
            SharedPreferences prefs = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
            boolean hourFormat = prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true);
            // A missing preference defaults to 24-hour format.
            if (hourFormat)
                sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            else
                sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());

            formattedHour = sdf.format(date);
            // Lowers the AM/PM marker, including the dotted forms some locales produce, so "09:05
            // PM" becomes "09:05 pm".
            formattedHour = formattedHour.replace("AM", "am");
            formattedHour = formattedHour.replace("a.m.", "am");
            formattedHour = formattedHour.replace("a. m.", "am");
            formattedHour = formattedHour.replace("PM", "pm");
            formattedHour = formattedHour.replace("p.m.", "pm");
            formattedHour = formattedHour.replace("p. m.", "pm");
        }

        return formattedHour;
    }

    /**
     * This method parse {@link Calendar} to formatted time according the user setting
     *
     * @param context a {@link Context} instance that will be used to get user setting
     * @param date    search for date
     * @return hour in format 24H (HH:mm) or AM/PM (hh:mm a)
     */
    public static String formatTime(Context context, Calendar date) {
        String formattedHour = "";

        if (date != null) {
            SimpleDateFormat sdf;
            SharedPreferences prefs = context.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);
            boolean hourFormat = prefs.getBoolean("PREFS_SET_HOURS_FORMAT", true);
            if (hourFormat)
                sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            else
                sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());

            formattedHour = sdf.format(date.getTime());
            // Same normalisation as the Date overload.
            formattedHour = formattedHour.replace("AM", "am");
            formattedHour = formattedHour.replace("a.m.", "am");
            formattedHour = formattedHour.replace("a. m.", "am");
            formattedHour = formattedHour.replace("PM", "pm");
            formattedHour = formattedHour.replace("p.m.", "pm");
            formattedHour = formattedHour.replace("p. m.", "pm");
        }

        return formattedHour;
    }

    /**
     * This method value parse {@link Calendar} in format
     * "EEE d MMM ... HH:mm" or "EEE d MMM ... hh:mm a"
     *
     * @param hours true for 24h format, false for 12h format
     * @param date  a instance of {@link Calendar} with date to parse
     * @return value in format "EEE d MMM ... HH:mm" or "EEE d MMM ... hh:mm a" or empty string otherwise
     */
    public static String formatDayAndTime(boolean hours, Calendar date) {
        if (date != null) {
            SimpleDateFormat sdf;
            if (hours)
                sdf = new SimpleDateFormat("EEE d MMM   HH:mm", Locale.getDefault());
            else
                sdf = new SimpleDateFormat("EEE d MMM   hh:mm a", Locale.getDefault());

            return sdf.format(date.getTime());
        } else return "";
    }

    /**
     * This method creates a new bitmap with size specified by <code>size</code>
     * Bitmap will be shown in circle in center of bitmap
     *
     * @param bitmap source bitmap
     * @param size   size of bitmap
     * @return bitmap with seized size
     */
    public static Bitmap createCircleBitmap(Bitmap bitmap, int size) {
        Bitmap output = null;
        if (bitmap != null) {
            Matrix m = new Matrix();
            // Scales the source to fit inside size x size while keeping its aspect ratio. A null
            // bitmap returns null.
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap
                            .getHeight()), new RectF(0, 0, size, size),
                    Matrix.ScaleToFit.CENTER);

            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap
                    .getWidth(), bitmap.getHeight(), m, true);
            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, size, size);
            paint.setAntiAlias(true);

            // The circle is drawn first as a mask. SRC_IN then keeps bitmap pixels only where the
            // circle is opaque, so this order must stay.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            canvas.drawBitmap(transformed, rect, rect, paint);
        }
        return output;
    }

    public static Location createLocation(String foo, String bar) {
        Location location = new Location("SessionProvider");
        // Double.valueOf throws NumberFormatException on non-numeric text and NullPointerException
        // on null. The provider name is only a label.
        location.setLatitude(Double.valueOf(foo));
        location.setLongitude(Double.valueOf(bar));

        return location;
    }

    /**
     * Checks if network is connected.
     * @param context Current context.
     * @return True if connected, false otherwise.
     */
    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        boolean hasPermission = true;
        try {
            // Below Android 6 permissions are granted at install, so true is returned without any
            // check.
            if (AppUtils.isSdkAtLeast(Build.VERSION_CODES.M))
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                        permission) != PackageManager.PERMISSION_GRANTED) {
                    // False means a request was sent, or nothing was sent for permissions other
                    // than the three below. The user's answer arrives later in the activity's
                    // onRequestPermissionsResult with requestCode.
                    hasPermission = false;
                    if (permission.contentEquals(Manifest.permission.ACCESS_FINE_LOCATION))
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);

                    if (permission.contentEquals(Manifest.permission.CAMERA))
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.CAMERA}, requestCode);

                    if (permission.contentEquals(Manifest.permission.READ_EXTERNAL_STORAGE))
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                }
        } catch (Exception e) {
            // Any failure also counts as not granted.
            hasPermission = false;
            Log.e(ErrorReporter.getStepTag(), "Error during request permissions action", e);
        }
        return hasPermission;
    }

    /**
     * This method check if permission wanted have been granted
     *
     * @param context    a Application context
     * @param permission a {@link Manifest} permission to check
     * @return true if permission was granted, false otherwise
     */
    public static boolean hasPermission(Context context, String permission) {
        // Before Android 6 every declared permission counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * This method indicates whether the device is suitable to run the application.
     * @param version Minimum SDK Version needed.
     * @return True if device OS version is at least as the one specified
     * in <code>version</code>, false otherwise.
     */
    public static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    /**
     * Returns whether the external storage is mounted.
     * @return True if external storage is mounted; false otherwise.
     */
    public static boolean isExternalStorageMounted() {
        // A read-only mount reports a different state, so it returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This method test if two dates are equals ignoring
     * the H - m - s.
     *
     * @param foo a date to compare.
     * @param bar a date to compare.
     * @return true if data is equals ignoring H - m - s, false otherwise.
     */
    public static boolean isSameDay(Calendar foo, Calendar bar) {
        // Fields are read in each calendar's own zone, so the same instant in two zones can
        // compare unequal.
        return foo.get(Calendar.YEAR) == bar.get(Calendar.YEAR) &&
                foo.get(Calendar.MONTH) == bar.get(Calendar.MONTH) &&
                foo.get(Calendar.DAY_OF_MONTH) == bar.get(Calendar.DAY_OF_MONTH);
    }

    public static String formatHoursMinutes(Context context, double hours) {
        // 1.5 gives "1" + h + " 30" + m, and 0.25 gives "15" + m. Exactly 0 gives the non_assigned
        // text.
        int whole = (int) hours;
        double fraction = hours - whole;

        if (whole == 0 && fraction == 0) {
            return context.getString(R.string.non_assigned);
        } else {
            String out = "";

            if (whole != 0) {
                out += whole + context.getString(R.string.h);
            }

            if (fraction != 0) {
                if (whole != 0) {
                    out += " ";
                }

                out += Math.round(fraction * 60) + context.getString(R.string.m);
            }

            return out;
        }
    }

    /**
     * @param style               Progress style of the dialog.
     * @param progressDialog      ProgressDialog to show.
     * @param activity            Current activity.
     * @param call                Call to cancel when the dialog is cancelled, may be null.
     */
    public static void showProgressDialog(final int style, final ProgressDialog progressDialog,
                                          final Activity activity, final Call<ResponseBody> call) {
        if (progressDialog != null) {
            // Setup runs on the UI thread, so this can be called from a background callback.
            activity.runOnUiThread(() -> {
                progressDialog.setProgressStyle(style);
                // Only a dialog tied to a call can be cancelled. Cancelling aborts the call and
                // then triggers the activity's back action. Touching outside never cancels.
                if (call != null) {
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(dialog -> {
                        call.cancel();
                        activity.onBackPressed();
                    });
                } else {
                    progressDialog.setCancelable(false);
                }
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            });
        }
    }

    /**
     * Hide a progress dialog if visible.
     * @param progressDialog ProgressDialog to be hidden.
     * @param activity Activity to run UI on.
     */
    public static void hideProgressDialog(ProgressDialog progressDialog, Activity activity) {
        // isShowing is checked on the calling thread, before the hide is posted.
        if (progressDialog != null && progressDialog.isShowing()) {
            activity.runOnUiThread(() -> {
                progressDialog.hide();
                progressDialog.dismiss();
            });
        }
    }

    /**
     * This method get the error message given for a request
     *
     * @param response {@link Response} of a api call
     * @return Error message as String if can get it, empty string otherwise
     */
    public static String getErrorMessage(Response<ResponseBody> response) {
        ResponseBody responseBody = response.errorBody();
        if (responseBody != null) {
            try {
                // string() consumes the body, so it can be read only once.
                String json = responseBody.string();
                JsonObject errorJson = parseJsonObject(json);
                String errorKey;

                // Looks for the "error" key that errorJson writes, and otherwise falls back to the
                // HTTP reason phrase. The result reads like "400 - " followed by that text.
                if (errorJson.has("error")) {
                    errorKey = errorJson.get("error").getAsString();
                } else {
                    errorKey = response.message();
                }

                return response.code() + " - " + errorKey;

            } catch (IOException e) {
                Log.e(ErrorReporter.getStepTag(), "Exception", e);
                // May be null if the exception carries no message.
                return e.getMessage();
            }

        } else {
            Log.e(ErrorReporter.getStepTag(), "Body response is null");
            return "";
        }
    }

    /**
     * This method puts a String in {@link SharedPreferences}
     * with selected <code>key</code> and <code>value</code>
     *
     * @param sp    {@link SharedPreferences} to write
     * @param key   {@link String} key
     * @param value {@link String} value
     */
    public static void putStringPref(SharedPreferences sp, String key, String value) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        // apply updates memory at once and writes to disk in the background, reporting no result.
        edit.apply();
    }

    /**
     * This method gets a String from {@link SharedPreferences}
     * with selected <code>key</code>
     *
     * @param param {@link SharedPreferences} to read
     * @param key   {@link String} key
     */
    public static String getStringPref(SharedPreferences param, String key) {
        // Missing keys read as "".
        return param.getString(key, "");
    }

    /**
     * This method creates a {@link CustomAlertDialog} with only
     * button to close it. When close button is clicked do <code>listener</code> action
     *
     * @param activity {@link Activity} that will show dialog
     * @param title    title to show in dialog
     * @param message  message to show in dialog
     * @param listener {@link android.view.View.OnClickListener} instance that will be used to perform
     *                 action when button Close is clicked
     * @return a instance of {@link CustomAlertDialog}
     */
    public static CustomAlertDialog createSingleButtonDialog(
            Activity activity, String title, String message, View.OnClickListener listener) {

        CustomAlertDialog alertDialog = new CustomAlertDialog(activity, title, message);
        alertDialog.showNeutralButton(activity.getString(R.string.close))
                .setOnClickListener(listener);

        return alertDialog;
    }

    /**
     * This method creates a {@link CustomAlertDialog} with two buttons to accept or cancel
     *
     * @param activity            {@link Activity} that will show dialog
     * @param title               title to show in dialog
     * @param message             message to show in dialog
     * @param positiveButton      text to show at positive button
     * @param negativeButtonText  text to show at negative button
     * @param positiveButtonClick {@link android.view.View.OnClickListener} instance that will be used to perform
     *                            action when the positive button is clicked
     * @param negativeButtonClick {@link android.view.View.OnClickListener} instance that will be used to perform
     *                            action when the negative button is clicked
     * @return a instance of {@link CustomAlertDialog}
     */
    public static CustomAlertDialog createTwoButtonDialog(
            Activity activity, String title, String message, String positiveButton,
            String negativeButtonText, View.OnClickListener positiveButtonClick,
            View.OnClickListener negativeButtonClick) {
        CustomAlertDialog alertDialog = new CustomAlertDialog(activity, title, message);
        alertDialog.showPositiveButton(positiveButton)
                .setOnClickListener(positiveButtonClick);
        alertDialog.showNegativeButton(negativeButtonText)
                .setOnClickListener(negativeButtonClick);

        return alertDialog;
    }

    public static boolean isAsiaPacificCountry(String isoCountry) {
        String[] apacCountryCodes = {
                "AS",
                "AQ",
                "AU",
                "BD",
                "BT",
                "IO",
                "BN",
                "KH",
                "CN",
                "CX",
                "CC",
                "CK",
                "FJ",
                "PF",
                "TF",
                "GU",
                "HM",
                "HK",
                "IN",
                "ID",
                "JP",
                "KI",
                "KG",
                "LA",
                "MO",
                "MY",
                "MV",
                "MH",
                "FM",
                "MN",
                "MM",
                "NR",
                "NP",
                "NC",
                "NZ",
                "NU",
                "NF",
                "MP",
                "PK",
                "PW",
                "PG",
                "PH",
                "PN",
                "WS",
                "SG",
                "SB",
                "KR",
                "LK",
                "TW",
                "TJ",
                "TH",
                "TL",
                "TK",
                "TO",
                "TM",
                "TV",
                "UM",
                "UZ",
                "VU",
                "VN",
                "WF"
        };
        // Exact, case-sensitive match, as in isAmericanCountry.
        return Arrays.asList(apacCountryCodes).contains(isoCountry);
    }

    /**
     * This method returns the distance (string format) between the user and a job
     *
     * @param activity class that calls this method
     * @param job      job instance
     * @return distance
     */
    public static String getJobDistance(MainActivity activity, JobModel job) {
        Location sessionLocation = activity.getLastLocation();
        return getJobDistance(sessionLocation, job, activity);
    }

    public static String getJobDistance(PublicActivity activity, JobModel job) {
        Location sessionLocation = activity.getLastLocation();
        return getJobDistance(sessionLocation, job, activity);
    }

    /**
     * This method returns the distance (string format) between the user and a job
     *
     * @param sessionLocation Current location of app
     * @param job             job instance
     * @param context         application context
     * @return distance
     */
    private static String getJobDistance(Location sessionLocation, JobModel job, Context context) {
        // A job whose latitude and longitude are both 0 is treated as having no location.
        if (sessionLocation == null
                || (job.getLat() == 0 && job.getLng() == 0)) {
            return context.getString(R.string.n_a);

        } else {

            Location jobLocation = new Location("JobLocation");
            jobLocation.setLatitude(job.getLat());
            jobLocation.setLongitude(job.getLng());

            SharedPreferences sp = SessionState.getInstance().getStorage().getPreferences();
            boolean miles = sp.getBoolean("PREFS_SET_MILES", false);

            //Distances will be shown in kms or miles according user settings
            float distanceBetweenMeters = sessionLocation.distanceTo(jobLocation) / (miles ? 1609 : 1000);
            String distanceUnits = miles ? " mil" : " km";
            // Uses the default locale, so the decimal separator may be a comma.
            return String.format(Locale.getDefault(), "%.02f", distanceBetweenMeters) + distanceUnits;
        }
    }

    public static String getJobStatusText(Context context, JobModel job) {

        // Switching on a null status throws NullPointerException. An unknown type or status is
        // logged and gives "".
        switch (job.getJobType()) {
            case JOB_ADVERT:
            case JOB_OFFER:
                switch (job.getStatus()) {
                    case "CONFIRMED":
                        return context.getString(R.string.interested);

                    case "REJECTED":
                        return context.getString(R.string.not_interested);

                    case "EXPIRED":
                        return context.getString(R.string.expired);

                    default:
                        Log.e(ErrorReporter.getStepTag(), "Job status not supported: " + job.getStatus());
                        return "";
                }

            case JOB_APPLICATION:
                switch (job.getStatus()) {
                    case "APPLIED":
                        return context.getString(R.string.pending);

                    // For applications, IN_RESERVE shows the same text as EXPIRED.
                    case "IN_RESERVE":
                    case "EXPIRED":
                        return context.getString(R.string.expired);

                    case "CANCELLED":
                    case "REJECTED":
                        return context.getString(R.string.cancelled);

                    default:
                        Log.e(ErrorReporter.getStepTag(), "Job status not supported: " + job.getStatus());
                        return "";
                }

            case JOB_ASSIGNMENT:
                switch (job.getStatus()) {
                    case "CONFIRMED":
                        return context.getString(R.string.confirmed);

                    case "UNCONFIRMED":
                    case "CWAIT":
                        return context.getString(R.string.on_hold);

                    case "CANCELLED":
                        return context.getString(R.string.cancelled);

                    case "REJECTED":
                        return context.getString(R.string.rejected);

                    case "EXPIRED":
                        return context.getString(R.string.expired);

                    default:
                        Log.e(ErrorReporter.getStepTag(), "Job status not supported: " + job.getStatus());
                        return "";
                }

            default:
                Log.e(ErrorReporter.getStepTag(), "Job instance not supported: " + job.getJobType());
                return "";
        }
    }

    public static void applyStatusBackground(Context context, TextView textView, final String title) {
        int drawableId;
        // Matches the localized strings from getJobStatusText, so both must use the same
        // resources. White is set first so only the white-background branch changes it.
        textView.setTextColor(Color.WHITE);
        if (context.getString(R.string.expired).equals(title) ||
                context.getString(R.string.rejected).equals(title) ||
                context.getString(R.string.cancelled).equals(title)) {

            drawableId = R.drawable.shape_rounded_days_left_red;

        } else if (context.getString(R.string.interested).equals(title) ||
                context.getString(R.string.on_hold).equals(title)) {

            drawableId = R.drawable.shape_rounded_days_left_white;
            textView.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else if (context.getString(R.string.pending).equals(title)) {
            drawableId = R.drawable.shape_rounded_days_left_yellow;

        } else if (context.getString(R.string.confirmed).equals(title)) {
            drawableId = R.drawable.shape_rounded_days_left_green;

        } else {
            drawableId = R.drawable.shape_rounded_days_left_grey;
        }

        textView.setBackground(AppUtils.getDrawableCompat(context, drawableId));
    }

    /**
     * This method return a {@link String} with identifier for a {@link JobModel}
     * depending of it type
     *
     * @param job a instance of {@link JobModel}
     * @return a {@link String} with job identifier
     */
    public static String getJobIdentifier(JobModel job) {
        switch (job.getJobType()) {
            case JOB_ADVERT:
            case JOB_ASSIGNMENT:
            case JOB_OFFER:
                return job.getClientName();

            case JOB_APPLICATION:
            // Applications and openings are identified by their place, the other types by their
            // client, as on the details card.
            case JOB_OPENING:
                return job.getLimitedAddress();

            default:
                return "";
        }
    }

    /**
     * Splits {@link CustomCalendarDay} in different instances if their slots has been
     * assigned to multiple days
     *
     * @param context     Current context
     * @param calendarDay Days to be split
     * @return an array with {@link CustomCalendarDay} splitted by days
     * @throws Exception If a date text can't be parsed
     */
    public static CustomCalendarDay[] splitShiftsByDay(Context context, CustomCalendarDay[] calendarDay) throws Exception {
        // Result indexes 1 to 7 hold the week's days, and index 0 is never filled. The input must
        // use the same layout with 8 entries, because wrapping reads index 7 from day 1 and index
        // 1 from day 7.
        CustomCalendarDay[] calendarDays = new CustomCalendarDay[8];

        // Every target day is created before any slot is placed, because a slot read on day i can
        // be moved into day i-1, i+1, 1 or 7. Input index 0 is skipped.
        for (int i = 1; i < calendarDay.length; ++i) {
            calendarDays[i] = new CustomCalendarDay(context, calendarDay[i].getDate());
        }

        for (int i = 1; i < calendarDay.length; ++i) {
            CustomCalendarDay day = calendarDay[i];

            // Slots on days that are not available are dropped. Their target day still exists and
            // can still receive slots spilling over from a neighbour.
            if (day.isFreeDay()) {
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                // Day bounds are inclusive and precise to the second, from 00:00:00 to 23:59:59. A
                // slot that starts exactly at 23:59:59 still counts as within the day.
                Calendar startOfDay = ApiUtils.parseDateTime(sdf.format(day.getDate().getTime()) + " " +
                        "00:00:00");
                Calendar endOfDay = ApiUtils.parseDateTime(sdf.format(day.getDate().getTime()) + " " +
                        "23:59:59");

                for (TimeSlot slot : day.getSlots()) {
                    Calendar from = slot.getStart();
                    Calendar to = slot.getEnd();

                    // Each slot falls into one of three cases by its start: before this day,
                    // within it, or after it. Any part outside the day goes to the neighbouring
                    // day. Between day 1 and day 7 it wraps with a 7-day shift, so its dates stay
                    // inside the shown week.
                    if (from.before(startOfDay)) {
                        if (to.before(startOfDay)) {
                            // Time slot before day
                            if (i == 1) {
                                // Wraps a slot that lies wholly before the first day onto the last
                                // day by moving it 7 days forward.
                                from.add(Calendar.DAY_OF_YEAR, 7);
                                to.add(Calendar.DAY_OF_YEAR, 7);

                                calendarDays[7].addSlot(new TimeSlot(from, to, slot.isAvailable()));

                            } else {
                                calendarDays[i - 1].addSlot(slot.clone());
                            }

                        } else {
                            // Out of range (before)
                            Calendar previousStartTime = (Calendar) startOfDay.clone();
                            // The earlier part ends one second before midnight, which matches the
                            // previous day's 23:59:59 bound, so the two parts never overlap.
                            // Example: a slot from 22:00 to 02:00 read on the later day becomes
                            // 22:00-23:59:59 on the earlier day and 00:00:00-02:00 on this one.
                            previousStartTime.add(Calendar.SECOND, -1);

                            if (i == 1) { // First day of the week: wrap to the last day
                                // Both ends move forward 7 days so the spilled part carries day
                                // 7's date.
                                from.add(Calendar.DAY_OF_YEAR, 7);
                                previousStartTime.add(Calendar.DAY_OF_YEAR, 7);

                                TimeSlot previous = new TimeSlot(from, previousStartTime, true);
                                calendarDays[7].addSlot(previous);

                            } else {
                                TimeSlot previous = new TimeSlot(from, previousStartTime, true);
                                calendarDays[i - 1].addSlot(previous);
                            }

                            // In range (middle)
                            if (to.after(startOfDay)) {
                                TimeSlot next = new TimeSlot(startOfDay, to, true);
                                calendarDays[i].addSlot(next);
                            }
                        }

                    } else if (!from.after(endOfDay)) {
                        // Time slot within day
                        if (to.after(endOfDay)) {
                            // In range (middle)
                            TimeSlot previous = new TimeSlot(from, endOfDay, true);
                            calendarDays[i].addSlot(previous);

                            // Out of range (after)
                            Calendar previousStartTime = (Calendar) endOfDay.clone();
                            // The later part starts at 00:00:00 of the next day, one second after
                            // the 23:59:59 bound.
                            previousStartTime.add(Calendar.SECOND, 1);

                            if (i == 7) {  // Last day of the week: wrap to the first day
                                // Both ends move back 7 days so the spilled part carries day 1's
                                // date.
                                previousStartTime.add(Calendar.DAY_OF_YEAR, -7);
                                to.add(Calendar.DAY_OF_YEAR, -7);

                                TimeSlot next = new TimeSlot(previousStartTime, to, true);
                                calendarDays[1].addSlot(next);

                            } else {
                                TimeSlot next = new TimeSlot(previousStartTime, to, true);
                                calendarDays[i + 1].addSlot(next);
                            }
                        } else {
                            // No split needed
                            calendarDays[i].addSlot(slot.clone());
                        }

                    } else { // Time slot after day
                        if (i == 7) { // Last day of the week: wrap to the first day
                            // Shifts the whole slot back 7 days onto day 1's date.
                            from.add(Calendar.DAY_OF_YEAR, -7);
                            to.add(Calendar.DAY_OF_YEAR, -7);

                            calendarDays[1].addSlot(new TimeSlot(from, to, slot.isAvailable()));

                        } else {
                            calendarDays[i + 1].addSlot(slot.clone());
                        }
                    }
                }
            }
        }
        return calendarDays;
    }
}
