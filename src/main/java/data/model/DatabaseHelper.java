/*
 * Keeps the local SQLite store for the current assignment, offline checks and a capped log, and
 * turns rows into Assignment, OfflineCheck and LogEntry objects. Writers take values already
 * flattened to text and 0/1 flags. Readers map them back, treating only 1 as true and handing date
 * and location text to DataParser. The insert and remove methods close the database themselves,
 * while the readers and clearAssignments leave it open for DatabaseTasks to close through the
 * helper. onUpgrade adds columns step by step for older schemas and then calls onCreate, whose IF
 * NOT EXISTS clauses only create tables that are still missing.
 */
package data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the schema of CaldaTro.db. Each public method catches SQLiteException and reports failure
 * through its return value instead of throwing.
 */
public class DatabaseHelper extends SQLiteOpenHelper 
{
    /**
     * Must match the name passed to Context.deleteDatabase in DatabaseTasks, which removes this
     * same file.
     */
    private final static String DATABASE_NAME = "CaldaTro.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an existing file,
     * with the stored version as oldVersion. New upgrade steps are keyed on that value, the way
     * the existing blocks are.
     */
    private final static int DATABASE_VERSION = 13;

    /**
     * Passed to every Assignment built in getAssignments so each one can resolve its placeholder
     * description.
     */
    private Context context;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context = context;
    }

    public int clearAssignments()
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            // The where clause "1" matches every row and makes delete report how many rows it
            // removed. The -1 returned on error is what saveAssignment checks before inserting.
            int retVal = db.delete("assignment", "1", null);
            return retVal;
        }
        catch (SQLiteException e)
        {
            Log.e("DBHelper", "Database error! During clearAssignmentTable action");
            e.printStackTrace();

            return -1;
        }
    }

    public List<Assignment> getAssignments()
    {
        // Stays null only if opening the database throws. Once the list exists, an error while
        // querying returns the rows gathered so far, and an empty table returns an empty list.
        // DatabaseTasks treats only null as failure.
        List<Assignment> allAssignments = null;

        try
        {
            SQLiteDatabase db = getReadableDatabase();

            allAssignments = new ArrayList<>();
            String query = "SELECT  * FROM assignment";
            Cursor cursor = db.rawQuery(query, null);

            // moveToFirst is false on an empty result, so the loop is skipped. Latitude and
            // longitude are two text columns here, unlike the single location text in
            // check_offline and log.
            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    Assignment assignment;
                    // The four flag columns hold 0 or 1, and any value other than 1 reads as
                    // false.
                    assignment = new Assignment(
                            context,
                            cursor.getString(cursor.getColumnIndex("id")),
                            DataParser.parseCalendar(cursor.getString(cursor.getColumnIndex("start_date"))),
                            DataParser.parseCalendar(cursor.getString(cursor.getColumnIndex("end_date"))),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("description")),
                            DataParser.toLocation(
                                    cursor.getString(cursor.getColumnIndex("latitude")),
                                    cursor.getString(cursor.getColumnIndex("longitude"))),
                            cursor.getString(cursor.getColumnIndex("address")),
                            cursor.getString(cursor.getColumnIndex("company")),
                            cursor.getString(cursor.getColumnIndex("status")),
                            cursor.getString(cursor.getColumnIndex("action")),
                            cursor.getString(cursor.getColumnIndex("pay_rate")),
                            cursor.getString(cursor.getColumnIndex("currency")),
                            DataParser.parseCalendar(cursor.getString(cursor.getColumnIndex("last_check"))),
                            cursor.getInt(cursor.getColumnIndex("pic_in_req")) == 1,
                            cursor.getInt(cursor.getColumnIndex("pic_out_req")) == 1,
                            cursor.getInt(cursor.getColumnIndex("checked")) == 1,
                            cursor.getInt(cursor.getColumnIndex("timeCaptureEnabled")) == 1);

                    allAssignments.add(assignment);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
        catch (SQLiteException e)
        {
            Log.e("DBHelper", "Database error! During getAllAssignments action");
            e.printStackTrace();
        }

        return allAssignments;
    }

    public List<OfflineCheck> getOfflineChecks()
    {
        // Same null and empty-table rules as getAssignments.
        List<OfflineCheck> checks = null;

        try
        {
            SQLiteDatabase db = getReadableDatabase();

            checks = new ArrayList<>();
            String query = "SELECT * FROM check_offline";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    OfflineCheck check;
                    // The row's _id is carried into the OfflineCheck so removeOfflineCheck can
                    // delete this row later. The time and location text are turned back into a
                    // Date and a Location by DataParser.
                    check = new OfflineCheck(
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("assignment")),
                            cursor.getString(cursor.getColumnIndex("assignment_title")),
                            cursor.getString(cursor.getColumnIndex("action")),
                            cursor.getString(cursor.getColumnIndex("status")),
                            DataParser.parseTime(cursor.getString(cursor.getColumnIndex("time"))),
                            DataParser.parseLocation(cursor.getString(cursor.getColumnIndex("location"))),
                            cursor.getString(cursor.getColumnIndex("accuracy")),
                            cursor.getBlob(cursor.getColumnIndex("picture")),
                            cursor.getString(cursor.getColumnIndex("isLocationPermissionsAccepted")),
                            cursor.getInt(cursor.getColumnIndex("timeCaptureEnabled")) == 1);

                    checks.add(check);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
        catch (SQLiteException e)
        {
            Log.e("DBHelper", "Database error! During getAllChecks action");
            e.printStackTrace();
        }

        return checks;
    }

    public List<LogEntry> getLogs()
    {
        // Same null and empty-table rules as getAssignments.
        List<LogEntry> logs = null;

        try
        {
            SQLiteDatabase db = getReadableDatabase();

            logs = new ArrayList<>();
            String query = "SELECT * FROM log";
            Cursor cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst())
            {
                while (!cursor.isAfterLast())
                {
                    // server_time and local_time are handed on as stored text, in that order.
                    LogEntry log = new LogEntry(
                            cursor.getString(cursor.getColumnIndex("assignment_id")),
                            cursor.getString(cursor.getColumnIndex("assignment_title")),
                            cursor.getString(cursor.getColumnIndex("action")),
                            DataParser.parseLocation(cursor.getString(cursor.getColumnIndex("location"))),
                            cursor.getString(cursor.getColumnIndex("status")),
                            cursor.getString(cursor.getColumnIndex("server_time")),
                            cursor.getString(cursor.getColumnIndex("local_time")),
                            cursor.getString(cursor.getColumnIndex("type")),
                            cursor.getString(cursor.getColumnIndex("response")));
                    logs.add(log);
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
        catch (SQLiteException e)
        {
            Log.e("DBHelper", "Database error! During getAllChecks action");
            e.printStackTrace();
        }

        return logs;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // IF NOT EXISTS lets onUpgrade call this again: tables that survived the upgrade keep
        // their rows and columns, and only missing tables are created.
        db.execSQL("CREATE TABLE IF NOT EXISTS assignment ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id TEXT,"
                + "start_date TEXT,"
                + "end_date TEXT,"
                + "title TEXT,"
                + "description TEXT,"
                + "latitude TEXT,"
                + "longitude TEXT,"
                + "address TEXT,"
                + "company TEXT,"
                + "status TEXT,"
                + "action TEXT,"
                + "pay_rate TEXT,"
                + "currency TEXT,"
                + "last_check TEXT,"
                + "pic_in_req INTEGER,"
                + "pic_out_req INTEGER,"
                + "checked INTEGER,"
                + "timeCaptureEnabled INTEGER"
                + ");");

        // location holds one "lat,lon" string, picture holds raw image bytes, and
        // timeCaptureEnabled is 0 or 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS check_offline ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "assignment TEXT,"
                + "assignment_title TEXT,"
                + "action TEXT,"
                + "status TEXT,"
                + "time TEXT,"
                + "location TEXT,"
                + "accuracy TEXT, "
                + "picture BLOB, "
                + "isLocationPermissionsAccepted TEXT,"
                + "timeCaptureEnabled INTEGER"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS availability ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sunday TEXT,"
                + "monday TEXT,"
                + "tuesday TEXT,"
                + "wednesday TEXT,"
                + "thursday TEXT,"
                + "friday TEXT,"
                + "saturday TEXT"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS log ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "assignment_id TEXT,"
                + "assignment_title TEXT,"
                + "action TEXT,"
                + "status TEXT,"
                + "local_time TEXT,"
                + "server_time TEXT,"
                + "type TEXT,"
                + "location TEXT, "
                + "accuracy TEXT, "
                + "isLocationPermissionsAccepted TEXT, "
                + "response TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Delete old tables
        if (oldVersion < 7)
        {
            // Below version 7 these tables are dropped together with their rows and are rebuilt by
            // the onCreate call at the end. Every column step below requires oldVersion 7 or
            // above, so none of them runs for these tables.
            db.execSQL("DROP TABLE IF EXISTS assignment");
            db.execSQL("DROP TABLE IF EXISTS check_offline");
            db.execSQL("DROP TABLE IF EXISTS availability");
        }
        else if (oldVersion < 8)
            db.execSQL("ALTER TABLE check_offline ADD COLUMN assignment_title TEXT DEFAULT NULL");

        // The blocks cover overlapping ranges, so an install several versions behind runs every
        // step it missed. For example, from version 10 only the accuracy block (if that column is
        // absent) and the timeCaptureEnabled block run. From version 7, assignment_title and every
        // block below run.
        if (oldVersion >= 7 && oldVersion < 9)
        {
            db.execSQL("ALTER TABLE assignment ADD COLUMN pic_in_req INTEGER DEFAULT 1");
            db.execSQL("ALTER TABLE assignment ADD COLUMN pic_out_req INTEGER DEFAULT 1");
        }

        if (oldVersion >= 7 && oldVersion < 12)
        {
            // ADD COLUMN fails on a column that already exists. The presence of
            // check_offline.accuracy is therefore taken to mean that all four columns in this
            // block are already there.
            if (!DataParser.columnExists(db, "check_offline", "accuracy"))
            {
                db.execSQL("ALTER TABLE check_offline ADD COLUMN accuracy TEXT DEFAULT '0'");
                db.execSQL("ALTER TABLE check_offline ADD COLUMN isLocationPermissionsAccepted TEXT DEFAULT 'false'");

                db.execSQL("ALTER TABLE log ADD COLUMN accuracy TEXT DEFAULT '0'");
                db.execSQL("ALTER TABLE log ADD COLUMN isLocationPermissionsAccepted TEXT DEFAULT 'false'");
            }
        }

        if (oldVersion >= 7 && oldVersion < 13)
        {
            db.execSQL("ALTER TABLE assignment ADD COLUMN timeCaptureEnabled INTEGER DEFAULT 1");
            // Same guard for check_offline. The assignment column above is added without a check.
            if (!DataParser.columnExists(db, "check_offline", "timeCaptureEnabled"))
                db.execSQL("ALTER TABLE check_offline ADD COLUMN timeCaptureEnabled INTEGER DEFAULT 1");
        }

        // Delete goal and expense tables
        db.execSQL("DROP TABLE IF EXISTS goal");
        db.execSQL("DROP TABLE IF EXISTS expense");

        // Create new tables
        onCreate(db);
    }

    /**
     * The booleans are stored as 1 or 0 to match how getAssignments reads them. The method returns
     * true only when insert yields a row id, since SQLiteDatabase.insert reports failure as -1
     * rather than throwing.
     */
    public boolean insertAssignment(String assignmentId, String start, String end, String title, String description, String latitude,
                             String longitude, String address, String company, String status, String action,
                             String payRate, String currency, String lastCheck, boolean picInRequired, boolean picOutRequired,
                             boolean checked, boolean timeCaptureEnabled)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("id", assignmentId);
            values.put("start_date", start);
            values.put("end_date", end);
            values.put("title", title);
            values.put("description", description);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("longitude", longitude);
            values.put("address", address);
            values.put("company", company);
            values.put("status", status);
            values.put("action", action);
            values.put("pay_rate", payRate);
            values.put("currency", currency);
            values.put("last_check", lastCheck);
            values.put("pic_in_req", picInRequired ? 1 : 0);
            values.put("pic_out_req", picOutRequired ? 1 : 0);
            values.put("checked", checked ? 1 : 0);
            values.put("timeCaptureEnabled", timeCaptureEnabled ? 1 : 0);

            long newRowId = db.insert("assignment", null, values);
            db.close();

            if (newRowId != -1)
                return true;
        }
        catch (SQLiteException e)
        {
            Log.e("DBHelper", "Database error! During insertAssignment action");
            e.printStackTrace();
        }

        return false;
    }

    public boolean insertOfflineCheck(String assignment, String assignmentTitle, String action, String status, String time, String location,
                                      byte[] picture, String accuracy, String locationPermissionsAccepted,
                                      boolean timeCaptureEnabled)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("assignment", assignment);
            values.put("assignment_title", assignmentTitle);
            values.put("action", action);
            values.put("status", status);
            values.put("time", time);
            values.put("location", location);
            values.put("picture", picture);
            values.put("accuracy", accuracy);
            values.put("isLocationPermissionsAccepted", locationPermissionsAccepted);
            values.put("timeCaptureEnabled", timeCaptureEnabled);

            long newRowId = db.insert("check_offline", null, values);
            db.close();

            if (newRowId != -1)
                return true;
        }
        catch (SQLiteException e)
        {
            Log.e("DBHelper", "Database error! During insertCheck action");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true whenever delete does not throw, even if no row had that id.
     */
    public boolean removeLog(int id)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("log",
                    "_id=?",
                    new String[] {String.valueOf(id)});
            db.close();

            return true;
        }
        catch(SQLiteException e)
        {
            Log.e("DBHelper", "Database error! During removeLog action");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * time goes to local_time and transTime goes to server_time. The return value also reflects
     * the trimming step below.
     */
    public boolean insertLog(String assignment, String assignmentTitle, String action, String location, String status, String time, String transTime,
                             String type, String accuracy, String locationPermissionsAccepted, String response)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("assignment_id", assignment);
            values.put("assignment_title", assignmentTitle);
            values.put("action", action);
            values.put("status", status);
            values.put("server_time", transTime);
            values.put("local_time", time);
            values.put("location", location);
            values.put("type", type);
            values.put("accuracy", accuracy);
            values.put("isLocationPermissionsAccepted", locationPermissionsAccepted);
            values.put("response", response);

            long newRowId = db.insert("log", null, values);
            db.close();

            if (newRowId != -1)
            {
                db = getReadableDatabase();
                // Every _id is selected so that one cursor gives both the row count and the first
                // id to delete.
                String query = "SELECT _id FROM log";
                Cursor cursor = db.rawQuery(query, null);
                final long itemsCount;
                itemsCount = cursor.getCount();
                db.close();

                if (itemsCount != -1)
                {
                    // Keep at most 50 entries: drop the oldest one
                    if (itemsCount > 50)
                    {
                        // Only one row is removed per insert. For example, with 50 rows stored,
                        // inserting a 51st makes itemsCount 51, the first _id the query returns is
                        // deleted, and 50 remain. The result then comes from removeLog.
                        cursor.moveToFirst();
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        cursor.close();
                        return (removeLog(id));
                    }
                    else
                    {
                        cursor.close();
                        return  true;
                    }
                }
                else
                {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            Log.e("DBHelper", "Database error! During insertLog action");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true whenever delete does not throw, even if no row had that id.
     */
    public boolean removeOfflineCheck(int id)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("check_offline",
                    "_id=?",
                    new String[] {String.valueOf(id)});
            db.close();

            return true;
        }
        catch(SQLiteException e)
        {
            Log.e("DBHelper", "Database error! During removeCheck action");
            e.printStackTrace();
        }

        return false;
    }
}
