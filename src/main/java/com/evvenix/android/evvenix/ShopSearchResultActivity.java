/*
 * Searches one shop's products and lists them page by page. onCreate takes shopId from the
 * launching Intent, starts a first search with an empty query and wires a SearchView: submitting
 * three or more characters starts a fresh search at offset 0. A LazyLoader scroll listener asks
 * for later pages at offset serverRows. Each GetSearchResult parses one JSON page into
 * ShopSearchResultItem objects on a background thread, then on the main thread either filters the
 * page by the query and shows it, or appends a scrolled page. A separate task loads the user's
 * cart and writes its counts into the cart tab title.
 */
package com.evvenix.android.evvenix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopSearchResultActivity extends AppCompatActivity {
    private static final String TAG = "ShopSearchResultActivit";
    private ListView mListView;
    private ShopSearchResultAdapter mShopSearchResultAdapter;
    private ProgressBar mProgressBar;
    private SharedPreferencesUserDetails userDetails;
    /**
     * Read in onCreate from the "UserDetails" preferences key "uid", with default "". The profile,
     * cart and regular-list tabs open their screens only when this is non-empty.
     */
    String loggedInUserId = null;
    /**
     * Filled on the cart task's background thread from data.line_item and data.order_details, then
     * read in its onPostExecute to build the cart title.
     */
    JSONArray line_item_details = null;
    JSONArray order_details = null;
    BottomNavigationItemView cart_count_value;
    /**
     * Last submitted query of three or more characters. Scroll pages reuse it, so before any
     * submit they use "", the same query as the first load.
     */
    private String queryString="";
    /**
     * Rows kept so far for the current query across pages. A fresh search resets it in
     * onPostExecute, and it is sent as the next page's offset.
     */
    private int serverRows=0;

    /**
     * Expects a "shopId" string extra. With an empty one no first search runs, but the views,
     * listeners and cart request are still set up.
     */
    @SuppressLint("RestrictedApi")
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_search_result);
        String myVersion = Build.VERSION.RELEASE; // e.g. myVersion := "1.6"
        int sdkVersion = Build.VERSION.SDK_INT; // e.g. sdkVersion := 8;
        Log.d(TAG, "Android Release Version : " +myVersion + " Android SDK Version :"+sdkVersion);
        // On API 23 (M) and lower the search view gets a left padding of -100 pixels; newer
        // versions keep the layout's padding.
        if(sdkVersion <= Build.VERSION_CODES.M) {
            SearchView searchView = (SearchView) findViewById(R.id.searchInShop);
            searchView.setPadding(-100, 0, 0, 0);
        }

        Bundle extras = getIntent().getExtras();
        final String shopId = extras.getString("shopId", "");

        userDetails = new SharedPreferencesUserDetails(ShopSearchResultActivity.this);
        mListView = (ListView) findViewById(R.id.listView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        final SearchView mSearchView = (SearchView) findViewById(R.id.searchInShop);
        BottomNavigationItemView cart = (BottomNavigationItemView)findViewById(R.id.navigation_cart);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);
        disableShiftMode(navigation);

        // The first request searches with an empty query at offset 0. Its onPostExecute runs on
        // the main thread only after onCreate returns, so the adapter and listeners set up below
        // are in place before the result arrives.
        if(!shopId.isEmpty()){
            productResults.clear();
            filteredProductResults.clear();
            fetchSearchResult = new GetSearchResult(shopId, "0",  false);
            fetchSearchResult.execute("");
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // The adapter is built on this list object, and setFilteredProductResults later clears and
        // refills this same object for each fresh search.
        filteredProductResults = new ArrayList<ShopSearchResultItem>();
        mShopSearchResultAdapter = new ShopSearchResultAdapter(ShopSearchResultActivity.this, R.layout.shop_search_result_item, filteredProductResults, cart);
        mListView.setAdapter(mShopSearchResultAdapter);
        mListView.setOnScrollListener(new LazyLoader() {

            @Override
            public void loadMore(
                    AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // The offset is the count of rows the server has sent for this query, shown or
                // filtered out, e.g. 20 rows sent gives offset "20"; the last submitted query is
                // reused so the next page matches it.
                fetchSearchResult = new GetSearchResult(shopId, String.valueOf(serverRows), true);
                fetchSearchResult.execute(queryString);
            }

        });

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }

        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String query){
                // Queries of one or two characters never reach the server and only show a toast.
                // For example, "ab" gives the toast, while "abc" is stored as queryString and
                // starts a fresh search at offset "0".
                if(query.length() > 2) {
                    queryString=query;
                    fetchSearchResult = new GetSearchResult(shopId, "0",  false);
                    fetchSearchResult.execute(query);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                else
                    Toast.makeText(ShopSearchResultActivity.this, "No results found for " + query, Toast.LENGTH_SHORT).show();

                return false;
            }
            @Override
            public boolean onQueryTextChange(String queryString){
                return false;
            }
        });
        loggedInUserId = getSharedPreferences("UserDetails", MODE_PRIVATE).getString("uid", "");
        if(loggedInUserId != null){
            // Since API 11, execute() runs an app's AsyncTasks one at a time on a shared serial
            // executor, so this cart request starts only after the first search task ends; scroll
            // pages queue the same way.
            new ShopSearchResultActivity.getCartRegularListWishListData().execute(
                    userDetails.getDomain() + "/api/shopping-cart/" + loggedInUserId);
            cart_count_value = (BottomNavigationItemView)findViewById(R.id.navigation_cart);
            // Shows "0" at once; the cart task replaces it with "orders/line items" when both
            // arrays load.
            cart_count_value.setTitle("0");
        }
    }

    public void searchShopProductUsingSearchIcon(View v){
    }

    /**
     * Calls loadMore when the last visible row comes within threshold rows of the list's end.
     * After that it waits for the list to grow before it can call loadMore again.
     */
    public abstract class LazyLoader implements AbsListView.OnScrollListener {

        private int previousTotal = 0;
        private int threshold;
        /**
         * Starts true, so scroll events only record the row count until the first rows arrive.
         * Example with threshold 20: the count goes from 0 to 20, loading turns false, and since
         * first plus visible is at least 20 - 20 = 0, loadMore fires on that same event.
         */
        private boolean loading = true;
        private static final int DEFAULT_THRESHOLD = 20;

        public LazyLoader() {
            this(DEFAULT_THRESHOLD);
        }

        public LazyLoader(int number) {
            this.threshold = number;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) { }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A list that shrank was replaced by a new search, so paging starts over from its rows.
            if (totalItemCount < previousTotal) {
                previousTotal = totalItemCount;
                // A shrink to zero rows keeps paging paused until rows arrive, while a shrink to a
                // non-empty count re-arms it at once.
                loading = totalItemCount == 0;
            }
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }
            // For example, with 40 rows and rows 15 to 20 visible, 15 + 6 = 21 is at least 40 - 20
            // = 20, so the next page is asked for.
            if (!loading && (firstVisibleItem + visibleItemCount) >= (totalItemCount - threshold)) {
                // Set before loadMore so later scroll events don't ask for the same page again. It
                // turns false only when the row count rises, so a page that adds no rows stops
                // further requests.
                loading = true;
                loadMore(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }

        public abstract void loadMore(
                AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    }
    private GetSearchResult fetchSearchResult=null;
    Set<String> searchString = new HashSet();
    /**
     * Holds only the latest parsed page, because onPostExecute clears it before copying each page
     * in; filteredProductResults holds what a fresh search shows.
     */
    ArrayList<ShopSearchResultItem> productResults = new ArrayList<>();
    ArrayList<ShopSearchResultItem> filteredProductResults = new ArrayList<>();

    /**
     * Keeps each product whose name, keyword1 or keyword2 contains searchText ignoring case, or
     * whose brand contains it with case kept. An empty searchText matches every product, so the
     * first load's "" query shows the whole page. For example, "tea" keeps a product named "Green
     * Tea", but a product matched only by the brand "TEA" is dropped.
     */
    public void setFilteredProductResults(String searchText) {
        filteredProductResults.clear();
        for (int i = 0; i < productResults.size(); i++) {
            {
                String searchProduct, searchKeyword1, searchKeyword2;
                searchProduct = productResults.get(i).getProduct_name().toLowerCase();
                searchKeyword1 = productResults.get(i).getProduct_keyword1().toLowerCase();
                searchKeyword2 = productResults.get(i).getProduct_keyword2().toLowerCase();
                if (searchProduct.contains(searchText.toLowerCase()) || searchKeyword1.contains(searchText.toLowerCase()) || searchKeyword2.contains(searchText.toLowerCase()) || productResults.get(i).getBrand().contains(searchText))
                    filteredProductResults.add(productResults.get(i));
            }
        }
        // One toast per search, and only when no product matches.
        if (filteredProductResults.isEmpty())
            Toast.makeText(this, "No results found for " + searchText, Toast.LENGTH_LONG).show();
    }
    /**
     * Fetches one page of a shop's search results. With scrolled false it is a fresh search whose
     * page replaces what is shown; with true the page is appended.
     */
    private class GetSearchResult extends AsyncTask<String, Void, Boolean> {
        String textSearch;
        String shopId,offset;
        String jsonStr;
        boolean scrolled;
        ArrayList<ShopSearchResultItem> pageResults = new ArrayList<>();
        public GetSearchResult(String shopId, String offset, boolean scrolled){
            this.shopId = shopId;
            this.scrolled = scrolled;
            this.offset = offset;
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            jsonStr = sh.makeServiceCall(userDetails.getDomain() +
                            "/api/shop-product-search/" + userDetails.getUid() + "/"
                            + shopId + "/" + Uri.encode(arg0[0]) + "/" + offset
                            );
            Log.d(TAG, userDetails.getDomain() +
                            "/api/shop-product-search/" + userDetails.getUid() + "/"
                            + shopId + "/" + Uri.encode(arg0[0]) + "/" + offset);

            textSearch = arg0[0];
            // This page is gathered in the task's own list; onPostExecute moves it into
            // productResults on the main thread, which then holds only this page.

            Log.d(TAG, "doInBackground: jsonStr - Mrp  & Msp up to decimal " + jsonStr);
            if (jsonStr != null) {
                try {
                    JSONObject jsonRootObj = new JSONObject(jsonStr);
                    // A missing "success", "data" or "shop_products" key throws JSONException,
                    // which is caught and makes the task return false.
                    String responseStatus = jsonRootObj.getString("success");
                    JSONArray shopProductsArray = jsonRootObj.getJSONObject("data").getJSONArray("shop_products");
                    // getString coerces a JSON boolean true to "true", so success passes as either
                    // a boolean or a string.
                    if (responseStatus.compareTo("true") == 0 && shopProductsArray.length() > 0) {
                        JSONObject JArrayItemObj;
                        // The currency is joined to the raw price text, e.g. "$" and "12.50" give
                        // "$12.50".
                        String shopCurrency = jsonRootObj.getJSONObject("data").getString("shop_currency");
                        Set<String> searchString = new HashSet();
                        for (int i=0;i<shopProductsArray.length();i++) {
                            JArrayItemObj=shopProductsArray.getJSONObject(i);
                            ShopSearchResultItem item = new ShopSearchResultItem();
                            item.setProduct_name(JArrayItemObj.getString("product_name"));
                            searchString.add(JArrayItemObj.getString("product_name"));
                            item.setBrand(JArrayItemObj.getString("brand"));
                            searchString.add(JArrayItemObj.getString("brand"));
                            item.setPacking(JArrayItemObj.getString("packing"));
                            item.setUnit(JArrayItemObj.getString("unit"));
                            item.setProduct_category(JArrayItemObj.getString("product_category"));
                            searchString.add(JArrayItemObj.getString("product_category"));
                            item.setSub_category(JArrayItemObj.getString("sub_category"));
                            searchString.add(JArrayItemObj.getString("sub_category"));
                            item.setMsp(shopCurrency + JArrayItemObj.getString("msp"));
                            item.setMrp(shopCurrency + JArrayItemObj.getString("mrp"));
                            item.setHidePrice(JArrayItemObj.getString("hide_price"));
                            item.set_product_video(JArrayItemObj.optString("_product_video"));
                            item.setProduct_img(JArrayItemObj.getString("product_img"));
                            item.setNid(JArrayItemObj.getString("nid"));
                            item.setShop_product_id(JArrayItemObj.getString("shop_product_id"));
                            item.setSeller_product_id(JArrayItemObj.getString("seller_product_id"));
                            item.setProduct_Desc(JArrayItemObj.getString("product_desc"));
                            // The video is optional: a product without "_product_video" gets "".
                            item.set_product_video(JArrayItemObj.optString("_product_video"));
                            item.setProduct_keyword1(JArrayItemObj.getString("keyword1"));
                            item.setProduct_keyword2(JArrayItemObj.getString("keyword2"));
                            item.setProduct_schemes(JArrayItemObj.getString("product_schemes"));

                            // An item whose shop_product_id already appeared earlier in this page
                            // is dropped. Ids are compared only within this page, not with earlier
                            // pages.
                            String matchFound="N";
                            for(int j=0;j<pageResults.size();j++){
                                if(pageResults.get(j).getShop_product_id().equals(item.getShop_product_id()))
                                    matchFound="Y";
                            }
                            if(matchFound=="N")
                                pageResults.add(item);
                        }
                        return true;
                    } else {
                        Log.d(TAG, "doInBackground: No product found for text search");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // False covers a null response, a success other than "true", an empty product array
            // and a JSON error. Items parsed before an error stay in pageResults and are copied by
            // onPostExecute, but with false they are not shown.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            productResults.clear();
            productResults.addAll(pageResults);
            fetchSearchResult = null;
            mListView.setVisibility(View.VISIBLE);
            // The not-found message is hidden first on every run, so only a failed fresh search
            // shows it again below.
            TextView noProduct = (TextView) findViewById(R.id.product_not_found);
            noProduct.setVisibility(View.GONE);
            if (success) {
                // For example, a fresh search keeping 20 rows sets 20, and a following scroll page
                // of 20 makes 40, so the next loadMore asks for offset "40".
                serverRows = (scrolled ? serverRows : 0) + productResults.size();
                if(scrolled) {
                    mShopSearchResultAdapter.addAll(productResults);
                    // Posted to the list's message queue, so the refresh runs after this method
                    // returns.
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mShopSearchResultAdapter.notifyDataSetChanged();
                        }
                    });
                }else{
                    // A fresh search filters its page by the query text and hands the filtered
                    // list to the adapter; scroll pages skip this filter.
                    setFilteredProductResults(textSearch);
                    mShopSearchResultAdapter.setmSearchResultItem(filteredProductResults);
                }
            } else if(!scrolled){
                mListView.setVisibility(View.GONE);
                noProduct.setText("No Product found !");
                noProduct.setVisibility(View.VISIBLE);
            }
            mProgressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Loads the user's cart with a plain HttpURLConnection GET, reads the whole body and waits 2
     * seconds. It then stores data.line_item and data.order_details in activity fields.
     */
    public class getCartRegularListWishListData extends AsyncTask<String, Void, Boolean> {
        String jsonString;

        @Override
        protected Boolean doInBackground(String... arg0) {
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(arg0[0]);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String jsonResponse;
                StringBuilder stringBuilder = new StringBuilder();
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }
                bufferedReader.close();
                inputStream.close();

                // If reading fails before this line, jsonString stays null, so parsing below is
                // skipped and the task returns false.
                jsonString = stringBuilder.toString().trim();

                Thread.sleep(2000);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            if(jsonString != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(jsonString);
                    // The key must exist, or the JSONException makes the task return false; its
                    // value is not compared.
                    jsonRootObject.getString("success");

                    JSONObject getDataList = jsonRootObject.getJSONObject("data");
                    line_item_details = getDataList.getJSONArray("line_item");
                    order_details = getDataList.getJSONArray("order_details");
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @SuppressLint("RestrictedApi")
        @Override
        protected void onPostExecute(final Boolean success) {
            // success is not checked: the title is built whenever both arrays are set, e.g. 2
            // order entries and 5 line items give "2/5".
            if(line_item_details != null && order_details != null && loggedInUserId != null){
                cart_count_value.setTitle(order_details.length() + "/" + line_item_details.length());
            }
        }
    }

    /**
     * Home always opens HomeActivity; profile, cart and regular list open their screens only when
     * loggedInUserId is non-empty. Returning true for these four ids marks the tab as selected
     * even when no screen opens.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home: {
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                    return true;
                }
                case R.id.navigation_profile: {
                    if(!loggedInUserId.isEmpty() && loggedInUserId != null){
                        Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }
                case R.id.navigation_cart:
                {
                    if(!loggedInUserId.isEmpty() && loggedInUserId != null){
                        Intent intent = new Intent(getApplicationContext(), MyShoppingCartActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }
                case R.id.navigation_regularlist:
                {
                    if(!loggedInUserId.isEmpty() && loggedInUserId != null){
                        Intent intent = new Intent(getApplicationContext(), RegularListActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }
            }
            // Any other id returns false, so that item is not shown as selected.
            return false;
        }
    };
    /**
     * Reaches the private "mShiftingMode" field of the support library's BottomNavigationMenuView
     * by reflection, sets it false, then turns shifting off on each item. If the field is absent,
     * the exception is thrown before the loop and logged, so the items are left unchanged.
     */
    public static void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "unable to get mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "unable to change value of shift mode", e);
        }
    }
    public void onNavigateUp(View v){
        onBackPressed();
    }
}
