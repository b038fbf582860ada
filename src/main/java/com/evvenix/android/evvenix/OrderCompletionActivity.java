/*
 * Shows the result of a placed order and asks the server to send the order confirmation by SMS and
 * mail. onCreate puts the order code and message from the launching intent on screen and reads the
 * user id from the UserDetails preferences. When a connected network exists, it runs
 * smsMailSendOrderConfirmation with a URL built from the domain, the user id and the order id.
 * That task reads the reply on a worker thread into its jsonString field, and onPostExecute then
 * shows the reply's data.msg as a toast. The remaining public methods open other screens.
 */
package com.evvenix.android.evvenix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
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

public class OrderCompletionActivity extends AppCompatActivity {
    private  static final String TAG ="OrderCompletionActivity";
    private SharedPreferencesUserDetails userDetails;
    /**
     * Both are read from preferences in onCreate; an absent key gives the empty string, so after
     * onCreate neither is null.
     */
    String loggedInUserXtag = null;
    String loggedInUserId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_completion);

        userDetails = new SharedPreferencesUserDetails(this);

        // Tapping the order link opens MyOrderActivity without finishing this one, so Back from
        // there returns here.
        TextView myOrder = (TextView)findViewById(R.id.myOrderHyperLink);
        myOrder.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderCompletionActivity.this.getApplicationContext(), MyOrderActivity.class);
                OrderCompletionActivity.this.startActivity(intent);
            }
        });

        // An extra missing from the intent comes back as null; setText(null) shows an empty view,
        // and a null order_id is concatenated into the request URL as the text "null".
        String order_code = getIntent().getStringExtra("order_code");
        String order_id = getIntent().getStringExtra("order_id");
        String msg = getIntent().getStringExtra("msg");

        TextView order_code_text = (TextView)findViewById(R.id.order_code);
        TextView order_msg_text = (TextView)findViewById(R.id.order_msg);

        order_code_text.setText(order_code);
        order_msg_text.setText(msg);

        //get logged in user detail
        SharedPreferences settings = getSharedPreferences("UserDetails", MODE_PRIVATE);
        loggedInUserXtag = settings.getString("xtag", "").toString();
        loggedInUserId = settings.getString("uid", "").toString(); //uid

        //check internet connection
        if (isNetworkAvailable()) {
            //sms and mail service
            String order_sms_mail_url = userDetails.getDomain()+"/api/order-sms-mail/"+loggedInUserId+"/"+order_id;

            // The path has the form /api/order-sms-mail/{uid}/{order_id}, so uid 42 and order id 7
            // give /api/order-sms-mail/42/7. The task runs in the background and onCreate returns
            // without waiting for it.
            new OrderCompletionActivity.smsMailSendOrderConfirmation().execute(order_sms_mail_url);
        }
        else
        {
            // Without a connection no confirmation is requested, and nothing retries it later.
            Toast.makeText(this,"Internet Not Connected, Please Check Your Connection",Toast.LENGTH_SHORT).show();
        }

    }
    /************************************************************************************************************************
     * Method For Check Net work availability
     ***************************************************************************************************************************/
    private boolean isNetworkAvailable() {
        // True only when an active network exists and reports itself connected;
        // getActiveNetworkInfo returns null when there is none, which the null check covers.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /********************************************************************************************************************
     * Methods For Handling Home and Cart button clicks.
     ********************************************************************************************************************/
    public void redirectToHome(View v)
    {
        // The redirect methods take a View so they can serve as click handlers; each starts a new
        // activity without finishing this one.
        Intent redirectToUserHome = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(redirectToUserHome);
    }
    public void redirectToCart(View v)
    {
        Intent redirectToShopingCart = new Intent(getApplicationContext(), MyShoppingCartActivity.class);
        startActivity(redirectToShopingCart);
    }
    /********************************************************************************************************************************
     * Method For Handling Backpress
     * Back Press(On Screen/Device) opens the shopping cart
     **********************************************************************************************************************************/
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this activity stays on the stack and the cart
        // opens on top of it.
        Intent redirectToShopingCart = new Intent(getApplicationContext(), MyShoppingCartActivity.class);
        startActivity(redirectToShopingCart);
    }
    /**
     * Opens the same screen as redirectToHome.
     */
    public void logo (View view){
        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(i);
    }

    private class GetOrederCompletionDetails extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected Boolean doInBackground(Void... arg0) {
            // doInBackground only logs when HttpHandler gives no reply and returns null;
            // onPostExecute is empty, so running this task changes nothing on screen.
            HttpHandler sh = new HttpHandler();
            String jsonStr = sh.makeServiceCall("url");
            if (jsonStr == null) {
                Log.e(TAG, "doInBackground: Couldn't get json form server");
            }



            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

        }}
    /*************************************************************************************
     * AsyncTask class for Order Confirmation Email SMS Send
     * *************************************************************************************/
    public class smsMailSendOrderConfirmation extends AsyncTask<String, Void, Boolean> {
        /**
         * Written by doInBackground on the worker thread and read by onPostExecute on the UI
         * thread afterwards; it stays null if the request fails.
         */
        String jsonString;

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection httpURLConnection = null;
            try {
                // params[0] is the single URL passed to execute; nothing is written to the
                // connection, so it sends the default GET.
                URL url = new URL(params[0]);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String jsonResponse;
                // Collects the whole body line by line and adds back the newline that readLine
                // strips; trim then drops the trailing one.
                while((jsonResponse = bufferedReader.readLine()) != null){
                    stringBuilder.append(jsonResponse+"\n");
                }

                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                jsonString = stringBuilder.toString().trim();
                // The two-second pause comes after the reply is read, so the toast appears at
                // least two seconds after it arrives.
                Thread.sleep(2000);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // disconnect runs again here so the connection is also released when an exception
                // skipped the first call.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            // Returns false on every path; onPostExecute decides from jsonString, not from this
            // flag.
            return false;
        }
        @Override
        protected void onPostExecute(final Boolean success) {

            // Only a reply shaped like {"data":{"msg":...}} gives a toast; a missing data object
            // or msg, or text that is not JSON, throws a JSONException, which is only printed.
            if(jsonString != null){

                try {
                    JSONObject jsonRootObject = new JSONObject(jsonString);
                    JSONObject getDataList = jsonRootObject.getJSONObject("data");
                    Toast.makeText(OrderCompletionActivity.this,getDataList.getString("msg").toString(), Toast.LENGTH_LONG).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }}}
