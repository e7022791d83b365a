/*
 * A screen showing one job's location on an embedded MapView with its full address and distance,
 * plus a link that opens turn-by-turn directions in Google Maps. The job arrives as a serializable
 * "job" argument in onCreate. Views and the map are set up in onViewCreated, and the map is
 * configured in onMapReady. The MapView needs the fragment's lifecycle calls forwarded to it, and
 * back navigation returns to the job details screen with the same job.
 */
package com.caldatro.app.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.caldatro.app.BaseFragment;
import com.caldatro.app.MainActivity;
import com.caldatro.app.account.JobModel;
import com.caldatro.app.navigation.ScreenId;
import com.caldatro.monarch.workerapp.R;

import java.util.Locale;

public class JobLocationFragment extends BaseFragment implements OnMapReadyCallback {
    private MainActivity activity;
    private JobModel job;
    private MapView mapView;
    private View view;

    public static JobLocationFragment newInstance() {
        return new JobLocationFragment();
    }

    /**
     * Without a last location, only a destination is sent, e.g. "…maps?daddr=51.500000,-0.120000
     * (addr)". With one, the URI becomes "…maps?saddr=lat,lng(Current location)&daddr=lat,lng
     * (addr)". Locale.ENGLISH keeps a dot as the decimal separator, so a comma cannot break the
     * coordinate pair.
     */
    private void openExternalMaps() {
        Location lastLocation = activity.getLastLocation();
        String uriBegin = "http://maps.google.com/maps?saddr=";
        String parameters = "&daddr=";
        String uri = String.format(
                Locale.ENGLISH,
                "http://maps.google.com/maps?daddr=%f,%f (%s)",
                job.getLat(),
                job.getLng(),
                job.getLimitedAddress()
        );

        if (lastLocation != null) {
            parameters = uriBegin +
                    String.format(
                            Locale.ENGLISH,
                            "%f,%f(%s)",
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            "Current location"
                    ) + parameters;

            parameters = parameters + String.format(
                    Locale.ENGLISH,
                    "%f,%f (%s)",
                    job.getLat(),
                    job.getLng(),
                    job.getLimitedAddress()
            );

            uri = parameters;
        }

        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(uri)
        );

        // Pins the intent to the Google Maps app so no chooser or browser handles the link.
        intent.setPackage("com.google.android.apps.maps");

        startActivity(intent);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        LatLng mapLocation = new LatLng(job.getLat(), job.getLng());

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(mapLocation);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location));

        googleMap.addMarker(markerOptions);

        // The blue-dot layer is enabled only when fine-location permission is held and location
        // services are on; the default button stays hidden in both cases.
        if (AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && AppUtils.isLocationEnabled(activity)) {
            googleMap.setMyLocationEnabled(true);
        }

        // Zoom 15 is set after the marker is added, so the camera opens centred on the job.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapLocation, 15));
    }

    @Override
    protected void onBackPressed() {
        Bundle extras = new Bundle();
        // The job is passed back so the details screen can rebuild without reloading it.
        extras.putSerializable("job", job);

        activity.showScreen(ScreenId.JOB_DETAILS, extras);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        Bundle extras = getArguments();

        if (extras != null) {
            // A missing argument bundle sends the user straight back; a bundle without "job"
            // leaves job null.
            job = (JobModel) extras.get("job");
        } else {
            onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.map_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        // MapView has to get each lifecycle event forwarded, or it never starts rendering or
        // releasing resources; mapView is created in onViewCreated, so these run after it.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup waits for onViewCreated so the inflated view field is already set.
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {
        mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView.onCreate must come before getMapAsync, and it receives the saved state so the
        // map can restore its camera.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        TextView address = (TextView) view.findViewById(R.id.full_address);
        TextView distanceTextView = (TextView) view.findViewById(R.id.distance);

        address.setText(job.getFullAddress());
        String distance = AppUtils.getJobDistance(activity, job);

        view.findViewById(R.id.rightArrow).setOnClickListener(v -> openExternalMaps());

        distanceTextView.setText(distance);

        ((TextView) view.findViewById(R.id.title)).setText(R.string.job_location);

        view.findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
    }
}
