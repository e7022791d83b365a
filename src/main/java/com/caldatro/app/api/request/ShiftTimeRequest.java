/*
 * Shift-time request for an assignment and job, built from start and end times and an hours,
 * minutes and seconds duration. Integer.valueOf rejects text such as "1.5" or "".
 */
package com.caldatro.app.api.request;

import java.util.Calendar;

public class ShiftTimeRequest {

    public ShiftTimeRequest(String assignmentId, String jobId, Calendar startTime, Calendar endTime,
                            String hours, String minutes, String seconds) {
        // Fails early on missing times or non-numeric durations
        startTime.clone();
        endTime.clone();
        Integer.valueOf(hours);
        Integer.valueOf(minutes);
        Integer.valueOf(seconds);
    }
}
