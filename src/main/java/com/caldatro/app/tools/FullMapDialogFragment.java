/*
 * Shows a full-screen map dialog for one assignment: a marker at its coordinates, its address, and
 * the distance from the host's last known location. The assignment is packed into arguments by
 * newInstance and read back in onCreateView. A TouchInterceptMapFragment is added as a child
 * fragment; once the map is ready, the marker, camera and the "my location" button are set up. The
 * host activity must be a MainActivity, since location and snackbars are taken from it. The dialog
 * is dismissed on pause, and dismissing removes the child map.
 */
package com.caldatro.app.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldatro.app.MainActivity;
import com.caldatro.app.api.assignment.AssignmentInfo;
import com.caldatro.monarch.workerapp.R;

public class FullMapDialogFragment extends DialogFragment {
    /**
     * Cached in onCreate and cast to MainActivity wherever the last location or a snackbar is
     * needed.
     */
    private Activity activity;
    private ImageButton locationButton;

    private TouchInterceptMapFragment mapFragment;
    /**
     * Stays null until the getMapAsync callback runs, so code touching it must come after the map
     * is ready.
     */
    private GoogleMap googleMap;

    public static FullMapDialogFragment newInstance(AssignmentInfo assignmentInfo) {
        FullMapDialogFragment dialogFragment = new FullMapDialogFragment();
        Bundle extras = new Bundle();

        extras.putString("EXTRAS_ADDRESS", assignmentInfo.getAddress());
        // The notes text is stored under the company key and later used as the marker title.
        extras.putString("EXTRAS_COMPANY", assignmentInfo.getNotes());
        extras.putDouble("EXTRAS_LATITUDE", assignmentInfo.getLatitude());
        extras.putDouble("EXTRAS_LONGITUDE", assignmentInfo.getLongitude());

        dialogFragment.setArguments(extras);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle savedInstanceState) {
        View v = i.inflate(R.layout.full_map_view_dialog, c, false);
        Bundle args = getArguments();

        // Builds a Location only to carry the target coordinates into formatDistance and the
        // marker; the provider name is just a label.
        Location location = new Location("DashboardFullMap");

        location.setLatitude(args.getDouble("EXTRAS_LATITUDE"));
        location.setLongitude(args.getDouble("EXTRAS_LONGITUDE"));

        ImageButton backButton = v.findViewById(R.id.fullMapDialogBackButton);
        locationButton = v.findViewById(R.id.fullMapLocationButton);
        TextView address = v.findViewById(R.id.fullMapDialogAddress);
        TextView distance = v.findViewById(R.id.fullMapDialogDistance);

        address.setText(args.getString("EXTRAS_ADDRESS"));
        // Distance runs from the host's last location to the target; the null handling for an
        // unknown location is left to formatDistance.
        distance.setText(AppUtils.formatDistance(getActivity(), ((MainActivity) activity).getLastLocation(), location));

        mapFragment = new TouchInterceptMapFragment();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // The callback is registered before the fragment is committed, and it only runs once the
        // map is ready.
        mapFragment.getMapAsync(map -> {
            googleMap = map;
            LatLng targetMarker = new LatLng(location.getLatitude(), location.getLongitude());

            googleMap.setMapType(1);

            googleMap.getUiSettings().setZoomControlsEnabled(false);

            MarkerOptions targetOnMap = new MarkerOptions();
            targetOnMap.position(targetMarker);
            targetOnMap.title(args.getString("EXTRAS_COMPANY"));
            targetOnMap.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic20_map_marker_location));

            googleMap.addMarker(targetOnMap);
            // Zoom 14 centres the marker at roughly street level.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetMarker, 14));

            googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            // Recentres on the last known location each time it is pressed, so it follows movement
            // since the dialog opened; with no fix, a red snackbar is shown instead.
            locationButton.setOnClickListener(v1 -> {
                Location lastLocation = ((MainActivity) activity).getLastLocation();

                if (lastLocation != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(
                            new LatLng(
                                    lastLocation.getLatitude(),
                                    lastLocation.getLongitude()
                            )
                    ));
                } else {
                    ((MainActivity) activity).showSnackBar(
                            getString(R.string.location_error),
                            getString(R.string.unable_determine_your_location),
                            -1,
                            R.color.red,
                            null
                    );
                }
            });

            // The location button is only made visible here or after a grant in
            // onRequestPermissionsResult, so without fine-location permission it is never shown.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                locationButton.setVisibility(View.VISIBLE);
            }
        });

        backButton.setOnClickListener(v1 -> dismiss());

        // The map goes into the layout's container; the commit is asynchronous, so the map appears
        // after onCreateView returns.
        transaction.add(R.id.fullMapDialogMap, mapFragment);
        transaction.commit();

        return v;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The child map is removed only while still attached to an activity, since the child
        // fragment manager is unusable after detach.
        if (mapFragment != null && getActivity() != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(mapFragment);
            transaction.commit();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to full width and height on each resume, because the default
        // dialog size wraps its content.
        WindowManager.LayoutParams parameters = getDialog().getWindow().getAttributes();
        parameters.width = WindowManager.LayoutParams.MATCH_PARENT;
        parameters.height = WindowManager.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes(parameters);

        super.onResume();
    }

    @Override
    public void onPause() {
        // Dismissing on pause means the dialog never survives the app going to the background and
        // must be reopened.
        dismiss();
        super.onPause();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only a grant for request code 81 turns on the my-location layer and button; any other
        // code or a denial leaves them off.
        if (requestCode == 81 &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            locationButton.setVisibility(View.VISIBLE);
        }
    }
}
