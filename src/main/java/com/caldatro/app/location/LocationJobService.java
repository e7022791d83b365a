package com.caldatro.app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.caldatro.app.GlobalClass;
import com.caldatro.app.account.Session;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Job that, once fine location permission is granted, takes a target point and radius from the job
 * extras, watches location fixes and posts the first usable fix to api/radiusAlert. Updates stop
 * once the server answers or an error ends the flow.
 */
public class LocationJobService extends JobService {

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private Location currentLocation;
    private Location requestedLocation;
    private float radiusMeters;
    private String assignment;
    private Session session;
    private LocationCallback locationCallback;

    /**
     * Both callers of this method check ACCESS_FINE_LOCATION first.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {

                if (locationResult == null) {
                    return;
                }

                // Every location in a batch runs checkRadius, so one batch can post several
                // alerts.
                for (Location location : locationResult.getLocations()) {

                    currentLocation = location;
                    checkRadius();
                }
            }
        };

        // A null looper makes callbacks arrive on the calling thread, which must have a looper.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void checkRadius() {

        Log.d(ErrorReporter.getStepTag(), "currentLocation: " + currentLocation);
        Log.d(ErrorReporter.getStepTag(), "requestedLocation: " + requestedLocation);
        // Without a target point, or without a fix, there is nothing to compare, so updates stop
        // instead of waiting.
        if (currentLocation != null && requestedLocation != null) {
            sendRadiusAlert();
        } else {
            stopLocationUpdates();
        }
    }

    private void loadSession() {

        // Mode 0 is private mode. The file name and keys must match the ones written after a token
        // refresh below. Missing values default to an empty string.
        SharedPreferences mSharedPreferences = getSharedPreferences("SP_FILE_TB", 0);
        session = new Session();
        session.setToken(mSharedPreferences.getString("TB_API_SP_ACCESS_TOKEN", ""));
        session.setRefreshToken(mSharedPreferences.getString("TB_API_SP_REFRESH_TOKEN", ""));
        session.setServerUrl(mSharedPreferences.getString("custom_url", ""));

        // Tokens are logged only as empty or set, never by value.
        Log.d(ErrorReporter.getStepTag(), "token: " + (TextUtils.isEmpty(session.getToken()) ? "empty" : "set"));
        Log.d(ErrorReporter.getStepTag(), "refreshToken: " + (TextUtils.isEmpty(session.getRefreshToken()) ? "empty" : "set"));
        Log.d(ErrorReporter.getStepTag(), "serverUrl: " + session.getServerUrl());
    }

    private boolean isLocationEnabled() {

        boolean isEnabled = false;
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (mLocationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                isEnabled = mLocationManager.isLocationEnabled();
            } else {
                // Below API 28, location counts as on when either the GPS or the network provider
                // is on.
                isEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }

        return isEnabled;
    }

    private void stopLocationUpdates() {

        // The callback exists only after startLocationUpdates ran, so this guard covers a job that
        // never started updates.
        if (locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Returns true only when permission is granted, location is on and no fix has arrived yet.
     */
    @Override
    public boolean onStopJob(final JobParameters job) {

        Log.d(ErrorReporter.getStepTag(), "onStopJob");
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && isLocationEnabled() && currentLocation == null) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing without fine location permission. Always returns false, even while updates keep
     * running.
     */
    @Override
    public boolean onStartJob(final JobParameters job) {

        Log.d(ErrorReporter.getStepTag(), "onStartJob");
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            loadSession();
            readJobExtras(job);
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            createLocationRequest();
            startLocationUpdates();
        }

        return false;
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        // High accuracy priority, because the check compares the fix against the radius in metres.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void sendRadiusAlert() {

        Log.d(ErrorReporter.getStepTag(), "callRadiusAlert");

        float distance = currentLocation.distanceTo(requestedLocation);
        Log.d(ErrorReporter.getStepTag(), "distance: " + distance);

        Log.d(ErrorReporter.getStepTag(), "requestedRadius: " + radiusMeters);

        boolean near = distance <= radiusMeters;
        // The "radius" field holds the measured distance in kilometres, not the target radius. For
        // example, 2500 m gives 2.5.
        float radiusInKm = distance / 1000f;

