package com.google.android.gms.maps.model;

/**
 * Stand-in for the maps SDK's MarkerOptions (the real map renderer is not available here): the
 * position and title a marker is added with.
 */
public class MarkerOptions {

    private LatLng position;

    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
