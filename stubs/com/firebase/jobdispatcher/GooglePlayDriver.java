// Stand-in for Firebase JobDispatcher's Play services driver, which can't run here: starts the job's service at once.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    int schedule(Job job) {
        Intent intent = new Intent(context, job.getService()).putExtra(JobService.EXTRA_EXTRAS, job.getExtras());
        return context.startService(intent) != null
                ? FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS : FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
    }
}
