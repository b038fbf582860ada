/*
 * Looks up one shop from the search value passed in by HomeActivity, fills the detail views from
 * the response's "data" object and then lets the user open that shop's products. The open button
 * stays disabled until a lookup succeeds, which is also the only place shopId is set, so a click
 * always forwards the id from the loaded shop. A blank or missing search value, a failed request
 * or an unsuccessful reply all end in showNoShop.
 */
package com.evvenix.android.evvenix;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the shop named by the "login_search_box_value" extra (a shop id or !tag) and opens its
 * products in ShopSearchResultActivity.
 */
public class ShopDetailActivity extends AppCompatActivity {

    private static final String TAG = "ShopDetailActivity";

    private TextView nameView, addressView, phoneView, ratingView, messageView;
    private Button openShopButton;
    /**
     * Null until GetShopDetails succeeds; optString makes it "" if the reply has no "shop_id".
     */
    private String shopId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        nameView = (TextView) findViewById(R.id.shop_detail_name);
        addressView = (TextView) findViewById(R.id.shop_detail_address);
        phoneView = (TextView) findViewById(R.id.shop_detail_phone);
        ratingView = (TextView) findViewById(R.id.shop_detail_rating);
        messageView = (TextView) findViewById(R.id.shop_detail_message);
        openShopButton = (Button) findViewById(R.id.shop_detail_open);
        // Disabled here so no product screen can open with a null shopId.
        openShopButton.setEnabled(false);
        openShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent products = new Intent(getApplicationContext(), ShopSearchResultActivity.class);
                products.putExtra("shopId", shopId);
                startActivity(products);
            }
        });

        String searchValue = getIntent().getStringExtra("login_search_box_value");
        // Checked without a request, so null, "" or "   " go straight to the not-found message.
        if (searchValue == null || searchValue.trim().isEmpty()) {
            showNoShop(null);
        } else {
            SharedPreferencesUserDetails userDetails = new SharedPreferencesUserDetails(this);
            // Uri.encode escapes '/' and spaces in the value, keeping it one path segment of the
            // URL.
            new GetShopDetails().execute(userDetails.getDomain() + "/api/shop-search-details/" + Uri.encode(searchValue.trim()));
        }
    }

    private void showNoShop(String message) {
        // A null or empty server message falls back to the shop_detail_not_found string, shown
        // both inline and as a toast.
        String text = message != null && !message.isEmpty() ? message : getString(R.string.shop_detail_not_found);
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void logo(View v) {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }

    private class GetShopDetails extends AsyncTask<String, Void, Boolean> {
        /**
         * Written on the background thread and read in onPostExecute; AsyncTask makes those writes
         * visible on the main thread.
         */
        JSONObject data;
        String responseMessage;

        @Override
        protected Boolean doInBackground(String... params) {
            String jsonStr = new HttpHandler().makeServiceCall(params[0]);
            Log.d(TAG, "GetShopDetails: jsonString " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    data = jsonObject.optJSONObject("data");
                    responseMessage = data != null ? data.optString("msg") : null;
                    // getString coerces, so both a JSON true and the string "true" pass, while a
                    // missing "success" key throws and ends as false. Success also needs a "data"
                    // object, which onPostExecute then reads without a null check.
                    return jsonObject.getString("success").compareTo("true") == 0 && data != null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                shopId = data.optString("shop_id");
                nameView.setText(data.optString("shop_name"));
                addressView.setText(data.optString("address"));
                phoneView.setText(data.optString("phone"));
                ratingView.setText(data.optString("rating"));
                // Hides any earlier not-found message once details are shown.
                messageView.setVisibility(View.GONE);
                openShopButton.setEnabled(true);
            } else {
                showNoShop(responseMessage);
            }
        }
    }
}
