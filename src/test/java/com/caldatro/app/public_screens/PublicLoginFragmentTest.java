package com.caldatro.app.public_screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.caldatro.app.AppHarness;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.MainActivity;
import com.caldatro.app.UpgradeRequiredActivity;
import com.caldatro.app.picture.CameraActivity;
import com.caldatro.app.terms_conditions.TermsAndConditionsActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PublicLoginFragmentTest extends AppHarness {

    /** The public side as the launcher reaches it with no session: splash screen, then landing. */
    static PublicActivity openPublic() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        return Robolectric.buildActivity(PublicActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Landing's "Log in", then the login screen's form. */
    static PublicActivity openLogin() {
        PublicActivity activity = openPublic();
        activity.findViewById(R.id.loginDefaultLogButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void logIn(Activity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.loginUsernameEditText)).setText(username);
        ((EditText) activity.findViewById(R.id.loginPasswordEditText)).setText(password);
        activity.findViewById(R.id.loginLogButton).performClick();
    }

    static Intent nextStarted(Activity activity) {
        AppHarness.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static JsonObject seedUser() {
        return AppHarness.server().getState().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** The texts of the snack bars shown. */
    static List<String> snackTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.publicSnackBar), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The latest dialog once it is a shown custom alert (with a positive button). */
    static Dialog alertDialog() {
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** J2: "custom-mode" opens the server list; CUSTOM takes a free URL, and the log in then goes there. */
    @Test
    public void customModePickerPointsTheLogInAtTheChosenServer() {
        SharedPreferences prefs = AppHarness.pointAtServer();
        prefs.edit().clear().commit();
        PublicActivity activity = openLogin();

        ((EditText) activity.findViewById(R.id.loginUsernameEditText)).setText("custom-mode");
        activity.findViewById(R.id.loginLogButton).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(15);
        AlertDialog urlDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) urlDialog.findViewById(R.id.input)).setText(AppHarness.server().getBaseUrl().replaceAll("/$", ""));
        urlDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AppHarness.server().getBaseUrl(), prefs.getString("custom_url", ""));
        assertEquals("CUSTOM", prefs.getString("TB_API_SP_SERVER_CODE", ""));
        logIn(activity, AppHarness.USER, AppHarness.PASSWORD);
        assertEquals(MainActivity.class.getName(), component(nextStarted(activity)));
    }

    /** J2 rules: the region row picks a live server; "<x>-mode" with "activated" switches without a call. */
    @Test
    public void regionRowAndModeFlagSwitchTheServer() {
        SharedPreferences prefs = AppHarness.pointAtServer();
        prefs.edit().clear().commit();
        PublicActivity activity = openLogin();
        View regionRow = activity.findViewById(R.id.loginServerLayout);
        assertEquals(View.VISIBLE, regionRow.getVisibility());

        regionRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PUBLIC_LOGIN")
                .getChildFragmentManager().findFragmentByTag("pick");
        NumberPicker list = picker.getDialog().findViewById(R.id.dialogPickerList);
        list.setValue(Arrays.asList(list.getDisplayedValues()).indexOf(activity.getString(R.string.asia_pacific)));
        picker.getDialog().findViewById(R.id.dialogPickerPositiveButton).performClick();
        assertEquals(activity.getString(R.string.asia_pacific), ((TextView) activity.findViewById(R.id.loginServerText)).getText().toString());
        assertEquals("CUSTOM_MODE_APAC", prefs.getString("TB_API_SP_SERVER_CODE", ""));

        logIn(activity, "qa2-mode", "activated");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CUSTOM_MODE_QA2", prefs.getString("TB_API_SP_SERVER_CODE", ""));
        assertEquals("CUSTOM_MODE_QA2", ((TextView) activity.findViewById(R.id.loginLogButton)).getText().toString());
        assertTrue(snackTexts(activity).contains(activity.getString(R.string.server_now_pointing_to)));
        activity.findViewById(R.id.loginForgotPasswordLink).performClick();
        assertEquals("https://qa2.server.example/resetting/request", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppHarness.server().getReceived("devices").isEmpty());
    }

    /** J3: token, status check, consent check and device registration, then the main screen stays open. */
    @Test
    public void logInRegistersTheDeviceAndOpensMain() {
        AppHarness.pointAtServer();
        PublicActivity activity = openLogin();
        logIn(activity, AppHarness.USER, AppHarness.PASSWORD);

        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), component(next));
        assertTrue(activity.isFinishing());
        assertEquals(1, AppHarness.server().getReceived("devices").size());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHarness.waitFor(() -> true);
        assertFalse(main.isFinishing());
    }

    /** J3 mistakes: an empty user name is caught before any call; a wrong password gets the credentials message. */
    @Test
    public void emptyUserNameAndWrongPasswordKeepTheLogInScreen() {
        AppHarness.pointAtServer();
        PublicActivity activity = openLogin();

        logIn(activity, "", AppHarness.PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(snackTexts(activity).contains(activity.getString(R.string.invalid_username)));

        logIn(activity, AppHarness.USER, "wrong");
        AppHarness.waitFor(() -> snackTexts(activity).contains(activity.getString(R.string.credentials_error)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    /** J7: the link opens the server's password reset page in a browser. */
    @Test
    public void forgotPasswordOpensTheResetPageOfTheServer() {
        AppHarness.pointAtServer();
        PublicActivity activity = openLogin();

        activity.findViewById(R.id.loginForgotPasswordLink).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppHarness.server().getBaseUrl() + "resetting/request", browser.getDataString());
    }

    /** J4: terms still pending at log in are accepted on the server, the log in goes on, and a restart keeps the session. */
    @Test
    public void acceptedTermsAtLogInGoOnToMainAndSurviveARestart() {
        AppHarness.pointAtServer();
        seedUser().addProperty("generalConsent", "PENDING");
        PublicActivity activity = openLogin();
        logIn(activity, AppHarness.USER, AppHarness.PASSWORD);

        Intent termsIntent = nextStarted(activity);
        assertEquals(TermsAndConditionsActivity.class.getName(), component(termsIntent));
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, termsIntent).setup().get();
        terms.findViewById(R.id.continueButton).performClick();
        alertDialog().findViewById(R.id.positiveButton).performClick();

        PublicActivity goOn = Robolectric.buildActivity(PublicActivity.class, nextStarted(terms)).setup().get();
        assertEquals("ACCEPTED", seedUser().get("generalConsent").getAsString());
        assertEquals(MainActivity.class.getName(), component(nextStarted(goOn)));
        SplashScreen restart = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertEquals(MainActivity.class.getName(), component(shadowOf(restart).getNextStartedActivity()));
    }

    /** J4: declining at log in is kept by the server and ends the session; the terms link only shows the text. */
    @Test
    public void declinedTermsEndTheSessionAndTheLinkOnlyShowsTheTerms() {
        SharedPreferences prefs = AppHarness.pointAtServer();
        seedUser().addProperty("generalConsent", "PENDING");
        PublicActivity activity = openLogin();
        activity.findViewById(R.id.loginTermsLinkLayout).performClick();
        TermsAndConditionsActivity shown = Robolectric.buildActivity(TermsAndConditionsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, shown.findViewById(R.id.bottomButtons).getVisibility());
        assertEquals(shown.getString(R.string.terms_and_conditions_welcome, shown.getString(R.string.app_name)),
                ((TextView) shown.findViewById(R.id.termsTitle)).getText().toString());

        logIn(activity, AppHarness.USER, AppHarness.PASSWORD);
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, nextStarted(activity)).setup().get();
        terms.findViewById(R.id.declineButton).performClick();
        alertDialog().findViewById(R.id.positiveButton).performClick();

        Intent next = nextStarted(terms);
        assertEquals(PublicActivity.class.getName(), component(next));
        assertFalse(next.getBooleanExtra("GoOnWithLogIn", false));
        assertEquals("DECLINED", seedUser().get("generalConsent").getAsString());
        assertEquals("", prefs.getString("TB_API_SP_ACCESS_TOKEN", ""));
        assertEquals("", ((GlobalClass) RuntimeEnvironment.getApplication()).getClient().getAccessToken());
    }

    /** The seed user must take a first picture: the log in's prompt starts the front camera, whose intent is returned. */
    static Intent logInToSelfieCamera(PublicActivity activity) {
        seedUser().addProperty("initialPicture", true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        logIn(activity, AppHarness.USER, AppHarness.PASSWORD);

        Dialog prompt = alertDialog();
        assertEquals(activity.getString(R.string.you_must_take_picture), ((TextView) prompt.findViewById(R.id.title)).getText().toString());
        prompt.findViewById(R.id.positiveButton).performClick();
        Intent cameraIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).clearNextStartedActivities();
        return cameraIntent;
    }

    /** J5: a required first picture is taken with the front camera and uploaded before the log in goes on. */
    @Test
    public void requiredSelfieIsTakenAndUploaded() {
        AppHarness.pointAtServer();
        PublicActivity activity = openLogin();
        Intent cameraIntent = logInToSelfieCamera(activity);
        assertEquals(0, cameraIntent.getIntExtra("E_CAMERA_FRONT_ID", -1));
        CameraActivity camera = AppHarness.openCamera(cameraIntent);
        camera.findViewById(R.id.cameraCaptureButton).performClick();
        assertTrue(camera.isFinishing());
        shadowOf(activity).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        assertEquals(MainActivity.class.getName(), component(nextStarted(activity)));
        assertEquals("initialCheck", AppHarness.server().getReceived("uploads").get(0).get("kind").getAsString());
        assertFalse(seedUser().get("initialPicture").getAsBoolean());
    }

    /** J3, J5: a refused selfie ends the attempt, and the next log in from the same screen goes to the chosen server. */
    @Test
    public void refusedSelfieKeepsTheChosenServerForTheNextLogIn() {
        SharedPreferences prefs = AppHarness.pointAtServer();
        PublicActivity activity = openLogin();
        shadowOf(activity).receiveResult(logInToSelfieCamera(activity), Activity.RESULT_CANCELED, null);
        AppHarness.waitFor(() -> snackTexts(activity).contains(activity.getString(R.string.you_must_take_selfie)));

        logInToSelfieCamera(activity);
        assertEquals(AppHarness.server().getBaseUrl(), prefs.getString("custom_url", ""));
    }

    /** J9: a server answering OUT_OF_DATE opens the upgrade screen, whose button opens the store page. */
    @Test
    public void outOfDateAnswerOpensTheUpgradeScreen() {
        AppHarness.pointAtServer();
        AppHarness.server().setMinAppVersion("99.0");
        try {
            PublicActivity activity = openLogin();
            logIn(activity, AppHarness.USER, AppHarness.PASSWORD);

            Intent next = nextStarted(activity);
            assertEquals(UpgradeRequiredActivity.class.getName(), component(next));
            UpgradeRequiredActivity upgrade = Robolectric.buildActivity(UpgradeRequiredActivity.class, next).setup().get();
            upgrade.findViewById(R.id.upgradeStoreButton).performClick();
            assertEquals("market://details?id=" + upgrade.getPackageName(),
                    shadowOf(upgrade).getNextStartedActivity().getDataString());
        } finally {
            AppHarness.server().setMinAppVersion(null);
        }
    }
}
