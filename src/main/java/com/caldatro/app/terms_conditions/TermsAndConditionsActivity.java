/*
 * Shows a terms-and-conditions screen whose text comes from HTML string resources, with back,
 * decline and continue buttons that act according to two boolean intent extras. Outside the login
 * flow, declining closes the screen and agreeing opens PublicActivity with a flag. After login,
 * declining or accepting (each confirmed in a dialog) posts a consent status to the server, and
 * the shared callback stores the returned status in the session route, then either goes on to the
 * public screen or wipes the local session. The dialog and progressDialog fields are shared
 * between the click handlers and the callback, and bindViews must run before any handler fires
 * because the handlers use the activity and app fields it sets.
 */
package com.caldatro.app.terms_conditions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.text.HtmlCompat;

import com.google.gson.JsonObject;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.public_screens.PublicActivity;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.Intercom;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class TermsAndConditionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        // Called after setContentView, because the views it looks up exist only once the layout is
        // inflated; it also sets activity, app and progressDialog, which every handler below reads
        // at click time.
        bindViews();

        // Both extras default to false, so an intent without them shows the bottom buttons and
        // takes the non-login branches.
        boolean hideBottomButtons = getIntent().getBooleanExtra("hideBottomButtons", false);
        boolean fromLogIn = getIntent().getBooleanExtra("FromLogIn", false);

        backButton.setOnClickListener(v -> {
            // After login, backing out wipes the stored session and opens PublicActivity instead
            // of returning to the previous screen; otherwise it acts as a normal back press.
            if(fromLogIn) {
                clearSession();
                goToPublicScreen();
            } else {
                onBackPressed();
            }
        });

        declineButton.setOnClickListener(v -> {

            // A new dialog is built on each click and kept in the shared dialog field, which the
            // button lambdas read only when tapped, so they dismiss the most recently created
            // dialog.
            final CustomAlertDialog customDialog = new CustomAlertDialog(activity,
                    getString(R.string.are_you_sure),
                    getString(R.string.accept_to_use));

            customDialog.showNegativeButton(getString(R.string.cancel))
            .setOnClickListener(v1 -> {
                dialog.dismiss();
            });

            customDialog.showPositiveButton(getString(R.string.decline))
            .setOnClickListener(v12 -> {
                dialog.dismiss();
                // Outside the login flow declining just closes this screen; after login the
                // DECLINED status is sent and the response callback decides where to go next.
                if(!fromLogIn) {
                    finish();
                } else {
                    postGdprStatus("DECLINED");
                }
            });

            dialog = customDialog.createDialog();
            dialog.show();
        });

        continueButton.setOnClickListener(v -> {
            // Open dialog
            final CustomAlertDialog customDialog = new CustomAlertDialog(activity,
                    getString(R.string.data_privacy_policy_title),
                    getString(R.string.data_privacy_policy_message));

            customDialog.showNegativeButton(getString(R.string.cancel))
                    .setOnClickListener(v1 -> {
                        dialog.dismiss();
                    });

            customDialog.showPositiveButton(getString(R.string.agree))
                    .setOnClickListener(v12 -> {
                        dialog.dismiss();
                        // Outside the login flow agreeing opens PublicActivity with the extra
                        // FromTermsAndConditions set to true; after login the ACCEPTED status is
                        // sent instead.
                        if(!fromLogIn) {
                            // Open next screen
                            openPublicScreen("FromTermsAndConditions");
                        } else {
                            postGdprStatus("ACCEPTED");
                        }
                    });

            dialog = customDialog.createDialog();
            dialog.show();
            // getWindow can return null, hence the check; the transparent background keeps the
            // window's default background from showing behind the dialog's own layout.
            Window window = dialog.getWindow();
            if(window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        });

        // GONE removes the bottomButtons container from layout, so it takes no space and its
        // buttons cannot be tapped.
        if(hideBottomButtons) {
            findViewById(R.id.bottomButtons).setVisibility(View.GONE);
        }

        // The app name is formatted into the welcome string's placeholder.
        String termsTitleText = getString(R.string.terms_and_conditions_welcome, getString(R.string.app_name));
        termsTitle.setText(termsTitleText);

        // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY, which turns the resource's markup into
        // styled text and separates block elements with blank lines.
        termsText1.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_1), 0));

        // The app name is formatted in before HTML parsing, so the placeholder is resolved in the
        // raw string rather than in the styled result.
        String termsText2Text = getString(R.string.terms_text_2, getString(R.string.app_name));
        termsText2.setText(HtmlCompat.fromHtml(termsText2Text, 0));

        termsText3.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_3), 0));
        termsText4.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_4), 0));
        termsText5.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_5), 0));
        termsText6.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_6), 0));
        termsText7.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_7), 0));
        termsText8.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_8), 0));
        termsText9.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_9), 0));
        termsText10.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_10), 0));
        termsText11.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_11), 0));
        termsText12.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_12), 0));
        termsText13.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_13), 0));
        termsText14.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_14), 0));
        termsText15.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_15), 0));
        termsText16.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_16), 0));
        termsText17.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_17), 0));
        termsText18.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_18), 0));
        termsText19.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_19), 0));
        termsText20.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_20), 0));
        termsText21.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_21), 0));
        termsText22.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_22), 0));
        termsText23.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_23), 0));
        termsText24.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_24), 0));
        termsText25.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_25), 0));
        termsText26.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_26), 0));
        termsText27.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_27), 0));
        termsText28.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_28), 0));
        termsText29.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_29), 0));
        termsText30.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_30), 0));
        termsText31.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_31), 0));
        termsText32.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_32), 0));
        termsText33.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_33), 0));
        termsText34.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_34), 0));
        termsText35.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_35), 0));
        termsText36.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_36), 0));
        termsText37.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_37), 0));
        termsText38.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_38), 0));
        termsText39.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_39), 0));
        termsText40.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_40), 0));
        termsText41.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_41), 0));
        termsText42.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_42), 0));
        termsText43.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_43), 0));
        termsText44.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_44), 0));
        termsText45.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_45), 0));
        termsText46.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_46), 0));
        termsText47.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_47), 0));
        termsText48.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_48), 0));
        termsText49.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_49), 0));
        termsText50.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_50), 0));
        termsText51.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_51), 0));
        termsText52.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_52), 0));
        termsText53.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_53), 0));
        termsText54.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_54), 0));
        termsText55.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_55), 0));
        termsText56.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_56), 0));
        termsText57.setText(HtmlCompat.fromHtml(getString(R.string.terms_text_57), 0));


        // Only paragraph 22 gets LinkMovementMethod, so links in it respond to taps while links in
        // other paragraphs are only drawn.
        termsText22.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Starts PublicActivity with no extras and finishes this screen, so back navigation does not
     * return here.
     */
    private void goToPublicScreen() {
        Intent intent = new Intent(activity, PublicActivity.class);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Looks up every view once and caches it in a field; a missing id leaves that field null and
     * the matching setText in onCreate would throw.
     */
    private void bindViews() {
        app = (GlobalClass) getApplication();
        activity = this;
        progressDialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);

        backButton = findViewById(R.id.termsBackButton);
        declineButton = findViewById(R.id.declineButton);
        continueButton = findViewById(R.id.continueButton);

        // Texts
        termsTitle = findViewById(R.id.termsTitle);
        termsText1 = findViewById(R.id.termsText1);
        termsText2 = findViewById(R.id.termsText2);
        termsText3 = findViewById(R.id.termsText3);
        termsText4 = findViewById(R.id.termsText4);
        termsText5 = findViewById(R.id.termsText5);
        termsText6 = findViewById(R.id.termsText6);
        termsText7 = findViewById(R.id.termsText7);
        termsText8 = findViewById(R.id.termsText8);
        termsText9 = findViewById(R.id.termsText9);
        termsText10 = findViewById(R.id.termsText10);
        termsText11 = findViewById(R.id.termsText11);
        termsText12 = findViewById(R.id.termsText12);
        termsText13 = findViewById(R.id.termsText13);
        termsText14 = findViewById(R.id.termsText14);
        termsText15 = findViewById(R.id.termsText15);
        termsText16 = findViewById(R.id.termsText16);
        termsText17 = findViewById(R.id.termsText17);
        termsText18 = findViewById(R.id.termsText18);
        termsText19 = findViewById(R.id.termsText19);
        termsText20 = findViewById(R.id.termsText20);
        termsText21 = findViewById(R.id.termsText21);
        termsText22 = findViewById(R.id.termsText22);
        termsText23 = findViewById(R.id.termsText23);
        termsText24 = findViewById(R.id.termsText24);
        termsText25 = findViewById(R.id.termsText25);
        termsText26 = findViewById(R.id.termsText26);
        termsText27 = findViewById(R.id.termsText27);
        termsText28 = findViewById(R.id.termsText28);
        termsText29 = findViewById(R.id.termsText29);
        termsText30 = findViewById(R.id.termsText30);
        termsText31 = findViewById(R.id.termsText31);
        termsText32 = findViewById(R.id.termsText32);
        termsText33 = findViewById(R.id.termsText33);
        termsText34 = findViewById(R.id.termsText34);
        termsText35 = findViewById(R.id.termsText35);
        termsText36 = findViewById(R.id.termsText36);
        termsText37 = findViewById(R.id.termsText37);
        termsText38 = findViewById(R.id.termsText38);
        termsText39 = findViewById(R.id.termsText39);
        termsText40 = findViewById(R.id.termsText40);
        termsText41 = findViewById(R.id.termsText41);
        termsText42 = findViewById(R.id.termsText42);
        termsText43 = findViewById(R.id.termsText43);
        termsText44 = findViewById(R.id.termsText44);
        termsText45 = findViewById(R.id.termsText45);
        termsText46 = findViewById(R.id.termsText46);
        termsText47 = findViewById(R.id.termsText47);
        termsText48 = findViewById(R.id.termsText48);
        termsText49 = findViewById(R.id.termsText49);
        termsText50 = findViewById(R.id.termsText50);
        termsText51 = findViewById(R.id.termsText51);
        termsText52 = findViewById(R.id.termsText52);
        termsText53 = findViewById(R.id.termsText53);
        termsText54 = findViewById(R.id.termsText54);
        termsText55 = findViewById(R.id.termsText55);
        termsText56 = findViewById(R.id.termsText56);
        termsText57 = findViewById(R.id.termsText57);
    }

    private void clearSession() {
        // Mode 0 is MODE_PRIVATE; the custom server URL is read before the file is cleared so it
        // can be written back at the end, making it the one preference kept across the reset.
        SharedPreferences pref = activity.getSharedPreferences("SP_FILE_TB", 0);
        String customUrl = AppUtils.getStringPref(pref, "custom_url");
        SessionState.getInstance().clearRoute();

        // Delete ALL preferences
        app.getClient().clearSession();
        // commit writes synchronously, so the cleared file is stored before the steps below run.
        pref.edit().clear().commit();

        // Delete image
        boolean imageDeleted = this.deleteFile("picture.jpg");
        if(!imageDeleted) {
            Log.e(ErrorReporter.getStepTag(), "Profile image file could not be removed!");
        }

        // The local database is deleted as part of the same reset as the preferences and the
        // profile image.
        data.model.DatabaseTasks databaseTasks = new data.model.DatabaseTasks(getApplicationContext());
        databaseTasks.deleteDatabase();

        // Logging out and then registering an unidentified user keeps the Intercom client usable
        // as an anonymous user after the session ends.
        Intercom.client().logout();
        Intercom.client().registerUnidentifiedUser();

        // Keep the custom server URL across the session reset
        AppUtils.putStringPref(pref, "custom_url", customUrl);

        Log.d(ErrorReporter.getStepTag(), TermsAndConditionsActivity.class.toString()+"::finishSession:DONE!");
    }

    /**
     * The param is used as an extra key with value true; for example
     * openPublicScreen("GoOnWithLogIn") starts PublicActivity with GoOnWithLogIn=true and finishes
     * this screen.
     */
    private void openPublicScreen(String param) {
        Intent publicActivity = new Intent(this, PublicActivity.class);
        publicActivity.putExtra(param, true);
        startActivity(publicActivity);
        finish();
    }

    private void postGdprStatus(String status) {
        // The base path is appended to the server URL with no separator, and the endpoint path is
        // passed on its own to the request.
        String url = app.getClient().getServerUrl()+"api/mobile/";
        // A new progress dialog replaces the one made in bindViews; the callback hides whichever
        // instance is in the field when the response arrives.
        progressDialog = new ProgressDialog(this, R.style.CustomProgressDialogTheme);

        HashMap<String, Object> paramsMap = new HashMap<>();
        // The status is either ACCEPTED or DECLINED, as passed from the two confirmation dialogs.
        paramsMap.put("status", status);

        // The shared callback field handles the response; none of its methods read the id
        // argument.
        ApiRequest request = new ApiRequest(callback);
        Call<ResponseBody> call = request.postFormWithToken(app.getClient().getAccessToken(),
                url,
                "gdpr/setGeneralGdpr",
                paramsMap);

        // The call is handed to the helper together with the progress dialog, which is shown while
        // the request runs.
        AppUtils.showProgressDialog(0, progressDialog, activity, call);
    }

    /**
     * One callback instance serves every request from this screen; each of its paths hides the
     * progress dialog before doing anything else.
     */
    private ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onFailure(Response<ResponseBody> response, String id) {
            // The server answered with an error; its message is taken from the response and shown
            // in the error dialog.
            AppUtils.hideProgressDialog(progressDialog, activity);
            String errorMessage = AppUtils.getErrorMessage(response);
            showErrorDialog(getString(R.string.error), errorMessage);
        }

        @Override
        public void onSuccess(Response<ResponseBody> response, String id) {
            AppUtils.hideProgressDialog(progressDialog, activity);
            ResponseBody rb = response.body();
            if (rb != null) {
                try {
                    // Expects a body shaped like {"data":{"results":{"status":"ACCEPTED"}}}; if
                    // data or results is missing, getAsJsonObject returns null and the next call
                    // throws a NullPointerException, which the catch below handles.
                    JsonObject serverResponse = AppUtils.parseJsonObject(rb.string());
                    String status = serverResponse
                            .getAsJsonObject("data")
                            .getAsJsonObject("results")
                            .get("status").getAsString();

                    // The route status is updated and stored before the screen changes, so the next
                    // screen and the next start see the value the server returned.
                    SessionState.getInstance().getRoute().setConsentStatus(status);
                    // The route is saved under SESSION in the same SP_FILE_TB file that
                    // clearSession wipes, so on the non-accepted branch this stored value is
                    // cleared right away.
                    AppUtils.putStringPref(getSharedPreferences("SP_FILE_TB", 0), "SESSION", SessionState.getInstance().getRoute().toJson().toString());

                    // Only the exact string ACCEPTED continues the login; DECLINED or any other
                    // value returned by the server clears the session and goes to the public
                    // screen.
                    if("ACCEPTED".equals(status)) {
                        openPublicScreen("GoOnWithLogIn");
                    } else {
                        clearSession();
                        goToPublicScreen();
                    }

                } catch (IOException | NullPointerException ioe) {
                    Log.e(ErrorReporter.getStepTag(), "IOException", ioe);
                    // The error dialog is shown and the screen changes once the user closes it.
                    showErrorDialog(getString(R.string.error), ioe.getMessage());
                    // showErrorDialog has just put the error dialog into the shared field, so this
                    // listener is attached to that dialog and runs when its Close button dismisses
                    // it.
                    dialog.setOnDismissListener(d -> {
                        clearSession();
                        goToPublicScreen();
                    });
                }
            } else {
                // A null body is treated like a parse failure: the error dialog is shown and the
                // session is reset once it is dismissed.
                showErrorDialog(getString(R.string.error), getString(R.string.bad_response));
                dialog.setOnDismissListener(d -> {
                    clearSession();
                    goToPublicScreen();
                });
            }
        }

        @Override
        public void onJsonError(JsonObject error, String id) {
            AppUtils.hideProgressDialog(progressDialog, activity);
            // A cancelled request shows no dialog; any other error shows a generic connection
            // message rather than the text from the error object.
            String errorMessage = error.get("error").getAsString();
            if(!"Request cancelled".equals(errorMessage))
                showErrorDialog(getString(R.string.error), getString(R.string.connection_error));
        }

        // The dialog is not cancelable, so only the Close button can dismiss it; that button also
        // triggers a back press after dismissing.
        private void showErrorDialog(String title, String body) {
            final CustomAlertDialog customDialog = new CustomAlertDialog(activity, title, body);

            // The Close label is upper-cased using the device's default locale.
            customDialog.showNeutralButton(getString(R.string.close).toUpperCase(Locale.getDefault()))
                    .setOnClickListener(v -> {
                        dialog.dismiss();
                        onBackPressed();
                    });

            dialog = customDialog.createDialog();
            dialog.setCancelable(false);
            dialog.show();
            Window window = dialog.getWindow();
            if(window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    };

    // Views
    private TextView termsTitle, termsText1, termsText2, termsText3, termsText4, termsText5, termsText6, termsText7, termsText8,
            termsText9, termsText10, termsText11, termsText12, termsText13, termsText14, termsText15,
            termsText16, termsText17, termsText18, termsText19, termsText20, termsText21, termsText22,
            termsText23, termsText24, termsText25, termsText26, termsText27, termsText28, termsText29,
            termsText30, termsText31, termsText32, termsText33, termsText34, termsText35, termsText36,
            termsText37, termsText38, termsText39, termsText40, termsText41, termsText42, termsText43,
            termsText44, termsText45, termsText46, termsText47, termsText48, termsText49, termsText50,
            termsText51, termsText52, termsText53, termsText54, termsText55, termsText56, termsText57;
    /**
     * Back, decline and continue buttons, whose listeners are attached in onCreate.
     */
    private Button backButton, declineButton, continueButton;

    // Other
    private Activity activity;
    /**
     * Application object that provides the client used for the server URL, the access token and
     * clearing the client's session.
     */
    private GlobalClass app;
    /**
     * Replaced on each postGdprStatus call; the callback hides the current instance.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently created dialog; every button lambda and dismiss listener reads it at
     * the time it runs rather than when it was set up.
     */
    private AlertDialog dialog;
}
