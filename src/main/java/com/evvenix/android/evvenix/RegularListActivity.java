/*
 * Shows the regular product list for the stored user and location, each product with the shops
 * that offer it. onCreate gives an empty list to a RegularListAdapter and starts GetRegularList.
 * That task fetches and parses the JSON reply off the main thread. Its onPostExecute then either
 * puts the rows into the adapter's list or shows an empty message. The progress bar is visible
 * from the start of the load until onPostExecute ends, whichever way the load went.
 */
package com.evvenix.android.evvenix;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegularListActivity extends AppCompatActivity {

    private static final String TAG = "RegularListActivity";
    private ListView mListView;
    /**
     * Changed only in onPostExecute, on the main thread, where its contents are replaced as a
     * whole rather than appended to.
     */
    private List<RegularListItem> regularList;
    private RegularListAdapter mRegularListAdapter;
    private ProgressBar mProgressBar;
    private TextView emptyMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regular_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the Up arrow; presses on it are routed to onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mListView = (ListView) findViewById(R.id.listView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyMsg = (TextView) findViewById(R.id.regularList_empty);
        // The adapter is handed this same list object, so the rows onPostExecute moves into it become
        // visible once it calls notifyDataSetChanged through setRegularList.
        regularList = new ArrayList<RegularListItem>();
        mRegularListAdapter = new RegularListAdapter(this, R.layout.regular_list_item, regularList);
        mListView.setAdapter(mRegularListAdapter);
        // The task is started before the bar is made visible, but onPostExecute runs on the main
        // thread only after onCreate returns, so it cannot hide the bar before this line shows it.
        new GetRegularList().execute();
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back and pops this activity; returning true marks the event as
        // handled.
        onBackPressed();
        return true;
    }

    private class GetRegularList extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written only by doInBackground; onPostExecute reads loadedList after doInBackground has
         * returned.
         */
        String jsonStr;
        List<RegularListItem> loadedList = new ArrayList<RegularListItem>();

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpHandler httpHandler = new HttpHandler();
            SharedPreferencesUserDetails userDetails = new SharedPreferencesUserDetails(RegularListActivity.this);
            // The URL has the form <domain>/api/regular-list/<uid>/<lat>/<lng>, built from the
            // stored preferences with no encoding applied here.
            jsonStr = httpHandler.makeServiceCall(userDetails.getDomain() + "/api/regular-list/" +
                    userDetails.getUid() + "/" + userDetails.getLat() + "/" + userDetails.getLng());
            try {
                // A null reply skips parsing and falls through to return false, so the empty
                // message is shown.
                if (jsonStr != null) {
                    // The rows are gathered in the task's own list; onPostExecute moves them into
                    // the list that the adapter shares, on the main thread.
                    JSONObject jRootObj = new JSONObject(jsonStr);
                    // "success" must be exactly the string "true" and the product array must be
                    // non-empty; a missing key throws JSONException, which is caught and also ends
                    // in false.
                    if (jRootObj.getString("success").compareTo("true")==0 && jRootObj.getJSONArray("master_wise_content").length() > 0) {
                        JSONArray master_wise_contentArray = jRootObj.getJSONArray("master_wise_content");
                        // This array must exist even when no shop matches; without it the whole
                        // load fails and nothing is listed.
                        JSONArray shop_wise_contentArray = jRootObj.getJSONArray("shop_wise_content");
                        for (int i = 0; i < master_wise_contentArray.length(); i++) {
                            // Entries that are not objects come back null from optJSONObject and
                            // are skipped instead of aborting the loop.
                            JSONObject mwcArrayObj = master_wise_contentArray.optJSONObject(i);
                            if (mwcArrayObj != null) {
                                RegularListItem item = new RegularListItem();
                                String master_id = mwcArrayObj.getString("master_id");
                                item.setMaster_id(master_id);
                                // getString fields are required, and one missing field fails the
                                // whole load; the optString fields fall back to an empty string.
                                item.setProduct_name(mwcArrayObj.getString("product_name"));
                                item.setBrand(mwcArrayObj.getString("brand"));
                                item.setPacking(mwcArrayObj.getString("packing"));
                                item.setMaster_pro_desc(mwcArrayObj.optString("master_pro_desc"));
                                item.setMaster_pro_video(mwcArrayObj.optString("master_pro_video"));
                                item.setImg_path(mwcArrayObj.getString("img_path"));
                                item.setmVideo(mwcArrayObj.optString("mVideo"));
                                List<RegularListItem.ShopWiseContent> shopWiseContentList = new ArrayList<RegularListItem.ShopWiseContent>();
                                shopWiseContentList.clear();
                                // Every product scans the entire shop array, so the work is
                                // products times shop entries. A shop entry joins each product
                                // whose master_id is the same string; for example, product "12"
                                // collects, in array order, every shop entry with master_id "12".
                                for (int k = 0; k < shop_wise_contentArray.length(); k++) {
                                    JSONObject swcArrayObj = shop_wise_contentArray.optJSONObject(k);
                                    if (swcArrayObj != null) {
                                        if (master_id.equals(swcArrayObj.getString("master_id"))) {
                                            RegularListItem.ShopWiseContent shopWiseContent = new RegularListItem.ShopWiseContent();
                                            shopWiseContent.setMsp(swcArrayObj.getString("msp"));
                                            shopWiseContent.setShop_name(swcArrayObj.getString("shop_name"));
                                            shopWiseContent.setShop_id(swcArrayObj.getString("shop_id"));
                                            shopWiseContent.setMaster_id(swcArrayObj.getString("master_id"));
                                            shopWiseContent.setNid(swcArrayObj.getString("nid"));
                                            shopWiseContent.setProduct_id(swcArrayObj.getString("product_id"));
                                            shopWiseContent.setRating(swcArrayObj.optString("rating"));
                                            shopWiseContent.setShop_distance(swcArrayObj.optString("shop_distance"));
                                            shopWiseContent.setCurrency(swcArrayObj.optString("currency"));
                                            shopWiseContent.setProductSchemes(swcArrayObj.optString("product_schemes"));
                                            shopWiseContentList.add(shopWiseContent);
                                        }
                                    }
                                }
                                item.setShopList(shopWiseContentList);
                                loadedList.add(item);
                            }
                        }
                        return true;
                    }
                    else{
                        return false;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after a null reply or a caught JSONException.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);
            if(isSuccess){
                // Clearing first means a repeated load replaces the rows instead of adding
                // duplicates.
                regularList.clear();
                regularList.addAll(loadedList);
                // Passes the same list object back, so the call's effect is the
                // notifyDataSetChanged that redraws the rows.
                mRegularListAdapter.setRegularList(regularList);
            }
            else{
                emptyMsg.setText("No product found !");
                emptyMsg.setVisibility(View.VISIBLE);
            }
            // Hidden on both the success and the failure path.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it starts HomeActivity with no intent
     * flags, on top of this activity.
     */
    public void logo(View v){
        startActivity(new Intent(getApplicationContext(),HomeActivity.class));
    }

}
