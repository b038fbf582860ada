/*
 * Opens the profile screen from home after login and checks the buyer details it shows, then opens
 * its map dialog and checks the marker, camera and buttons. The second test blanks the stored
 * coordinates before opening the profile and expects the map to open with no marker.
 */
package com.evvenix.android.evvenix;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The profile screen shows the signed-in buyer, and its map dialog marks the saved location. */
public class ProfileTest extends AppTestBase {

    @Test
    public void profileShowsUserAndMapMarksSavedLocation() {
        HomeActivity home = login();
        click(home, R.id.home_profile);
        UserProfileActivity profile = follow(waitForStarted(home, UserProfileActivity.class));
        View page = profile.findViewById(R.id.user_profile_container);
        assertEquals("!buyer | Asha Rao", text(page, R.id.user_name_xtag));
        assertEquals("asha@example.com", text(page, R.id.user_mail_Id));
        assertEquals("9876543210", text(page, R.id.user_phone_number));
        // Only the city and state part of the address is checked.
        assertTrue(text(page, R.id.user_address).contains("Bengaluru, KARNATAKA"));

        click(profile, R.id.show_map);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The one-element array lets the lambda store the map; the assertions right after rely on
        // the callback having run before getMapAsync returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) dialog.findViewById(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        assertEquals(1, map[0].getMarkers().size());
        LatLng marked = map[0].getMarkers().get(0).getPosition();
        // A tolerance of 1e-7 degrees matches the seven decimals of the saved coordinates.
        assertEquals(12.9218102, marked.latitude, 1e-7);
        assertEquals(77.5873682, marked.longitude, 1e-7);
        // The camera centres on the marker at exactly zoom 16.
        assertEquals(marked, map[0].getCameraTarget());
        assertEquals(16f, map[0].getCameraZoom(), 0f);

        Button close = dialog.findViewById(R.id.btn_save);
        // The dialog's save button is labelled Close and the cancel button is hidden, so closing
        // is the only action left.
        assertEquals("Close", close.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        close.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mapOpensWithoutMarkerForUserWithoutStoredLocation() {
        HomeActivity home = login();
        // what the login stores for a user the server has no coordinates for
        context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit().putString("lat", "").putString("lng", "").commit();
        // Because commit writes synchronously, the blank values are stored before the profile
        // screen reads them.
        click(home, R.id.home_profile);
        UserProfileActivity profile = follow(waitForStarted(home, UserProfileActivity.class));
        click(profile, R.id.show_map);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) dialog.findViewById(R.id.mapView)).getMapAsync(googleMap -> map[0] = googleMap);
        // With blank coordinates the map still opens but holds no marker.
        assertEquals(0, map[0].getMarkers().size());
    }
}
