/*
 * Keeps the signed-in worker's state (profile fields, weekly availability, assignments,
 * timesheets, shifts, job postings and applications, server time), which it fills from JSON
 * responses. It also builds the numbered API requests. Each request method puts its arguments into
 * a string map and wraps it in an ApiRequestTask or HttpTask with a request number, plus an
 * optional byte body. The task goes through startRequest or startTask: it runs at once when the
 * network is up and nothing is suspended, is queued while suspended, and reports code 2 when
 * offline. Most parse methods build new lists and swap them in through setters only after the
 * whole response has parsed, so a failed parse leaves the previous data in place.
 * parseSentTimesheets instead appends to the list that requestPagedTimesheets resets on page 0.
 * parseWorkersRequest saves the profile JSON to preferences, and initialize replays it when the
 * object is constructed.
 */
package com.caldatro.app.api;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.caldatro.app.api.assignment.Assignment;
import com.caldatro.app.api.assignment.AssignmentDetails;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.api.assignment.MessageRecord;
import com.caldatro.app.api.assignment.TimeSheet;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP requests and response parsing for the worker API.
 * Subclasses can override <em>handleNotifications(ArrayList)</em> to process
 * the notifications parsed by <em>parseNotifications(String)</em>.
 */
public class WorkerApi extends JsonResponseParser
{
    /**
     * Profile name fields are set by parseUserInfo. The literal string "null" from the server is
     * stored as an empty string.
     */
    private String firstName;
    private String name;
    private String lastName;
    private String middleName;
    private String phone;
    private String email;
    private String address;
    private String locale;
    private String extraInfo;
    /**
     * Replaced as a whole by parseSchedule, so a reference taken from getSchedule earlier keeps
     * showing the old week.
     */
    private WeeklyAvailability schedule;
    /**
     * Assignment list built by modeForUrl and exposed through loadState.
     */
    private ArrayList<AssignmentInfo> jobs;
    /**
     * New, pending and sent timesheet lists are replaced by parseTimesheets. Sent timesheets are
     * also appended to by parseSentTimesheets.
     */
    private ArrayList<TimeSheet> newTimesheets;
    private ArrayList<AssignmentDetails> jobApplications;
    private ArrayList<Assignment> jobPostings;
    /**
     * Created once in initialize and then changed in place by parseAssignment, so the object
     * returned by getCurrentJob reflects later parses.
     */
    private AssignmentInfo currentJob;
    private ArrayList<TimeSheet> pendingTimesheets;
    private ArrayList<TimeSheet> sentTimesheets;
    private ArrayList<TimeSheet.Shift> shifts;
    /**
     * Stays null until parseAssignment has read "timeUTC", so getServerTime must not be called
     * before that.
     */
    private Calendar serverTime;
    private boolean initialPicture;
    private boolean enabled;
    /**
     * Starts as an empty string rather than null, so callers can test for "no profile yet" with
     * isEmpty.
     */
    private String userId = "";
    /**
     * Set with optLong and optString from the profile, so they are 0 or an empty string when the
     * server omits them.
     */
    private long agencyId;
    private String agencyName;
    private String countryCode;
    private String profileId;
    /**
     * Only changed through setWorkerAvailable. No parser in this class touches it.
     */
    private boolean workerAvailable;

    /**
     * The app serves agency workers only.
     */
    public enum AccountType {
        /**
         * getAccountType returns this constant whatever the parsed profile contains.
         */
        WORKER
    }

    private void initialize()
    {
        // Runs from the constructor after the superclass has set up the context and preferences,
        // which getContext and getPreferences below rely on.
        enabled = true;
        schedule = new WeeklyAvailability();
        jobs = new ArrayList<>();
        newTimesheets = new ArrayList<>();
        jobApplications = new ArrayList<>();
        jobPostings = new ArrayList<>();

        new ArrayList<>();
        new ArrayList<>();
        // The single current-assignment object. parseAssignment updates its fields later instead
        // of replacing it.
        currentJob = new AssignmentInfo(getContext());

        new ArrayList<>();

        //Initialize list of pending timesheets
        pendingTimesheets = new ArrayList<>();

        //Initialize list of sent timesheets
        sentTimesheets = new ArrayList<>();

        //Initialize list of shifts
        shifts = new ArrayList<>();

        // The profile kept by parseWorkersRequest restores the signed-in worker after a restart.
        String profile = getPreferences().getString("TB_API_SP_PROFILE", "");
        // An empty default means no stored profile. Otherwise the stored JSON is parsed again. On
        // success it is written back unchanged, and on failure the fields stay partly set.
        if (!profile.isEmpty()) {
            parseWorkersRequest(profile);
        }
    }

    /**
     * Gets the first name of the worker.
     * @return first name of the worker.
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Gets the full name of the worker.
     * @return full name of the worker.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the last name of the worker.
     * @return last name of the worker.
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Gets the mid name of the worker.
     * @return middle name of the worker.
     */
    public String getMiddleName() {
        return middleName;
    }

    /**
     * Gets the phone of the worker.
     * @return phone of the worker.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Gets the locale of the worker.
     * @return locale of the worker.
     */
    public String getLocale() {
        return locale;
    }

    /**
     * Holds the profile's "username" value as read by parseWorkersRequest.
     */
    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * Empty until a profile has been parsed; MainActivity opens only for a known worker.
     */
    public String getUserId() { return userId; }

    /**
     * Returns 0 when the stored profile had no agencyId.
     */
    public long getAgencyId() { return agencyId; }

    public String getAgencyName() { return agencyName; }

    public String getCountryCode() { return countryCode; }

    public String getProfileId() { return profileId; }

    /**
     * Does not depend on any parsed data.
     */
    public AccountType getAccountType() { return AccountType.WORKER; }

    public boolean isWorkerAvailable() { return workerAvailable; }

    /**
     * Not persisted. After a restart the value is false until set again.
     */
    public void setWorkerAvailable(boolean workerAvailable) { this.workerAvailable = workerAvailable; }

    /**
     * Returns the live list. A later parseTimesheetProfile swaps in a new list instead of changing
     * this one.
     */
    public List<TimeSheet.Shift> getShifts(){return shifts;}

    public boolean isInitialPicture() {
        // Read from the profile's "initial_pic" boolean by parseInitialPicture.
        return initialPicture;
    }

    /**
     * Gets the enabled flag.
     * @return enabled flag.
     */
    public boolean isEnabled() {
        // Set to true in initialize and changed only through setEnabled.
        return enabled;
    }

    public Assignment getJobPosting(int position) {
        // With an empty list, position is ignored and a new blank Assignment is returned.
        // Otherwise an out-of-range position makes ArrayList.get throw IndexOutOfBoundsException.
        Assignment job = jobPostings.isEmpty() ? new Assignment(getContext()) : jobPostings.get(position);
        return job;
    }

    public AssignmentDetails getJobApplication(int position) throws Exception {
        // Empty list: returns a blank placeholder whatever the position. With three entries,
        // positions 0 to 2 are returned and 3 or -1 throw "Invalid index".
        if (jobApplications.isEmpty()) {
            return new AssignmentDetails(getContext());
        }
        if (position < 0 || position >= jobApplications.size()) {
            throw new Exception("Invalid index");
        }
        return jobApplications.get(position);
    }

