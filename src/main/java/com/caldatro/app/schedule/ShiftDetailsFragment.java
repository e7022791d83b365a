/*
 * Shows the details of one shift. onCreateView finds it in getWorkerApi().loadState() by matching
 * its title to "E_ASSIGNMENT_ID" and its start time in milliseconds to "E_SHIFT_DATE", then fills
 * the card texts, adds a map centred on it and wires a footer that opens a full-screen map.
 * onActivityCreated runs after those views exist; it hides three card controls and, after the
 * first layout, shows a top shadow once the page scrolls past a header block. If no shift matches,
 * the map and shift texts stay unset while the back and call buttons are still wired.
 */
package com.caldatro.app.schedule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.app.tools.AppUtils;
import com.caldatro.app.tools.CustomAlertDialog;
import com.caldatro.app.tools.FullMapDialogFragment;
import com.caldatro.app.tools.TouchInterceptMapFragment;
import com.caldatro.monarch.workerapp.R;

/**
 * Shift Details
 */
public class ShiftDetailsFragment extends BaseFragment {
    /**
     * Shows one shift, chosen from the WorkerApi's shifts by the "E_ASSIGNMENT_ID" and
     * "E_SHIFT_DATE" arguments.
     */
    private MainActivity activity;

    /**
     * Null until onCreateView finds a match, and stays null when nothing matches.
     */
    private AssignmentInfo shift;

    /**
     * Last scroll offset seen, compared with the current one to tell the scroll direction.
     */
    private float lastScrollY;
    /**
     * Bottom edge of schemaBackground, set once after the first layout; until then it is 0.
     */
    private float scrollThreshold;

    /**
     * Current call dialog. Its button listeners read this field when clicked, so it is assigned
     * before show.
     */
    private androidx.appcompat.app.AlertDialog dialog;

    private ImageButton callButton;
    private LinearLayout schemaBackground;
    private ScrollView scrollView;
    private TextView readyLabel, viewButton;
    private View topShadow;

