package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps SDK's Marker (the real map renderer is not available here): a marker kept
 * by the stand-in GoogleMap; nothing is drawn.
 */
public class Marker {

    private final LatLng position;

    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
