/*
 * Clock event request for an assignment and job, built from text coordinates, clock and client
 * times, manual and offline flags, and a clock type string.
 */
package com.caldatro.app.api.request;

import java.util.Calendar;

public class ClockRequest {
    public enum ClockType {
        CHECKIN,
        CHECKOUT,
        NULL
    }

    public ClockRequest(String assignmentId, String jobId, String latitude, String longitude,
                        Calendar clockTime, Calendar clientTime, boolean manualEvent, boolean offlineEvent, String clockType) {
        // Fails early on missing times or clock type
        clockTime.clone();
        clientTime.clone();
        ClockType type;
        // The match is exact and case-sensitive, so "checkin" maps to NULL.
        if (clockType.contentEquals(ClockType.CHECKIN.name())) {
            type = ClockType.CHECKIN;
        } else if (clockType.contentEquals(ClockType.CHECKOUT.name())) {
            type = ClockType.CHECKOUT;
        } else {
            type = ClockType.NULL;
        }
    }
}
