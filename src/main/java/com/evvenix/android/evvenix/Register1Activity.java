/*
 * Collects the first registration details, checks that the six text fields are filled, and writes
 * all eight values to the "Register1Activity" preferences before opening RegisterAddress1Activity.
 * Phone, country code and email also travel as intent extras; the rest are reachable only through
 * those preferences. Each tap of next overwrites the stored keys with the current entries.
 */
package com.evvenix.android.evvenix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * First registration step. The entries are kept in the "Register1Activity" preferences, which
 * RegisterAddress1Activity adds the address to and OTP2Activity sends on; the address step follows.
 */
public class Register1Activity extends AppCompatActivity {

    private Spinner salView;
    private EditText userNameView;
    private EditText userPhoneView;
    private EditText countryCodeView;
    private EditText emailView;
    private EditText xtagView;
    private EditText passwordView;
    private Spinner genderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        salView = (Spinner) findViewById(R.id.register1_sal);
        userNameView = (EditText) findViewById(R.id.register1_username);
        userPhoneView = (EditText) findViewById(R.id.register1_userphone);
        countryCodeView = (EditText) findViewById(R.id.register1_countrycode);
        emailView = (EditText) findViewById(R.id.register1_email);
        xtagView = (EditText) findViewById(R.id.register1_xtag);
        passwordView = (EditText) findViewById(R.id.register1_password);
        genderView = (Spinner) findViewById(R.id.register1_gender);

        Button nextButton = (Button) findViewById(R.id.register1_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptNext();
            }
        });
    }

    /**
     * Reads every field before validating, but stores nothing and starts nothing if any required
     * text field is blank.
     */
    private void attemptNext() {
        String sal = salView.getSelectedItem().toString();
        String userName = userNameView.getText().toString().trim();
        String userPhone = userPhoneView.getText().toString().trim();
        String countryCode = countryCodeView.getText().toString().trim();
        String email = emailView.getText().toString().trim();
        String xtag = xtagView.getText().toString().trim();
        // The password is kept exactly as typed, spaces included, while every other text field is
        // trimmed.
        String password = passwordView.getText().toString();
        // Salutation and gender come from spinners and are not part of the required check below.
        String gender = genderView.getSelectedItem().toString();

        // Checked from the last field up, so the first empty field on screen gets the focus.
        EditText[] required = {passwordView, xtagView, emailView, countryCodeView, userPhoneView, userNameView};
        View focusView = null;
        for (EditText field : required) {
            field.setError(null);
            // Trimmed here as well, so a field of only spaces is flagged as empty.
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.error_field_required));
                focusView = field;
            }
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences("Register1Activity", MODE_PRIVATE).edit();
        editor.putString("sal", sal);
        editor.putString("username", userName);
        editor.putString("userphone", userPhone);
        editor.putString("countrycode", countryCode);
        editor.putString("email", email);
        editor.putString("xtag", xtag);
        editor.putString("password", password);
        editor.putString("gender", gender);
        // commit writes synchronously, so the values are stored before the address screen starts.
        editor.commit();

        Intent address = new Intent(getApplicationContext(), RegisterAddress1Activity.class);
        // The extra key is "userPhone" while the preference key is "userphone"; the next screen
        // must read the extra with this exact case.
        address.putExtra("userPhone", userPhone);
        address.putExtra("countrycode", countryCode);
        address.putExtra("email", email);
        startActivity(address);
    }

    public void logo(View v) {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }
}
