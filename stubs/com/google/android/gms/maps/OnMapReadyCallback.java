package com.google.android.gms.maps;

/** Stand-in for the map SDK (not served): told when the map can take markers. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
