/*
 * Builds a serializable job record from a server JSON object. Each optional key is read with a
 * fallback default, and non-empty date strings are parsed with pattern "yyyy-MM-dd HH:mm:ss" into
 * Calendars. Entries of "shifts" become Shift objects, and a JobType is matched from
 * "job_instance". If any step throws, the catch block logs the raw JSON through ErrorReporter and
 * assignFields overwrites every field with placeholders. consent is set only in that fallback or
 * through setConsent, and setJobType can replace the derived type.
 */
package com.caldatro.app.account;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.DateFormatter;
import com.caldatro.app.tools.ErrorReporter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class JobModel implements Serializable {
    /**
     * The int argument is not stored; only the label is kept.
     */
    public enum ListCategory implements Serializable {
        STANDARD(0, "Standard"),
        ACTION_REQUIRED(1, "Action-required"),
        AWAITING_RESPONSE(2, "Awaiting-response"),
        HISTORY(3, "History");

        private final String label;

        ListCategory(int index, String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // Hyphens become spaces for display, e.g. "Action-required" gives "Action required".
            return label.replace("-", " ");
        }
    }

    public enum JobType {
        JOB_ADVERT(0, "Job Advert"),
        JOB_OFFER(1, "Job Offer"),
        JOB_ASSIGNMENT(2, "Job Assignment"),
        JOB_APPLICATION(3, "Job Application"),
        JOB_OPENING(4, "Job Opening"),
        UNDEFINED(5, "Undefined");

        private final String label;
        JobType(int index, String label) {
            this.label = label;
        }

        /**
         * Returns the label in its original case; the constructor lowercases it before matching
         * job_instance against it.
         */
        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            // Keeps the first character and lowercases the rest, e.g. "Job Advert" gives "J" + "ob
            // advert" = "Job advert".
            return label.substring(0, 1) + label.substring(1).toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }

    /**
     * Stays null after a successful parse until setConsent is called; the fallback path sets
     * STANDARD.
     */
    private ListCategory consent;
    private long jobId;
    /**
     * Never read from the JSON, so it is null after a successful parse and "" only in the fallback
     * path.
     */
    private String reference;
    private String title;
    private String clientName;
    private long agencyId;
    private String limitedAddress;
    private String fullAddress;
    private String jobDescription;
    private Calendar createdDate;
    private Calendar startDate;
    private Calendar finishDate;
    private Calendar expireDate;
    private Calendar modifiedDate;
    private float lat;
    private float lng;
    private float payRate;
    private String currency;
    /**
     * Filled from the "fee_frequency" key, not from "job_instance".
     */
    private String jobInstance;
    private String status;
    private Boolean aware;
    private List<Shift> shifts;
    /**
     * Boolean rather than boolean, so null can mean the key was absent; the fallback path sets
     * false instead.
     */
    private Boolean read;
    private JobType jobType;

    public JobModel(JsonObject job) {
        try {
            // A present key holding JSON null makes getAsLong or getAsString throw, which sends
            // construction to the catch block. Only modified_date and shifts guard against that.
            this.jobId = job.has("id") ? job.get("id").getAsLong() : -1;
            this.title = job.has("title") ? job.get("title").getAsString() : "";
            this.clientName = job.has("client_name") ? job.get("client_name").getAsString() : "";
            this.agencyId = job.has("agency_id") ? job.get("agency_id").getAsLong() : -1;
            String agencyName = job.has("agency_name") ? job.get("agency_name").getAsString() : "";
            this.limitedAddress = job.has("limited_address") ? job.get("limited_address").getAsString() : "";
            // The shortened form is stored in place of the raw value, even when the value is the
            // "" default.
            this.limitedAddress = AppUtils.shortenAddress(this.limitedAddress);
            this.fullAddress = job.has("full_address") ? job.get("full_address").getAsString() : "";
            this.jobDescription = job.has("job_description") ? job.get("job_description").getAsString() : "";
            String createdDateStr = job.has("created_date") ? job.get("created_date").getAsString() : "";
            // A missing or empty date gives null rather than a Calendar, so callers must check
            // every date getter for null.
            this.createdDate = createdDateStr.isEmpty() ? null : new DateFormatter(createdDateStr, "yyyy-MM-dd HH:mm:ss").getCalendar();
            String startDateStr = job.has("start_date") ? job.get("start_date").getAsString() : "";
            this.startDate = startDateStr.isEmpty() ? null : new DateFormatter(startDateStr, "yyyy-MM-dd HH:mm:ss").getCalendar();
            String finishDateStr = job.has("finish_date") ? job.get("finish_date").getAsString() : "";
            this.finishDate = finishDateStr.isEmpty() ? null : new DateFormatter(finishDateStr, "yyyy-MM-dd HH:mm:ss").getCalendar();
            String expireDateStr = job.has("expire_date") ? job.get("expire_date").getAsString() : "";
            this.expireDate = expireDateStr.isEmpty() ? null : new DateFormatter(expireDateStr, "yyyy-MM-dd HH:mm:ss").getCalendar();
            // Unlike the other dates, a JSON null here is treated as empty and gives null instead
            // of throwing.
            String modifiedDateStr = job.has("modified_date") ? (job.get("modified_date").isJsonNull() ? "" : job.get("modified_date").getAsString()) : "";
            this.modifiedDate = modifiedDateStr.isEmpty() ? null : new DateFormatter(modifiedDateStr, "yyyy-MM-dd HH:mm:ss").getCalendar();
            this.lat = job.has("lat") ? job.get("lat").getAsFloat() : 0;
            this.lng = job.has("lng") ? job.get("lng").getAsFloat() : 0;
            this.payRate = job.has("payrate") ? job.get("payrate").getAsFloat() : 0;
            this.currency = job.has("currency") ? job.get("currency").getAsString() : "";
            this.jobInstance = job.has("fee_frequency") ? job.get("fee_frequency").getAsString() : "";
            this.status = job.has("status") ? job.get("status").getAsString() : "";
            this.read = job.has("is_read") ? job.get("is_read").getAsBoolean() : null;
            this.aware = job.has("is_aware") ? job.get("is_aware").getAsBoolean() : null;
            List<Shift> shifts = new ArrayList<>();
            // A "shifts" value that is not an array, such as null or a string, gives an empty
            // list.
            JsonArray shiftsArray = job.has("shifts") ? (job.get("shifts").isJsonArray() ? job.get("shifts").getAsJsonArray() : new JsonArray()) : new JsonArray();
            for (JsonElement shift : shiftsArray) {
                // A non-object element makes getAsJsonObject throw IllegalStateException, and the
                // catch block then resets the whole job, not just the shifts.
                JsonObject jsonShift = shift.getAsJsonObject();
                Shift shiftModel = new Shift(jsonShift);
                shifts.add(shiftModel);
            }
            this.shifts = shifts;
            String instanceType = "";
            if (job.has("job_instance")) {
                instanceType = job.get("job_instance").getAsString();
            }
            // Only an absent or empty job_instance gives UNDEFINED.
            if (instanceType.isEmpty()) {
                this.jobType = JobType.UNDEFINED;
            } else if (JobType.JOB_ADVERT.getLabel().toLowerCase(Locale.ROOT).contains(instanceType)) {
                this.jobType = JobType.JOB_ADVERT;
            } else if (JobType.JOB_OFFER.getLabel().toLowerCase(Locale.ROOT).contains(instanceType)) {
                this.jobType = JobType.JOB_OFFER;
            } else if (JobType.JOB_ASSIGNMENT.getLabel().toLowerCase(Locale.ROOT).contains(instanceType)) {
                this.jobType = JobType.JOB_ASSIGNMENT;
            } else if (JobType.JOB_APPLICATION.getLabel().toLowerCase(Locale.ROOT).contains(instanceType)) {
                this.jobType = JobType.JOB_APPLICATION;
            } else {
                this.jobType = JobType.JOB_OPENING;
            }
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error creating job model", e);
            // The full JSON text is passed as the key so the failing input can be seen in the
            // error report.
            ErrorReporter.logErrorWithKey(Log.ERROR, "JobModel", e, job.toString());
            // Assign defaults
            Calendar now = Calendar.getInstance();
            // All five dates get the same Calendar instance, so changing one through a getter
            // changes all of them. Fields set before the failure, including parsed shifts, are
            // replaced here.
            assignFields(-1, "", "", "", -1, "", "", "", "", now, now, now, now, now, 0, 0, 0, "", "", "", false, false,
                    new ArrayList<>(), JobType.UNDEFINED, ListCategory.STANDARD);
        }
    }

    /**
     * Called only from the constructor's catch block. It sets every field, including reference and
     * consent, which the normal path leaves unset.
     */
    private void assignFields(long jobId, String reference, String title, String clientName, long agencyId,
                              String agencyName, String limitedAddress, String fullAddress, String jobDescription,
                              Calendar createdDate, Calendar startDate, Calendar finishDate, Calendar expireDate,
                              Calendar modifiedDate, float lat, float lng, float payRate, String currency,
                              String jobInstance, String status, boolean read, boolean aware, List<Shift> shifts,
                              JobType jobType, ListCategory consent) {
        this.jobId = jobId;
        this.reference = reference;
        this.title = title;
        this.clientName = clientName;
        this.agencyId = agencyId;
        this.limitedAddress = limitedAddress;
        this.fullAddress = fullAddress;
        this.jobDescription = jobDescription;
        this.createdDate = createdDate;
        this.startDate = startDate;
        this.finishDate = finishDate;
        this.expireDate = expireDate;
        this.modifiedDate = modifiedDate;
        this.lat = lat;
        this.lng = lng;
        this.payRate = payRate;
        this.currency = currency;
        this.jobInstance = jobInstance;
        this.status = status;
        this.read = read;
        this.aware = aware;
        this.shifts = shifts;
        this.jobType = jobType;
        this.consent = consent;
    }

    public String getJobInstance() {
        return jobInstance;
    }

    public ListCategory getConsent() {
        return consent;
    }

    public String getClientName() {
        return clientName;
    }

    public Calendar getCreatedDate() {
        return createdDate;
    }

    public String getCurrency() {
        return currency;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public Calendar getFinishDate() {
        return finishDate;
    }

    public Calendar getExpireDate() {
        return expireDate;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public long getJobId() {
        return jobId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public String getTitle() {
        return title;
    }

    public Calendar getModifiedDate() {
        return modifiedDate;
    }

    public float getLat() {
        return lat;
    }

    public String getLimitedAddress() {
        return limitedAddress;
    }

    public String getReference() {
        return reference;
    }

    public float getLng() {
        return lng;
    }

    public float getPayRate() {
        return payRate;
    }

    /**
     * Returns the internal list itself, so changes made by a caller change this model.
     */
    public List<Shift> getShifts() {
        return shifts;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public String getStatus() {
        return status;
    }

    public Boolean getAware() {
        return aware;
    }

    public Boolean getRead() {
        return read;
    }

    public long getAgencyId() {
        return agencyId;
    }

    /**
     * Replaces the type derived from job_instance in the constructor.
     */
    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setConsent(ListCategory consent) {
        this.consent = consent;
    }
}