    public TimeSheet findSentTimesheet(long id) {
        // Returns null when no sent timesheet has this reference id.
        return findTimesheetById(sentTimesheets, id);
    }

    /**
     * Parses the current assignment from the JSON response of the server.
     *
     * @param xml               The JSON from the server that is going to get parsed.
     * @throws JSONException    Throws an exception if it can't parse the response.
     */
    protected void parseAssignment(String xml) throws JSONException, ParseException
    {
        // The response must be a JSON array. Only its first element is read, and an empty array
        // throws before serverTime is updated.
        JSONArray response = new JSONArray(xml);

        JSONObject item = response.getJSONObject(0);
        // The presence of "ID" decides whether an assignment is active. Without it, only the
        // action is reset, and the other fields of currentJob keep the values from the previous
        // parse.
        if (item.has("ID")) {
            AssignmentInfo currentJob = this.currentJob;
            // Fields are stored with these setters as they stand. The ID goes into title, Title
            // into subtitle, Company into notes, status into code, PayRate into tag and Currency
            // into phone.
            currentJob.setTitle(item.getString("ID"));
            currentJob.setStartTime(ApiUtils.parseUtcCalendar(item.getString("FullStartUTC")));
            currentJob.setEndTime(ApiUtils.parseUtcCalendar(item.getString("FullEndUTC")));
            currentJob.setSubtitle(item.getString("Title"));
            currentJob.setDescription(item.getString("Description"));
            currentJob.setLocation(ApiUtils.createLocation(item.getString("Lat"),item.getString("Lng")));
            currentJob.setAddress(item.getString("Address"));
            currentJob.setNotes(item.getString("Company"));
            currentJob.setCode(item.getString("status"));
            // PayRate and Currency are read together, so a response with PayRate but no Currency
            // throws JSONException here.
            if(item.has("PayRate")) {
                currentJob.setTag(item.getString("PayRate"));
                currentJob.setPhone(item.getString("Currency"));
            }
            currentJob.setAction(item.getString("action"));
            // "lastCheck" is read only for NO_ACTION. For any other action, setClockTime is not
            // called on this parse.
            if(currentJob.getAction().contentEquals("NO_ACTION")) {
                currentJob.setClockTime(ApiUtils.parseUtcCalendar(item.getString("lastCheck")));
            }
            // Each flag is true only for the exact string "1". Any other value, including "true",
            // gives false.
            currentJob.setStarted(item.getString("requiredPictureCheckIn").contentEquals("1"));
            currentJob.setFinished(item.getString("requiredPictureCheckOut").contentEquals("1"));
            currentJob.setCanceled(item.getString("timeCaptureEnabled").equals("1"));
        } else {
            // A response without an assignment still needs "timeUTC", read below. Otherwise the
            // parse fails after the action was already set.
            this.currentJob.setAction("NO_ACTION");
        }
        // Read in both branches. The clone keeps the stored field a separate Calendar from the one
        // the parser returned.
        this.serverTime = (Calendar)ApiUtils.parseUtcCalendar(item.getString("timeUTC")).clone();
    }

    /**
     * Gets the bundle result from processing a JSON response. It is
     * used when the response contains a simple result with a success flag and
     * a simple string as a message for the result.
     *
     * @param json              The json formatted content to parse.
     *
     * @return Gets the bundle with the result of processing the
     *         response.
     *
     * @throws JSONException    Throws an exception when it can't parse the response.
     */
    protected Bundle parseResultBundle(String json) throws JSONException {
        // Success means "code" equals "200". On success the whole JSON text is returned as the
        // response, and otherwise the server's "message" is returned.
        Bundle bundleResult = new Bundle();

        JSONObject response = new JSONObject(json);
        boolean success = response.getString("code").contentEquals("200");
        bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", success);
        bundleResult.putString("HTTP_ACTION_BUNDLE_RESPONSE",
                success ? json : response.getString("message"));
        return bundleResult;
    }

    protected void parseTimesheets(String response) throws JSONException {
        // "results" is read as a string and parsed again as an object, so each step can fail with
        // JSONException.
        String results = new JSONObject(response).getString("results");
        JSONObject item = new JSONObject(results);
        ArrayList<TimeSheet> newTimesheets = new ArrayList<>();
        ArrayList<TimeSheet> pendingTimesheets = new ArrayList<>();
        ArrayList<TimeSheet> sentTimesheets = new ArrayList<>();
        // An empty results object yields three empty lists. A non-empty one must contain both
        // "newTimesheet" and "pendingTimesheet" arrays.
        if (item.length() > 0) {
            JSONArray newTimesheetArray = item.getJSONArray("newTimesheet");
            for (int i = 0; i < newTimesheetArray.length(); ++i) {
                JSONObject object = newTimesheetArray.getJSONObject(i);
                // Approval by signature defaults to true. It is false only when the key exists
                // with a value other than "1".
                boolean isAprovedBySignature = !object.has("approveBySignature") || (object.has("approveBySignature") && object.getString("approveBySignature").contentEquals("1"));
                // Any total whose text contains "null" becomes 0.0. Other non-numeric text makes
                // Double.valueOf throw NumberFormatException, which is not a JSONException.
                // Currency and payrate become null when absent. Each timesheet starts with an
                // empty shift list.
                TimeSheet newTimesheet = new TimeSheet(getContext(),
                        object.getString("timesheetID"),
                        object.getString("agencyID"),
                        object.getString("assignmentName"),
                        object.getString("clientName"),
                        object.has("currency") ? object.getString("currency"): null,
                        object.has("payrate") ? object.getString("payrate"): null,
                        object.getString("workerName"),
                        ApiUtils.parseDate(object.getString("date")),
                        null,
                        object.getString("totalHours").contains("null") ? 0.0 : Double.valueOf(object.getString("totalHours")),
                        object.getString("totalHoursBreak").contains("null") ? 0.0 : Double.valueOf(object.getString("totalHoursBreak")),
                        object.getString("totalHoursWorked").contains("null") ? 0.0 : Double.valueOf(object.getString("totalHoursWorked")),
                        object.getString("editable").contentEquals("1"),
                        object.getString("clientApproved").contentEquals("1"),
                        isAprovedBySignature,
                        new ArrayList<TimeSheet.Shift>());
                newTimesheets.add(newTimesheet);
            }
            JSONArray pendingTimesheetArray = item.getJSONArray("pendingTimesheet");
            for (int i = 0; i < pendingTimesheetArray.length(); ++i) {
                JSONObject object = pendingTimesheetArray.getJSONObject(i);
                boolean isAprovedBySignature = !object.has("approveBySignature") || (object.has("approveBySignature") && object.getString("approveBySignature").contentEquals("1"));

                TimeSheet pendingTimesheet = new TimeSheet(getContext(),
                        object.getString("timesheetID"),
                        object.getString("agencyID"),
                        object.getString("assignmentName"),
                        object.getString("clientName"),
                        object.has("currency")? object.getString("currency"):null,
                        object.has("payrate")? object.getString("payrate"):null,
                        object.getString("workerName"),
                        ApiUtils.parseDate(object.getString("date")),
                        null,
                        object.getString("totalHours").contains("null") ? 0.0 : Double.valueOf(object.getString("totalHours")),
                        object.getString("totalHoursBreak").contains("null") ? 0.0: Double.valueOf(object.getString("totalHoursBreak")),
                        object.getString("totalHoursWorked").contains("null") ? 0.0: Double.valueOf(object.getString("totalHoursWorked")),
                        object.getString("editable").contentEquals("1"),
                        object.getString("clientApproved").contentEquals("1"),
                        isAprovedBySignature,
                        new ArrayList<TimeSheet.Shift>());
                pendingTimesheets.add(pendingTimesheet);
            }
        }
        // The lists are swapped in only after every entry has parsed, so an exception leaves the
        // previous lists in place.
        setNewTimesheets(newTimesheets);
        setPendingTimesheets(pendingTimesheets);
        // Sent timesheets are cleared here. They are refilled page by page through
        // parseSentTimesheets.
        setSentTimesheets(sentTimesheets);
    }

