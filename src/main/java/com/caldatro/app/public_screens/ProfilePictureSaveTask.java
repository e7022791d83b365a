/*
 * Copies a picked picture into private storage in the background, then on the main thread reads it
 * back and uploads it as JPEG bytes through WorkerApi.requestCode17. doInBackground returns
 * whether the file steps succeeded, and onPostExecute uses that flag to either start the upload or
 * report failure. Each outcome is turned into a small integer code and passed to ResultCallback.
 */
package com.caldatro.app.public_screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.caldatro.app.api.SessionManager;
import com.caldatro.app.api.WorkerApi;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.ErrorReporter;

public class ProfilePictureSaveTask extends AsyncTask<Void, Void, Boolean> {
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private String picturePath;
    private WorkerApi apiClient;
    /**
     * Value last handed to the callback: 0 for a local file failure, 2 for server code 3, -1 for
     * server code 4, and 1 for any other server code.
     */
    private int resultCode;
    private ResultCallback callback;

    public interface ResultCallback {
        void onResult(int resultCode);
    }

    ProfilePictureSaveTask(Context context, String picturePath, WorkerApi apiClient, ResultCallback callback) {
        this.context = context;
        this.picturePath = picturePath;
        this.apiClient = apiClient;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // loadPictureFile deletes the file at picturePath, so running the task again with the
            // same path has nothing left to read.
            Bitmap bitmap = PictureFileStore.loadPictureFile(picturePath);
            PictureFileStore.savePicture(context, bitmap);
        } catch (Exception e) {
            Log.e(ErrorReporter.getStepTag(), "Error! Profile picture cannot be saved", e);
            ErrorReporter.logException(e);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            try {
                Bitmap bitmap = PictureFileStore.loadSavedPicture(context);
                // The server mode is set from the session route's custom mode name before the
                // request is made.
                String mode = SessionState.getInstance().getRoute().getCustomMode();
                this.apiClient.setServerMode(SessionManager.ServerMode.fromName(mode));
                this.apiClient.requestCode17(AppUtils.toJpegBytes(bitmap), (errorCode, message) -> {
                    // Example: errorCode 3 gives 2, errorCode 4 gives -1, and errorCode 0 or any
                    // other value gives 1.
                    switch (errorCode) {
                        case 3:
                            this.resultCode = 2;
                            break;
                        case 4:
                            this.resultCode = -1;
                            break;
                        default:
                            this.resultCode = 1;
                            break;
                    }
                    this.callback.onResult(this.resultCode);
                });
            } catch (Exception e) {
                Log.e(ErrorReporter.getStepTag(), "Error! Profile picture cannot be opened", e);
                ErrorReporter.logException(e);
                // An exception while reading, encoding or starting the request is reported as 0,
                // the same code as a failed save.
                this.resultCode = 0;
                this.callback.onResult(this.resultCode);
            }
        } else {
            this.resultCode = 0;
            this.callback.onResult(this.resultCode);
        }
    }
}
