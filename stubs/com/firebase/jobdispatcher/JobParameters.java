// Stand-in for Firebase JobDispatcher's job parameters, which can't be had here.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {
    private final Bundle extras;

    JobParameters(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