        // With an empty server URL (the default when custom_url is unset), nothing is sent.
        // Updates are not stopped here, so later fixes repeat this check.
        if (session != null && !session.getServerUrl().isEmpty()) {

            Map<String, Object> params = new HashMap<>();
            params.put("radius", radiusInKm);
            params.put("near", near);
            params.put("assign", assignment);
            params.put("lat", String.valueOf(currentLocation.getLatitude()));
            params.put("lng", String.valueOf(currentLocation.getLongitude()));
            new ApiRequest(radiusAlertCallback).postFormWithToken(session.getToken(), session.getServerUrl(), "api/radiusAlert", params);

        } else {
            Log.d(ErrorReporter.getStepTag(), "callRadiusAlert::session is null");
        }
    }

    private ResponseCallback radiusAlertCallback = new ResponseCallback() {

        @Override
        public void onFailure(Response<ResponseBody> response, String service) {

            String strResponse = AppUtils.getErrorMessage(response);
            Log.i(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + strResponse);
            int httpStatus = response.code();

            // an expired access token is refreshed, which then repeats the alert
            if (httpStatus == 401) {
                refreshToken();
            } else {
                // Any non-401 error ends the updates without a retry.
                stopLocationUpdates();
            }
        }

        @Override
        public void onSuccess(Response<ResponseBody> r, String service) {

            Log.i(ErrorReporter.getStepTag(), "::service: " + service);
            stopLocationUpdates();
        }

        @Override
        public void onJsonError(JsonObject errorJson, String service) {

            Log.i(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + errorJson.get("error").getAsString());
            stopLocationUpdates();
        }

        private void refreshToken() {

            ApiRequest client = new ApiRequest(tokenRefreshCallback);
            Map<String, Object> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            params.put("client_id", "CLIENT_ID_PLACEHOLDER");
            // This refresh token is the one loaded from preferences at job start, or the one saved
            // by an earlier refresh.
            params.put("refresh_token", LocationJobService.this.session.getRefreshToken());
            client.postForm(session.getServerUrl(), "oauth/v2/token", params);
        }
    };

    private ResponseCallback tokenRefreshCallback = new ResponseCallback() {

        @Override
        public void onFailure(Response<ResponseBody> response, String service) {

            String strResponse = AppUtils.getErrorMessage(response);
            Log.i(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + strResponse);
            stopLocationUpdates();
        }

        @Override
        public void onSuccess(Response<ResponseBody> r, String service) {

            Log.i(ErrorReporter.getStepTag(), "::service: " + service);
            ResponseBody body = r.body();
            if (body != null) {

                try {

                    JsonObject jsonResponse = AppUtils.parseJsonObject(body.string());
                    // If either token is missing, nothing is stored, the alert is not resent, and
                    // updates keep running.
                    if (jsonResponse.has("access_token") && jsonResponse.has("refresh_token")) {

                        String accessToken = jsonResponse.get("access_token").getAsString();
                        String refreshToken = jsonResponse.get("refresh_token").getAsString();

                        //GLOBAL VARIABLE
                        if (SessionState.getInstance().getRoute() != null) {
                            SessionState.getInstance().getRoute().setToken(accessToken);
                            SessionState.getInstance().getRoute().setRefreshToken(refreshToken);
                        }

                        //session
                        session.setToken(accessToken);
                        session.setRefreshToken(refreshToken);

                        //GLOBAL APP
                        GlobalClass gApp = (GlobalClass) getApplication();

                        if (gApp != null && gApp.getClient() != null) {

                            gApp.getClient().setAccessToken(accessToken);
                            gApp.getClient().setRefreshToken(refreshToken);
                        }

                        //CHANGE SHARED PREFERENCES
                        SharedPreferences mSharedPreferences = getSharedPreferences("SP_FILE_TB", 0);
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putString("TB_API_SP_ACCESS_TOKEN", accessToken);
                        editor.putString("TB_API_SP_REFRESH_TOKEN", refreshToken);
                        // commit() writes synchronously, so the new tokens are on disk before the
                        // alert is resent.
                        boolean isCommited = editor.commit();
                        Log.d(ErrorReporter.getStepTag(), "Saved?: " + isCommited);

                        // The alert is resent with the new access token. Another 401 goes through
                        // this same refresh path again.
                        sendRadiusAlert();
                    }

                } catch (IOException e) {

                    Log.e(ErrorReporter.getStepTag(), "Exception", e);
                    // A body that cannot be read is handled like a JSON error, which stops
                    // updates.
                    onJsonError(AppUtils.errorJson(e.getMessage()), service);
                }
            } else {

                onJsonError(AppUtils.errorJson(getString(R.string.bad_response)), service);
            }
        }

        @Override
        public void onJsonError(JsonObject errorJson, String service) {

            Log.i(ErrorReporter.getStepTag(), "::service: " + service + "::response: " + errorJson.get("error").getAsString());
            stopLocationUpdates();
        }
    };

    /**
     * With no extras, requestedLocation stays null, so the first fix stops updates without sending
     * an alert.
     */
    private void readJobExtras(final JobParameters job) {

        Bundle bundle = job.getExtras();
        if (bundle != null) {

            requestedLocation = AppUtils.createLocation(bundle.getString("latitude"), bundle.getString("longitude"));
            // MyFirebaseMessagingService has already turned the kilometres of the push into
            // metres. A missing radius becomes 0, so "near" holds only at zero distance.
            radiusMeters = bundle.getFloat("radius", 0f);
            assignment = bundle.getString("assignment");
        }
    }
}
