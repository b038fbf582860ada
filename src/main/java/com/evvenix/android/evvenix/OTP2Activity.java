/*
 * Runs the one-time-code screen of a sign-up flow: four single-character fields collect the code,
 * and entering the fourth digit submits it with the sign-up details saved in the
 * "Register1Activity" preferences. The temp id of the code request comes from the "json" extra
 * through parseJSON, and a resend tap replaces it with the temp id from the new reply. Submission
 * is a chain of background tasks: registerNewUser posts the form, and each success starts the next
 * task, step one, then step two, then step three. Only step three's success opens the login
 * screen. A refusal of the first post clears the digits and shows the server's message; other
 * failures in the chain call registrationNotCompleted.
 */
package com.evvenix.android.evvenix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OTP2Activity extends AppCompatActivity {
    private static final String TAG = "OTP2Activity";
    /**
     * Guard for verifyOTP: while this holds a task, verifyOTP returns without reading the digits.
     * The task sets it back to null in both onPostExecute and onCancelled, so it clears whether
     * the task ends or is cancelled.
     */
    private OTPVerificationCompletionTask otpVerificationCompletionTask = null;
    private EditText otp_dig1, otp_dig2, otp_dig3, otp_dig4;
    /**
     * Delete-event counters for the third and second digit fields. They are fields rather than
     * locals, so counts carry over between presses and focus changes, and they reset only when
     * they reach their threshold.
     */
    public int key = 0, key2 = 0;
    /**
     * Created and shown in verifyOTP's submit branch. Every dismiss call comes from a task started
     * after that point, so the dialog always exists when those calls run.
     */
    private ProgressDialog progressBar_with_spinner;

    /**
     * jTempId and jMobile are filled by parseJSON, and jTempId is sent as "temp_id" with the code.
     * ip is the Wi-Fi address worked out in onCreate, and step two puts it in its URL.
     */
    private String jTempId, jMobile, ip;
    /**
     * Its getDomain value is the base of the three registration-step URLs.
     */
    private SharedPreferencesUserDetails userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp2);
        Log.d(TAG, "onCreate: started");


        userDetails = new SharedPreferencesUserDetails(this);

        // The launching intent must carry extras, or getExtras returns null and the next line
        // throws. A missing "json" entry gives null, which parseJSON skips, so jTempId stays null
        // until a resend reply arrives.
        Bundle extras = getIntent().getExtras();
        String jString = extras.getString("json");
        parseJSON(jString);

        WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        int ipAddress = wifiInf.getIpAddress();
        ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
        Log.d(TAG, "onCreate: ip = " + ip);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the title is hidden only when a bar exists.
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        ImageView resend = (ImageView)findViewById(R.id.resend);
        resend.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v){
                // Missing preference keys read as empty strings, so the query can carry empty
                // values. The values are joined into the query without encoding.
                SharedPreferences registrationDetails =getSharedPreferences("Register1Activity", MODE_PRIVATE);
                final String userPhone = registrationDetails.getString("userphone","");
                String countrycode = registrationDetails.getString("countrycode","");
                String email = registrationDetails.getString("email","");

                // sendOtp1 parses the reply with parseJSON, which replaces jTempId, so the next
                // submission sends the id of the newest request.
                new sendOtp1().execute("http://registration.example/backend/api/android/otp_android.php?mobile=" + userPhone + "&countrycode=" + countrycode + "&email=" + email);
                Log.d(TAG,"Home Url : jsonString " + "http://registration.example/backend/api/android/otp_android.php?mobile=" + userPhone + "&countrycode=" + countrycode + "&email=" + email);
                // The toast is posted after a 300 ms delay whatever the request's outcome, because
                // it does not wait for sendOtp1 to finish.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "New OTP has been send to "+userPhone, Toast.LENGTH_LONG).show();
                    }
                    }, 300);
            }
        });
        otp_dig1 = (EditText) findViewById(R.id.otp_dig1);
        otp_dig2 = (EditText) findViewById(R.id.otp_dig2);
        otp_dig3 = (EditText) findViewById(R.id.otp_dig3);
        otp_dig4 = (EditText) findViewById(R.id.otp_dig4);

        Button verify = (Button) findViewById(R.id.verify);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Focus moves forward through text watchers, which fire on insertion, and backward through
        // key listeners, which fire on delete key events. The two mechanisms do not interfere
        // because a deletion inserts no characters.
        otpChangeFocusForwardBackwardOnKeyPress(otp_dig1, otp_dig2, otp_dig3, otp_dig4);
        otpDeleteDigitBackwardOnDelKeyPress(otp_dig1, otp_dig2, otp_dig3, otp_dig4);
    }

    private void otpDeleteDigitBackwardOnDelKeyPress(final EditText otp_dig1, final EditText otp_dig2, final EditText otp_dig3, final EditText otp_dig4) {
        // The fourth field moves back only on the down event of a delete press, and only when the
        // field is already empty.
        otp_dig4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Once its own digit is gone, delete goes on to the third digit.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && otp_dig4.getText().length() == 0) {
                    otp_dig3.setText("");
                    otp_dig3.requestFocus();
                    Log.e("IME_TEST", "DEL KEY");
                }
                // Returning false leaves the key event unconsumed, so the field still performs its
                // own deletion.
                return false;
            }
        });
        otp_dig3.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // This counts every delete event, down and up alike, with no check on the field's
                // contents. When a press arrives as key events, its down event is count 1 and its
                // up event is count 2. That clears the second field, moves focus to it and resets
                // the counter.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    key++;
                    if (key == 2) {
                        otp_dig2.setText("");
                        otp_dig2.requestFocus();
                        Log.e("IME_TEST", "DEL KEY");
                        key=0;
                    }
                }
                return false;
            }
        });
        otp_dig2.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The threshold here is 3, so with key events arriving as down then up, the first
                // press goes 1 and 2 and the second press's down event reaches 3. It then clears
                // the first field and focuses it.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    key2++;
                    if (key2 == 3) {
                        otp_dig1.setText("");
                        otp_dig1.requestFocus();
                        Log.e("IME_TEST", "DEL KEY");
                        key2=0;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Each of the first three watchers moves focus to the next field when characters are inserted.
     * The fourth watcher submits instead.
     */
    private void otpChangeFocusForwardBackwardOnKeyPress(EditText otp_dig1, EditText otp_dig2, EditText otp_dig3, EditText otp_dig4) {
        otp_dig1.addTextChangedListener(new TextWatcher() {

            View focusView = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters inserted at start. Typing one digit gives 1,
                // while a deletion or setText("") gives 0, so clearing a field never pushes focus
                // forward.
                if (count > 0) {
                    otp_dig2.requestFocus();
                    Log.d(TAG, "OTP - dig1 -> onTextChanged - 1 ditit= " + s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "OTP - dig1 -> afterTextChanged = " + s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "OTP - dig1 -> beforeTextChanged = " + s);
            }

        });

        otp_dig2.addTextChangedListener(new TextWatcher() {

            View focusView = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0) {
                    otp_dig3.requestFocus();
                    Log.d(TAG, "OTP - dig1 -> onTextChanged = " + s);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "OTP - dig1 -> afterTextChanged = " + s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "OTP - dig1 -> beforeTextChanged = " + s);
            }

        });

        otp_dig3.addTextChangedListener(new TextWatcher() {

            View focusView = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(count > 0){
                    otp_dig4.requestFocus();
                    Log.d(TAG, "OTP - dig1 -> onTextChanged = " + s);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "OTP - dig1 -> afterTextChanged = " + s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "OTP - dig1 -> beforeTextChanged = " + s);
            }

        });

        otp_dig4.addTextChangedListener(new TextWatcher() {

            View focusView = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(count > 0){
                    // Any insertion into the last field submits, including typing over a digit
                    // already there. verifyOTP then checks that the other three fields are filled.
                    verifyOTP();
                    Log.d(TAG, "OTP - dig1 -> onTextChanged = " + s);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "OTP - dig1 -> afterTextChanged = " + s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "OTP - dig1 -> beforeTextChanged = " + s);
            }

        });
    }
    /**
     * Expects an object with a "data" object inside. optString turns a missing key into "". A
     * missing "data" throws inside the try and leaves both fields as they were. This runs on the
     * main thread from onCreate and also on sendOtp1's background thread, writing the same fields.
     */
    public void parseJSON(String jsonString)
    {
        if (jsonString != null) {
            try {
                JSONObject jObject = new JSONObject(jsonString);
                JSONObject response_data = jObject.getJSONObject("data");

                jTempId = (response_data.optString("temp_id")).toString();
                jMobile = (response_data.optString("mobile_no")).toString();
                Log.d(TAG, "parseJSON: otp request received");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void verifyOTP() {
        // A running completion task blocks a second submission.
        if (otpVerificationCompletionTask != null) {
            return;
        }

        // Old error marks are cleared first, so only fields that are empty now end up flagged.
        otp_dig1.setError(null);
        otp_dig2.setError(null);
        otp_dig3.setError(null);
        otp_dig4.setError(null);

        final String otp_1 = otp_dig1.getText().toString();
        String otp_2 = otp_dig2.getText().toString();
        String otp_3 = otp_dig3.getText().toString();
        String otp_4 = otp_dig4.getText().toString();
        // The code is the four fields joined in order, so "1", "2", "3", "4" gives "1234". Only
        // emptiness is checked here, not digit count or content.
        final String otp = otp_1 + otp_2 + otp_3 + otp_4;
        Log.d(TAG, "verifyOTP");

        boolean cancel = false;
        View focusView = null;

        // The OTP itself is checked by the server that sent it, when the user is inserted.
        if (TextUtils.isEmpty(otp_1) || TextUtils.isEmpty(otp_2) || TextUtils.isEmpty(otp_3) || TextUtils.isEmpty(otp_4)) {
            // Flag every empty digit field.
            if (TextUtils.isEmpty(otp_1)) {
                // Every empty field gets the error, and focusView ends on the last one. For
                // example, if fields two and four are empty, both are flagged and focus goes to
                // field four.
                otp_dig1.setError("Digit is required");
                focusView = otp_dig1;
                cancel = true;
            }
            if (TextUtils.isEmpty(otp_2)) {
                otp_dig2.setError("Digit is required");
                focusView = otp_dig2;
                cancel = true;
            }
            if (TextUtils.isEmpty(otp_3)) {
                otp_dig3.setError("Digit is required");
                focusView = otp_dig3;
                cancel = true;
            }
            if (TextUtils.isEmpty(otp_4)) {
                otp_dig4.setError("Digit is required");
                focusView = otp_dig4;
                cancel = true;
            }
        }

        if (cancel)
        {
            // There was an error; don't register and focus the last field with an error.
            focusView.requestFocus();
        }
        else
        {
            progressBar_with_spinner = new ProgressDialog(OTP2Activity.this);
            // A cancelable dialog can be dismissed with back. No cancel listener is set, so the
            // tasks keep running after that.
            progressBar_with_spinner.setCancelable(true);
            progressBar_with_spinner.setMessage("Verifying ...");
            progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar_with_spinner.show();

            // Keys missing from the preferences read as empty strings and are sent that way.
            SharedPreferences registrationDetails =getSharedPreferences("Register1Activity", MODE_PRIVATE);

            String sal = registrationDetails.getString("sal","");
            String username = registrationDetails.getString("username","");
            String userphone = registrationDetails.getString("userphone","");
            String email = registrationDetails.getString("email","");
            String xtag = registrationDetails.getString("xtag","");
            String password = registrationDetails.getString("password","");
            String doorno = registrationDetails.getString("doorno","");
            String address1 = registrationDetails.getString("address1","");
            String city = registrationDetails.getString("city","");
            String pin = registrationDetails.getString("pin","");
            String state = registrationDetails.getString("state","");
            String country = registrationDetails.getString("country","");
            String addresslat = registrationDetails.getString("addresslat","");
            String addresslong = registrationDetails.getString("addresslong","");
            String gender = registrationDetails.getString("gender","");

            Log.d(TAG,"verify otp "+sal+username+userphone+email+xtag+doorno+address1+city+state+pin+country+addresslat+addresslong);
            // execute receives the URL as params[0] and the form body as params[1], which is how
            // registerNewUser reads them.
            registerNewUser user = new registerNewUser();
            // Posted as an encoded form, with the OTP request and the typed code for the server to check.
            user.execute("http://registration.example/backend/api/android/insert_user_data.php", HttpHandler.form("arg1", sal,
                    "arg2", username,
                    "arg3", email,
                    "arg4", xtag,
                    "arg5", userphone,
                    "arg6", password,
                    "arg7", doorno,
                    "arg8", address1,
                    "arg9", city,
                    "arg10", pin,
                    "arg11", state,
                    "arg12", country,
                    "arg13", addresslat,
                    "arg14", addresslong,
                    "arg15", gender,
                    "temp_id", jTempId,
                    "otp", otp));



        }
    }

    /**
     * Step three, the last link. Its success reply is the only one that completes the sign-up on
     * screen.
     */
    private class xtagUpdateInLiveRegistration3 extends AsyncTask<String, Void, Boolean> {
        String jsonStr;
        final String uid;

        public xtagUpdateInLiveRegistration3(String uid) {
            this.uid = uid;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "shop details API:" + params[0]);
            HttpHandler httpHandler = new HttpHandler();
            // A null reply from makeServiceCall means failure.
            jsonStr = httpHandler.makeServiceCall(params[0]);
            Log.d(TAG, "xtagUpdateInLive3 : doInBackground: jsonString" + jsonStr);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObject1 = new JSONObject(jsonStr);
                    // getString throws when "success" is missing, and the catch turns that into
                    // false. The status matches only when its text is exactly "true".
                    String responseStatus = jsonObject1.getString("success");
                    String message = jsonObject1.optString("msg");
                    String returnedData = jsonObject1.optString("data");

                    if (responseStatus.compareTo("true") == 0) {
                        return true;
                    } else {
                        return false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On success the spinner is dismissed and the login screen is opened on top. This
            // activity is not finished, so it stays on the back stack.
            if(success){
                Toast.makeText(OTP2Activity.this, "You have successfully registered.", Toast.LENGTH_LONG).show();
                Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                progressBar_with_spinner.dismiss();
                startActivity(login);
            }
            else {
                registrationNotCompleted();
            }
        }
    }
    /**
     * Step two: sends the temp id and device address, then starts step three with the uid the
     * server returns.
     */
    private class xtagUpdateInLiveRegistration2 extends AsyncTask<String, Void, Boolean>{
        String jsonStr;
        final String temp_id;

        public xtagUpdateInLiveRegistration2(String temp_id) {
            this.temp_id = temp_id;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "shop details API:" + params[0]);
            HttpHandler httpHandler = new HttpHandler();
            jsonStr = httpHandler.makeServiceCall(params[0]);
            Log.d(TAG, "xtagUpdateInLive2 : doInBackground: jsonString" + jsonStr);
            if (jsonStr != null) {
                try {

                    JSONObject jsonObject1 = new JSONObject(jsonStr);
                    String responseStatus = jsonObject1.getString("success");
                    // data.uid is read before the status is compared, so a failure reply that
                    // lacks "data" or "uid" ends in the catch and still returns false.
                    JSONObject returnedData = jsonObject1.getJSONObject("data");
                    String uid = returnedData.getString("uid");

                    if (responseStatus.compareTo("true") == 0) {
                        SharedPreferences registrationDetails =getSharedPreferences("Register1Activity", MODE_PRIVATE);
                        String sal = registrationDetails.getString("sal","");
                        String username = registrationDetails.getString("username","");
                        String userphone = registrationDetails.getString("userphone","");
                        String email = registrationDetails.getString("email","");
                        String xtag = registrationDetails.getString("xtag","");
                        String password = registrationDetails.getString("password","");
                        String doorno = registrationDetails.getString("doorno","");
                        String address1 = registrationDetails.getString("address1","");
                        String city = registrationDetails.getString("city","");
                        String pin = registrationDetails.getString("pin","");
                        String state = registrationDetails.getString("state","");
                        String country = registrationDetails.getString("country","");
                        String addresslat = registrationDetails.getString("addresslat","");
                        String addresslong = registrationDetails.getString("addresslong","");

                        xtagUpdateInLiveRegistration3 xtagUpdateInLiveRegistration3 = new xtagUpdateInLiveRegistration3(uid);
                        // Path segments are positional: uid, door number, one empty segment,
                        // address, three empty segments, then city, pin, state, country, latitude
                        // and longitude. Uri.encode escapes characters such as spaces and "/", so
                        // a value cannot split into extra segments. An empty value leaves an empty
                        // segment.
                        xtagUpdateInLiveRegistration3.execute(userDetails.getDomain() + "/api/user-registration-step3"
                                + "/" + Uri.encode(uid)
                                + "/" + Uri.encode(doorno)
                                + "/" + "/" + Uri.encode(address1)
                                + "/" + "/" + "/" + "/" + Uri.encode(city)
                                + "/" + Uri.encode(pin)
                                + "/" + Uri.encode(state)
                                + "/" + Uri.encode(country)
                                + "/" + Uri.encode(addresslat)
                                + "/" + Uri.encode(addresslong));

                        // True means step three was started, not that it succeeded. Step three's
                        // own onPostExecute reports the final outcome, so this task's
                        // onPostExecute only handles failures.
                        return true;
                    } else {
                        return false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                registrationNotCompleted();
            }
        }
    }
    /**
     * Step one: posts the password form to the URL, then starts step two with the temp id from the
     * reply.
     */
    private class xtagUpdateInLiveRegistration1 extends AsyncTask<String, Void, Boolean>{
        String jsonStr;

        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "shop details API request");
            HttpHandler httpHandler = new HttpHandler();
            // params[0] is the URL and params[1] the form body built by registerNewUser.
            jsonStr = httpHandler.makeServiceCall(params[0], params[1]);
            Log.d(TAG, "xtagUpdateInLive1 : doInBackground: jsonString" + jsonStr);

            if (jsonStr != null) {
                try {

                    JSONObject jsonObject1 = new JSONObject(jsonStr);
                    String responseStatus = jsonObject1.getString("success");
                    JSONObject returnedData = jsonObject1.getJSONObject("data");
                    String temp_id = returnedData.getString("temp_id");
                    if (responseStatus.compareTo("true") == 0) {
                        xtagUpdateInLiveRegistration2 xtagUpdateInLiveRegistration2 = new xtagUpdateInLiveRegistration2(temp_id);
                        // temp_id goes into the path without encoding. ip has only digits and
                        // dots.
                        xtagUpdateInLiveRegistration2.execute(userDetails.getDomain() + "/api/user-registration-step2" + "/"+temp_id+"/"+ip);

                        return true;
                    } else {
                        return false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                registrationNotCompleted();
            }
        }
    }
    /**
     * Posts the sign-up form and code, and starts step one if the server accepts them.
     */
    private class registerNewUser extends AsyncTask<String, Void, Boolean> {
        String jsonStr;
        /**
         * Holds the server's "msg" when a parsed reply has a status other than "true". It stays
         * null when there is no reply or the reply cannot be parsed, and onPostExecute uses that
         * to pick between the dialog and the generic failure toast.
         */
        String refusal;
        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "shop details API request");

            HttpHandler httpHandler = new HttpHandler();
            jsonStr = httpHandler.makeServiceCall(params[0], params[1]);
            Log.d(TAG, "doInBackground: jsonString" + jsonStr);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    if (jsonObject.getString("success").compareTo("true") != 0) {
                        refusal = jsonObject.optString("msg");
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                SharedPreferences registrationDetails =getSharedPreferences("Register1Activity", MODE_PRIVATE);

                String sal = registrationDetails.getString("sal", "");
                String username = registrationDetails.getString("username", "");
                String userphone = registrationDetails.getString("userphone", "");
                String email = registrationDetails.getString("email", "");
                String xtag = registrationDetails.getString("xtag", "");
                String password = registrationDetails.getString("password", "");
                String doorno = registrationDetails.getString("doorno", "");
                String address1 = registrationDetails.getString("address1", "");
                String city = registrationDetails.getString("city", "");
                String pin = registrationDetails.getString("pin", "");
                String state = registrationDetails.getString("state", "");
                String country = registrationDetails.getString("country", "");
                String addresslat = registrationDetails.getString("addresslat", "");
                String addresslong = registrationDetails.getString("addresslong", "");

                xtagUpdateInLiveRegistration1 xtagUpdateInLiveRegistration1 = new xtagUpdateInLiveRegistration1();
                // The username, phone, email and xtag values are Uri.encode'd into their path
                // segments, and two segments are the fixed strings shown. The password goes in the
                // form body instead.
                xtagUpdateInLiveRegistration1.execute(userDetails.getDomain() + "/api/user-registration-step1"
                        + "/" + "Mr"
                        + "/" + Uri.encode(username)
                        + "/" + "91"
                        + "/" + Uri.encode(userphone)
                        + "/" + Uri.encode(email)
                        + "/" + Uri.encode(xtag),
                        HttpHandler.form("password", password));

                // True only means step one was started, so the spinner stays up until a later step
                // succeeds or fails.
                return true;

            } else {
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                return;
            }
            if (refusal == null) {
                registrationNotCompleted();
                return;
            }
            // The server did not take the OTP (or the user): clear it and show why
            progressBar_with_spinner.dismiss();
            // setText("") inserts nothing, so the focus watchers stay quiet. Focus then returns to
            // the first field for a fresh entry, and typing the fourth digit submits again.
            otp_dig1.setText("");
            otp_dig2.setText("");
            otp_dig3.setText("");
            otp_dig4.setText("");
            otp_dig1.requestFocus();

            AlertDialog.Builder builder;
            // The material alert theme is applied only from Lollipop on. Older versions use the
            // default dialog style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(OTP2Activity.this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(OTP2Activity.this);
            }
            // The OK button's listener is empty, so pressing it only closes the dialog.
            builder.setMessage(refusal)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }
    }

    /** A registration step failed: take the spinner down and say so. */
    private void registrationNotCompleted() {
        // Called from the onPostExecute methods of registerNewUser and the three step tasks, so it
        // runs on the main thread after verifyOTP has created the dialog.
        progressBar_with_spinner.dismiss();
        Toast.makeText(OTP2Activity.this, "Registration cannot be completed", Toast.LENGTH_LONG).show();
    }
    private class sendOtp1 extends AsyncTask<String, Void, Boolean> {
        String jsonStr;
        @Override
        protected Boolean doInBackground(String... params) {
            Log.d(TAG, "shop details API:" + params[0]);

            HttpHandler httpHandler = new HttpHandler();
            jsonStr = httpHandler.makeServiceCall(params[0]);
            Log.d(TAG, "doInBackground: jsonString" + jsonStr);

            if (jsonStr != null) {
                // Any non-null reply is handed to parseJSON, and true is returned even when
                // parsing fails inside it.
                parseJSON(jsonStr);
                return true;
            } else {
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean success) {

        }
    }
    /**
     * Fetches its URL with a plain GET. operationStatus picks how the reply is used: "matched"
     * checks it and keeps the uid, while "resend" passes it to parseJSON.
     */
    public class OTPVerificationCompletionTask extends AsyncTask<Void, Void, Boolean> {

        String operationStatus, jsonURL, jsonUserId;
        String jsonResend;

        OTPVerificationCompletionTask(String jurl, String value) {
            jsonURL = jurl;
            operationStatus = value;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String jsonResponse = null;
            try
            {
                URL url = new URL(jsonURL);
                Log.d(TAG, "doInBackground: jsonURL =" + jsonURL);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // The lines are joined with newlines, and the whole text is trimmed afterward.
                    // On an I/O error jsonResponse stays null.
                    stringBuilder.append(line + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                jsonResponse = stringBuilder.toString().trim();

                Log.d(TAG, "doInBackground: jsonResponse = " + jsonResponse);

            } catch (MalformedURLException e) {
                Log.e(TAG, "doInBackground: MalformedURLException = " +e.getMessage());
                e.printStackTrace();

            } catch (IOException e) {
                Log.e(TAG, "doInBackground: IOException = " +e.getMessage());
                e.printStackTrace();
            }

            // With "matched", true comes back only when "success" reads "true", and data.uid is
            // stored in jsonUserId. A JSON error falls through to the false at the end.
            if (operationStatus.compareTo("matched") == 0)
            {
                try {
                    //Getting all the data in OBJECT format
                    JSONObject jObject = new JSONObject(jsonResponse);
                    String flag = jObject.getString("success");
                    if (flag.compareTo("true") == 0) {
                        jsonUserId = jObject.getJSONObject("data").getString("uid");

                        return true;
                    } else {
                        return false;
                    }

                } catch (JSONException e) {
                    Log.d(TAG, "onCreate: JSONException = " + e.getMessage());
                    e.printStackTrace();
                }

            }
            else if (operationStatus.compareTo("resend")==0)
            {
                // With "resend", the reply replaces jTempId through parseJSON, and the result is
                // always false, so the activity is not finished.
                jsonResend = jsonResponse;
                parseJSON(jsonResend);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The guard is cleared before anything else, so verifyOTP can submit again whether or
            // not this task succeeded.
            otpVerificationCompletionTask = null;

            if (success) {
                // Only a "matched" success closes this activity.
                finish();

            } else {
                Log.d(TAG, "onPostExecute: success " + success);
            }
        }

        @Override
        protected void onCancelled() {
            otpVerificationCompletionTask = null;
        }

    }
}
