/*
 * Holds one assignment as stored in the assignment table and shown to the worker. The three
 * Calendar fields are only handed out as copies, so callers can change what they get without
 * touching the stored dates. The Location and Context are returned as the same objects.
 * getDescription swaps a blank value for a string resource, which is why the Context is kept.
 * DatabaseHelper builds instances from rows, and DatabaseTasks writes them back through the
 * getters.
 */
package data.model;

import android.content.Context;
import android.location.Location;

import com.caldatro.monarch.workerapp.R;

import java.util.Calendar;

public class Assignment
{
    /**
     * Used only to resolve the placeholder description string; clones share this same Context.
     */
    private Context context;

    private String id;
    private Calendar startDate;
    private Calendar endDate;
    private String title;
    private String description;
    private Location location;
    private String address;
    private String company;

    private String status;
    private String action;
    private String payRate;
    private String currency;
    private Calendar lastCheck;

    private boolean checked;
    private boolean picInRequired;
    private boolean picOutRequired;

    private boolean timeCaptureEnabled;

    public Assignment(Context context, String id, Calendar startDate, Calendar endDate, String title, String description,
                      Location location, String address, String company, String status, String action, String payRate,
                      String currency, Calendar lastCheck, boolean picInRequired, boolean picOutRequired, boolean checked,
                      boolean timeCaptureEnabled)
    {
        this.context = context;

        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.title = title;
        this.description = description;
        this.location = location;
        this.address = address;
        this.company = company;
        this.status = status;
        this.action = action;
        this.payRate = payRate;
        this.currency = currency;
        this.lastCheck = lastCheck;

        this.checked = checked;
        this.picInRequired = picInRequired;
        this.picOutRequired = picOutRequired;
        this.timeCaptureEnabled = timeCaptureEnabled;
    }

    public String getAction()
    {
        return action;
    }

    public String getAddress()
    {
        return address;
    }

    public String getCompany()
    {
        return company;
    }

    public Context getContext()
    {
        return context;
    }

    public String getCurrency()
    {
        return currency;
    }

    public String getDescription()
    {
        // Null and empty both yield the resource text. Because saveAssignment stores this getter's
        // result, a blank description is written to the database as the placeholder text.
        if (description == null || description.isEmpty())
            return context.getString(R.string.tbapilib_assignment_empty_description);

        return description;
    }

    public Calendar getEndDate()
    {
        // A missing date is passed through as null. Otherwise a copy is returned, so a caller that
        // adds days to the result leaves this assignment unchanged.
        if (endDate == null)
            return null;

        return (Calendar) endDate.clone();
    }

    public String getId()
    {
        return id;
    }

    public Calendar getLastCheck()
    {
        if (lastCheck == null)
            return null;

        return (Calendar) lastCheck.clone();
    }

    public Location getLocation()
    {
        return location;
    }

    public String getPayRate()
    {
        return payRate;
    }

    public Calendar getStartDate()
    {
        if (startDate == null)
            return null;

        return (Calendar) startDate.clone();
    }

    public String getStatus()
    {
        return status;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public boolean isPicInRequired()
    {
        return picInRequired;
    }

    public boolean isPicOutRequired()
    {
        return picOutRequired;
    }

    public boolean isTimeCaptureEnabled()
    {
        return timeCaptureEnabled;
    }

    @Override
    public Assignment clone()
    {
        // The date getters give the clone its own Calendar copies. The raw description field is
        // passed rather than getDescription, so an empty description stays empty instead of
        // becoming the placeholder. Location and Context are shared with the original.
        Assignment clone = new Assignment(
                context, id, getStartDate(), getEndDate(), title, description, location, address,
                company, status, action, payRate, currency, getLastCheck(), picInRequired, picOutRequired,
                checked, timeCaptureEnabled);

        return clone;
    }
}
