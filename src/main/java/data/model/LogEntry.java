package data.model;

import android.location.Location;

/**
 * One row of the log table: a check action as it was sent, queued or synced. The times are kept
 * as the text stored in the table.
 */
public class LogEntry
{
    private String assignmentId;
    private String assignmentTitle;
    private String action;
    private Location location;
    private String status;
    private String serverTime;
    private String localTime;
    private String type;
    private String response;

    public LogEntry(String assignmentId, String assignmentTitle, String action, Location location, String status,
                    String serverTime, String localTime, String type, String response)
    {
        this.assignmentId = assignmentId;
        this.assignmentTitle = assignmentTitle;
        this.action = action;
        this.location = location;
        this.status = status;
        this.serverTime = serverTime;
        this.localTime = localTime;
        this.type = type;
        this.response = response;
    }

    public String getAssignmentId()
    {
        return assignmentId;
    }

    public String getAssignmentTitle()
    {
        return assignmentTitle;
    }

    public String getAction()
    {
        return action;
    }

    public Location getLocation()
    {
        return location;
    }

    public String getStatus()
    {
        return status;
    }

    public String getServerTime()
    {
        return serverTime;
    }

    public String getLocalTime()
    {
        return localTime;
    }

    /**
     * ONLINE, OFFLINE or SYNC.
     */
    public String getType()
    {
        return type;
    }

    /**
     * The server's message for the check, stored in the response column.
     */
    public String getComment()
    {
        return response;
    }
}
