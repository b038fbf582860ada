/*
 * Opens the profile screen. It makes the toolbar the action bar with its title hidden, and adds
 * MyProfileFragment to the container on first creation. The logo handler goes to HomeActivity.
 */
package com.evvenix.android.evvenix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The logged-in user's profile. Hosts MyProfileFragment, which reads the "UserDetails" preferences.
 */
public class UserProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // A non-null state means a re-creation in which the fragment manager has already restored
        // the fragment, and adding here would put a second copy on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.user_profile_container, MyProfileFragment.newInstance(0, "Profile"))
                    .commit();
        }
    }

    /**
     * Has the signature of an android:onClick handler. The view is not read, and each tap starts a
     * new HomeActivity.
     */
    public void logo(View v) {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }
}
