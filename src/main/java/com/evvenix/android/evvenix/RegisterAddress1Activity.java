/*
 * Collects a user's postal address during registration, fills the country, state, city and
 * locality pickers from a geography request, and passes the user on to an OTP screen. On creation
 * it posts a Volley request, and getGeographicalData turns the reply into picker adapters plus a
 * stored list of state and country pairs; choosing a country starts getStatesAccordingToCountry,
 * which refills the state spinner. The Next button runs attemptRegister, which geocodes the typed
 * address into addressLat and addressLong, checks the required fields, saves the address in the
 * "Register1Activity" preferences and runs sendOtp, which opens OTP2Activity with the server's
 * reply. RegistrationTask is a separate path that sends the whole address as URL path segments and
 * stores the returned profile through the shared editor field.
 */
package com.evvenix.android.evvenix;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.evvenix.Utils.VolleySingleton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the first address step of registration; the form values, coordinates and preference
 * editor kept in its fields are shared with the inner tasks.
 */
public class RegisterAddress1Activity extends AppCompatActivity {

    /**
     * Log tag used by every log call in this activity and its inner tasks.
     */
    private static final String TAG = "RegisterAddress1Activit";

    // UI references.
    private EditText doorNoView;
    private EditText apartmentNoView;
    private EditText address1View;
    private EditText address2View;
    private EditText landmarkView;
    private Spinner stateView;
    private Spinner countryView;
    private AutoCompleteTextView localityView;
    private AutoCompleteTextView cityView;
    private EditText pinView;

    /**
     * Snapshots of the form taken by attemptRegister; RegistrationTask reads these fields, not the
     * views, to build its request URL.
     */
    private String doorNo;
    private String apartmentNo;
    private String address1;
    private String address2;
    private String landmark;
    private String city;
    private String locality;
    private String state;
    private String country;
    private String pin;
    private String userID;
    /**
     * Fallback coordinates used when geocoding finds nothing or fails. getLocationFromAddress
     * overwrites them only on a hit, so a later failed lookup keeps the last successful result
     * rather than returning to these numbers.
     */
    private double addressLat = 12.9507;
    private double addressLong = 77.5848;;

    private SharedPreferencesUserDetails userDetails;
    /**
     * Guards against double submission: attemptRegister returns at once while this is non-null,
     * and RegistrationTask sets it back to null in both onPostExecute and onCancelled.
     */
    private RegistrationTask userRegTask = null;
    private ProgressDialog progressBar_with_spinner;

