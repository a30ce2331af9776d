/*
 * Shows the stores as markers on a MapView built in code and forwards to it the lifecycle calls it
 * needs. showMarker may arrive before the map is ready: it always stores a copy of the list,
 * returns early without a map, and the getMapAsync callback later draws that stored list.
 */
package com.melretia.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melretia.model.LocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The Map tab of the nearest stores: one marker per store, titled with its name.
 */
public class FragmentNearestStoreMap extends Fragment {

    private MapView mapView;
    private GoogleMap map;
    private List<LocationModel> locations = new ArrayList<>();

    public static FragmentNearestStoreMap newInstance(Bundle bundle) {
        FragmentNearestStoreMap fragment = new FragmentNearestStoreMap();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(googleMap -> {
            map = googleMap;
            showMarker(locations);
        });
        return mapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        // With the map gone, showMarker only stores the list until a new view gets its own map
        // through getMapAsync.
        map = null;
        super.onDestroyView();
    }

    public void showMarker(List<LocationModel> list) {
        // Stored even when the map is missing, so the getMapAsync callback can draw it later.
        locations = new ArrayList<>(list);
        if (map == null) {
            return;
        }
        // Earlier markers are removed first, so each call shows exactly the given stores, one
        // marker per entry.
        map.clear();
        for (LocationModel location : locations) {
            map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(), location.getLongitude())).title(location.getLocationName()));
        }
    }
}
