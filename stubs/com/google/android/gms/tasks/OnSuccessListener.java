// Stand-in for Play services tasks' success listener, which comes with the stand-ins here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
