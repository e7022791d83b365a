package com.caldatro.app.tools;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Static wrappers around Crashlytics. The class is not instantiable.
 */
public class ErrorReporter {
    private ErrorReporter() {
    }

    /**
     * Builds a "STEP::file::method::line" tag from the caller's stack frame,
     * skipping callers inside AppUtils.
     */
    public static String getStepTag() {
        String tag = "STEP";

        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // If no frame qualifies, the tag falls back to the first stack element.
        StackTraceElement caller = ste[0];
        StackTraceElement previous;

        // The frame right after an ErrorReporter frame is its caller. If that caller is in
        // AppUtils it is not taken, and the search continues to later ErrorReporter frames. An
        // example result is "STEP::JobAdapter::getInstanceMessage::120:\t".
        for (int i = 0; i < ste.length; i++) {
            if (ste[i].getClassName().equals(
                    ErrorReporter.class.getName())) {
                int index = i + 1;

                previous = ste[index];

                if (!previous.getClassName().equals(AppUtils.class.getName())) {
                    caller = ste[index];
                    break;
                }
            }
        }

        tag = tag + "::"
                + caller.getFileName().replace(".java", "")
                + "::" + caller.getMethodName() + "::"
                + caller.getLineNumber() + ":\t";

        return tag;
    }

    /**
     * Sets a custom key/value pair on the Crashlytics report.
     */
    public static void setCrashKey(String name, String value) {
        Crashlytics.setString(name, value);
    }

    public static void logException(Exception e) {
        Crashlytics.logException(e);
    }

    /**
     * Logs the exception message to Crashlytics at error priority
     * without recording the exception itself.
     */
    public static void logError(String tag, Exception e) {
        Crashlytics.log(Log.ERROR, tag, e.getMessage());
    }

    /**
     * Similar to {@link ErrorReporter#logError(String, Exception)} but
     * uses the given priority and also records the exception.
     */
    public static void logErrorWithLevel(int priority, String tag, Exception e) {
        Crashlytics.log(priority, tag, e.getMessage());
        logException(e);
    }

    /**
     * Similar to {@link ErrorReporter#logErrorWithLevel(int, String, Exception)} but
     * also sets the key to the given value.
     */
    public static void logErrorWithKey(int priority, String key, Exception e, String value) {
        // The key is used both as the log tag and as the crash key name.
        Crashlytics.log(priority, key, e.getMessage());
        logException(e);
        setCrashKey(key, value);
    }
}
