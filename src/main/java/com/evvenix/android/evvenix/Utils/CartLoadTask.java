/*
 * Fetches the cart JSON from a fixed URL on a background thread and writes a count label onto a
 * bottom-navigation item on the UI thread. The background step returns "orders/lineItems" only
 * when success is "true" and both data arrays are non-empty. Every other outcome returns null,
 * which onPostExecute turns into the title "0".
 */
package com.evvenix.android.evvenix.Utils;

import android.os.AsyncTask;
import android.support.design.internal.BottomNavigationItemView;
import android.text.TextUtils;

import com.evvenix.android.evvenix.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartLoadTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "CartLoadTask";
    private String url;

    private BottomNavigationItemView cart;

    public CartLoadTask(String url, BottomNavigationItemView cart) {
        this.url = url;
        this.cart = cart;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpHandler httpHandler = new HttpHandler();
        String json = httpHandler.makeServiceCall(url);
        if(!TextUtils.isEmpty(json)){
            try {
                JSONObject rootObj = new JSONObject(json);
                if(rootObj.getString("success").equals("true")) {
                    JSONObject dataObj = rootObj.optJSONObject("data");
                    if(dataObj != null) {
                        // getJSONArray throws JSONException when a key is missing, so a reply
                        // without line_item or order_details also ends with null and a "0" title.
                        JSONArray lineItemDetail = dataObj.getJSONArray("line_item");
                        JSONArray orderDetail = dataObj.getJSONArray("order_details");
                        if (lineItemDetail != null && lineItemDetail.length() > 0 &&
                                orderDetail != null && orderDetail.length() > 0) {
                            // The counts are array lengths: 2 order_details entries and 5
                            // line_item entries give "2/5".
                            String itemCount = orderDetail.length() + "/" + lineItemDetail.length();
                            return itemCount;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(!TextUtils.isEmpty(result)) {
            cart.setTitle(result);
        }
        else {

            cart.setTitle("0");
        }
    }
}
