package com.google.android.gms.maps;

/**
 * Stand-in for the maps SDK's UiSettings (the real map renderer is not available here): keeps the
 * settings it is given.
 */
public final class UiSettings {

    private boolean zoomControlsEnabled;

    private boolean zoomGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }
}
