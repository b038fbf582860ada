/*
 * Runs the second step of a password reset. The user enters a four-digit OTP, and the OTP and new
 * password are posted to the server, which checks the OTP and changes the password. onCreate takes
 * the xtag, the new password and a JSON reply from the intent, and parseJSON pulls temp_id and
 * mobile_no from that reply for later URLs. Four single-digit fields move focus forward as digits
 * are typed and backward on delete, and text in the fourth field calls verifyOTP. Both
 * verification and OTP resend run through OTPVerificationCompletionTask_Forgot; verifyOTP starts
 * nothing while the field holding the task is set, and onPostExecute and onCancelled clear it.
 */
package com.evvenix.android.evvenix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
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

public class Otp_forgot_password extends AppCompatActivity {

    /*
   * Keep track of the running verification task; null when no task is running.
   */
    private OTPVerificationCompletionTask_Forgot otpVerificationCompletionTask_forgot = null;

    /**
     * Extras from the previous screen: the xtag goes URL-encoded into the change URL's path and
     * the password into the posted form.
     */
    private String xtag;
    private String password;
    /**
     * Filled by parseJSON from the intent's otp_detail and refreshed after each resend; both go
     * into the resend URL, and jTempId also goes into the change URL.
     */
    private String jTempId;
    private String jMobile;
    private EditText otp_dig1, otp_dig2,otp_dig3,otp_dig4;
    /**
     * Created only in verifyOTP and dismissed by onPostExecute for each verification outcome.
     */
    private ProgressDialog progressBar_with_spinner;
    private SharedPreferencesUserDetails userDetails;