    private int stateCountryGlobalCount;
    private String stateCountryGlobal[];
    /**
     * Editor for the "UserDetails" preferences, created in onCreate; RegistrationTask writes the
     * returned profile through it, so it must be set before that task runs.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_address1);
        Log.d(TAG, "onCreate: started");

        SharedPreferences userDetailsPreferences = getSharedPreferences("UserDetails", MODE_PRIVATE);
        editor = userDetailsPreferences.edit();
        this.userDetails = new SharedPreferencesUserDetails(this);

        // Asks for fine location access with request code 123 as soon as the screen opens.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);

        // Set up the address form.
        doorNoView = (EditText) findViewById(R.id.door_no);
        apartmentNoView = (EditText) findViewById(R.id.apartment_no);
        address1View = (EditText) findViewById(R.id.address1);
        address2View = (EditText) findViewById(R.id.address2);
        landmarkView = (EditText) findViewById(R.id.landmark);
        pinView = (EditText) findViewById(R.id.pin);
        stateView = (Spinner) findViewById(R.id.state);
        countryView = (Spinner) findViewById(R.id.country);
        localityView = (AutoCompleteTextView) findViewById(R.id.locality);
        cityView = (AutoCompleteTextView) findViewById(R.id.city);
        address1View.requestFocus();

        // Endpoint for the geography lists, built on the domain that SharedPreferencesUserDetails
        // returns.
        String userGeographyUrl = userDetails.getDomain()+"/api/user-geography-data";

        // POST with no body. On success the reply fills the pickers; on failure only a toast
        // appears, and the pickers keep whatever the layout gave them.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, userGeographyUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        getGeographicalData(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(RegisterAddress1Activity.this, "Try Again", Toast.LENGTH_SHORT).show();
                    }
                });
        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);

        // The launching intent must carry extras with a "uid" entry. getExtras returns null when
        // the intent has no extras, and the next line would then throw.
        Bundle extras = getIntent().getExtras();
        userID = extras.getString("uid");
        Log.d(TAG, "onCreate: uID" + userID);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // for hide title name
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        Button nextButton = (Button) findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
        // Each country selection starts a new task that asks for that country's states by name and
        // replaces the state spinner's list with the result.
        countryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String  country = parentView.getItemAtPosition(position).toString();
                Log.d(TAG, "no "+country);

                new RegisterAddress1Activity.getStatesAccordingToCountry().execute(userDetails.getDomain()+"/api/get-state-accroding-country/"
                        +country);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    /**
     * Parses the arrays in a fixed order: country, state, stored state and country pairs, city,
     * then locality. A JSONException stops the chain and leaves the later arrays null, so the null
     * checks below fill only the pickers that were parsed before the failure; a null response
     * fills none.
     */
    private void getGeographicalData(JSONObject response) {
        String states[] = null;
        String country[] = null;
        String city[] = null;
        String locality[] = null;
        String key = "stateCountryGlobal";
        Integer pincode [] = null;

        if (response != null) {
            try {

                JSONArray COUNTRY = response.optJSONArray("country");
                country = new String[COUNTRY.length()];
                for (int i = 0; i < COUNTRY.length(); i++) {
                    JSONObject json_data = COUNTRY.getJSONObject(i);
                    country[i] = json_data.getString("country_name");
                }

                JSONArray states1 = response.optJSONArray("state");
                states = new String[states1.length()];
                for (int i = 0; i < states1.length(); i++) {
                    JSONObject json_data = states1.getJSONObject(i);
                    states[i] = json_data.getString("state_name");
                }

                // Each pair is saved as state, a dot, then country. For example, state S and
                // country C at index 0 become "S.C" under key stateCountryGlobal0. This local
                // editor shadows the field and writes to the separate "stateCountryGlobal" file.
                JSONArray stateCountryGlobalArray = response.optJSONArray("state_android_mod_03nov2020");
                SharedPreferences stateCountryGlobalPreferences = getSharedPreferences("stateCountryGlobal",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = stateCountryGlobalPreferences.edit();
                int totalNo = 0;
                String[] stateCountryGlobal = new String[stateCountryGlobalArray.length()];
                for (int i = 0; i < stateCountryGlobalArray.length(); i++) {
                    JSONObject json_data = stateCountryGlobalArray.getJSONObject(i);
                    stateCountryGlobal[i] = json_data.getString("state_name") + "." + json_data.getString("country_name");
                    editor.putString(key + i, stateCountryGlobal[i]);
                    Log.d(TAG, "storing state and country sharedperference" + stateCountryGlobal[i] + totalNo);
                    totalNo++;
                }
                // After three entries TotalNo holds "3", for keys stateCountryGlobal0 to
                // stateCountryGlobal2. Keys left from an earlier, longer list are not removed, so
                // TotalNo rather than the keys present marks how many entries are current.
                editor.putString("TotalNo", String.valueOf(totalNo));
                // commit writes synchronously, so the pairs are on disk before the city and
                // locality parsing continues.
                editor.commit();

                JSONArray CITY = response.optJSONArray("city");
                city = new String[CITY.length()];
                for (int i = 0; i < CITY.length(); i++) {
                    JSONObject json_data = CITY.getJSONObject(i);
                    city[i] = json_data.getString("city_name");
                    Log.d(TAG, "onCreate: city" + city[i] + ",");
                }

                JSONArray LOCALITY = response.optJSONArray("locality");
                locality = new String[LOCALITY.length()];
                // Runs parallel to locality: pincode[i] belongs to locality[i] and stays null when
                // that locality has no usable PIN.
                pincode = new Integer[LOCALITY.length()];
                for (int i = 0; i < LOCALITY.length(); i++) {
                    JSONObject json_data = LOCALITY.getJSONObject(i);
                    locality[i] = json_data.getString("locality");

                    // Pincode may have null value in some localities, so planned a validation
                    String _pin = json_data.optString("PIN").toString();
                    // optString gives "" for a missing key and "null" for a JSON null, so both
                    // cases are rejected. A PIN of "560001" becomes the Integer 560001, while
                    // "null" leaves the slot empty.
                    if (_pin != null && !_pin.isEmpty() && !_pin.equals("null")) {
                        pincode[i] = Integer.valueOf(json_data.optString("PIN").toString());
                    }
                }

            } catch (JSONException e) {
                Log.d(TAG, "onCreate: JSONException = " + e.getMessage());
                e.printStackTrace();
            }
        }

        if (country != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, country);
            countryView.setAdapter(adapter);
            // Preselects the entry equal to "INDIA" in the freshly attached country adapter.
            countryView.setSelection(adapter.getPosition("INDIA"));
        }

        if (states != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, states);
            stateView.setAdapter(adapter);

            // Preselects "KARNATAKA" in the state list from the geography reply; a later country
            // selection replaces this list.
            stateView.setSelection(adapter.getPosition("KARNATAKA"));
        }

