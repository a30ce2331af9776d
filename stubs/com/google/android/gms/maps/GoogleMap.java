package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the map SDK (not served): the markers a MapView shows. */
public final class GoogleMap {
    private final MapView view;
    final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /**
     * The SDK's addMarker returns a Marker; this stub returns nothing.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }
}
