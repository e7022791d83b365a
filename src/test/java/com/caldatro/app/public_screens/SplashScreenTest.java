package com.caldatro.app.public_screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends AppHarness {

    /** J1, logged out: with no stored session the splash screen opens the public side on its landing screen. */
    @Test
    public void withoutSessionStartEndsOnLanding() {
        AppHarness.pointAtServer();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PublicActivity.class.getName(), next.getComponent().getClassName());
        PublicActivity publicActivity = Robolectric.buildActivity(PublicActivity.class, next).setup().get();
        assertNotNull(publicActivity.getSupportFragmentManager().findFragmentByTag("PUBLIC_LANDING"));
    }

    /** J1, logged in: a stored session opens the main screen, which stays and shows the dashboard. */
    @Test
    public void withStoredSessionStartEndsOnDashboard() {
        AppHarness.logIn();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHarness.waitFor(() -> true);
        assertFalse(main.isFinishing());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("DASHBOARD"));
    }
}
