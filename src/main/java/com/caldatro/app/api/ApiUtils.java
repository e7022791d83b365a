/*
 * Shared static helpers for the API layer: date parsing and formatting, mapping a base URL to a
 * server mode, building query strings, writing form and multipart request bodies, reading plain or
 * gzip response streams, and storing tokens from a login response on a SessionManager. Each date
 * method builds its own SimpleDateFormat per call, so the methods share no state between calls.
 * Both body writers close the stream they are given.
 */
package com.caldatro.app.api;

import android.location.Location;
import android.util.Log;

import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ApiUtils {

    /**
     * Reads the ISO pattern with no zone in the device's default time zone.
     * DateFormat.parse(String) starts at the beginning and may leave trailing text unread, so a
     * zone suffix after the seconds is ignored rather than rejected.
     */
    public static Calendar parseIsoCalendar(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        calendar.setTime(isoFormat.parse(date));
        return calendar;
    }

    /**
     * Same ISO pattern, but the text is read as UTC. The returned Calendar holds that instant in
     * the default zone, so a 12:00 UTC string reads back as 13:00 on a device at UTC+1.
     */
    public static Calendar parseUtcIsoCalendar(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(isoFormat.parse(date));
        return calendar;
    }

    /**
     * Space-separated pattern read as UTC; throws ParseException when the text does not start with
     * a match.
     */
    public static Calendar parseUtcCalendar(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        simpleFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(simpleFormat.parse(date));
        return calendar;
    }

    /**
     * Same pattern as parseUtcCalendar, but read in the device's default time zone, as parseDate
     * does. Throws ParseException when the text does not match.
     */
    public static Calendar parseDateTime(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        return calendar;
    }

    /**
     * Returns a Date instead of throwing: null input, or text that fails to parse, gives null
     * after the error is logged.
     */
    public static Date parseDate(String date) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        if (date != null) {
            try {
                Date date0 = simpleFormat.parse(date);
                return date0;
            } catch (Exception e) {
                Log.e(ErrorReporter.getStepTag(), "Error! Parse error on setDate(date)", e);
            }
        }
        return null;
    }

    /**
     * Checks run in order: docker URLs first, then any URL that AppUtils.isIpUrl accepts, then an
     * exact match on the known hosts. The switch compares the whole string, so a URL without its
     * trailing slash falls to the empty default. A null url throws on contains.
     */
    public static String getServerMode(String url) {
        if (url.contains("app_docker.php") || "http://10.0.2.2:8080/".equals(url)) {
            return "docker-mode";
        }
        if (AppUtils.isIpUrl(url)) {
            return "custom-mode";
        }

        String serverMode;
        switch (url) {
            case "https://staging.workforce.example/":
                serverMode = "stag-mode";
                break;
            case "https://d1.workforce.example/":
                serverMode = "dev1-mode";
                break;
            case "https://d2.workforce.example/":
                serverMode = "dev2-mode";
                break;
            case "https://d3.workforce.example/":
                serverMode = "dev3-mode";
                break;
            case "https://d4.workforce.example/":
                serverMode = "dev4-mode";
                break;
            case "https://d5.workforce.example/":
                serverMode = "dev5-mode";
                break;
            case "https://qa1.workforce.example/":
                serverMode = "qa1-mode";
                break;
            case "https://qa2.workforce.example/":
                serverMode = "qa2-mode";
                break;
            case "https://qa3.workforce.example/":
                serverMode = "qa3-mode";
                break;
            case "https://qa4.workforce.example/":
                serverMode = "qa4-mode";
                break;
            case "https://qa5.workforce.example/":
                serverMode = "qa5-mode";
                break;
            default:
                serverMode = "";
                break;
        }
        return serverMode;
    }

    /**
     * Appends parameters in the map's iteration order, e.g. {a=1, b=2} gives base?a=1&b=2, with
     * keys and values added as given and not encoded. A null map leaves baseUrl unchanged, while
     * an empty map still adds a lone "?".
     */
    public static String buildUrl(String baseUrl, Map<String, String> parameters) {
        StringBuilder url = new StringBuilder(baseUrl);
        if (parameters != null) {
            url.append("?");
            boolean isFirstElement = true;
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (isFirstElement) {
                    isFirstElement = false;
                    url.append(entry.getKey()).append("=").append(entry.getValue());
                } else {
                    url.append("&").append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
        }

        return url.toString();
    }

    /**
     * Hours and minutes on the 24-hour clock in the default zone; null gives an empty string.
     */
    public static String formatTime(Calendar calendar) {
        if (calendar != null) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            timeFormat.setTimeZone(TimeZone.getDefault());
            return timeFormat.format(calendar.getTime())
                    .replace("AM", "am")
                    .replace("a.m.", "am")
                    .replace("a. m.", "am")

                    .replace("PM", "pm")
                    .replace("p.m.", "pm")
                    .replace("p. m.", "pm");
        }
        return "";
    }

    /**
     * Chooses a 24-hour pattern or a 12-hour pattern with a marker, then lowercases the marker,
     * including the dotted forms some locales produce, so an evening time reads e.g. "09:05 pm".
     * Null gives an empty string.
     */
    public static String formatTimeStyled(boolean use24HourFormat, Calendar calendar) {
        if (calendar != null) {
            SimpleDateFormat timeFormat;
            if (use24HourFormat) {
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            } else {
                timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }
            return timeFormat.format(calendar.getTime())
                    .replace("AM", "am")
                    .replace("a.m.", "am")
                    .replace("a. m.", "am")

                    .replace("PM", "pm")
                    .replace("p.m.", "pm")
                    .replace("p. m.", "pm");
        }
        return "";
    }

    /**
     * Same pattern that parseDate reads; null gives an empty string rather than throwing.
     */
    public static String formatDateTime(Date date) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return date != null ? simpleFormat.format(date) : "";
    }

    /**
     * Double.valueOf throws NumberFormatException on non-numeric text and NullPointerException on
     * null, so both coordinates must be decimal-degree strings.
     */
    public static Location createLocation(String latitude, String longitude) {
        Location location = new Location("SessionProvider");
        location.setLatitude(Double.valueOf(latitude));
        location.setLongitude(Double.valueOf(longitude));
        return location;
    }

    /**
     * A null contentEncoding reads the bytes as text, "gzip" decompresses them first, and any
     * other value is logged and read as plain text. Text is decoded with the platform default
     * charset. Returns null if reading fails, and the streams are closed on both paths.
     */
    public static String readStream(InputStream stream, String contentEncoding, boolean log) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        GZIPInputStream zipReader = null;
        String line;
        try {
            InputStreamReader isReader;
            if (contentEncoding == null) {
                isReader = new InputStreamReader(stream);
            } else {
                if (contentEncoding.contentEquals("gzip")) {
                    InputStream in = new BufferedInputStream(stream);
                    zipReader = new GZIPInputStream(in);
                    isReader = new InputStreamReader(zipReader);
                } else {
                    Log.e(ErrorReporter.getStepTag(), "Error! in readStream. Encoding unknown");
                    isReader = new InputStreamReader(stream);
                }
            }
            reader = new BufferedReader(isReader);
            // readLine drops line terminators and none are added back, so "a\nb" comes back as
            // "ab".
            while ((line = reader.readLine()) != null) {
                if (log) {
                    Log.d(ErrorReporter.getStepTag(), "lineee: " + line);
                }
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException e) {
            Log.e(ErrorReporter.getStepTag(), "Error! in readStream during read action", e);
            return null;
        } finally {
            try {
                if (zipReader != null) {
                    zipReader.close();
                }
                // Closing the reader also closes the streams it wraps, down to the caller's input
                // stream.
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(ErrorReporter.getStepTag(), "Error! in readStream during close action", e);
            }
        }
    }

    /**
     * Writes parameters as a UTF-8 url-encoded form body, joined with "&" in map iteration order,
     * e.g. {name="a b", ids[]=3} gives name=a+b&ids[]=3. The stream is closed on return, even when
     * parameters is null and nothing is written.
     */
    public static void writeFormBody(OutputStream stream, Map<String, String> parameters) throws IOException {
        if (parameters != null) {
            StringBuilder body = new StringBuilder();
            boolean isFirstElement = true;
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (isFirstElement) {
                    isFirstElement = false;
                } else {
                    body.append("&");
                }
                // Array-style keys are written as they are, without encoding
                if (entry.getKey().contains("[") && entry.getKey().contains("]")) {
                    body.append(entry.getKey()).append("=").append(entry.getValue());
                } else {
                    // URLEncoder turns spaces into "+" and "&" or "=" into percent escapes, so a
                    // value cannot split into extra fields.
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.write(body.toString());
            writer.flush();
            writer.close();
        }

        stream.close();
    }

    /**
     * Writes the file part first, named fieldName with content as raw bytes. Then comes one text
     * part per parameter, and last the closing boundary with its trailing "--". The boundary must
     * not occur inside content or any value. The stream is closed on return.
     */
    public static void writeMultipartBody(OutputStream stream, Map<String, String> parameters, String boundary, String fieldName, byte[] content) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(stream);
        // writeBytes keeps only the low byte of each char, so boundary, field names and keys must
        // be ASCII; only values are encoded to UTF-8.
        dataOut.writeBytes("--" + boundary + "\r\n");
        dataOut.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"sample2.png\"\r\n");
        dataOut.writeBytes("\r\n");
        dataOut.write(content);
        dataOut.writeBytes("\r\n");
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                dataOut.writeBytes("--" + boundary + "\r\n");
                dataOut.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n");
                dataOut.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n");
                dataOut.writeBytes("\r\n");
                dataOut.write((entry.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        dataOut.writeBytes("--" + boundary + "--\r\n");
        dataOut.flush();
        dataOut.close();
    }

    /**
     * getString throws when access_token or refresh_token is missing, so tokens are saved only
     * when both are present. Malformed JSON or any other exception is logged and gives false.
     */
    static boolean parseLogIn(SessionManager manager, String data) {
        boolean status = false;
        try {
            JSONObject objects = new JSONObject(data);
            String accessToken = objects.getString("access_token");
            String refreshToken = objects.getString("refresh_token");
            manager.saveTokens(accessToken, refreshToken);
            status = true;
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "parseLogIn error", e);
        }
        return status;
    }
}
