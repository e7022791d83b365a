// Stand-in for Firebase JobDispatcher's job service, which can't be had here: runs the job that the starting intent carries.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    static final String EXTRA_EXTRAS = "com.firebase.jobdispatcher.EXTRAS";

    private JobParameters running;

    /** True while work goes on after it returns. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when the service ends while the job still runs. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new JobParameters(intent.getBundleExtra(EXTRA_EXTRAS));
        if (onStartJob(job))
            running = job;
        else
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (running != null)
            onStopJob(running);
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
