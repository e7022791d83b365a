/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. A data payload goes to the Intercom
 * SDK when it is an Intercom push and user notifications are enabled. Otherwise, a "metadata"
 * value can schedule a LocationJobService job, and the Airship alert text is split at its first
 * colon into a notification title and body. A notification payload then runs the same metadata and
 * alert handling again. The session is read from shared preferences in onCreate. The callback cb
 * reacts to a 401 by refreshing the OAuth token, and a successful refresh passes the stored FCM
 * token to registerToken.
 */
package com.caldatro.app.push_notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.Session;
import com.caldatro.app.location.LocationJobService;
import com.caldatro.app.network.ApiRequest;
import com.caldatro.app.network.ResponseCallback;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;
import com.caldatro.monarch.workerapp.R;
import com.urbanairship.UAirship;
import com.urbanairship.push.fcm.AirshipFirebaseInstanceIdService;

import okhttp3.ResponseBody;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final IntercomPushClient intercomClient = new IntercomPushClient();
    /**
     * Last token received by onNewToken in this instance, used by tokenCallback after a refresh;
     * it is null until onNewToken runs.
     */
    private String fcmToken;
    /**
     * Set by loadSession in onCreate, so it is non-null afterwards; missing preference values
     * become empty strings rather than null.
     */
    private Session session;

    @Override
    public void onCreate() {
        Log.d(ErrorReporter.getStepTag(), "onCreate");
        super.onCreate();

        loadSession();
    }

    @Override
    public void onDestroy() {
        Log.d(ErrorReporter.getStepTag(), "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(ErrorReporter.getStepTag(), "onMessageReceived");
        final Map<String, String> data = remoteMessage.getData();
        // A null or empty data map skips this whole branch; the notification payload check below
        // still runs.
        if ((data != null) && (data.size() > 0)) {
            Log.d(ErrorReporter.getStepTag(), "Message data payload: " + data);
            // Intercom pushes are handed to the Intercom SDK when user notifications are enabled.
            if (intercomClient.isIntercomPush(data) && UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
                intercomClient.handlePush(getApplication(), data);
            } else {
                // The alert text is read from the data map under the Airship alert key, not from
                // the notification payload.
                final String title = remoteMessage.getData().get("com.urbanairship.push.ALERT");
                String metaData = remoteMessage.getData().get("metadata");
                if ((metaData != null) && !metaData.isEmpty()) {
                    Log.d(ErrorReporter.getStepTag(), "Location permission: "+ AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION));
                    Log.d(ErrorReporter.getStepTag(), "Location device service enable?: "+isLocationEnabled());
                    Log.d(ErrorReporter.getStepTag(), "Session: "+ session);
                    // A location job needs all three conditions: fine location permission,
                    // location services turned on and a loaded session.
                    if (AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && isLocationEnabled() && session != null) {
                        scheduleLocationJob(parseLocationMetadata(metaData));
                    }
                }
                if ((title != null) && !title.isEmpty()) {
                    String autoTitle = "";
                    // Example: "Shift: Starts at 9" gives i = 5, title "Shift" and message "Starts
                    // at 9"; text with no colon gives an empty title and the whole text as the
                    // message.
                    int i = title.indexOf(':');
                    if (i > -1) {
                        autoTitle = title.substring(0, i);
                    }

                    String autoMessage = title;
                    if (i > -1) {
                        autoMessage = title.substring(i+1).trim();
                    }
                    showNotification(autoTitle, autoMessage);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(ErrorReporter.getStepTag(), "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // The title and metadata still come from the data map, so a message with both payloads
            // can schedule the job and show the notification a second time.
            final String title = remoteMessage.getData().get("com.urbanairship.push.ALERT");
            String metaData = remoteMessage.getData().get("metadata");
            if ((session != null) && (metaData != null) && !metaData.isEmpty()
                    && AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && isLocationEnabled())  {
                scheduleLocationJob(parseLocationMetadata(metaData));
            }
            if ((title != null) && !title.isEmpty()) {
                String autoTitle = "";
                int i = title.indexOf(':');
                if (i > -1) {
                    autoTitle = title.substring(0, i);
                }
                String autoMessage = title;
                if (i > -1) {
                    autoMessage = title.substring(i+1).trim();
                }
                showNotification(autoTitle, autoMessage);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(ErrorReporter.getStepTag(), "Refreshed token: " + token);
        Context context = UAirship.getApplicationContext();
        // Airship and Intercom both receive the new token before it is stored in fcmToken and
        // passed to registerToken.
        AirshipFirebaseInstanceIdService.processTokenRefresh(context);
        intercomClient.sendTokenToIntercom(getApplication(), token);
        this.fcmToken = token;
        registerToken(token);
    }

    /**
     * Most responses are only logged; a 401 failure starts a refresh-token request whose result
     * goes to tokenCallback.
     */
    private ResponseCallback cb = new ResponseCallback() {
        @Override
        public void onJsonError(JsonObject errorObject, String tag) {
            Log.i(ErrorReporter.getStepTag(), tag+"::onFailure: "+errorObject.get("error").getAsString());
        }

        @Override
        public void onSuccess(Response<ResponseBody> errorResponse, String tag) {
            Log.i(ErrorReporter.getStepTag(), tag+"::onSuccess");
        }

        @Override
        public void onFailure(Response<ResponseBody> errorResponse, String tag) {
            String msg = AppUtils.getErrorMessage(errorResponse);
            Log.i(ErrorReporter.getStepTag(), tag+"::onError: "+msg);
            if (errorResponse.code() == 401) {
                refreshAccessToken();
            }
        }

        // Posts a refresh_token grant as a form to "oauth/v2/token" on the session's server URL,
        // using the refresh token loaded from preferences.
        private void refreshAccessToken() {
            ApiRequest apiRequest = new ApiRequest(MyFirebaseMessagingService.this.tokenCallback);
            HashMap<String, Object> postParams = new HashMap<>();
            postParams.put("grant_type", "refresh_token");
            postParams.put("client_id", "YOUR_CLIENT_ID");
            postParams.put("refresh_token", session.getRefreshToken());
            apiRequest.postForm(session.getServerUrl(), "oauth/v2/token", postParams);
        }
    };

    /**
     * A successful refresh calls registerToken again with fcmToken, while a failed refresh is only
     * logged and not retried.
     */
    private ResponseCallback tokenCallback = new ResponseCallback() {
        @Override
        public void onJsonError(JsonObject errorObject, String tag) {
            Log.i(ErrorReporter.getStepTag(), tag+"::onFailure: "+errorObject.get("error").getAsString());
        }

        @Override
        public void onSuccess(Response<ResponseBody> errorResponse, String tag) {
            Log.i(ErrorReporter.getStepTag(), tag+"::onSuccess");
            // fcmToken is null here unless onNewToken has run earlier in this service instance.
            registerToken(fcmToken);
        }

        @Override
        public void onFailure(Response<ResponseBody> errorResponse, String tag) {
            String msg = AppUtils.getErrorMessage(errorResponse);
            Log.i(ErrorReporter.getStepTag(), tag+"::onError: "+msg);
        }
    };

    private void registerToken(String token) {
        // Intentionally does nothing.
    }

    /**
     * From API 28 this uses LocationManager.isLocationEnabled; on earlier versions it is true when
     * either the GPS or the network provider is on, and it is false when no LocationManager is
     * returned.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        if (lm != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                return lm.isLocationEnabled();
            } else {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        }

        return gpsEnabled;
    }

    /**
     * Builds a FirebaseJobDispatcher job for LocationJobService with the parsed metadata as its
     * extras, always using the tag "locationJobService".
     */
    private void scheduleLocationJob(Bundle bundle) {
        Log.d(ErrorReporter.getStepTag(), "scheduleJob");
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job.Builder builder = dispatcher.newJobBuilder();
        builder.setService(LocationJobService.class);
        builder.setTag("locationJobService");
        builder.setExtras(bundle);
        dispatcher.schedule(builder.build());
    }

    /**
     * Expects at least four comma-separated fields, which are not trimmed. The first field is the
     * latitude after dropping its first two characters, then come the longitude, a radius
     * multiplied by 1000 and a job id stored under "assignment". Example: "xx51.5,-0.12,0.5,42"
     * gives latitude "51.5", longitude "-0.12", radius 500.0 and assignment "42". Fewer fields
     * throw ArrayIndexOutOfBoundsException, and a non-numeric radius throws NumberFormatException;
     * neither is caught by the callers shown.
     */
    private Bundle parseLocationMetadata(String metaData) {
        Bundle bundle = new Bundle();
        String latitude;
        String longitude;
        float radius;
        String jobId;
        String[] elements = metaData.split(",");
        latitude = elements[0].substring(2);
        longitude = elements[1];
        radius = Float.parseFloat(elements[2]) * 1000;
        jobId = elements[3];
        bundle.putString("latitude", latitude);
        bundle.putString("longitude", longitude);
        bundle.putFloat("radius", radius);
        bundle.putString("assignment", jobId);

        return bundle;
    }

    private void showNotification(String title, String message) {
        // Nothing is shown when Airship user notifications are disabled.
        if (UAirship.shared().getPushManager().getUserNotificationsEnabled()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the notification opens MainActivity with CLEAR_TOP, and the one-shot
            // PendingIntent can be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setColor(ContextCompat.getColor(this, R.color.primaryColor))
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created on every call; creating a channel with an id that already
                // exists does not add a duplicate.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(true);
                channel.enableLights(true);
                channel.setSound(defaultSoundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            } else {
                // Before Oreo there are no channels, so importance is set per notification as low
                // priority instead.
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            }

            if (notificationManager != null) {
                // The fixed id 0 means each new notification replaces the one still shown from an
                // earlier push.
                notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
            }
        }
    }

    private void loadSession() {
        // Reads the access token, refresh token and server URL from the "SP_FILE_TB" preferences,
        // defaulting each to an empty string.
        SharedPreferences spref = this.getSharedPreferences("SP_FILE_TB", Context.MODE_PRIVATE);

        this.session = new com.caldatro.app.account.Session();
        this.session.setToken(spref.getString("TB_API_SP_ACCESS_TOKEN", ""));
        this.session.setRefreshToken(spref.getString("TB_API_SP_REFRESH_TOKEN", ""));
        this.session.setServerUrl(spref.getString("custom_url", ""));
        // Only whether each token is present is logged, never the token values; the server URL is
        // logged in full.
        Log.d(ErrorReporter.getStepTag(), "token present: "+!TextUtils.isEmpty(this.session.getToken()));
        Log.d(ErrorReporter.getStepTag(), "refreshToken present: "+!TextUtils.isEmpty(this.session.getRefreshToken()));
        Log.d(ErrorReporter.getStepTag(), "serverUrl: "+this.session.getServerUrl());
    }
}
