/*
 * Turns the !tag and password fields into either a login request or a forgot-password request,
 * each run on its own AsyncTask. A successful login copies the returned user_data into the
 * "UserDetails" preferences, opens HomeActivity and closes this screen; a successful
 * forgot-password call opens Otp_forgot_password with the !tag, new password and raw response.
 * Each task field is non-null while its request runs, which blocks a second tap of the same button
 * until onPostExecute clears it. Failures show the server's "msg" or "Try Again".
 */
package com.evvenix.android.evvenix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start screen: logs in with !tag and password, stores the user in "UserDetails" and opens
 * HomeActivity. Also leads to registration and to the forgot-password OTP screen.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private EditText xtagView;
    private EditText passwordView;
    private UserLoginTask loginTask = null;
    private ForgotPasswordTask forgotTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        xtagView = (EditText) findViewById(R.id.login_xtag);
        passwordView = (EditText) findViewById(R.id.login_password);

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        Button registerButton = (Button) findViewById(R.id.login_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), Register1Activity.class));
            }
        });

        Button forgotButton = (Button) findViewById(R.id.login_forgot);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptForgotPassword();
            }
        });
    }

    /**
     * Flags each empty field; returns true when both !tag and password are filled in.
     */
    private boolean validateFields(String xtag, String password) {
        xtagView.setError(null);
        passwordView.setError(null);
        View focusView = null;

        // Password is checked before !tag, so when both are empty the !tag field is the one left
        // with focus.
        if (TextUtils.isEmpty(password)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
        }
        if (TextUtils.isEmpty(xtag)) {
            xtagView.setError(getString(R.string.error_field_required));
            focusView = xtagView;
        }
        // Both errors are shown at once; the boolean only reports whether any field was empty.
        if (focusView != null) {
            focusView.requestFocus();
            return false;
        }
        return true;
    }

    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }
        // Only the !tag is trimmed; the password is sent with any spaces it was typed with.
        String xtag = xtagView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (validateFields(xtag, password)) {
            SharedPreferencesUserDetails userDetails = new SharedPreferencesUserDetails(this);
            // The task is stored before execute, so the guard in this method holds from this point
            // on.
            loginTask = new UserLoginTask();
            // The !tag goes into the URL path through Uri.encode, while the password travels as a
            // form body, so HttpHandler sends it as a POST.
            loginTask.execute(userDetails.getDomain() + "/api/user-login/" + Uri.encode(xtag), HttpHandler.form("password", password));
        }
    }

    /**
     * The typed password is the new one; the OTP screen changes it once the OTP matches.
     */
    private void attemptForgotPassword() {
        if (forgotTask != null) {
            return;
        }
        String xtag = xtagView.getText().toString().trim();
        String password = passwordView.getText().toString();
        if (validateFields(xtag, password)) {
            SharedPreferencesUserDetails userDetails = new SharedPreferencesUserDetails(this);
            forgotTask = new ForgotPasswordTask(xtag, password);
            forgotTask.execute(userDetails.getDomain() + "/api/user-forgot-password/" + Uri.encode(xtag));
        }
    }

    public void logo(View v) {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }

    private class UserLoginTask extends AsyncTask<String, Void, Boolean> {
        String responseMessage;

        @Override
        protected Boolean doInBackground(String... params) {
            // A null body, from any network or HTTP error, skips parsing and returns false with no
            // message.
            String jsonStr = new HttpHandler().makeServiceCall(params[0], params[1]);
            Log.d(TAG, "UserLoginTask: jsonString " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // getJSONObject throws when "data" is missing, which lands in the catch and
                    // returns false.
                    JSONObject data = jsonObject.getJSONObject("data");
                    // Read before the success check, so a failure reply still carries its "msg" to
                    // the toast.
                    responseMessage = data.optString("msg");
                    if (jsonObject.getString("success").compareTo("true") == 0) {
                        // uid, xtag, mail, mobile and name use getString, so if any is missing the
                        // exception fires before commit and nothing is stored; the other keys use
                        // optString and are saved as "" when absent.
                        JSONObject userData = data.getJSONObject("user_data");
                        // Only these keys are written, so any other key in "UserDetails" stays.
                        SharedPreferences.Editor editor = getSharedPreferences("UserDetails", MODE_PRIVATE).edit();
                        editor.putString("uid", userData.getString("uid"));
                        editor.putString("xtag", userData.getString("xtag"));
                        editor.putString("mail", userData.getString("mail"));
                        editor.putString("mobile", userData.getString("mobile"));
                        editor.putString("name", userData.getString("name"));
                        editor.putString("door_no", userData.optString("door_no"));
                        editor.putString("appartment_name", userData.optString("appartment_name"));
                        editor.putString("address1", userData.optString("address1"));
                        editor.putString("address2", userData.optString("address2"));
                        editor.putString("landmark", userData.optString("landmark"));
                        editor.putString("locality", userData.optString("locality"));
                        editor.putString("city", userData.optString("city"));
                        editor.putString("pin", userData.optString("pin"));
                        editor.putString("state", userData.optString("state"));
                        editor.putString("country", userData.optString("country"));
                        editor.putString("lat", userData.optString("lat"));
                        editor.putString("lng", userData.optString("lng"));
                        editor.putString("reg_date", userData.optString("reg_date"));
                        editor.putString("rating", userData.optString("rating"));
                        editor.putString("profile_img_url", userData.optString("profile_img_url"));
                        // commit writes synchronously on this background thread, so the values are
                        // stored before onPostExecute starts HomeActivity.
                        editor.commit();
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first, on both outcomes, so the user can try again after a failure.
            loginTask = null;
            if (success) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                // Finishing removes the login form from the back stack once the user is logged in.
                finish();
            } else {
                Toast.makeText(LoginActivity.this, responseMessage != null && !responseMessage.isEmpty() ?
                        responseMessage : "Try Again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class ForgotPasswordTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Captured when the button is tapped, so edits to the fields while the request runs do not
         * change what goes to the OTP screen.
         */
        final String xtag;
        final String password;
        /**
         * Kept whole so onPostExecute can forward the raw response as "otp_detail".
         */
        String jsonStr;
        String responseMessage;

        ForgotPasswordTask(String xtag, String password) {
            this.xtag = xtag;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Sent as a plain GET with no form body; only the !tag is in the request.
            jsonStr = new HttpHandler().makeServiceCall(params[0]);
            // Only notes that a body arrived; the response itself is not written to the log here.
            Log.d(TAG, "ForgotPasswordTask: jsonString received");
            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // optJSONObject, unlike the login task, lets a reply without "data" still
                    // succeed on "success" alone.
                    JSONObject data = jsonObject.optJSONObject("data");
                    responseMessage = data != null ? data.optString("msg") : null;
                    return jsonObject.getString("success").compareTo("true") == 0;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            forgotTask = null;
            // This screen is not finished here, so it stays on the back stack under the OTP
            // screen.
            if (success) {
                Intent otp = new Intent(getApplicationContext(), Otp_forgot_password.class);
                otp.putExtra("!tag", xtag);
                otp.putExtra("password", password);
                otp.putExtra("otp_detail", jsonStr);
                startActivity(otp);
            } else {
                Toast.makeText(LoginActivity.this, responseMessage != null && !responseMessage.isEmpty() ?
                        responseMessage : "Try Again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