        if (city != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, city);
            cityView.setAdapter(adapter);
        }

        if (locality != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, locality);
            localityView.setAdapter(adapter);
        }
        if (pincode != null) {
            ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this,
                    android.R.layout.simple_dropdown_item_1line, pincode);
        }
    }

    /**
     * Validates the address form and, if it is complete, stores the address
     * and requests an OTP. If there are form errors (missing fields), the
     * errors are presented and nothing is sent.
     */
    private void attemptRegister() {
        // Returns early while a RegistrationTask is in progress.
        if (userRegTask != null) {
            return;
        }

        // Reset errors.
        address1View.setError(null);
        landmarkView.setError(null);
        localityView.setError(null);
        cityView.setError(null);
        pinView.setError(null);

        // Store values at the time of the attempt.
        doorNo = doorNoView.getText().toString();
        apartmentNo = apartmentNoView.getText().toString();
        address1 = address1View.getText().toString();
        address2 = address2View.getText().toString();
        landmark = landmarkView.getText().toString();
        locality = localityView.getText().toString();
        city = cityView.getText().toString();
        pin = pinView.getText().toString();
        // Both spinners stay empty when the geography data could not be loaded.
        state = stateView.getSelectedItem() != null ? stateView.getSelectedItem().toString() : "";
        country = countryView.getSelectedItem() != null ? countryView.getSelectedItem().toString() : "";

        // Joins the fields with commas for the geocoder, empty ones included. Address1 "12 Main
        // Rd", empty address2, locality L, city C, state S, country N and pin 123456 give "12 Main
        // Rd,,L,C,S,N,123456".
        String address = address1 + "," + address2 + "," + locality + "," + city + "," + state + "," + country + "," + pin;
        // Geocoding runs before validation, so the stored coordinates change even when the form is
        // then rejected.
        getLocationFromAddress(address);

        boolean cancel = false;
        View focusView = null;

        // Only address1, city and pin are required; the other fields may be empty.
        if (TextUtils.isEmpty(address1)) {
            address1View.setError(getString(R.string.error_field_required));
            focusView = address1View;
            cancel = true;
        }

        if (TextUtils.isEmpty(city)) {
            cityView.setError(getString(R.string.error_field_required));
            focusView = cityView;
            cancel = true;
        }

        // The checks run in form order and each one overwrites focusView, so the last failing
        // field gets focus. If address1 and pin are both empty, both show errors and focus goes to
        // pin.
        if (TextUtils.isEmpty(pin)) {
            pinView.setError("Pin is required");
            focusView = pinView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and request the OTP in the background.
            Log.d(TAG, "attemptRegister: " + doorNo + "," + apartmentNo + "," + address1 + "," + address2 + ","
                    + landmark + "," + city + "," + pin + "," + state + "," + country);

            // The dialog can be dismissed with the back button, but that does not stop the OTP
            // request already started.
            progressBar_with_spinner = new ProgressDialog(RegisterAddress1Activity.this);
            progressBar_with_spinner.setCancelable(true);//you can cancel it by pressing back button
            progressBar_with_spinner.setMessage("Saving ...");
            progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);//use a circle progressbar
            progressBar_with_spinner.show();

            // These extras come from the previous screen. A missing one reaches encodeQueryValue
            // as null and is sent as the text "null".
            Intent intent = getIntent();
            String userPhone = intent.getStringExtra("userPhone");
            String countrycode = intent.getStringExtra("countrycode");
            String email = intent.getStringExtra("email");

            // Only phone, country code and email go to the OTP service. The address travels
            // separately, through the preferences written below.
            String jsonString = "http://otp.service.example/backend/api/android/otp_android.php?"
                    + "mobile=" + encodeQueryValue(userPhone) + "&"
                    + "countrycode=" + encodeQueryValue(countrycode) + "&"
                    + "email=" + encodeQueryValue(email);

            Log.d(TAG, "Address of Extraction :"+address1.trim().replaceAll("\\s{2,}"," "));

            // Store the entered address temporarily in shared preferences.
            SharedPreferences sp1=getSharedPreferences("Register1Activity", MODE_PRIVATE);
            SharedPreferences.Editor Ed1=sp1.edit();
            Ed1.putString("doorno",doorNo);
            // Trims the ends and collapses each run of two or more whitespace characters to one
            // space, so " 12   Main  Rd " is stored as "12 Main Rd". The other fields are stored
            // as typed.
            Ed1.putString("address1",address1.trim().replaceAll("\\s{2,}"," "));
            Ed1.putString("city",city);
            Ed1.putString("pin",pin);
            Ed1.putString("state",state);
            Ed1.putString("country",country);
            // Stores either the geocoded coordinates or the fallback defaults, as decimal strings.
            Ed1.putString("addresslat",String.valueOf(addressLat));
            Ed1.putString("addresslong",String.valueOf(addressLong));
            // commit writes synchronously, so the address is saved before sendOtp starts and
            // before the OTP screen can read it.
            Ed1.commit();

            new sendOtp().execute(jsonString);
            Log.d(TAG, "Home Url : jsonString " + jsonString);
        }
    }

    /**
     * Converts null to the text "null", then form-encodes it as UTF-8, so "a b@c" becomes
     * "a+b%40c". Java platforms are required to support UTF-8, and the catch branch returns the
     * text unencoded.
     */
    private static String encodeQueryValue(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Asks the platform Geocoder for at most one match and copies its latitude and longitude into
     * the fields. When nothing matches, the fields keep their previous values; on IOException the
     * log line is skipped as well and the stack trace is printed instead.
     */
    public void getLocationFromAddress(String strAddress) {
        Geocoder coder = new Geocoder(this);
        List<Address> addresses;

        try {
            addresses = coder.getFromLocationName(strAddress, 1);
            if (null != addresses && addresses.size() > 0) {
                addressLat = addresses.get(0).getLatitude();
                addressLong = addresses.get(0).getLongitude();
            }
            Log.d(TAG, "getLocationFromAddress: addressLat & addressLong " + strAddress + "->" + addressLat + "," + addressLong);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens HomeActivity on top of this screen without finishing it.
     */
    public void logo(View v) {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }

    /**
     * Sends the OTP request off the UI thread and opens the OTP screen when any reply arrives.
     */
    private class sendOtp extends AsyncTask<String, Void, Boolean> {

        String jsonStr;
        @Override
        protected Boolean doInBackground(String... strings) {
            String urlString = strings[0];
            Log.d(TAG, "shop details API:" + urlString);
            HttpHandler jsonRequest = new HttpHandler();

            jsonStr = jsonRequest.makeServiceCall(urlString);

            Log.d(TAG, "doInBackground: jsonString" + jsonStr);
            if (jsonStr != null) {
                Intent OTP2 = new Intent(getApplicationContext(), OTP2Activity.class);
                OTP2.putExtra("json", jsonStr);
                progressBar_with_spinner.dismiss();
                startActivity(OTP2);
                return true;
            }else{
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Only failure needs handling here, because the success path already dismissed the
            // dialog and moved on in doInBackground.
            if (!isSuccess) {
                progressBar_with_spinner.dismiss();
                Toast.makeText(RegisterAddress1Activity.this, "Try Again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends every address field as a URL path segment, then stores the profile the server returns
     * in the "UserDetails" preferences through the activity's editor.
     */
    public class RegistrationTask extends AsyncTask<Void, Void, Boolean> {
        String jsonString;
        String responseMessage;

        @Override
        protected Boolean doInBackground(Void... params) {
            InputStream inputStream;
            BufferedReader bufferedReader = null;
            try {
                Intent intent = getIntent();
                String sal = intent.getStringExtra("sal");
                String userName = intent.getStringExtra("userName");
                String userPhone = intent.getStringExtra("userPhone");
                String userEmail = intent.getStringExtra("userEmail");
                String xTag = intent.getStringExtra("xTag");
                String password = intent.getStringExtra("password");
                Toast.makeText(RegisterAddress1Activity.this,
                        sal + userName + userPhone + userEmail + xTag + password + "processing ...",
                        Toast.LENGTH_LONG).show();
                // This local shadows the field of the same name; the field receives the value only
                // after the body has been read.
                String jsonString = null;
                Toast.makeText(RegisterAddress1Activity.this, sal + userName + "processing ...",
                        Toast.LENGTH_LONG).show();

                //URL
                Log.d(TAG, "doInBackground: url " + userDetails.getDomain() + "/api/user-registration-step3/"
                        + userID + "/" + doorNo + "/" + apartmentNo + "/" + address1 + "/" + address2 + "/" +
                        landmark + "/" + locality + "/" + city + "/" + pin + "/" + state + "/" + country + "/" + addressLat + "/" + addressLong);

                // Values are placed in the path unencoded, in this fixed order, ending with
                // latitude and longitude. An empty field leaves an empty segment, such as "//".
                String jurl = userDetails.getDomain() + "/api/user-registration-step3/"
                        + userID + "/" + doorNo + "/" + apartmentNo + "/" + address1 + "/" + address2 + "/" +
                        landmark + "/" + locality + "/" + city + "/" + pin + "/" + state + "/" + country + "/" + addressLat + "/" + addressLong;

                // Only spaces are escaped: a city of "New Town" becomes "New%20Town", while other
                // characters pass through as typed.
                URL url = new URL(jurl.replaceAll(" ", "%20"));
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                inputStream = httpURLConnection.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Reads the whole reply line by line and re-adds the newlines; trim then removes
                // the final one.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                jsonString = stringBuilder.toString().trim();

                this.jsonString = jsonString;
                Log.d(TAG, "doInBackground: jsonString = " + jsonString);
            } catch (MalformedURLException malfurl) {
                Log.e(TAG, "doInBackground: MalformedURLException = " + malfurl.getMessage());
                malfurl.printStackTrace();
            } catch (IOException io) {
                Log.e(TAG, "doInBackground: IOException = " + io.getMessage());
                io.printStackTrace();
            }

            // jsonString stays null when the URL was malformed or the connection failed, which
            // leads straight to returning false.
            if (jsonString != null) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(jsonString);
                    // Success requires the "success" value to be exactly the string "true";
                    // compareTo returning 0 means an exact match.
                    String responseStatus = jsonObject.getString("success");
                    // The message is read before the status check, so a failure reply can still
                    // supply the text for the toast. If "data" or "msg" is missing, a
                    // JSONException leaves responseMessage null and the toast falls back to "Try
                    // Again".
                    this.responseMessage = jsonObject.getJSONObject("data").getString("msg");
                    if (responseStatus.compareTo("true")==0) {
                        JSONObject userData = jsonObject.getJSONObject("data").getJSONObject("user_data");

                        // uid, xtag, mail, mobile and name use getString, so a missing one throws
                        // and the task reports failure. The remaining keys use optString and are
                        // stored as "" when absent.
                        editor.putString("uid", userData.getString("uid"));
                        editor.putString("xtag", userData.getString("xtag"));
                        editor.putString("mail", userData.getString("mail"));
                        editor.putString("mobile", userData.getString("mobile"));
                        editor.putString("name", userData.getString("name"));
                        editor.putString("door_no", userData.optString("door_no").toString());
                        editor.putString("appartment_name", userData.optString("appartment_name").toString());
                        editor.putString("address1", userData.optString("address1").toString());
                        editor.putString("address2", userData.optString("address2").toString());
                        editor.putString("landmark", userData.optString("landmark").toString());
                        editor.putString("locality", userData.optString("locality").toString());
                        editor.putString("city", userData.optString("city").toString());
                        editor.putString("pin", userData.optString("pin").toString());
                        editor.putString("state", userData.optString("state").toString());
                        editor.putString("country", userData.optString("country").toString());
                        editor.putString("lat", userData.optString("lat").toString());
                        editor.putString("lng", userData.optString("lng").toString());
                        editor.putString("reg_date", userData.optString("reg_date").toString());
                        editor.putString("rating", userData.optString("rating").toString());
                        editor.putString("profile_img_url", userData.optString("profile_img_url").toString());
                        // Nothing reaches disk until this commit, so the profile is only written
                        // as a whole on the success path.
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
        protected void onPostExecute(final Boolean success) {

            // Clearing the guard first lets attemptRegister run again after a failed attempt.
            userRegTask = null;

            if (success) {
                Intent home = new Intent(getApplicationContext(), HomeActivity.class);
                home.putExtra("welcome", this.responseMessage);
                startActivity(home);
                // finish removes this screen, so the back button from Home does not return to the
                // address form.
                finish();
            } else {
                // Shows the server message unless it is null, empty or the text "null", in which
                // case "Try Again" is shown.
                Toast.makeText(RegisterAddress1Activity.this, responseMessage != null && !responseMessage.isEmpty() && !responseMessage.equals("null") ?
                        responseMessage : "Try Again", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            userRegTask = null;
        }
    }

    /**
     * Fetches the states for one country and replaces the state spinner's list with them.
     */
    private class getStatesAccordingToCountry extends AsyncTask<String, Void, Boolean> {

        String jsonStr;
        TextView resulthtmldata;
        WebView resulthtmldataWeb;
        WebView resulthtmlsummaryWeb;

        @Override
        protected Boolean doInBackground(String... strings) {
            String urlString = strings[0];
            Log.d(TAG, "shop details API:" + urlString);
            HttpHandler jsonRequest = new HttpHandler();

            jsonStr = jsonRequest.makeServiceCall(urlString);

            Log.d(TAG, "doInBackground: jsonString" + jsonStr);
            // Returns true only for a parseable reply whose "success" is exactly "true"; a null or
            // malformed reply yields false.
            if (jsonStr != null) {
                JSONObject jsonRootObj = null;
                try {
                    jsonRootObj = new JSONObject(jsonStr);
                    if (jsonRootObj.getString("success").compareTo("true") == 0) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;

        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if(isSuccess){
                try {
                    // Parses the reply a second time on the UI thread, where "data" is read as an
                    // array of state names.
                    JSONObject jsonRootObj = new JSONObject(jsonStr);
                    JSONArray dataArray = jsonRootObj.getJSONArray("data");
                    int i;
                    String districtData[]= new String[dataArray.length()];

                    for (i = 0; i < dataArray.length(); i++) {
                        districtData[i]= dataArray.getString(i);
                        Log.d(TAG, "getStatesAccordingToCountry  " + districtData[i]);

                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterAddress1Activity.this,
                            android.R.layout.simple_spinner_dropdown_item, districtData);
                    // Replaces the previous state list entirely and preselects "KARNATAKA" in the
                    // new one.
                    stateView.setAdapter(adapter);

                    stateView.setSelection(adapter.getPosition("KARNATAKA"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "doInBackground: JSONException" + e.getMessage());
                }
            } else {
                // On failure only a log line is written, so the spinner keeps its previous states.
                Log.d(TAG, "onPostExecute: json response problem");
            }

        }
    }
}
