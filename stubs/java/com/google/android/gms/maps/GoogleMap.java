package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maps SDK's GoogleMap (the real map renderer is not available here): nothing is
 * drawn; it keeps the markers and the camera it is given, so they can be read back.
 */
public final class GoogleMap {

    /** Told when a camera animation ends; the stand-in moves at once, so it always finishes. */
    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();

    private final UiSettings uiSettings = new UiSettings();

    private LatLng cameraTarget;

    private float cameraZoom;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) cameraZoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // durationMs is ignored and onFinish runs before this returns; the Maps SDK calls it when
        // the animation ends.
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The markers added so far, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The camera's target, or null before the camera was moved. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }
}
