/*
 * Builds a shift's start and finish Calendars from the JSON date strings in pattern "yyyy-MM-dd
 * HH:mm:ss". JobModel builds one Shift for each element of its "shifts" array.
 */
package com.caldatro.app.account;

import com.google.gson.JsonObject;
import com.caldatro.app.tools.DateFormatter;

import java.io.Serializable;
import java.util.Calendar;

public class Shift implements Serializable {

    private Calendar startDate;
    private Calendar finishDate;

    public Shift(JsonObject json) {
        // A non-numeric "id" makes Long.valueOf throw NumberFormatException. JobModel's
        // constructor catches it and resets the whole job to defaults.
        long id = json.has("id") ? Long.valueOf(json.get("id").getAsString()) : -1;
        String startDateString = json.has("start_date") ? json.get("start_date").getAsString() : "";
        // A missing date is not mapped to null here; the empty string goes to DateFormatter as it
        // is.
        this.startDate = new DateFormatter(startDateString, "yyyy-MM-dd HH:mm:ss").getCalendar();
        String finishDateString = json.has("finish_date") ? json.get("finish_date").getAsString() : "";
        this.finishDate = new DateFormatter(finishDateString, "yyyy-MM-dd HH:mm:ss").getCalendar();
        String repeatType = json.has("repeatType") ? (json.get("repeatType").isJsonNull() ? "" : json.get("repeatType").getAsString()) : "";
    }

    public Calendar getFinishDate() {
        return finishDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }
}