    /**
     * Returns a fragment with no arguments; callers must set them, because onCreateView reads them
     * without a null check.
     */
    public static ShiftDetailsFragment newInstance() {
        return new ShiftDetailsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The threshold needs measured views, so it is computed in a layout listener that removes
        // itself and runs once. For example, y 200 and height 400 give a threshold of 600.
        schemaBackground.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                schemaBackground.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollThreshold = schemaBackground.getY() + schemaBackground.getHeight();
                listenToScroll(scrollView, () -> {
                    int scrollY = scrollView.getScrollY();

                    // The shadow appears only while scrolling down at or past the threshold, and
                    // hides only while scrolling up at or above it. Checking the direction and the
                    // current visibility avoids toggling it on every scroll event.
                    if ((topShadow.getVisibility() == View.INVISIBLE) && (scrollY >= scrollThreshold)
                            && (lastScrollY < scrollY)) {
                        topShadow.setVisibility(View.VISIBLE);
                    }

                    if ((topShadow.getVisibility() == View.VISIBLE) && (scrollY <= scrollThreshold)
                            && (lastScrollY > scrollY)) {
                        topShadow.setVisibility(View.INVISIBLE);
                    }

                    lastScrollY = scrollY;
                });
            }
        });

        // These card controls are hidden on this screen whether or not a shift was found.
        readyLabel.setVisibility(View.GONE);
        viewButton.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);
    }

    @Override
    protected void onBackPressed() {
        activity.navigateTo(ScreenId.SCHEDULE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_schedule_shift_details, container, false);

        callButton = (ImageButton) view.findViewById(R.id.scheduleShiftDetailsCallButton);
        topShadow = (View) view.findViewById(R.id.scheduleShiftDetailsTopShadow);
        scrollView = (ScrollView) view.findViewById(R.id.scheduleShiftDetailsScrollView);
        schemaBackground = (LinearLayout) view.findViewById(R.id.scheduleShiftDetailsSchemaBackground);

        TextView title = (TextView) view.findViewById(R.id.assignmentCardJob);
        TextView subtitle = (TextView) view.findViewById(R.id.assignmentCardCompany);
        TextView time = (TextView) view.findViewById(R.id.assignmentCardPayRate);
        readyLabel = (TextView) view.findViewById(R.id.assignmentCardReady);
        TextView notes = (TextView) view.findViewById(R.id.assignmentCardCalendar);
        TextView distance = (TextView) view.findViewById(R.id.assignmentCardWorkedTime);
        viewButton = (TextView) view.findViewById(R.id.assignmentCardViewButton);
        TextView descriptionText = (TextView) view.findViewById(R.id.scheduleShiftDetailsDescription);
        TextView addressText = (TextView) view.findViewById(R.id.scheduleShiftDetailsAddress);
        TextView distanceText = (TextView) view.findViewById(R.id.scheduleShiftDetailsDistance);

        Bundle arguments = getArguments();
        // A missing id gives "", and a missing date gives 0, so only a shift whose start is 0 ms
        // would match it.
        String id = arguments.getString("E_ASSIGNMENT_ID", "");
        long date = arguments.getLong("E_SHIFT_DATE");

        // The first match wins; break stops the scan there.
        for (AssignmentInfo info : getWorkerApi().loadState()) {
            if (info.getTitle().contentEquals(id) &&
                (info.getStartTime().getTimeInMillis() == date)) {
                shift = info;
                break;
            }
        }

        // Scroll tracking is reset each time the view is rebuilt.
        lastScrollY = 0.0f;
        scrollThreshold = 0.0f;

        view.findViewById(R.id.scheduleShiftDetailsBackButton).setOnClickListener(v -> {
            onBackPressed();
        });

        view.findViewById(R.id.scheduleShiftDetailsCallButton).setOnClickListener(v -> {
            final CustomAlertDialog builder = new CustomAlertDialog(activity,
                    getString(R.string.are_you_sure), getString(R.string.do_you_want_to_call_your_agency));

            builder.showPositiveButton(getString(R.string.yes)).setOnClickListener(v2 -> {
                dialog.dismiss();
            });

            builder.showNegativeButton(getString(R.string.no)).setOnClickListener(v2 -> {
                dialog.dismiss();
            });

            dialog = builder.createDialog();
            // Not cancelable, so only the yes or no button closes it.
            dialog.setCancelable(false);
            dialog.show();
        });

        // The map and shift texts are filled only when a shift matched, since every step below
        // reads shift.
        if (shift != null) {
            // Add the map
            SupportMapFragment mapFragment = new TouchInterceptMapFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // The callback runs later, once the map is ready. It places one marker titled with the
            // shift's notes at its coordinates, jumps the camera there at zoom 14 without
            // animation, and turns off the zoom controls and the map toolbar.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    LatLng latLng = new LatLng(shift.getLatitude(), shift.getLongitude());

                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    map.getUiSettings().setZoomControlsEnabled(false);

                    MarkerOptions marker = new MarkerOptions();
                    marker.position(latLng);
                    marker.title(shift.getNotes());

                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic20_map_marker_location));

                    map.addMarker(marker);

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));

                    map.getUiSettings().setMapToolbarEnabled(false);
                }
            });

            // Added through the child fragment manager, so the map fragment follows this
            // fragment's lifecycle.
            transaction.add(R.id.scheduleShiftDetailsMap, mapFragment);
            transaction.commit();

            title.setText(shift.getSubtitle());
            subtitle.setText(shift.getNotes());
            time.setText(shift.getPayRateLabel());
            notes.setText(shift.formatTimes("dd MMM"));
            // This field shows the start and end times joined by a hyphen.
            distance.setText(AppUtils.formatTime(activity, shift.getStartTime()) + "-" +
                    AppUtils.formatTime(activity, shift.getEndTime()));
            descriptionText.setText(shift.getDescription());
            addressText.setText(shift.getAddress());
            distanceText.setText(AppUtils.formatDistance(activity, activity.getLastLocation(), shift.getLocation()));

            // The footer opens a full-screen map dialog for the same shift, also as a child
            // fragment.
            view.findViewById(R.id.scheduleShiftDetailsFooter).setOnClickListener(v -> {
                DialogFragment dialog = FullMapDialogFragment.newInstance(shift);

                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_FullScreen);
                dialog.show(getChildFragmentManager(), "fullMapDialog");
            });
        }

        // White text is applied even when no shift was found.
        title.setTextColor(AppUtils.getColorCompat(getContext(), R.color.white));
        notes.setTextColor(AppUtils.getColorCompat(getContext(), R.color.white));
        distance.setTextColor(AppUtils.getColorCompat(getContext(), R.color.white));

        return view;
    }

    @Override
    public void onRefreshFailed() {}
}
