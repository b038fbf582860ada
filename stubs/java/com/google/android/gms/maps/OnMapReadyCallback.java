package com.google.android.gms.maps;

/**
 * Stand-in for the maps SDK's OnMapReadyCallback (the real map renderer is not available here):
 * receives the map from MapView.getMapAsync.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