    protected void parseTimesheetProfile(String response) throws JSONException{
        // "results" must be a JSON array. Only the "shifts" array of its first element is used.
        String results = new JSONObject(response).getString("results");
        ArrayList<TimeSheet.Shift> shifts = new ArrayList<>();

        // An empty results array produces an empty list, which still replaces the current shifts.
        if(new JSONArray(results).length() > 0){//Make sure it has content
            JSONArray shiftsArray = new JSONArray(results).getJSONObject(0).getJSONArray("shifts");
            for (int i = 0; i < shiftsArray.length(); i++) {
                JSONObject shift = shiftsArray.getJSONObject(i);
                // Each entry of "statusShifts" becomes one Break with its own shiftID, check-in,
                // check-out and status, attached to the enclosing shift.
                JSONArray statusArray = shift.getJSONArray("statusShifts");
                ArrayList<TimeSheet.Break> breaks = new ArrayList<>();
                for(int j = 0; j < statusArray.length(); j++){
                    JSONObject statusShift = statusArray.getJSONObject(j);
                    TimeSheet.Break breakShift = new TimeSheet.Break(
                            statusShift.getString("shiftID"),
                            ApiUtils.parseDate(statusShift.getString("checkIn")),
                            ApiUtils.parseDate(statusShift.getString("checkOut")),
                            statusShift.getString("status"));
                    breaks.add(breakShift);
                }
                TimeSheet.Shift newShift = new TimeSheet.Shift(
                        getContext(),
                        shift.getString("shiftID"),
                        ApiUtils.parseDate(shift.getString("checkIn")),
                        ApiUtils.parseDate(shift.getString("checkOut")),
                        breaks);
                shifts.add(newShift);
            }
        }
        // Replaces the shift list only after all shifts and breaks have parsed.
        setShifts(shifts);
    }

    protected Bundle parseErrorBundle(String json) throws JSONException {
        Bundle bundleResult = new Bundle();

        JSONObject infoObj = new JSONObject(json);
        // "Success" here means the server sent a non-empty errorData string inside "results". A
        // missing "results" object or "errorData" key throws instead.
        boolean success = !infoObj.getJSONObject("results").getString("errorData").isEmpty();
        bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", success);
        // On success the response text is the literal "errorData" followed directly by the raw
        // JSON, with no separator. For an empty errorData it is the raw JSON alone.
        bundleResult.putString("HTTP_ACTION_BUNDLE_RESPONSE",
                success ? "errorData" + json : json);
        return bundleResult;
    }

    public List<AssignmentInfo> loadState() {
        // Returns the live list last built by modeForUrl. It is empty until that runs.
        return jobs;
    }

    public List<TimeSheet> getNewTimesheets(){return newTimesheets;}

    public List<AssignmentDetails> getJobApplications() {
        return jobApplications;
    }

    public List<Assignment> getJobPostings() {
        return jobPostings;
    }

    public WeeklyAvailability getSchedule() {
        return schedule;
    }

    public AssignmentInfo getCurrentJob() {
        return currentJob;
    }

    /**
     * Both getters return the live lists. parseTimesheets replaces them, and
     * requestPagedTimesheets replaces the sent list on page 0.
     */
    public List<TimeSheet> getPendingTimesheets() { return pendingTimesheets; }
    public List<TimeSheet> getSentTimesheets() { return sentTimesheets; }

    public Calendar getServerTime() {
        // Returns a copy, so callers can change it without moving the stored server time.
        // serverTime must first have been set by parseAssignment.
        return (Calendar)serverTime.clone();
    }

    public String getAddress() {
        return address;
    }

    public String getEmail() {
        return email;
    }

    public TimeSheet findNewTimesheet(long id) {
        // Searches the new and pending lists in the same way and returns null when nothing
        // matches.
        return findTimesheetById(newTimesheets, id);
    }
    public TimeSheet findPendingTimesheet(long id) {
        return findTimesheetById(pendingTimesheets, id);
    }

    private TimeSheet findTimesheetById(ArrayList<TimeSheet> timesheetArray, long id) {
        // Linear scan returning the first match. Each reference id is parsed with Long.valueOf, so
        // id 42 matches "42", and a non-numeric reference id throws NumberFormatException.
        for(TimeSheet timesheet: timesheetArray){
            if(id == Long.valueOf(timesheet.getTimesheetRefId())){
                return timesheet;
            }
        }
        return null;
    }

