package data.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.caldatro.app.AppHarness;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the dashboard keeps in SQLite: the current assignment, the offline checks and the check log. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTasksTest extends AppHarness {

    /** Runs one call and returns the result its callback got, after checking it succeeded. */
    @SuppressWarnings("unchecked")
    private static <T> T run(Consumer<DatabaseTasks.Callback> call) {
        Object[] outcome = new Object[2];
        call.accept((success, result) -> {
            outcome[0] = success;
            outcome[1] = result;
        });
        AppHarness.waitFor(() -> outcome[0] != null);
        assertTrue((Boolean) outcome[0]);
        return (T) outcome[1];
    }

    private static Assignment assignment(String id, Calendar start, Location location) {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 8);
        return new Assignment(RuntimeEnvironment.getApplication(), id, start, end, "Stock Counter", "Night stock take.",
                location, "22 Briggate, Leeds", "Marlow Retail", "CONFIRMED", "CHECKIN", "12.0", "£", null,
                true, false, true, true);
    }

    @Test
    public void roundTrip() {
        DatabaseTasks db = new DatabaseTasks(RuntimeEnvironment.getApplication());
        Location here = new Location("gps");
        here.setLatitude(53.7982);
        here.setLongitude(-1.5418);
        Calendar start = Calendar.getInstance();

        // only the last saved assignment is current
        run(callback -> db.saveAssignment(assignment("101", Calendar.getInstance(), null), callback));
        run(callback -> db.saveAssignment(assignment("110", start, here), callback));
        Assignment current = run(db::loadAssignments);
        assertEquals("110", current.getId());
        assertEquals(start.getTimeInMillis(), current.getStartDate().getTimeInMillis());
        assertEquals(-1.5418, current.getLocation().getLongitude(), 1e-9);
        assertEquals("CHECKIN", current.getAction());
        assertTrue(current.isPicInRequired() && !current.isPicOutRequired() && current.isChecked());
        assertNull(current.getLastCheck());

        // an offline check is kept with its time, place and picture until it is deleted
        Date time = new Date(start.getTimeInMillis() - 60000);
        byte[] picture = {1, 2, 3};
        run(callback -> db.saveOfflineCheck(new OfflineCheck("110", "Stock Counter", "CHECKIN", "ON_SITE", time, here,
                "0.0", picture, "true", true), callback));
        List<OfflineCheck> checks = run(db::loadOfflineChecks);
        assertEquals(1, checks.size());
        assertEquals(time, checks.get(0).getTime());
        assertEquals(53.7982, checks.get(0).getLocation().getLatitude(), 1e-9);
        assertArrayEquals(picture, checks.get(0).getPicture());
        run(callback -> db.deleteOfflineCheck(checks.get(0).getId(), callback));
        assertTrue(((List<?>) run(db::loadOfflineChecks)).isEmpty());

        // the log keeps the last 50 checks
        int[] saved = {0};
        for (int i = 0; i <= 50; i++) {
            db.saveLog(checks.get(0), "ONLINE", "answer " + i, (success, result) -> saved[0] += success ? 1 : 0);
        }
        AppHarness.waitFor(() -> saved[0] == 51);
        List<LogEntry> log = run(db::loadLogs);
        assertEquals(50, log.size());
        assertEquals("answer 1", log.get(0).getComment());
        assertEquals(DataParser.formatTime(time), log.get(49).getServerTime());
    }
}
