/*
 * Holds one check captured while offline until it is sent: assignment, action and status text, a
 * timestamp, an optional Location and picture bytes. Only the constructor that takes an id sets
 * id, and DatabaseHelper uses that one when reading check_offline rows. Checks made with the other
 * constructor, and every clone, have id 0.
 */
package data.model;

import android.location.Location;

import java.util.Date;

public class OfflineCheck
{
    private int id;
    private String assignmentId;
    private String assignmentTitle;
    private String action;
    private String status;
    private Date time;
    private Location location;
    /**
     * Kept as given. DatabaseTasks stores the Location's own accuracy rather than this field.
     */
    private String accuracy;
    private byte[] picture;
    private String locationPermissionsAccepted;
    private boolean timeCaptureEnabled;

    public OfflineCheck(String assignmentId, String assignmentTitle, String action, String status, Date time,
                        Location location, String accuracy, byte[] picture,
                        String locationPermissionsAccepted, boolean timeCaptureEnabled)
    {
        this.assignmentId = assignmentId;
        this.assignmentTitle = assignmentTitle;

        this.action = action;
        this.status = status;
        this.time = time;
        this.location = location;
        this.accuracy = accuracy;
        this.picture = picture;
        this.locationPermissionsAccepted = locationPermissionsAccepted;
        this.timeCaptureEnabled = timeCaptureEnabled;
    }

    public void setTime(Date time)
    {
        this.time = time;
    }

    public String getAction()
    {
        return action;
    }

    public String getAssignmentId()
    {
        return assignmentId;
    }

    public String getAssignmentTitle()
    {
        // Null becomes an empty string. Rows stored before the assignment_title column was added
        // by onUpgrade read back as null.
        if (assignmentTitle != null)
            return assignmentTitle;

        return "";
    }

    public Location getLocation()
    {
        return location;
    }

    public byte[] getPicture()
    {
        return picture;
    }

    public String getStatus()
    {
        return status;
    }

    public Date getTime()
    {
        return time;
    }

    public int getId()
    {
        return id;
    }

    public String getLocationPermissionsAccepted()
    {
        return locationPermissionsAccepted;
    }

    public boolean isTimeCaptureEnabled()
    {
        return timeCaptureEnabled;
    }

    public String getAccuracy()
    {
        return accuracy;
    }

    @Override
    public OfflineCheck clone()
    {
        // Uses the id-less constructor, so the clone's id is 0. The Date, Location and picture
        // array are shared with the original rather than copied. setTime replaces only one
        // object's field, but changing the shared Date itself affects both.
        return new OfflineCheck(this.assignmentId, this.assignmentTitle, this.action, this.status, this.time,
                this.location, this.accuracy, this.picture, this.locationPermissionsAccepted, this.timeCaptureEnabled);
    }

    /**
     * DatabaseHelper.getOfflineChecks passes the row's _id here so deleteOfflineCheck can target
     * that row.
     */
    public OfflineCheck(int id, String assignmentId, String assignmentTitle, String action, String status,
                 Date time, Location location, String accuracy, byte[] picture,
                 String locationPermissionsAccepted, boolean timeCaptureEnabled)
    {
        this.id = id;
        this.assignmentId = assignmentId;
        this.assignmentTitle = assignmentTitle;

        this.action = action;
        this.status = status;
        this.time = time;
        this.location = location;
        this.accuracy = accuracy;
        this.picture = picture;
        this.locationPermissionsAccepted = locationPermissionsAccepted;
        this.timeCaptureEnabled = timeCaptureEnabled;
    }
}
