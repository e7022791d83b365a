package com.caldatro.app.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Map fragment that reports every touch on the map to a listener before the map handles it, so a
 * scrolling parent can leave the gesture to the map.
 */
public class TouchInterceptMapFragment extends SupportMapFragment {

    private TouchListener touchListener;

    /**
     * The callback runs once the map is ready.
     */
    public void setOnMapReady(OnMapReadyCallback callback) {
        getMapAsync(callback);
    }

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // The map view is wrapped in a layout that sees each touch first.
        FrameLayout wrapper = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (touchListener != null)
                    touchListener.onTouch();
                return super.dispatchTouchEvent(event);
            }
        };
        wrapper.addView(mapView);
        return wrapper;
    }

    public interface TouchListener {
        void onTouch();
    }
}
