package com.caldatro.app.push_notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.caldatro.app.AppHarness;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.location.LocationJobService;
import com.caldatro.app.public_screens.SplashScreen;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.urbanairship.UAirship;

import io.intercom.android.sdk.Intercom;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J30 push notifications and J31 the radius alert, as the messaging service receives them. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends AppHarness {

    private static final String ALERT = "com.urbanairship.push.ALERT";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands a data message, given as key and value pairs, to the app's messaging service. */
    private void receive(String... data) {
        Intent push = new Intent(app, MyFirebaseMessagingService.class);
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    private Notification shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** The next activity the given one started, past the permission requests. */
    private static Intent nextActivity(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** J30: an Airship alert becomes a notification; its tap, with the app not running, opens the dashboard through the splash screen. */
    @Test
    public void alertBecomesNotificationThatOpensTheApp() {
        AppHarness.logIn();
        receive(ALERT, "Shift reminder: Your shift at Parcelways starts soon");

        Notification notification = shown();
        assertEquals("Shift reminder", shadowOf(notification).getContentTitle());
        assertEquals("Your shift at Parcelways starts soon", shadowOf(notification).getContentText());

        ((GlobalClass) app).setClient(null);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity bounced = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent splashIntent = nextActivity(bounced);
        assertEquals(SplashScreen.class.getName(), splashIntent.getComponent().getClassName());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextActivity(splash)).setup().get();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DASHBOARD"));
    }

    /** J30: an Intercom push goes to Intercom, and a new push token reaches Airship and Intercom. */
    @Test
    public void intercomPushAndNewToken() {
        AppHarness.logIn();
        receive("intercom_push", "1", "message", "Sam replied");
        assertEquals(List.of(Map.of("intercom_push", "1", "message", "Sam replied")), Intercom.client().pushes);
        assertNull(shown());

        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, "fcm-token-2");
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        assertEquals("fcm-token-2", Intercom.client().pushToken);
        assertEquals(1, UAirship.shared().getPushManager().getRegistrationUpdates());
    }

    /** J31: the push's "lat,lng,radius,job" starts the location job, which posts the distance to the server, refreshing the expired token. */
    @Test
    public void radiusAlertReachesServer() {
        AppHarness.logIn();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        AppHarness.server().expireAccessTokens();

        receive("metadata", "xx53.4631,-2.321,0.5,101");
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(LocationJobService.class.getName(), job.getComponent().getClassName());
        Robolectric.buildService(LocationJobService.class, job).create().startCommand(0, 1);
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(53.465);
        device.setLongitude(-2.325);
        device.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(device);
        AppHarness.waitFor(() -> !AppHarness.server().getReceived("radiusAlerts").isEmpty());

        JsonObject alert = AppHarness.server().getReceived("radiusAlerts").get(0);
        assertEquals("101", alert.get("assign").getAsString());
        assertEquals("true", alert.get("near").getAsString());
        assertEquals(0.34, alert.get("radius").getAsDouble(), 0.01);
        assertEquals("53.465", alert.get("lat").getAsString());
    }

    /** Without location permission a radius push starts no job, though its alert shows; with notifications off nothing shows and Intercom gets nothing. */
    @Test
    public void permissionAndNotificationGates() {
        AppHarness.logIn();
        receive("metadata", "xx53.4631,-2.321,0.5,101", ALERT, "Radius check");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Radius check", shadowOf(shown()).getContentText());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
        receive("intercom_push", "1", ALERT, "Hidden: not shown");
        assertNull(shown());
        assertTrue(Intercom.client().pushes.isEmpty());
    }
}
