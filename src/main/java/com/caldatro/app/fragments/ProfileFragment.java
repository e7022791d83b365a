/*
 * Shows the signed-in worker's profile: a picture plus name, email, phone and address. On each
 * resume the picture is read from a private file cache and the profile fields are requested from
 * the worker API. The picture is downloaded only when that cache file is missing or cannot be
 * decoded; the download is then written back to the same file. Both requests are kept in fields so
 * that onPause can cancel them. Each request's callback checks isAdded before touching views or
 * resources.
 */
package com.caldatro.app.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.ApiRequestTask;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ProfileFragment extends BaseFragment {

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    private MainActivity activity;
    private ImageView background;
    private ImageView userPicture;
    private TextView usernameView;
    private TextView emailView;
    private TextView phoneView;
    private TextView addressView;
    private ApiRequestTask pictureRequest;
    private ApiRequestTask profileRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or this cast throws. The field is used later for
        // navigation and private file access.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // find views
        background = view.findViewById(R.id.profileBackground);
        userPicture = view.findViewById(R.id.profileUserPicture);
        usernameView = view.findViewById(R.id.profileUsername);
        emailView = view.findViewById(R.id.profileEmail);
        phoneView = view.findViewById(R.id.profilePhoneNumber);
        addressView = view.findViewById(R.id.profileAddress);

        // listeners
        view.findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        // Opens the editor screen. The onResume that follows reloads the profile, so edits show
        // when the user returns.
        view.findViewById(R.id.profileEditButton).setOnClickListener(v -> activity.navigateTo(ScreenId.PROFILE_EDITOR));

        return view;
    }

    @Override
    protected void onBackPressed() {
        // Back always leads to the messages screen, whatever screen was shown before this one.
        activity.navigateTo(ScreenId.MESSAGES);
    }

    @Override
    public void onPause() {

        // cancel async task
        if(profileRequest != null) {
            // The requests are cancelled on pause and started again in onResume, so at most one of
            // each is outstanding while the screen is visible.
            profileRequest.cancel(true);
        }

        if (pictureRequest != null) {
            pictureRequest.cancel(true);
        }

        // Runs on every pause, as well as at the end of the profile callback.
        resetActivityState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Download profile data
        loadCachedPicture();
        // The cached picture is shown first. The profile is fetched on every resume, so the text
        // fields always come from the server.
        fetchProfile();
    }

    @Override
    public void onRefreshFailed() {
        // Not needed here
    }

    private void loadCachedPicture() {
        try {
            // When no picture has been saved yet, openFileInput throws FileNotFoundException. The
            // catch below logs it and downloads the picture, so a first visit always logs this
            // error.
            FileInputStream in = activity.openFileInput("picture.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();

            // decodeStream returns null when the file exists but is not a readable image. That
            // case also triggers a fresh download.
            if(bitmap != null) {
                showPicture(bitmap);
            } else {
                fetchPicture();
            }

        } catch(Exception e) {
            Log.e(ErrorReporter.getStepTag(),"Error! Profile picture cannot be opened", e);
            ErrorReporter.logException(e);

            fetchPicture();
        }
    }

    // Fetch profile
    protected void fetchProfile() {

        // refreshContent is called before the request, and resetActivityState once any result code
        // arrives.
        refreshContent();
        // Result codes: 1 ends the session, 2 means no connection, 3 means success, 4 asks for a
        // client upgrade, and -1 shows the server's response text. On success the fields are read
        // back from getWorkerApi getters, not from response.
        this.profileRequest = getWorkerApi().requestCode40((code, response) -> {

            // The fragment may be detached when the callback runs. getString and the view fields
            // are only used while it is attached, but resetActivityState below runs in every case.
            if(isAdded()) {
                switch (code) {
                    case 1: {
                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                        logout();
                    }
                    break;
                    case 2: {
                        showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                    }
                    break;
                    case 3: {
                        // query profile data
                        usernameView.setText(getWorkerApi().getExtraInfo());
                        emailView.setText(getWorkerApi().getEmail());
                        phoneView.setText(getWorkerApi().getPhone());
                        addressView.setText(getWorkerApi().getAddress());
                    }
                    break;
                    case 4 : {
                        // Client upgrade required
                        openUpgradeRequired();
                    }
                    break;
                    case -1: {
                        Log.e(ErrorReporter.getStepTag(),"RESPONSE STATUS ERROR");
                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                    }
                    break;
                    default : {
                        Log.e(ErrorReporter.getStepTag(),"::code: " + code);
                        Log.e(ErrorReporter.getStepTag(),"::response: " + response);
                        showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
                    }
                    break;
                }
            }

            resetActivityState();
        });
    }

    // Fetch picture
    private void fetchPicture() {
        // Handles the same result codes as the profile request. On code 3 the response string
        // itself carries the base64 picture.
        this.pictureRequest = getWorkerApi().requestCode27((code, response) -> {

            if(isAdded()) {
                switch (code) {
                    case 1: {
                        showToast(getString(R.string.invalid_grant), Toast.LENGTH_LONG);
                        logout();
                    }
                    break;
                    case 2: {
                        showSnackBar(getString(R.string.error), getString(R.string.connection_error), -1, R.color.red, null);
                    }
                    break;
                    case 3: {

                        // create image
                        try (FileOutputStream out = activity.openFileOutput("picture.jpg", Context.MODE_PRIVATE)) {

                            // picture data encoded with base64, starting at the JPEG header
                            String responseCleared = response.substring(response.indexOf("/9j/"));
                            // Everything before the JPEG marker is dropped. If the marker is
                            // absent, indexOf returns -1, substring throws, and the catch below
                            // logs it.
                            byte[] decodedString = Base64.decode(responseCleared, Base64.DEFAULT);
                            // The bytes are stored before decoding, so the next loadCachedPicture
                            // finds them and skips the download.
                            out.write(decodedString);

                            showPicture(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));

                        } catch (Exception e) {
                            // Any decode or write failure is only logged. The views keep whatever
                            // picture they showed before.
                            Log.e(ErrorReporter.getStepTag(),"Decoding error", e);
                            ErrorReporter.logException(e);
                        }
                    }
                    break;
                    case 4 : {
                        // Client upgrade required
                        openUpgradeRequired();
                    }
                    break;
                    case -1: {
                        Log.e(ErrorReporter.getStepTag(),"RESPONSE STATUS ERROR");
                        showSnackBar(getString(R.string.snack_bar_server_response_error_title), response, -1, R.color.red, null);
                    }
                    break;
                    default : {
                        Log.e(ErrorReporter.getStepTag(),"::code: " + code);
                        Log.e(ErrorReporter.getStepTag(),"::response: " + response);
                        showSnackBar(getString(R.string.error), response, -1, R.color.red, null);
                    }
                    break;
                }
            }
        });
    }

    private void showPicture(Bitmap picture) {

        // Circle-cropped copy for the avatar, original for the background
        int size = AppUtils.dpToPx(activity, 90);
        // The avatar is scaled to 90 dp, converted to pixels for this screen's density.
        Bitmap circleScaledPicture = AppUtils.createCircleBitmap(picture, size);
        background.setImageBitmap(picture);
        userPicture.setImageBitmap(circleScaledPicture);
    }
}
