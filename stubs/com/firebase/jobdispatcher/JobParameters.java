// Stand-in for Firebase JobDispatcher's job parameters, which can't be had here.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {
    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    /** getExtras */
    public Bundle e() {
        return extras;
    }

    public String getTag() {
        return tag;
    }
}
