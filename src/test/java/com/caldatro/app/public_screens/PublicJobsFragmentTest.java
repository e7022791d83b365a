package com.caldatro.app.public_screens;

import static com.caldatro.app.public_screens.PublicLoginFragmentTest.alertDialog;
import static com.caldatro.app.public_screens.PublicLoginFragmentTest.nextStarted;
import static com.caldatro.app.public_screens.PublicLoginFragmentTest.openPublic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caldatro.app.AppHarness;
import com.caldatro.app.MainActivity;
import com.caldatro.monarch.workerapp.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicJobsFragmentTest extends AppHarness {

    /** J8: the openings page in fives, one opened, "Apply" sends to log in, and the log in makes the application. */
    @Test
    public void openingIsAppliedForAfterLogIn() {
        AppHarness.pointAtServer();
        PublicActivity activity = openPublic();
        activity.findViewById(R.id.loginDefaultFooter).performClick();
        RecyclerView list = activity.findViewById(R.id.public_job_list);
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(5, list.getAdapter().getItemCount());
        list.scrollToPosition(4);
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 1000, 2000);
        AppHarness.waitFor(() -> list.getAdapter().getItemCount() == 6);

        list.scrollToPosition(0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHarness.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(JobDetailsFragment.class.toString()) != null);
        assertEquals("Forklift Driver", ((TextView) activity.findViewById(R.id.jobName)).getText().toString());
        activity.findViewById(R.id.mainButton).performClick();
        alertDialog().findViewById(R.id.negativeButton).performClick();
        PublicLoginFragmentTest.logIn(activity, AppHarness.USER, AppHarness.PASSWORD);

        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("201", next.getStringExtra("E_JOB_ID"));
        boolean applied = false;
        for (JsonElement job : AppHarness.server().getState().getAsJsonArray("jobs")) {
            JsonObject o = job.getAsJsonObject();
            applied |= "application".equals(o.get("job_instance").getAsString()) && o.has("opening")
                    && o.get("opening").getAsInt() == 201 && "APPLIED".equals(o.get("status").getAsString());
        }
        assertTrue(applied);
    }
}
