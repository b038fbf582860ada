/*
 * Shows the stored user profile: name tag, registration date, rating, mail, phone and a built
 * postal address, read from the UserDetails preferences either directly or through
 * SharedPreferencesUserDetails, along with a profile image handed to ImageLoadTask. Tapping
 * show_map opens a dialog whose MapView marks the stored lat and lng and zooms in once ready.
 * newInstance puts a page number and title into the arguments that onCreate reads back.
 */
package com.evvenix.android.evvenix;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MyProfileFragment extends Fragment {

    private String TAG = MyProfileFragment.class.getSimpleName();

    private int page;
    private String title;
    private GoogleMap mMap;

    SharedPreferences sharedPreferences;

    /**
     * Stores page and title under the SomeInt and SomeTitle argument keys; onCreate calls
     * getArguments() with no null check, so a fragment built without these arguments fails there.
     */
    public static MyProfileFragment newInstance(int page, String title) {
        MyProfileFragment fragmentFirst = new MyProfileFragment();
        Bundle args = new Bundle();
        args.putInt("SomeInt", page);
        args.putString("SomeTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getInt("SomeInt", 0);
        title = getArguments().getString("SomeTitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_profile, container, false);

        // Missing keys default to empty text, so unset fields show blank; with no xtag and no
        // name, the name line still reads " | ".
        sharedPreferences = getActivity().getSharedPreferences("UserDetails", Context.MODE_PRIVATE);

        TextView userXtag = (TextView) view.findViewById(R.id.user_name_xtag);
        String uNameXtag = sharedPreferences.getString("xtag", "") + " | " + sharedPreferences.getString("name", "");
        userXtag.setText(uNameXtag);

        TextView regDate = (TextView) view.findViewById(R.id.user_registration_date);
        regDate.setText(sharedPreferences.getString("reg_date", ""));

        TextView userRating = (TextView) view.findViewById(R.id.user_rating);
        userRating.setText(sharedPreferences.getString("rating", ""));

        TextView userEmail = (TextView) view.findViewById(R.id.user_mail_Id);
        userEmail.setText(sharedPreferences.getString("mail", ""));

        TextView userMobile = (TextView) view.findViewById(R.id.user_phone_number);
        userMobile.setText(sharedPreferences.getString("mobile", ""));

        TextView userAddress = (TextView) view.findViewById(R.id.user_address);

        // The address parts come through this helper, while the fields above are read straight
        // from the UserDetails file.
        SharedPreferencesUserDetails userDetails = new SharedPreferencesUserDetails(getContext());

        StringBuilder uAddressBuilder = new StringBuilder();

        // Door number, apartment and address2 are skipped when null or empty, each carrying its
        // own separator (the apartment's has no space); the other parts are always appended with
        // fixed separators, and StringBuilder writes a null one as the text null. E.g. door D,
        // empty apartment and address2, address1 A1, landmark L, locality Lo, city C, state S, pin
        // P gives "D, A1, L, Lo, C, S - P".
        String uAddress = uAddressBuilder
                .append(userDetails.getDoorNo() == null ||  userDetails.getDoorNo().isEmpty() ? "" : userDetails.getDoorNo() + ", ")
                .append(userDetails.getApartmentName() == null || userDetails.getApartmentName().isEmpty() ? "" : userDetails.getApartmentName() + ",")
                .append(userDetails.getAddress1())
                .append(", ")
                .append(userDetails.getAddress2() == null || userDetails.getAddress2().isEmpty() ? "" : userDetails.getAddress2() + ", ")
                .append(userDetails.getLandmark())
                .append(", ")
                .append(userDetails.getLocality())
                .append(", ")
                .append(userDetails.getCity())
                .append(", ")
                .append(userDetails.getState())
                .append(" - ")
                .append(userDetails.getPin())
                .toString();

        Log.e(TAG, "onCreateView: address " + uAddress);

        userAddress.setText(uAddress);

        ImageView userImage = (ImageView) view.findViewById(R.id.user_image);
        new ImageLoadTask(sharedPreferences.getString("profile_img_url", ""), userImage).execute();

        ImageView editImage = (ImageView) view.findViewById(R.id.edit_address);

        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        final TextView textView = (TextView) view.findViewById(R.id.show_map);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(getActivity());

                // requestWindowFeature has to come before setContentView or Android throws;
                // clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                dialog.setContentView(R.layout.dialog_map);
                dialog.show();

                // Stretches the dialog to full width, with its height wrapping the content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                MapView mapView = (MapView) dialog.findViewById(R.id.mapView);

                // Initializes the Maps SDK so CameraUpdateFactory can be used in the ready
                // callback.
                MapsInitializer.initialize(getActivity());

                // A MapView inside a dialog gets no lifecycle calls of its own, so onCreate and
                // onResume are forwarded by hand before the map is requested; the dialog's
                // saved-state bundle is passed as the create state.
                mapView.onCreate(dialog.onSaveInstanceState());
                mapView.onResume();

                mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {

                        // With no stored location there is nothing to mark, and the map shows
                        // as it opens.
                        if (sharedPreferences.getString("lat", "").isEmpty() || sharedPreferences.getString("lng", "").isEmpty()) {
                            return;
                        }
                        // Both strings are non-empty here, yet Double.parseDouble throws
                        // NumberFormatException on text that is not a number, and nothing here
                        // catches it.
                        double lat = Double.parseDouble(sharedPreferences.getString("lat", ""));
                        double lng = Double.parseDouble(sharedPreferences.getString("lng", ""));

                        LatLng latLng = new LatLng(lat, lng);

                        // The camera jumps to the marker, then animates to zoom level 16 over 2000
                        // ms; pinch zoom stays on while the on-screen zoom buttons are hidden.
                        googleMap.addMarker(new MarkerOptions().position(latLng).title(""));

                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        googleMap.getUiSettings().setZoomGesturesEnabled(true);

                        googleMap.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
                    }
                });

                Button dialogCancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                // The cancel button of dialog_map is hidden, and its save button is relabelled
                // Close and only dismisses the dialog.
                dialogCancelButton.setVisibility(View.GONE);

                final Button dialogSaveButton = (Button) dialog.findViewById(R.id.btn_save);
                dialogSaveButton.setText("Close");

                dialogSaveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        return view;
    }
}