    /**
     * Creates an <em>ApiRequestTask</em> with parameters <em>req=20</em>
     * and tries to do the http request for it.
     *
     * @param callback          Callback to invoke after the request is performed.
     * @return the http request task.
     */
    public ApiRequestTask requestCode20(ResultCallback callback) {
        // Request 20 carries no parameters and no body. The task is returned even when it was
        // queued or the network was down.
        ApiRequestTask task = new ApiRequestTask(this, 20, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /**
     * Parses the user profile information.
     */
    protected boolean parseUserInfo(String json){
        try {
            // Any missing key stops the parse and returns false. Fields set before the failing key
            // keep their new values.
            JSONObject response = new JSONObject(json);
            //Get first, middle and last names
            setName(response.getString("name"));
            String firstName = response.getString("firstName");
            String middleName = response.getString("middleName");
            String lastName = response.getString("lastName");
            // The server sends absent name parts as the string "null". They are stored as empty
            // strings, which requestProfileUpdate mirrors when sending.
            setFirstName(firstName.contentEquals("null") ? "": firstName);
            setMiddleName(middleName.contentEquals("null") ? "":middleName);
            setLastName(lastName.contentEquals("null") ? "":lastName);
            setAddress(response.getString("address"));
            setPhone(response.getString("phone"));
            // Email and locale come from the nested "usernumber" object rather than from the top
            // level.
            setEmail(response.getJSONObject("usernumber").getString("email"));
            setLocale(response.getJSONObject("usernumber").getString("locale"));
        }catch(Exception e){
            Log.e(ErrorReporter.getStepTag(), "parseUserInfo error", e);
            return false;
        }
        return true;
    }

    /**
     * Parses the worker's profile from api/workers/req: the user information above, the initial
     * picture flag and the account fields. A parsed profile is kept under TB_API_SP_PROFILE, which
     * logging out clears with the other preferences.
     */
    protected boolean parseWorkersRequest(String json) {
        try {
            // Reads the account fields first, then the picture flag, then the user information.
            // Only when all succeed is the JSON stored.
            JSONObject response = new JSONObject(json);
            // "id" and "username" are required, while the agency, country and profile fields fall
            // back to 0 or an empty string.
            userId = response.getString("id");
            extraInfo = response.getString("username");
            agencyId = response.optLong("agencyId");
            agencyName = response.optString("agencyName");
            countryCode = response.optString("countryCode");
            profileId = response.optString("profileId");
            // "initial_pic" is required. Its absence throws, and the method returns false with
            // userId and the account fields already updated.
            parseInitialPicture(json);
        } catch (JSONException e) {
            Log.e(ErrorReporter.getStepTag(), "parseWorkersRequest error", e);
            return false;
        }
        // parseUserInfo catches its own errors, so its result is checked separately from the
        // JSONException path above.
        if (!parseUserInfo(json)) {
            return false;
        }
        // Saved only after a complete parse, so initialize never replays a profile that failed
        // here. apply writes asynchronously.
        getPreferences().edit().putString("TB_API_SP_PROFILE", json).apply();
        return true;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public WorkerApi(Context context, String XmlResource) {
        // Defaults to the non-sandbox setting.
        this(context, XmlResource, false);
    }

    public WorkerApi(Context context, String XmlResource, boolean sandbox) {
        super(context, XmlResource, sandbox);
        // Must follow the superclass constructor, because initialize uses getContext and
        // getPreferences, and restoring a stored profile parses it at this point.
        initialize();
    }

    /**
     * Schedules a http task to request a date range.
     *
     * @param startDate The start date for the http request
     * @param endDate The end date for the http request
     */
    public HttpTask requestDateRange(Date startDate, Date endDate, ResultCallback callback) {
        // Request 5 is sent as an HttpTask through startTask, unlike the ApiRequestTask-based
        // requests. Null dates are simply left out of the parameters.
        HashMap<String, String> params = new HashMap<>();
        // Formats in UTC with a literal Z suffix. The formatter is created per call, so no
        // SimpleDateFormat instance is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (startDate != null) {
            params.put("start", dateFormat.format(startDate));
        }
        if (endDate != null) {
            params.put("end", dateFormat.format(endDate));
        }
        HttpTask task = new HttpTask(this, 5, params, callback);
        startTask(task, callback);
        return task;
    }

    /**
     * Creates an <em>ApiRequestTask</em> with parameters <em>req=27</em>
     * and tries to do the http request for it.
     *
     * @param callback          Callback to invoke after the request is performed.
     * @return the http request task.
     */
    public ApiRequestTask requestCode27(ResultCallback callback) {
        ApiRequestTask task = new ApiRequestTask(this, 27, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /**
     * Schedules a http task to request the available until date.
     *
     * @param availableUntil the date value to be requested, or null to send no parameters.
     * @return the http request task.
     */
    public ApiRequestTask requestAvailableUntil(String availableUntil, ResultCallback callback)
    {
        // A null date sends request 31 with a null parameter map rather than an empty one.
        HashMap<String, String> params = null;
        if (availableUntil != null) {
            params = new HashMap<>();
            params.put("availableUntil", availableUntil);
        }
        ApiRequestTask task = new ApiRequestTask(this, 31, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /**
     * Parses the worker's weekly availability and stores it into the internal attribute <em>schedule</em>.
     *
     * @param response the JSON response to parse.
     */
    protected void parseSchedule(String response) throws Exception {
        // The new schedule is built locally and assigned only at the end, so an exception keeps
        // the previous schedule.
        WeeklyAvailability schedule = new WeeklyAvailability();

        JSONObject jsonResults = new JSONObject(response).getJSONObject("data");
        // When "results" is absent, an empty schedule still goes through mergeAdjacentSlots and
        // replaces the current one.
        JSONObject results = jsonResults.optJSONObject("results");
        if (results != null) {

            schedule.setTimeZone(results.has("timezone") ?
                    TimeZone.getTimeZone(results.getString("timezone")) :
                    Calendar.getInstance().getTimeZone());

            // Get base date for performing the whole operation
            if (results.has("sourceDate")) {
                // Without "sourceDate", the schedule's own custom calendar is used as the base
                // date.
                schedule.setCustomCalendar(ApiUtils.parseUtcIsoCalendar(results.getString("sourceDate")));
            }
            Calendar sunday = schedule.getCustomCalendar();
            // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. A Wednesday (4) goes back 3 days to
            // the Sunday of that week, and a Sunday stays put.
            sunday.add(Calendar.DAY_OF_YEAR, -(sunday.get(Calendar.DAY_OF_WEEK) - 1)); // Get Sunday

            Calendar lastWeek = (Calendar)sunday.clone();
            // Subtracting the current hour, minute and second moves, for example, 14:35:20 back to
            // 00:00:00. Milliseconds are left as they were.
            lastWeek.add(Calendar.HOUR_OF_DAY, -lastWeek.get(Calendar.HOUR_OF_DAY)); // Set time to 00:00:00
            lastWeek.add(Calendar.MINUTE, -lastWeek.get(Calendar.MINUTE));
            lastWeek.add(Calendar.SECOND, -lastWeek.get(Calendar.SECOND));

            // In case that the timezone has negative offset
            if (lastWeek.get(Calendar.ZONE_OFFSET) < 0) {
                // ZONE_OFFSET is negative here, so adding it moves the time earlier. With an
                // offset of minus five hours, lastWeek moves five hours back.
                lastWeek.add(Calendar.MILLISECOND, lastWeek.get(Calendar.ZONE_OFFSET)); // Substract the Zone Offset
            }

            Calendar nextWeek = (Calendar)sunday.clone();
            nextWeek.add(Calendar.DAY_OF_YEAR, 7); // Set to next Sunday
            // Adding 23 minus the current hour (and likewise for minutes and seconds) sets the
            // time to 23:59:59. For example, 10:00:00 gains 13 hours, 59 minutes and 59 seconds.
            nextWeek.add(Calendar.HOUR_OF_DAY, 23 - nextWeek.get(Calendar.HOUR_OF_DAY)); // Set time to 23:59:59
            nextWeek.add(Calendar.MINUTE, 59 - nextWeek.get(Calendar.MINUTE));
            nextWeek.add(Calendar.SECOND, 59 - nextWeek.get(Calendar.SECOND));

            // Shift a week when the DST offset changes within the week
            if (lastWeek.get(Calendar.DST_OFFSET) != nextWeek.get(Calendar.DST_OFFSET)) {

                // lastWeek and nextWeek serve only this DST check. If the base date has the same
                // DST offset as the week's start, the week moves back seven days, otherwise
                // forward seven.
                sunday.add(Calendar.DAY_OF_YEAR, schedule.getCustomCalendar().get(Calendar.DST_OFFSET) == lastWeek.get(Calendar.DST_OFFSET) ? -7 : 7);
            }

            //Make up the days for the week.
            Calendar date = (Calendar)sunday.clone();
            // Days 1 to 7 are seeded from Sunday through Saturday with empty slot lists before any
            // pattern slots are added.
            logDebug(ErrorReporter.getStepTag(), "First sunday before Modified: " + date.toString());
            for (int i = 1; i <= 7; ++i) {
                schedule.setDay(i, date, new ArrayList<>());
                date.add(Calendar.DAY_OF_YEAR, 1);
            }

            JSONObject pattern = null;
            boolean allDatesFound = true;
            try {
                pattern = results.getJSONObject("repeatPattern");
            }catch(JSONException e){
                // Whole-day slots for every day of the week
                pattern = new JSONObject("{\"sunday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"monday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"tuesday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"wednesday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"thursday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"friday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}],\"saturday\":[{\"start\":\"00:00:00\",\"end\":\"23:59:59\"}]}");
                // false is passed to every addSlotsFromJson call below, marking that the slots
                // came from this whole-day fallback.
                allDatesFound = false;
                Log.e(ErrorReporter.getStepTag(), "Empty repeat pattern");
            }

            // Each weekday key is optional. Its date is Sunday plus 0 to 6 days, and the matching
            // Calendar day constant goes with it.
            if (pattern.has("sunday")) {
                JSONArray week = pattern.getJSONArray("sunday");
                schedule.addSlotsFromJson(Calendar.SUNDAY, sunday, week, allDatesFound);
            }

            if (pattern.has("monday")) {
                JSONArray week = pattern.getJSONArray("monday");
                Calendar monday = (Calendar)sunday.clone();
                monday.add(Calendar.DAY_OF_YEAR, 1);
                schedule.addSlotsFromJson(Calendar.MONDAY, monday, week, allDatesFound);
            }

            if (pattern.has("tuesday")) {
                JSONArray week = pattern.getJSONArray("tuesday");
                Calendar tuesday = (Calendar)sunday.clone();
                tuesday.add(Calendar.DAY_OF_YEAR, 2);
                schedule.addSlotsFromJson(Calendar.TUESDAY, tuesday, week, allDatesFound);
            }

            if (pattern.has("wednesday")) {
                JSONArray week = pattern.getJSONArray("wednesday");
                Calendar wednesday = (Calendar)sunday.clone();
                wednesday.add(Calendar.DAY_OF_YEAR, 3);
                schedule.addSlotsFromJson(Calendar.WEDNESDAY, wednesday, week, allDatesFound);
            }

            if (pattern.has("thursday")) {
                JSONArray week = pattern.getJSONArray("thursday");
                Calendar thursday = (Calendar)sunday.clone();
                thursday.add(Calendar.DAY_OF_YEAR, 4);
                schedule.addSlotsFromJson(Calendar.THURSDAY, thursday, week, allDatesFound);
            }

            if (pattern.has("friday")) {
                JSONArray week = pattern.getJSONArray("friday");
                Calendar friday = (Calendar)sunday.clone();
                friday.add(Calendar.DAY_OF_YEAR, 5);
                schedule.addSlotsFromJson(Calendar.FRIDAY, friday, week, allDatesFound);
            }

            if (pattern.has("saturday")) {
                // This local array holds the Saturday pattern, not the results-level "exceptions"
                // read further down.
                JSONArray exceptions = pattern.getJSONArray("saturday");
                Calendar saturday = (Calendar)sunday.clone();
                saturday.add(Calendar.DAY_OF_YEAR, 6);
                schedule.addSlotsFromJson(Calendar.SATURDAY, saturday, exceptions, allDatesFound);
            }


            // Exceptions are loaded after all weekday patterns have been added.
            if (results.has("exceptions")) {
                JSONArray exceptions = results.getJSONArray("exceptions");
                schedule.loadFromJson(exceptions);
            }
        }
        // Runs whether or not "results" was present, just before the new schedule replaces the old
        // one.
        schedule.mergeAdjacentSlots();
        this.schedule = schedule;
    }

        /* Parse a response from jobs application. */
    protected Bundle parseJobsResponse(String json) {
        Bundle bundleResult = new Bundle();
        try {
            JSONObject response = new JSONObject(json);
            // "code" must be an integer. 200 gives success with no response text. 400 gives
            // failure with the server message. Any other code gives failure with an empty
            // response.
            int code = response.getInt("code");
            switch (code) {
                case 200: {
                    bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
                    break;
                }
                case 400: {
                    bundleResult.putString("HTTP_ACTION_BUNDLE_RESPONSE", response.getString("message"));
                    bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", false);
                    break;
                }
                default: {
                    bundleResult.putString("HTTP_ACTION_BUNDLE_RESPONSE", "");
                    bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", false);
                }
            }
        } catch (Exception e) {
            // On any error the bundle is returned empty. A caller reading the success flag with
            // Bundle.getBoolean gets its default of false.
            Log.e(ErrorReporter.getStepTag(), "parseJobsApplication error", e);
        }

        return bundleResult;
    }

    /* Parse a response from job applications. */
    protected void parseJobApplications(String json) throws JSONException {
        // "results" is read as a string and parsed as an array. A failing entry throws before
        // setJobApplications, so the previous list stays.
        String results = new JSONObject(json).getString("results");
        JSONArray response = new JSONArray(results);
        ArrayList<AssignmentDetails> jobs = new ArrayList<>();
        for (int i = 0; i < response.length(); ++i) {
            JSONObject object = response.getJSONObject(i);
            // "shifts" is optional and defaults to an empty string. payrate must be numeric and
            // weeks an integer, or JSONException is thrown.
            AssignmentDetails newJob = new AssignmentDetails(getContext(),
                    /*status*/object.getString("status"),
                    /*address*/object.getString("limitedAddress"),
                    /*title*/object.getString("title"),
                    /*payrate:*/object.getDouble("payrate"),
                    /*currency:*/object.getString("currency"),
                    /*location*/ApiUtils.createLocation(object.getString("lat"), object.getString("lng")),

                    /*description*/object.getString("description"),
                    /*weeks*/object.getInt("weeks"),
                    /*shiftsString*/object.getString("schedule"),
                    /*shiftsJson*/object.has("shifts") ? object.getString("shifts") : "");

            jobs.add(newJob);
        }
        setJobApplications(jobs);
    }

    protected void parseShiftList(String json) throws JSONException {
        // Same layout as parseJobApplications, but each posting also needs an "id", and "shifts"
        // is required here.
        String results = new JSONObject(json).getString("results");
        JSONArray response = new JSONArray(results);
        ArrayList<Assignment> jobs = new ArrayList<>();
        for (int i = 0; i < response.length(); ++i) {
            JSONObject object = response.getJSONObject(i);
            // - Job Post
            Assignment newJobPosting = new Assignment(getContext(),
            /*id:*/object.getString("id"),
            /*title*/object.getString("title"),
            /*address*/object.getString("limitedAddress"),
            /*payrate:*/object.getDouble("payrate"),
            /*currency*/object.getString("currency"),
            /*location*/ApiUtils.createLocation(object.getString("lat"), object.getString("lng")),
            /*description*/object.getString("description"),
            /*weeks*/object.getInt("weeks"),
            /*shiftsString*/object.getString("schedule"),
                                            /*shifts*/object.getString("shifts"));
            jobs.add(newJobPosting);
        }
        // Replaces the postings only after every entry has parsed.
        setJobPostings(jobs);
    }

    protected void parseInitialPicture(String json) throws JSONException {
        // org.json's getBoolean accepts either a boolean or the strings "true" and "false".
        // Anything else, or a missing key, throws.
        this.initialPicture = new JSONObject(json).getBoolean("initial_pic");
    }

    /* Parse the list of notifications and pass them to handleNotifications(). */
    protected void parseNotifications(String json) throws JSONException {
        // Expects a top-level JSON array. "status" is optional and defaults to an empty string,
        // while "read" must be an integer.
        ArrayList<MessageRecord> messages = new ArrayList<>();

        JSONArray records = new JSONArray(json);
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.getJSONObject(i);
            //Status
            String status = item.has("status") ? item.getString("status") : "";

            MessageRecord record =
                    new MessageRecord(item.getString("id"), item.getString("type"),
                            item.getString("message"), ApiUtils.parseDate(item.getString("time")),
                            item.getString("senderName"), item.getString("senderID"),
                            item.getString("agency"), status, item.getInt("read"));
            messages.add(record);
        }
        // Called only after every record has parsed, and called even when the array is empty, with
        // an empty list. A failure means no messages are delivered.
        handleNotifications(messages);
    }

    /**
     * Does nothing here. Subclasses override it to receive each parsed batch.
     */
    protected void handleNotifications(ArrayList<MessageRecord> messages) {
    }

    /*
     * Parse the sent timesheets response and append them to the sent timesheets.
     */
    protected void parseSentTimesheets(SessionManager manager, String response) throws JSONException {
        // Uses the context of the given SessionManager rather than this object's own. Field
        // handling matches parseTimesheets, including the "null" totals and the default for
        // approval by signature.
        String results = new JSONObject(response).getString("results");
        JSONObject item = new JSONObject(results);
        ArrayList<TimeSheet> sentTimesheets = new ArrayList<>();
        // An empty results object adds nothing. Otherwise "sentTimesheet" must be present.
        if (item.length() > 0) {
            JSONArray sentTimesheetArray = item.getJSONArray("sentTimesheet");
            for (int i = 0; i < sentTimesheetArray.length(); ++i) {
                JSONObject object = sentTimesheetArray.getJSONObject(i);
                boolean isAprovedBySignature = !object.has("approveBySignature") || (object.has("approveBySignature") && object.getString("approveBySignature").contentEquals("1"));
                TimeSheet newTimesheet = new TimeSheet(manager.getContext(),
                object.getString("timesheetID"),
                object.getString("agencyID"),
                object.getString("assignmentName"),
                object.getString("clientName"),
                                            object.has("currency") ? object.getString("currency"): null,
                                            object.has("payrate")? object.getString("payrate"): null,
                                            object.getString("workerName"),
                ApiUtils.parseDate(object.getString("date")),
                null,
                object.getString("totalHours").contains("null") ? 0.0 : Double.valueOf(object.getString("totalHours")),
                object.getString("totalHoursBreak").contains("null") ? 0.0: Double.valueOf(object.getString("totalHoursBreak")),
                object.getString("totalHoursWorked").contains("null") ? 0.0: Double.valueOf(object.getString("totalHoursWorked")),
                object.getString("editable").contentEquals("1"),
                object.getString("clientApproved").contentEquals("1"),
                isAprovedBySignature,
                new ArrayList<TimeSheet.Shift>());
                sentTimesheets.add(newTimesheet);
            }
        }
        // Appends rather than replaces, so pages accumulate after requestPagedTimesheets resets
        // the list on page 0. Parsing the same page twice adds its entries twice.
        this.sentTimesheets.addAll(sentTimesheets);
    }

    protected void setJobs(ArrayList<AssignmentInfo> jobs) {
        // These setters replace the field reference instead of copying. Later changes made through
        // the passed list show up through the getters.
        this.jobs = jobs;
    }

    protected void setNewTimesheets(ArrayList<TimeSheet> newTimesheet) { this.newTimesheets = newTimesheet; }

    protected void setJobApplications(ArrayList<AssignmentDetails> jobApplications) { this.jobApplications = jobApplications; }

    protected void setPendingTimesheets(ArrayList<TimeSheet> pendingTimesheets) {
        this.pendingTimesheets = pendingTimesheets;
    }

    protected void setSentTimesheets(ArrayList<TimeSheet> sentTimesheets) {
        this.sentTimesheets = sentTimesheets;
    }

    protected void setShifts(ArrayList<TimeSheet.Shift> shifts) {
        this.shifts = shifts;
    }

    protected void setJobPostings(ArrayList<Assignment> jobPostings) {
        this.jobPostings = jobPostings;
    }

/*
 * Parse the list of assignments.
 */
    protected void modeForUrl(String response) throws JSONException, ParseException {
        // Each record needs every key read below, including PayRate and Currency, which
        // parseAssignment treats as optional. Any missing key throws before setJobs.
        ArrayList<AssignmentInfo> jobs = new ArrayList<>();
        JSONArray records = new JSONArray(response);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // The two null arguments and the two trailing false flags are fixed for every listed
            // assignment. The picture requirements come from the "1" flags as in parseAssignment.
            AssignmentInfo job = new AssignmentInfo(getContext(),
                    /*id*/record.getString("ID"),
                    /*startTime*/ApiUtils.parseUtcCalendar(record.getString("FullStartUTC")),
                    /*endTime*/ApiUtils.parseUtcCalendar(record.getString("FullEndUTC")),
                    record.getString("Title"),
                    /*description*/record.getString("Description"),
                    /*location*/ApiUtils.createLocation(record.getString("Lat"), record.getString("Lng")),
                    record.getString("Address"),
                    record.getString("Company"),
                    record.getString("status"),
                    null,
                    record.getString("PayRate"),
                    record.getString("Currency"),
                    null,
                    record.getString("requiredPictureCheckIn").contentEquals("1"),
                    record.getString("requiredPictureCheckOut").contentEquals("1"),
                    false,
                    false
            );
            jobs.add(job);
        }
        // Replaces the assignment list returned by loadState.
        setJobs(jobs);
    }

    public void setEnabled(boolean enabled) {
        // Only this setter and initialize change the flag.
        this.enabled = enabled;
    }

/* REQUEST CREATORS
 */

    /*
     * Start login http request.
     */
    public ApiRequestTask requestLogin(String user, String password, boolean demo, ResultCallback callback) {
        // Stays null when no request is sent, so callers must handle a null task.
        ApiRequestTask task = null;
        // A request is sent when demo is set or applyModeFlag returns false. Otherwise the login
        // is answered locally without contacting the server.
        if(demo || !applyModeFlag(user, password)) {
            HashMap<String, String> params = new HashMap<>();

            // Request 0 uses the password grant, with the session key sent as the client id.
            params.put("client_id", getSessionKey());
            params.put("grant_type", "password");
            params.put("username", user);
            params.put("password", password);

            task = new ApiRequestTask(this, 0, params, null, callback);
            startRequest(task, callback);
        }else {
            // Answers synchronously with code 5 and the server mode text, and no task is created.
            callback.onResult(5, getServerMode().toString());

        }
        return task;
    }
    /* Create the push notifications registration http request. */
    public ApiRequestTask requestDeviceRegistration(String idOfer, boolean production, ResultCallback callback) {
        // Request 26 registers the push token, with the app package name and an environment chosen
        // by the production flag.
        HashMap<String, String> params = new HashMap<>();

        params.put("device", "apid");
        params.put("package", getContext().getPackageName());
        params.put("environment", production ? "production" : "development");
        params.put("token", idOfer);

        ApiRequestTask task = new ApiRequestTask(this, 26, params, null, callback);
        logDebug(ErrorReporter.getStepTag(), "NEW DEVICE: " + params.get("environment"));
        startRequest(task, callback);
        return task;
    }

    /* Create the sign up http requests. */
    public ApiRequestTask requestSignUp(String firstName, String middleName, String lastName, String email, String phone,
                                        String username, String password, int sectorId, int agencyId, String agencyName,
                                        ResultCallback callback) {
        // middleName must not be null, since isEmpty is called on it. An empty middle name is left
        // out. The numeric ids are sent as decimal strings.
        HashMap<String, String> params = new HashMap<>();

        params.put("clientId", getSessionKey());
        params.put("firstName", firstName);
        if(!middleName.isEmpty()){
            params.put("middleName", middleName);
        }
        params.put("lastName", lastName);
        params.put("email", email);
        params.put("phone", phone);
        params.put("username", username);
        params.put("password", password);
        params.put("sectorID", String.valueOf(sectorId));
        params.put("agencyID", String.valueOf(agencyId));
        params.put("agencyName", agencyName);
        ApiRequestTask task = new ApiRequestTask(this, 2, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* Create the add availability http requests. */
    public ApiRequestTask requestAvailability(JSONObject json, ResultCallback callback) {
        // Sends the availability JSON as text under the C_TYPE_JSON key with request 11's
        // neighbor, request 13.
        logDebug(ErrorReporter.getStepTag(), "AVAILABILITY: " + json.toString());
        HashMap<String, String> params = new HashMap<>();
        params.put("C_TYPE_JSON", json.toString());
        ApiRequestTask task = new ApiRequestTask(this, 13, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* Create a specified report http request. */
    /* req=11: get report */
    public ApiRequestTask requestReport(Date fromDate, Date toDate, ResultCallback callback) {
        // Same UTC formatting as requestDateRange, but under from_date and to_date, and sent as
        // request 11 through startRequest. Null dates are omitted.
        HashMap<String, String> params = new HashMap<>();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (fromDate != null) {
            params.put("from_date", dateFormat.format(fromDate));
        }
        if (toDate != null) {
            params.put("to_date", dateFormat.format(toDate));
        }
        ApiRequestTask task = new ApiRequestTask(this, 11, params, null, callback);
        startRequest(task, callback);
        logDebug(ErrorReporter.getStepTag(), params.toString());
        return task;
    }

    /* req=23 Log report sending */
    public ApiRequestTask requestLogReport(String log, ResultCallback callback) {
        // Sends the whole log text as one parameter with request 23.
        HashMap<String, String> params = new HashMap<>();
        params.put("logReport", log);
        ApiRequestTask task = new ApiRequestTask(this, 23, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* Create a request for shift submission.
    /* req=10 */
    public ApiRequestTask requestShiftSubmission(String assignId, String assignTitle, String agencyName, String agencyEmail,
                                                 String timeZoneId, List<JSONObject> shifts, ResultCallback callback) {
        // Null assignment, title and agency fields are left out. The time zone is always sent,
        // even as null.
        HashMap<String, String> params = new HashMap<>();
        if (assignId != null) {
            params.put("assignID", assignId);
        }
        if (assignTitle != null) {
            params.put("jobTitle", assignTitle);
        }
        if (agencyName != null) {
            params.put("agName", agencyName);
        }
        if (agencyEmail != null) {
            params.put("agEmail", agencyEmail);
        }
        params.put("timezone", timeZoneId);
        // List.toString joins the JSONObject texts, so two shifts become "[{...}, {...}]", which
        // is JSON array text.
        params.put("shifts", shifts.toString());

        ApiRequestTask task = new ApiRequestTask(this, 10, params, null, callback);
        startRequest(task, callback);
        return task;
    }
    /* req=15: send a status with the user's location data. */
    public ApiRequestTask requestStatusUpdate(String assignID, Location location, String code, Date time,
            byte[] picture, String orientation, boolean addToLog, ResultCallback callback) {

        // Start API call
        String lat = "0.0",
        lng = "0.0";
        // Without a location, lat and lng stay "0.0", and the orientation argument is replaced by
        // "0.0" before being sent as accuracy.
        if (location != null) {
            lat = String.valueOf(location.getLatitude());
            lng = String.valueOf(location.getLongitude());
        } else {
            orientation = "0.0";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("assignID", assignID);
        params.put("status", code);
        params.put("accuracy", orientation);
        // The addToLog argument is sent as isLocationPermissionsAccepted.
        params.put("isLocationPermissionsAccepted", String.valueOf(addToLog));

        if (time != null) {
            // Unlike the date-range requests, this time has no zone suffix and uses the device's
            // default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            params.put("time", dateFormat.format(time));
        }
        // Request 15 carries the picture bytes, if any, as its body.
        ApiRequestTask register = new ApiRequestTask(this, 15, params, picture, callback);
        startRequest(register, callback);
        return register;
    }


    /* req=14: send a status with the user's location data and log the parameters. */
    public ApiRequestTask requestStatusUpdateLogged(String assignID, Location location, String code, Date time,
                                              byte[] picture, String orientation, boolean addToLog, ResultCallback callback) {

        // Start API call
        String lat = "0.0",
        lng = "0.0";
        // Builds the same parameters as requestStatusUpdate, but logs them and sends request 14.
        if(location != null)
        {
            lat = String.valueOf(location.getLatitude());
            lng = String.valueOf(location.getLongitude());
        } else {
            orientation = "0.0";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("assignID", assignID);
        params.put("status", code);
        params.put("accuracy", orientation);
        params.put("isLocationPermissionsAccepted", String.valueOf(addToLog));

        if(time != null){
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            params.put("time", dateFormat.format(time));
        }
        // The log line includes every parameter, location coordinates among them.
        Log.d(ErrorReporter.getStepTag(), WorkerApi.class.toString() +"::params: "+params);
        ApiRequestTask register = new ApiRequestTask(this, 14, params, picture, callback);
        startRequest(register, callback);
        return register;
    }

    /* req=29 */
    public ApiRequestTask requestJobDetails(String jobId, ResultCallback callback) {
        // Request 29 identifies the job by its global id.
        HashMap<String, String> params = new HashMap<>();
        params.put("globalJobID", jobId);

        ApiRequestTask task = new ApiRequestTask(this, 29, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /*
     * req=16
     */
    public ApiRequestTask requestCode16(ResultCallback callback) {
        // Requests 16, 18, 21, 22, 25, 32, 33 and 40 below all send no parameters and no body,
        // differing only in the request number.
        ApiRequestTask task = new ApiRequestTask(this, 16, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /*
     * req=17: sends the given data as the request body.
     */
    public ApiRequestTask requestCode17(byte[] data, ResultCallback callback) {
        // The data bytes go as the body of request 17, with no parameters.
        ApiRequestTask task = new ApiRequestTask(this, 17, null, data, callback);
        startRequest(task, callback);
        return task;
    }

    /*
     * req=18
     */
    public ApiRequestTask requestCode18(ResultCallback callback) {
        ApiRequestTask task = new ApiRequestTask(this, 18, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* req=19: get assignment by id */
    public ApiRequestTask requestJobByGlobalId(String globalId, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        // Request 19 uses the same globalJobID parameter as requestJobDetails, but with a
        // different request number.
        params.put("globalJobID", globalId);

        ApiRequestTask task = new ApiRequestTask(this, 19, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* req=21 */
    public ApiRequestTask requestCode21(ResultCallback callback) {
        ApiRequestTask task = new ApiRequestTask(this, 21, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* req=22 */
    public ApiRequestTask requestCode22(ResultCallback callback) {
        ApiRequestTask task = new ApiRequestTask(this, 22, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* req=25 */
    public ApiRequestTask requestCode25(ResultCallback callback) {
        ApiRequestTask task = new ApiRequestTask(this, 25, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* req=32 */
    public ApiRequestTask requestCode32(ResultCallback callback) {
        ApiRequestTask task = new ApiRequestTask(this, 32, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* req=33 */
    public ApiRequestTask requestCode33(ResultCallback callback) {
        ApiRequestTask task = new ApiRequestTask(this, 33, null, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* req=40 */
    public ApiRequestTask requestCode40(ResultCallback callback) {
        ApiRequestTask task = new ApiRequestTask(this, 40, null, null, callback);
        startRequest(task, callback);
        return task;
    }


    /* req=30: Create a reply to a notification. */
    public ApiRequestTask requestReply(String messageId, String workerId, String agency, String subtype, String type, String value, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        // The type argument is sent as "message". The value is sent as "option" only for the YESNO
        // subtype, and a null subtype throws.
        params.put("replyID", messageId);
        params.put("to", workerId);
        params.put("agency", agency);
        params.put("subtype", subtype);
        params.put("message", type);
        if(subtype.contentEquals("YESNO")) {
            params.put("option", value);
        }
        ApiRequestTask task = new ApiRequestTask(this, 30, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    //Schedule a http task
    private void startTask(HttpTask task, ResultCallback callback) {
        // Setting the suspended flag before execute makes later calls queue their tasks until
        // something clears the flag. With no network, the callback gets code 2 and a localized
        // message, and the task is neither run nor queued.
        if (isNetworkAvailable()) {
            if (!isSuspended()) {
                setSuspended(true);
                task.execute();
            } else {
                queueTask(task);
            }
        } else {
            callback.onResult(2, getContext().getString(R.string.tbapilib_error_network_connection));
        }
    }

    private void startRequest(ApiRequestTask task, ResultCallback callback) {
        // Same rules as startTask, for ApiRequestTask.
        if (isNetworkAvailable()) {
            if (!isSuspended()) {
                setSuspended(true);
                task.execute();
            } else {
                queueTask(task);
            }
        } else {
            callback.onResult(2, getContext().getString(R.string.tbapilib_error_network_connection));
        }
    }

    public Bundle parseResponseBundle(int requestId, String ansData) throws JSONException {
        Bundle bundleResult = new Bundle();
        // A requestId of 200 skips parsing and treats the raw data as a successful response.
        if(requestId == 200) {
            bundleResult.putString("HTTP_ACTION_BUNDLE_RESPONSE", ansData);
            bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
        } else {
            JSONObject object = new JSONObject(ansData);
            // "SUCCESS" returns the raw data. "WRONG_PARAMETERS" is still flagged as success, but
            // the response becomes the "more_info" array text. Any other code fails with a
            // localized message, and a missing "code" throws.
            switch (object.getString("code")){
                case "SUCCESS":
                    bundleResult.putString("HTTP_ACTION_BUNDLE_RESPONSE", ansData);
                    bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
                    break;
                case "WRONG_PARAMETERS":
                    bundleResult.putString("HTTP_ACTION_BUNDLE_RESPONSE", object.getJSONArray("more_info").toString());
                    bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", true);
                    break;
                default:
                    bundleResult.putString("HTTP_ACTION_BUNDLE_RESPONSE",
                            getContext().getString(R.string.tb_android_apilib_impossible_execute_action));
                    bundleResult.putBoolean("HTTP_ACTION_BUNDLE_SUCCESS", false);
            }
        }
        return bundleResult;
    }

    /*
     * Create req=34 request.
     */
    public ApiRequestTask requestTimesheetDetail(String timesheetRefId, String agencyId, ResultCallback callback) {
        // Request 34 names the timesheet by its reference id and agency id.
        HashMap<String, String> params = new HashMap<>();
        params.put("timesheetRefID", timesheetRefId);
        params.put("agencyID", agencyId);

        ApiRequestTask task = new ApiRequestTask(this, 34, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /*
     * Create req=35 request for a page of timesheets
     */
    public ApiRequestTask requestPagedTimesheets(int page, int pageSize, ResultCallback callback) {
        // Start a new list of sent timesheets on the first page
        if(page == 0)
            this.sentTimesheets = new ArrayList<>();

        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("pageSize", String.valueOf(pageSize));
        ApiRequestTask task = new ApiRequestTask(this, 35, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /*
     * Create req=36 to approve or sign a timesheet
     */
    public ApiRequestTask requestTimesheetApproval(String timesheetRefId, String agencyId,
                                                   String approverId, String signatureType, byte[] byteImage, ResultCallback callback) {
        // Request 36 sends the signature image bytes as the body, with the approver id and type.
        HashMap<String, String> params = new HashMap<>();
        params.put("timesheetRefID", timesheetRefId);
        params.put("agencyID", agencyId);
        params.put("approverID", approverId);
        params.put("approverType", signatureType);

        ApiRequestTask task = new ApiRequestTask(this, 36, params, byteImage, callback);
        startRequest(task, callback);
        return task;
    }

    /*
     * Create req=37 request for timesheet removal
     */
    public ApiRequestTask requestTimesheetRemoval(String timesheetRefId, String agencyId, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        // Request 37 uses the same two identifying parameters as requestTimesheetDetail.
        params.put("timesheetRefID", timesheetRefId);
        params.put("agencyID", agencyId);
        ApiRequestTask task = new ApiRequestTask(this, 37, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* Create req=38 custom action request. */
    public ApiRequestTask requestCustomAction(Map<String, String> params, ResultCallback callback) {

        // The caller's map is passed to request 38 as given, with no keys added.
        ApiRequestTask task = new ApiRequestTask(this, 38, params, null, callback);
        startRequest(task, callback);
        return task;
    }

    /* Create req=39 profile info request. */
    public ApiRequestTask requestProfileUpdate(String firstName, String middleName, String lastName,
                                               String email, String phone, ResultCallback callback) {
        HashMap<String, String> params = new HashMap<>();

        // Null fields are left out, so only the given values are sent with request 39.
        if (firstName != null) {
            params.put("firstName", firstName);
        }
        if (middleName != null) {
            // An empty middle name is sent as the literal "null", which parseUserInfo turns back
            // into an empty string.
            params.put("middleName", middleName.isEmpty() ? "null" : middleName);
        }
        if (lastName!= null) {
            params.put("lastName", lastName);
        }
        if (email != null) {
            params.put("email", email);
        }
        if (phone != null) {
            params.put("phone", phone);
        }
        ApiRequestTask task = new ApiRequestTask(this, 39, params, null, callback);
        startRequest(task, callback);
        return task;
    }

}
