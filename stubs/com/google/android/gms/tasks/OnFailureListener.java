// Stand-in for Play services tasks' failure listener, which comes with the stand-ins here.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
