// Stand-in for Play services tasks, which come with the stand-ins here: an outcome known when made, handed to listeners on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        if (exception == null)
            post(activity, () -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        if (exception != null)
            post(activity, () -> listener.onFailure(exception));
        return this;
    }

    /** Later on the main looper, and not once the activity is gone. */
    private static void post(Activity activity, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!activity.isDestroyed())
                call.run();
        });
    }
}