    private static final String TAG ="otp_forgot_password";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_forgot_password);
        userDetails = new SharedPreferencesUserDetails(this);
        // getExtras() must be non-null here; an intent without extras throws before the screen is
        // set up.
        xtag = getIntent().getExtras().getString("!tag");
        password = getIntent().getExtras().getString("password");

        String jString = getIntent().getExtras().getString("otp_detail");

        parseJSON(jString);

        ImageView resendView = (ImageView) findViewById(R.id.resend);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The resend URL ends /api/user-registration-resend-otp/{temp_id}/{mobile}. The
                // task gets no form, so it sends a GET. It is stored in the shared field, so
                // verifyOTP returns early until the resend's onPostExecute clears it. The click
                // does not check for a running task.
                String jsonUrlForResend = userDetails.getDomain()+"/api/user-registration-resend-otp/"+ jTempId +"/"+ jMobile;
                otpVerificationCompletionTask_forgot = new OTPVerificationCompletionTask_Forgot(jsonUrlForResend, null, "resend");
                otpVerificationCompletionTask_forgot.execute((Void) null);
                // The toast fires after 300 ms whatever the server replies; it does not wait for
                // the task.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {            Toast.makeText(getApplicationContext(),"New OTP has been send to "+jMobile,Toast.LENGTH_LONG).show();
                    }
                },300);
            }
        });
        otp_dig1 = (EditText) findViewById(R.id.otp_dig1);
        otp_dig2 = (EditText) findViewById(R.id.otp_dig2);
        otp_dig3 = (EditText) findViewById(R.id.otp_dig3);
        otp_dig4 = (EditText) findViewById(R.id.otp_dig4);
        Button verify_btn = (Button) findViewById(R.id.verify);
        verify_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button only shows a toast; verification itself starts when text arrives in
                // the fourth digit field.
                Toast.makeText(Otp_forgot_password.this, "verifying ...", Toast.LENGTH_SHORT).show();


            }
        });


        // TextWatchers react to typed and removed text, and the key listeners handle DEL on fields
        // that are already empty, where no text change happens and no TextWatcher fires.
        otpChangeFocusForwardBackwardOnKeyPress(otp_dig1, otp_dig2, otp_dig3,otp_dig4);

        otpDeleteDigitBackwardOnDelKeyPress(otp_dig1, otp_dig2, otp_dig3,otp_dig4);

    }
    /**
     * Counters of DEL key events on the third and second fields; they carry over between presses
     * and reset only when they reach their limit.
     */
    public int key=0;
    public int key2=0;
    private void otpDeleteDigitBackwardOnDelKeyPress(final EditText otp_dig1, final EditText otp_dig2, final EditText otp_dig3, final EditText otp_dig4) {
        otp_dig4.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Once its own digit is gone, delete goes on to the third digit.
                if(keyCode==KeyEvent.KEYCODE_DEL && event.getAction()==KeyEvent.ACTION_DOWN && otp_dig4.getText().length()==0){
                    otp_dig3.setText("");
                    otp_dig3.requestFocus();
                    Log.e("IME_TEST", "DEL KEY" );
                }
                // Returning false leaves the event unconsumed, so the EditText still processes the
                // key itself.
                return false;
            }
        });

        otp_dig3.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Counts every DEL event on this field, with no check of action or emptiness; on
                // the second one it clears the second digit and moves there. Example: key goes 1,
                // then 2, which clears digit two and resets key to 0.
                if(keyCode==KeyEvent.KEYCODE_DEL) {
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
        otp_dig2.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Same pattern with a limit of three: key2 goes 1, 2, 3, and the third DEL event
                // clears and focuses digit one.
                if(keyCode==KeyEvent.KEYCODE_DEL) {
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
    private void otpChangeFocusForwardBackwardOnKeyPress(final EditText otp_dig1, final EditText otp_dig2, final EditText otp_dig3, final EditText otp_dig4) {

        otp_dig1.addTextChangedListener(new TextWatcher() {
            View focusView = null;


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so a value above 0 means a
                // digit was typed and focus moves on; a deletion has count 0 and keeps focus on
                // this first field.
                if (count > 0) {
                    otp_dig2.requestFocus();
                    Log.d(TAG, "OTP - dig1 -> onTextChanged - 1 ditit= " + s);
                } else {
                    otp_dig1.requestFocus();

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
                // Typing here moves to the third field; deleting moves back to the first.
                if (count > 0) {
                    otp_dig3.requestFocus();
                    Log.d(TAG, "OTP - dig1 -> onTextChanged = " + s);
                } else {
                    otp_dig1.requestFocus();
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
                // Same pattern one field later: forward to the fourth field on input, back to the
                // second on deletion.
                if (count > 0) {
                    otp_dig4.requestFocus();
                    Log.d(TAG, "OTP - dig1 -> onTextChanged = " + s);
                } else {
                    otp_dig2.requestFocus();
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
                // Input in the last field calls verifyOTP instead of moving focus; if an earlier
                // field is still empty, verifyOTP marks that field and focuses it.
                if (count > 0) {
                    verifyOTP();
                    Log.d(TAG, "OTP - dig1 -> onTextChanged = " + s);
                } else {
                    otp_dig3.requestFocus();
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
     * Expects {"data":{"temp_id":...,"mobile_no":...}}; optString gives "" for a missing key,
     * while a missing data object or text that is not JSON throws and leaves both fields
     * unchanged. Null input changes nothing. The resend task also calls this on its worker thread.
     */
    public void parseJSON(String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject jsonRootObject = new JSONObject(jsonString);
                JSONObject data =  jsonRootObject.getJSONObject("data");
                jTempId = data.optString("temp_id").toString();
                jMobile = data.optString("mobile_no").toString();
                Log.d(TAG, "parseJSON: otp request received");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void verifyOTP()
    {

        // Returns silently while a resend or verification task is outstanding, so repeated input
        // in the fourth field cannot start a second request.
        if (otpVerificationCompletionTask_forgot != null) {
            return;
        }

        // Errors from an earlier attempt are cleared before the fields are checked again.
        otp_dig1.setError(null);
        otp_dig2.setError(null);
        otp_dig3.setError(null);
        otp_dig4.setError(null);

        // Store the entered OTP digits.
        String otp_1 = otp_dig1.getText().toString();
        String otp_2 = otp_dig2.getText().toString();
        String otp_3 = otp_dig3.getText().toString();
        String otp_4 = otp_dig4.getText().toString();
        // The digits are joined in field order, so entering 1, 2, 3, 4 gives "1234".
        String otp = otp_1+otp_2+otp_3+otp_4;
        Log.d(TAG, "verifyOTP");

        boolean cancel = false;
        View focusView = null;

        // Check for a valid otp
        if (TextUtils.isEmpty(otp_1) || TextUtils.isEmpty(otp_2) || TextUtils.isEmpty(otp_3) || TextUtils.isEmpty(otp_4)) {

            // Every empty field gets an error, and focusView ends on the last empty one; with
            // fields two and four empty, focus goes to field four.
            if (TextUtils.isEmpty(otp_1)) {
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

        // cancel is true only when some field was empty, so focusView is then non-null.
        if (cancel) {
            // There was an error; don't attempt the password change and focus
            // the form field with an error.
            focusView.requestFocus();
        } else {
           // The user can dismiss the cancelable dialog, which hides it but leaves the task
           // running.
           progressBar_with_spinner = new ProgressDialog(this);
            progressBar_with_spinner.setCancelable(true);
            progressBar_with_spinner.setMessage("Verifying ...");
            progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar_with_spinner.show();


            // The server checks the OTP and changes the password; both go in the posted form,
            // not in the URL: api/user-forgot-password-now-changed/{user_temp_id}/{user_xtag}
            String jsonUrlAfterMatch = userDetails.getDomain()+"/api/user-forgot-password-now-changed/"+ jTempId +"/"+ Uri.encode(xtag);

            // Uri.encode escapes the xtag so reserved characters in it cannot change the path; the
            // string from HttpHandler.form is written as the request body.
            otpVerificationCompletionTask_forgot = new OTPVerificationCompletionTask_Forgot(jsonUrlAfterMatch,
                    HttpHandler.form("otp", otp, "password", password), "matched");
            otpVerificationCompletionTask_forgot.execute((Void) null);
        }
    }

    /**
     * Asynchronous task that either sends the OTP and new password for the server to check and
     * change, or requests a new OTP.
     */
    public class OTPVerificationCompletionTask_Forgot extends AsyncTask<Void, Void, Boolean> {

        String jsonURL;
        String formBody;
        String jsonResend;
        String jsonUserId;
        /**
         * "matched" marks a verification and "resend" a request for a new OTP; the value decides
         * how the reply is handled in doInBackground and in onPostExecute.
         */
        String operationStatus;
        /**
         * Set only when the server answers a verification with a success value other than "true";
         * onPostExecute uses it to tell a wrong OTP from other failures.
         */
        boolean refused;

        OTPVerificationCompletionTask_Forgot(String jurl, String form, String value){
            super();
            this.jsonURL = jurl;
            formBody = form;
            operationStatus = value;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String jsonResponse = null;
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(jsonURL);
                Log.d(TAG, "doInBackground: operation = "+operationStatus);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Writing a body with doOutput set makes HttpURLConnection send a POST; without a
                // form the request stays a GET. The body is encoded as UTF-8.
                if (formBody != null) {
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.getOutputStream().write(formBody.getBytes("UTF-8"));
                }
                // getInputStream throws an IOException for error status codes, so such replies
                // leave jsonResponse null.
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                jsonResponse = stringBuilder.toString().trim();

                Log.d(TAG, "doInBackground: response received");
            } catch (MalformedURLException e) {
                Log.e(TAG, "doInBackground: MalformedURLException = "+e.getMessage() );
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: IOException = "+e.getMessage() );
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            // For "matched": success "true" with a data object returns true; any other success
            // value sets refused. A missing success key, a missing data object or text that is not
            // JSON throws and returns false with refused unset, as does a null reply.
            if(operationStatus.compareTo("matched") == 0 && jsonResponse != null){
            try{
                // process result to get json detail
                // value found return true
                JSONObject jObject = new JSONObject(jsonResponse);
                if (jObject.getString("success").compareTo("true") == 0) {
                    jObject.getJSONObject("data");

                    return true;
                }
                refused = true;
            } catch (JSONException e) {
                Log.d(TAG, "onCreate: JSONException = "+e.getMessage() );
                e.printStackTrace();
            }
            }else if(operationStatus.compareTo("resend")== 0){
                    // For a resend, the reply is parsed on this worker thread and replaces jTempId
                    // and jMobile when it holds a data object; the result is still false.
                    jsonResend = jsonResponse;
                    parseJSON(jsonResend);
                }

            return false;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first lets verifyOTP run again after any outcome, a resend
            // included.
            otpVerificationCompletionTask_forgot = null;

            if (success) {


                //password changed successful, send to login Page
                Intent verified = new Intent(getApplicationContext(), LoginActivity.class);
                progressBar_with_spinner.dismiss();
                startActivity(verified);
                finish();
                Toast.makeText(getApplicationContext(),"Your password has been changed",Toast.LENGTH_LONG).show();

            } else if (refused) {
                // The server did not take the OTP: clear it and show the error
                progressBar_with_spinner.dismiss();
                // Clearing the digits fires the TextWatchers, which move focus backward without
                // calling verifyOTP; the requestFocus that follows puts the cursor on the first
                // field.
                otp_dig1.setText("");
                otp_dig2.setText("");
                otp_dig3.setText("");
                otp_dig4.setText("");
                otp_dig1.requestFocus();

                AlertDialog.Builder builder;
                // The Material alert theme exists only from Lollipop on, so older versions get the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(Otp_forgot_password.this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(Otp_forgot_password.this);
                }
                builder.setMessage("OTP is incorrect.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            } else if (operationStatus.compareTo("matched") == 0) {
                // Password changed failed, try again
                Log.d(TAG, "onPostExecute: success "+success);
                // Reached when a verification fails without a clear refusal: a network error, an
                // error status or an unexpected reply. A resend matches none of the branches and
                // shows nothing here.
                progressBar_with_spinner.dismiss();
                Toast.makeText(getApplicationContext(),"Your password can not changed. Please contact !Evvenix",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // The field is cleared on cancel too; otherwise verifyOTP would keep returning early
            // for the rest of the activity's life.
            otpVerificationCompletionTask_forgot = null;

        }


    }
}
