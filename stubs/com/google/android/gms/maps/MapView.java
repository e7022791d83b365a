// Stand-in for the Play services map view, which can't run here: an empty frame whose map is ready once it is created.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private boolean created;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : waiting)
            callback.onMapReady(map);
        waiting.clear();
    }

    /** There is nothing to draw. */
    public void onResume() {
    }

    /** Nor anything to stop or release. */
    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Calls back at once after onCreate, else as soon as it runs. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created)
            callback.onMapReady(map);
        else
            waiting.add(callback);
    }
}
