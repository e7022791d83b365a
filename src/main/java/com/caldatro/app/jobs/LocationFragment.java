package com.caldatro.app.jobs;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.session.SessionState;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.monarch.workerapp.R;

/*
 * Fragment allowing the user to specify how far away from their current location they are willing to work
 */

public class LocationFragment extends BaseFragment {

    /**
     * Distance chosen on the seek bar; 0 means no distance filter.
     */
    private int location;
    private TextView valueView;
    private FiltersFragment parentFragment;
    private MainActivity activity;
    private View rootView;
    private AlertDialog dialog;

    public static LocationFragment newInstance() {
        return new LocationFragment();
    }

    /**
     * Bind XML layout to object variables and set up the listeners
     */
    private void bindViews() {

        // Retrieve parent fragment and saved distance
        parentFragment = (FiltersFragment) getParentFragment();
        // The distance is kept as a String, and null means no filter is applied, so it reads as 0.
        String use = (String) SessionState.getInstance().getData().get(FiltersFragment.FilterPage.LOCATION);
        if(use == null)
            location = 0;
        else
            location = Integer.valueOf(use);

        // Display selected distance if any
        valueView = rootView.findViewById(R.id.value);
        valueView.setText(String.valueOf(location));
        SeekBar seek = rootView.findViewById(R.id.seekBar);
        // The listener is attached after this call, so the initial position does not go through
        // onProgressChanged.
        seek.setProgress(location);

        // Display value in real time
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            /**
             * Show progress
             *
             * @param seekBar the seek bar
             * @param progress progress value
             * @param fromUser whether the change was made by the user
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                valueView.setText(String.valueOf(progress));
                // Every slider change updates the pending value, but nothing reaches the session
                // until apply is pressed.
                location = progress;
            }

            /**
             * Executed on start tracking touch
             *
             * @param seekBar the seek bar
             */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            /**
             * Executed on stop tracking touch
             *
             * @param seekBar the seek bar
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Apply
        View parent = parentFragment.getView();
        if(parent != null) {
            Button apply = parent.findViewById(R.id.applyButton);
            apply.setBackground(ContextCompat.getDrawable(activity, R.drawable.button_primary_cta));
            apply.setClickable(true);
            apply.setOnClickListener(v -> {
                // Without fine location permission and location services enabled, the click does
                // nothing and no filter is saved.
                if(AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        AppUtils.isLocationEnabled(activity)) {
                    // A distance of 0 is saved as null, matching the read above where null becomes
                    // 0.
                    if(location != 0)
                        SessionState.getInstance().getData().put(FiltersFragment.FilterPage.LOCATION,
                                String.valueOf(location));
                    else
                        SessionState.getInstance().getData().put(FiltersFragment.FilterPage.LOCATION, null);
                    parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
                }
            });

            // Cancel the changes
            View back = parent.findViewById(R.id.backButton);
            back.setOnClickListener(v -> onBackPressed());
        }
    }

    @Override
    protected void onBackPressed() {

        // Warn the user if changes have been made
        String use = (String) SessionState.getInstance().getData().get(FiltersFragment.FilterPage.LOCATION);
        // With no saved distance, leaving never warns, even if the slider was moved.
        if(use != null) {
            // The saved value was written with String.valueOf, so it parses back to the same int.
            if(Integer.parseInt(use) != location) {

                // Create dialog and buttons
                CustomAlertDialog builder = new CustomAlertDialog(activity, getString(R.string.unsaved_changes),
                        getString(R.string.discard));
                Button ok = (Button) builder.showPositiveButton(getString(R.string.discard));
                ok.setOnClickListener(v -> {

                    // Discard user changes
                    dialog.dismiss();
                    // Discarding leaves the saved session distance unchanged.
                    parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
                });
                Button cancel = (Button) builder.showNegativeButton(getString(R.string.cancel));
                cancel.setOnClickListener(v -> dialog.dismiss());

                // Show dialog
                dialog = builder.createDialog();
                // The user must pick discard or cancel; tapping outside or pressing back does not
                // close it.
                dialog.setCancelable(false);
                dialog.show();

                // Make the background transparent
                Window w = dialog.getWindow();
                if (w != null)
                    w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // Return to previous fragment if no changes have been made
            else
                parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
        }

        // Return to previous fragment if no distance was saved
        else
            parentFragment.executeWithProgress(FiltersFragment.FilterPage.REFINE_SEARCH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is cached here for the permission checks, drawables and dialogs used after
        // the view is created.
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_location, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();
    }
}
