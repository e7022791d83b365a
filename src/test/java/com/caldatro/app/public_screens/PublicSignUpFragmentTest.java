package com.caldatro.app.public_screens;

import static com.caldatro.app.public_screens.PublicLoginFragmentTest.alertDialog;
import static com.caldatro.app.public_screens.PublicLoginFragmentTest.openPublic;
import static com.caldatro.app.public_screens.PublicLoginFragmentTest.snackTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.caldatro.app.AppHarness;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.monarch.workerapp.R;
import com.caldatro.tempbuddygraphicslibrary.CTAEditText;
import com.caldatro.tempbuddygraphicslibrary.CTAPhone;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PublicSignUpFragmentTest extends AppHarness {

    /** Landing's "Sign up", the terms agreed, and the sign-up form on the public screen that follows. */
    private static PublicActivity openSignUp() {
        PublicActivity landing = openPublic();
        landing.findViewById(R.id.loginDefaultSignUpButton).performClick();
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class,
                shadowOf(landing).getNextStartedActivity()).setup().get();
        terms.findViewById(R.id.continueButton).performClick();
        alertDialog().findViewById(R.id.positiveButton).performClick();
        PublicActivity activity = Robolectric.buildActivity(PublicActivity.class, shadowOf(terms).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PUBLIC_SIGN_UP_1"));
        return activity;
    }

    private static void fill(PublicActivity activity, String username, String phone) {
        ((CTAEditText) activity.findViewById(R.id.signUpFirstName)).setText("Sam");
        ((CTAEditText) activity.findViewById(R.id.signUpLastName)).setText("Lee");
        ((CTAEditText) activity.findViewById(R.id.signUpEmail)).setText("sam.lee@example.com");
        ((CTAEditText) activity.findViewById(R.id.signUpUsername)).setText(username);
        ((CTAEditText) activity.findViewById(R.id.signUpPassword)).setText("Secret2024");
        ((EditText) activity.findViewById(R.id.signUpPhone).findViewById(R.id.ctaPhoneEditText)).setText(phone);
    }

    /** J6: the form's fields reach the server, which then holds the new account, and the log in screen follows. */
    @Test
    public void signUpCreatesTheAccountAndLeadsToLogIn() {
        AppHarness.pointAtServer();
        PublicActivity activity = openSignUp();
        fill(activity, "sam.lee", "7700900456");
        activity.findViewById(R.id.signUpButton).performClick();

        AppHarness.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PublicLoginFragment.class.toString()) != null);
        JsonObject user = AppHarness.server().getState().getAsJsonArray("users").get(1).getAsJsonObject();
        assertEquals("sam.lee", user.get("username").getAsString());
        assertEquals("Sam", user.get("firstName").getAsString());
        assertEquals("sam.lee@example.com", user.get("email").getAsString());
        assertTrue(user.get("phone").getAsString().endsWith("7700900456"));
        assertTrue(snackTexts(activity).contains(activity.getString(R.string.sign_up_completed)));
    }

    /** J6 in Italy: a number's own leading zero, which Italian numbers keep, reaches the server. */
    @Test
    @Config(qualifiers = "it-rIT")
    public void italianNumberKeepsItsLeadingZero() {
        AppHarness.pointAtServer();
        PublicActivity activity = openSignUp();
        fill(activity, "sam.lee", "06 1234 5678");
        activity.findViewById(R.id.signUpButton).performClick();

        AppHarness.waitFor(() -> AppHarness.server().getState().getAsJsonArray("users").size() == 2);
        assertEquals("+390612345678", AppHarness.server().getState().getAsJsonArray("users").get(1).getAsJsonObject().get("phone").getAsString());
    }

    /** J6 mistakes: a missing field is flagged before any call; a taken user name comes back from the server; a retyped number isn't the old one. */
    @Test
    public void missingFieldOrTakenUserNameKeepsTheForm() {
        AppHarness.pointAtServer();
        PublicActivity activity = openSignUp();
        fill(activity, "sam.lee", "");
        activity.findViewById(R.id.signUpButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signUpPhone).findViewById(R.id.ctaPhoneTextView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.signUpFirstName).findViewById(R.id.ctaTextView).getVisibility());

        fill(activity, AppHarness.USER, "7700900456");
        activity.findViewById(R.id.signUpButton).performClick();
        AppHarness.waitFor(() -> snackTexts(activity).contains(activity.getString(R.string.error)));
        assertEquals(1, AppHarness.server().getState().getAsJsonArray("users").size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PUBLIC_SIGN_UP_1"));

        // A number retyped with other characters no longer gives the earlier number.
        ((EditText) activity.findViewById(R.id.signUpPhone).findViewById(R.id.ctaPhoneEditText)).setText("7700.900.457");
        assertFalse(((CTAPhone) activity.findViewById(R.id.signUpPhone)).getPhoneNumber().endsWith("7700900456"));
    }
}
