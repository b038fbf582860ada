package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the maps SDK's CameraUpdate (the real map renderer is not available here): a new
 * camera target, a new zoom level, or both; made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    /** The new target, or null to keep the current one. */
    final LatLng target;

    /** The new zoom level, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
