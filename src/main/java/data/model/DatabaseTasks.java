/*
 * Turns model objects into the flat text and flags that DatabaseHelper stores, and hands query
 * results back through Callback. Locations are flattened to one "lat,lon" string with "0.0"
 * defaults, and times are formatted by DataParser. The assignment table is treated as holding a
 * single assignment. loadAssignments, loadOfflineChecks and saveAssignment return their task so a
 * caller can cancel it, and a cancelled task gives no callback. The other task methods return
 * nothing and call back from onPostExecute unconditionally.
 */
package data.model;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;
import java.util.List;

/**
 * Runs DatabaseHelper calls in AsyncTasks. Each call opens its own helper and closes it in
 * onPostExecute or onCancelled, and the callback runs in onPostExecute on the main thread.
 */
public class DatabaseTasks
{
    /**
     * result is null for saves and deletes, the first Assignment or null for loadAssignments, and
     * a List for loadLogs and loadOfflineChecks.
     */
    public interface Callback
    {
        void onResult(boolean success, Object result);
    }

    /**
     * Each method builds a fresh DatabaseHelper from this Context.
     */
    private Context context;

    public DatabaseTasks(Context context)
    {
        this.context = context;
    }

    public void saveOfflineCheck(final OfflineCheck offlineCheck, final Callback callback)
    {
        final DatabaseHelper helper = new DatabaseHelper(context);

        new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                // Without a location all three values stay "0.0", so the stored location is
                // "0.0,0.0". With latitude 45.5 and longitude -73.6 it becomes "45.5,-73.6".
                // Accuracy is taken from the Location, not from OfflineCheck.getAccuracy.
                String lat = "0.0";
                String lon = "0.0";
                String accuracy = "0.0";
                if (offlineCheck.getLocation() != null)
                {
                    lat = String.valueOf(offlineCheck.getLocation().getLatitude());
                    lon = String.valueOf(offlineCheck.getLocation().getLongitude());
                    accuracy = String.valueOf(offlineCheck.getLocation().getAccuracy());
                }
                return helper.insertOfflineCheck(
                        offlineCheck.getAssignmentId(),
                        offlineCheck.getAssignmentTitle(),
                        offlineCheck.getAction(),
                        offlineCheck.getStatus(),
                        DataParser.formatTime(offlineCheck.getTime()),
                        lat + "," + lon,
                        offlineCheck.getPicture(),
                        accuracy,
                        offlineCheck.getLocationPermissionsAccepted(),
                        offlineCheck.isTimeCaptureEnabled());
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                helper.close();

                callback.onResult(success, null);
            }
        }.execute();
    }

    public AsyncTask loadAssignments(final Callback callback)
    {
        final DatabaseHelper helper = new DatabaseHelper(context);

        AsyncTask<Object, Void, List<Assignment>> task = new AsyncTask<Object, Void, List<Assignment>>()
        {
            @Override
            protected List<Assignment> doInBackground(Object... params)
            {
                return helper.getAssignments();
            }

            @Override
            protected void onCancelled(List<Assignment> assignments)
            {
                helper.close();
            }

            @Override
            protected void onPostExecute(List<Assignment> assignments)
            {
                helper.close();

                // success only means the query returned a list. An empty table gives (true, null),
                // and a failed open gives (false, null). Otherwise only the first row is passed
                // on, which matches saveAssignment clearing the table before each insert.
                boolean success = (assignments != null);

                Assignment currentAssignment = null;
                if (success && !assignments.isEmpty())
                    currentAssignment = assignments.get(0);

                // A cancelled task's result is dropped here, so callers that cancel get no
                // callback.
                if (!isCancelled())
                    callback.onResult(success, currentAssignment);
            }
        };
        task.execute();

        return task;
    }

    public void loadLogs(final Callback callback)
    {
        final DatabaseHelper helper = new DatabaseHelper(context);

        new AsyncTask<Object, Void, List<LogEntry>>()
        {
            @Override
            protected List<LogEntry> doInBackground(Object... params)
            {
                return helper.getLogs();
            }

            @Override
            protected void onPostExecute(List<LogEntry> logs)
            {
                helper.close();

                boolean success = (logs != null);
                callback.onResult(success, logs);
            }
        }.execute();
    }

    /**
     * Runs synchronously on the calling thread. The name repeats DatabaseHelper's private
     * constant, so the two must change together.
     */
    public boolean deleteDatabase()
    {
        return context.deleteDatabase("CaldaTro.db");
    }

    public AsyncTask loadOfflineChecks(final Callback callback)
    {
        final DatabaseHelper helper = new DatabaseHelper(context);

        AsyncTask<Object, Void, List<OfflineCheck>> task = new AsyncTask<Object, Void, List<OfflineCheck>>()
        {
            @Override
            protected List<OfflineCheck> doInBackground(Object... params)
            {
                return helper.getOfflineChecks();
            }

            @Override
            protected void onCancelled(List<OfflineCheck> checks)
            {
                helper.close();
            }

            @Override
            protected void onPostExecute(List<OfflineCheck> checks)
            {
                helper.close();

                boolean success = (checks != null);

                if (!isCancelled())
                    callback.onResult(success, checks);
            }
        };

        task.execute();

        return task;
    }

    public AsyncTask saveAssignment(final Assignment assignment, final Callback callback)
    {
        final DatabaseHelper helper = new DatabaseHelper(context);

        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                // Only one assignment is stored: clear the table before inserting
                if (helper.clearAssignments() != -1)
                {
                    // Coordinates default to "0.0". No accuracy is kept for assignments.
                    String latitude = "0.0";
                    String longitude = "0.0";
                    if (assignment.getLocation() != null)
                    {
                        latitude = String.valueOf(assignment.getLocation().getLatitude());
                        longitude = String.valueOf(assignment.getLocation().getLongitude());
                    }

                    // getDescription substitutes the placeholder for a blank description. The date
                    // getters hand over copies, so formatCalendar receives null for an unset date.
                    return helper.insertAssignment(assignment.getId(),
                            DataParser.formatCalendar(assignment.getStartDate()),
                            DataParser.formatCalendar(assignment.getEndDate()),
                            assignment.getTitle(),
                            assignment.getDescription(),
                            latitude,
                            longitude,
                            assignment.getAddress(),
                            assignment.getCompany(),
                            assignment.getStatus(),
                            assignment.getAction(),
                            assignment.getPayRate(),
                            assignment.getCurrency(),
                            DataParser.formatCalendar(assignment.getLastCheck()),
                            assignment.isPicInRequired(),
                            assignment.isPicOutRequired(),
                            assignment.isChecked(),
                            assignment.isTimeCaptureEnabled());
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                helper.close();

                if(!isCancelled())
                    callback.onResult(success, null);
            }

            @Override
            protected void onCancelled(Boolean success)
            {
                helper.close();
            }
        };

        task.execute();

        return task;
    }

    /**
     * Records one attempt to send a check. type and response are stored as given.
     */
    public void saveLog(final OfflineCheck offlineCheck, final String type, final String response, final Callback callback)
    {
        final DatabaseHelper helper = new DatabaseHelper(context);

        new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                String lat = "0.0";
                String lon = "0.0";
                String accuracy = "0.0";
                if (offlineCheck.getLocation() != null)
                {
                    lat = String.valueOf(offlineCheck.getLocation().getLatitude());
                    lon = String.valueOf(offlineCheck.getLocation().getLongitude());
                    accuracy = String.valueOf(offlineCheck.getLocation().getAccuracy());
                }
                return helper.insertLog(
                        offlineCheck.getAssignmentId(),
                        offlineCheck.getAssignmentTitle(),
                        offlineCheck.getAction(),
                        lat + "," + lon,
                        offlineCheck.getStatus(),
                        DataParser.formatLocalTime(new Date(System.currentTimeMillis())),
                        DataParser.formatTime(offlineCheck.getTime()),
                        type,
                        accuracy,
                        offlineCheck.getLocationPermissionsAccepted(),
                        response);
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                helper.close();

                callback.onResult(success, null);
            }
        }.execute();
    }

    /**
     * id should be a row id from a loaded OfflineCheck; checks made with the id-less constructor
     * have id 0. success is true even when no row matched. The task is not returned, so it cannot
     * be cancelled from outside.
     */
    public void deleteOfflineCheck(final int id, final Callback callback)
    {
        final DatabaseHelper helper = new DatabaseHelper(context);

        AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params)
            {
                return helper.removeOfflineCheck(id);
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                helper.close();

                callback.onResult(success, null);
            }
        };

        task.execute();
    }
}
