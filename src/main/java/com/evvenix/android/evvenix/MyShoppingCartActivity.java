/*
 * Shows the signed-in user's shopping cart, grouped into one card per shop order, with data
 * fetched from the server. onCreate starts getShopingCartDataList, which stores the order and
 * line-item arrays in fields; its onPostExecute then calls addDynamicShopingCartView once per
 * order. Each card filters the shared line-item array by shop_id, draws a row per item, and wires
 * buttons to reopen the shop, delete a line or confirm the order. Deletes pass their ids to
 * product_delete_from__add_to_cart through activity fields that must be set just before execute().
 * A shared counter of running deletes, plus a changed flag, decides when the activity restarts
 * itself to show the updated cart.
 */
package com.evvenix.android.evvenix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.evvenix.Utils.SvgUtil;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyShoppingCartActivity extends AppCompatActivity {

    /*    line_item_details: {{line_item_id, order_id, shop_id, product_id, product_name, qty, line_item_amt, line_item_total}}
    order_details : {{order_id, shop_id, shop_name, shop_fav, distance, rating, total_amt, delivery_charge, discount}*/

    private static final String TAG = "MyShoppingCartActivity";
    /**
     * Read from the "UserDetails" preferences under "uid", with "" when absent; it becomes a path
     * segment of both the cart URL and the delete URL.
     */
    private String loggedInUserId;
    /**
     * Filled by the loader's doInBackground from data.line_item and read by onPostExecute; it
     * holds the lines of every shop, so each card filters it by shop_id.
     */
    private JSONArray line_item_details = null;
    /**
     * Also filled by the loader, from data.order_details; it stays null if the request or parsing
     * fails, and an empty array shows the empty-cart view.
     */
    private JSONArray order_details = null;
    /**
     * Created in onCreate only when a network is reported, and dismissed by the loader's
     * onPostExecute; the delete task declares its own field of the same name.
     */
    private ProgressDialog progressBar_with_spinner;
    /**
     * Set on the UI thread just before a delete task's execute(), because that task's onPreExecute
     * copies this and delete_product_id into its URL straight away; later writes do not change a
     * task that has already started.
     */
    private String delete_product_order_id = null;
    private String delete_product_id = null;
    /**
     * Raised in each delete task's onPreExecute and lowered in its onPostExecute, both on the UI
     * thread. If three deletes start together, it goes 1, 2, 3 and then returns to 0 when the last
     * reply is handled.
     */
    private int delete_tasks_running = 0;
    /**
     * Only ever set to true, by a delete reply that reports success; the restarted activity is a
     * new instance, so it starts again at false.
     */
    private boolean cart_changed = false;
    /**
     * Supplies the domain prefix that both request URLs are built on.
     */
    private SharedPreferencesUserDetails userDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shopping_cart);

        // getString with a "" default means a missing uid gives a cart URL ending in
        // "/api/shopping-cart/" rather than a null segment.
        SharedPreferences settings = getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        loggedInUserId = settings.getString("uid", "").toString();
        userDetails = new SharedPreferencesUserDetails(this);

        // The spinner and the request are skipped entirely when offline, so only the toast appears
        // and the layout keeps its initial state.
        if (isNetworkAvailable()) {
            progressBar_with_spinner = new ProgressDialog(MyShoppingCartActivity.this);
            progressBar_with_spinner.setCancelable(false);
            progressBar_with_spinner.setMessage("Loading Cart Details...");
            progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar_with_spinner.show();
            // With uid "42" the URL is the domain followed by "/api/shopping-cart/42"; the cards
            // are built later, in the task's onPostExecute, which also dismisses this spinner.
            new MyShoppingCartActivity.getShopingCartDataList().execute(userDetails.getDomain() + "/api/shopping-cart/" + loggedInUserId);
        } else {
            if (progressBar_with_spinner != null) {
                progressBar_with_spinner.dismiss();
            }
            Toast.makeText(MyShoppingCartActivity.this, "Internet Not Connected, Please Check Your Connection", Toast.LENGTH_SHORT).show();
        }

        // The toolbar can be set up after the load starts, because onPostExecute is posted to the
        // main thread and runs only after onCreate has returned.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);  // get access to the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // enable ability to go "up"
        getSupportActionBar().setDisplayShowTitleEnabled(false); // remove the default title
    }
    /**
     * Builds one card for orderDetail and appends it to shoping_cart_main_pane. Every view is
     * attached to the card first, and the card is added to the screen only at the end. A
     * JSONException from any missing key therefore leaves out that shop's card as a whole, while
     * cards already added stay.
     */
    public void addDynamicShopingCartView(int sc_index, JSONObject orderDetail, JSONArray product_line_item) {

        Log.d(TAG, "Product_line_item : " + product_line_item + " Order Details : " + orderDetail);

        String[][] allow_neg_and_stock_detail = new String[product_line_item.length()][];

        try {
            /*Details Display*/
            final LinearLayout shoping_cart_area = (LinearLayout) findViewById(R.id.shoping_cart_main_pane);
            // The padding is applied again for each card, always with the same values, so repeated
            // calls do not change it.
            shoping_cart_area.setPadding(10, 10, 10, 0);

            final LinearLayout.LayoutParams main_work_pane_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            main_work_pane_layout.setMargins(10, 10, 10, 10);

            // The card is white and vertical: the mango header comes first, then the area with the
            // product rows and the totals.
            final LinearLayout main_work_pane = new LinearLayout(MyShoppingCartActivity.this);
            main_work_pane_layout.gravity = Gravity.LEFT;
            main_work_pane.setLayoutParams(main_work_pane_layout);
            main_work_pane.setOrientation(LinearLayout.VERTICAL);
            main_work_pane.setBackground(getDrawable(R.color.colorWhite));

            final LinearLayout.LayoutParams shop_details_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout shop_details_area = new LinearLayout(MyShoppingCartActivity.this);
            shop_details_area.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams shop_details_area_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            shop_details_area.setLayoutParams(shop_details_area_layout);
            shop_details_area.setBackground(getDrawable(R.color.colorLightMango));
            shop_details_area.setPadding(10, 5, 10, 5);

            // The first header row holds the shop name and the add-more icon; the second row holds
            // the icon image, distance, rating and total amount.
            final LinearLayout shop_hor_details_area_one = new LinearLayout(MyShoppingCartActivity.this);
            shop_hor_details_area_one.setOrientation(LinearLayout.HORIZONTAL);
            shop_hor_details_area_one.setLayoutParams(shop_details_layout);

            final LinearLayout shop_hor_details_area_two = new LinearLayout(MyShoppingCartActivity.this);
            shop_hor_details_area_two.setOrientation(LinearLayout.HORIZONTAL);
            shop_hor_details_area_two.setLayoutParams(shop_details_layout);

            final TextView shop_title = new TextView(MyShoppingCartActivity.this);
            shop_title.setTextSize(20);
            final LinearLayout.LayoutParams shopTitleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Width 0 with weight 1 makes the title take the space the 40px icon leaves, which
            // pushes the icon to the right edge.
            shopTitleLayoutParams.width = 0;
            shopTitleLayoutParams.weight = 1.0f;
            shop_title.setLayoutParams(shopTitleLayoutParams);
            shop_title.setTextColor(getResources().getColor(R.color.colorJamun));
            shop_title.setText(orderDetail.getString("shop_name"));
            shop_title.setTypeface(shop_title.getTypeface(), Typeface.BOLD);

            shop_hor_details_area_one.addView(shop_title);

            final ImageView addMoreOrderButton = new ImageView(MyShoppingCartActivity.this);
            // The order JSON is kept on the view so the click handler can read shop_id back when
            // Yes is pressed.
            addMoreOrderButton.setTag(orderDetail);
            final LinearLayout.LayoutParams addMoreOrderLayoutParams = new LinearLayout.LayoutParams(40,
                    40);
            addMoreOrderLayoutParams.gravity = Gravity.END;
            addMoreOrderButton.setLayoutParams(addMoreOrderLayoutParams);
            addMoreOrderButton.setBackground(getDrawable(R.drawable.ic_add_circle_outline_white_24dp));
            // MULTIPLY tints the white vector icon to the jamun colour used for the shop text.
            addMoreOrderButton.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorJamun),
                    PorterDuff.Mode.MULTIPLY);
            addMoreOrderButton.setPadding(0, 0, 0, 0);

            shop_hor_details_area_one.addView(addMoreOrderButton);
            addMoreOrderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyShoppingCartActivity.this);
                    builder.setMessage("Are You Sure? Want to Add More Product From this Shop");
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // The tag's JSON text is parsed again so that shop_id can
                                        // be read inside the dialog callback.
                                        JSONObject cart_data = new JSONObject(String.valueOf(addMoreOrderButton.getTag()));
                                        String target_shop_id = cart_data.get("shop_id").toString();
                                        Intent redirectedToShop = new Intent(MyShoppingCartActivity.this, ShopDetailActivity.class);
                                        // The shop id travels under the extra key
                                        // "login_search_box_value", which is the key
                                        // ShopDetailActivity is given here.
                                        redirectedToShop.putExtra("login_search_box_value", target_shop_id);
                                        startActivity(redirectedToShop);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    // A null listener makes No simply close the dialog.
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
            });

            shop_details_area.addView(shop_hor_details_area_one);

            final ImageView shop_fav_image = new ImageView(MyShoppingCartActivity.this);
            final LinearLayout.LayoutParams shop_fav_imageLayoutParams = new LinearLayout.LayoutParams(40, 40);
            shop_fav_imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            shop_fav_image.setLayoutParams(shop_fav_imageLayoutParams);
            new ImageLoadTask(orderDetail.getString("shop_fav"), shop_fav_image).execute();

            shop_hor_details_area_two.addView(shop_fav_image);

            final TextView shop_distance = new TextView(MyShoppingCartActivity.this);
            shop_distance.setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.ic_location_on_white_18px), null, null, null);
            // A distance of "2.5" is shown as "[2.5Km]", after the location icon.
            shop_distance.setText("[" + orderDetail.getString("distance") + "Km]");
            shop_distance.setTextColor(getResources().getColor(R.color.colorJamun));
            shop_distance.setPadding(10, 0, 10, 0);
            shop_distance.setTypeface(shop_distance.getTypeface(), Typeface.BOLD);

            shop_hor_details_area_two.addView(shop_distance);

            final TextView shop_rating = new TextView(MyShoppingCartActivity.this);
            shop_rating.setText(orderDetail.getString("rating"));

            // Colour bands by rating: above 7 is dark green, above 3 up to 7 is yellow, above 0 up
            // to 3 is dark red, and 0 or less keeps the default colour. For example, "8.2" is
            // green, "5" is yellow and "3" is red.
            if (Float.parseFloat(orderDetail.getString("rating")) > 7) {
                shop_rating.setTextColor(getResources().getColor(R.color.colorDarkGreen));
            } else if (Float.parseFloat(orderDetail.getString("rating")) > 3 && Float.parseFloat(orderDetail.getString("rating")) <= 7) {
                shop_rating.setTextColor(getResources().getColor(R.color.colorYellow));
            } else if (Float.parseFloat(orderDetail.getString("rating")) > 0 && Float.parseFloat(orderDetail.getString("rating")) <= 3) {
                shop_rating.setTextColor(getResources().getColor(R.color.colorDarkRed));
            }

            shop_rating.setTypeface(shop_distance.getTypeface(), Typeface.BOLD);

            shop_hor_details_area_two.addView(shop_rating);

            final TextView shop_total_amt = new TextView(MyShoppingCartActivity.this);
            String currency = orderDetail.getString("currency");
            // The currency string is a plain prefix; currency "$" and total_amt "250" give "$250".
            // The same prefix is used for the line prices and the totals below.
            shop_total_amt.setText(currency + orderDetail.getString("total_amt"));
            shop_total_amt.setTypeface(shop_distance.getTypeface(), Typeface.BOLD);
            final LinearLayout.LayoutParams shop_total_amtLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Width 0 with weight 1, together with END gravity, right-aligns the total in whatever
            // space the icon, distance and rating leave.
            shop_total_amtLayoutParams.width = 0;
            shop_total_amtLayoutParams.weight = 1.0f;
            shop_total_amt.setGravity(Gravity.END);
            shop_total_amt.setTextColor(getResources().getColor(R.color.colorJamun));
            shop_total_amt.setLayoutParams(shop_total_amtLayoutParams);

            shop_hor_details_area_two.addView(shop_total_amt);

            shop_details_area.addView(shop_hor_details_area_two);


            /*Fetch Product for Individual Shop*/
            final LinearLayout.LayoutParams product_details_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            final LinearLayout product_details_area = new LinearLayout(MyShoppingCartActivity.this);
            product_details_area.setOrientation(LinearLayout.VERTICAL);

            product_details_area.setLayoutParams(product_details_layout);

            // Rows follow the order of the shared line-item array, and a line is drawn only when
            // its shop_id text equals this order's shop_id.
            for (int i = 0; i < product_line_item.length(); i++) {
                String shop_id = product_line_item.getJSONObject(i).getString("shop_id");

                if (orderDetail.getString("shop_id").equals(shop_id)) {

                    String product_line_item_id = product_line_item.getJSONObject(i).getString("line_item_id");
                    String product_product_id = product_line_item.getJSONObject(i).getString("product_id");
                    String product_product_name = product_line_item.getJSONObject(i).getString("product_name");
                    String product_qty = product_line_item.getJSONObject(i).getString("qty");
                    String product_line_item_amt = product_line_item.getJSONObject(i).getString("line_item_amt");
                    String product_line_item_total = product_line_item.getJSONObject(i).getString("line_item_total");
                    String product_unit = product_line_item.getJSONObject(i).getString("unit");
                    String product_packing = product_line_item.getJSONObject(i).getString("packing");
                    String product_brand = product_line_item.getJSONObject(i).getString("brand");
                    String product_product_image = product_line_item.getJSONObject(i).getString("product_image");
                    String product_hide_price = product_line_item.getJSONObject(i).getString("hide_price");

                    int product_allow_negative = 0;
                    int product_curent_stock = 0;

                    // In this pass, allow_negative counts as 1 only for the text "true" in any
                    // case; every other value is 0.
                    if(product_line_item.getJSONObject(i).getString("allow_negative").equalsIgnoreCase("true")){
                        product_allow_negative = 1;
                    }

                    // An empty or "false" current_stock counts as 0; any other value goes through
                    // getInt, which throws JSONException for non-numeric text and so drops the
                    // whole card.
                    if(product_line_item.getJSONObject(i).getString("current_stock").equals("") || product_line_item.getJSONObject(i).getString("current_stock").equals("false")){
                        product_curent_stock = 0;
                    } else {
                        product_curent_stock = product_line_item.getJSONObject(i).getInt("current_stock");
                    }

                    allow_neg_and_stock_detail = new String [][]{{product_line_item_id, shop_id, product_product_name, product_qty, product_unit, String.valueOf(product_allow_negative), String.valueOf(product_curent_stock)}} ;
                    Log.d(TAG, "allow_neg_and_stock_detail :" + allow_neg_and_stock_detail);

                    final LinearLayout product_hor_details_area = new LinearLayout(MyShoppingCartActivity.this);
                    product_hor_details_area.setOrientation(LinearLayout.HORIZONTAL);
                    product_hor_details_area.setLayoutParams(product_details_layout);
                    // The bottom_border drawable draws the divider between product rows.
                    product_hor_details_area.setBackground((getDrawable(R.drawable.bottom_border)));

                    final ImageView product_image = new ImageView(MyShoppingCartActivity.this);
                    final LinearLayout.LayoutParams product_imageLayoutParams = new LinearLayout.LayoutParams(200,
                            200);
                    product_imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                    product_imageLayoutParams.setMargins(5, 5, 0, 5);
                    product_image.setLayoutParams(product_imageLayoutParams);
                    product_image.setImageDrawable(getDrawable(R.drawable.image_loading));
                    product_image.setId(2131362339 + i);

                    // Only spaces are escaped, so "green tea.png" becomes "green%20tea.png" before
                    // the URL is parsed and loaded.
                    String url =product_product_image.replaceAll(" ", "%20");

                    /*check the image extension is svg or not*/
                    Uri uri = Uri.parse(url);
                    // The file extension is taken as the text after the first dot in the last path
                    // segment, so "tea.svg" gives "svg" and "tea.large.png" gives "large"; an empty
                    // path or a segment with no dot gives no extension.
                    String imageName = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
                    String imageType = imageName.contains(".") ? imageName.split("\\.", -1)[1].trim() : "";
                    Log.d(TAG, "Image type : " + imageType);

                    String svgimage = "svg";
                    // SVG images go through SvgUtil because Picasso decodes only bitmap formats;
                    // every other extension is handed to Picasso, and an empty path keeps the
                    // loading image.
                    if (svgimage.equalsIgnoreCase(imageType)){
                        SvgUtil.fetchSvg(this, url,product_image);
                        Log.d(TAG, "svg : " + url);
                    }else if (!url.isEmpty()) {
                        Log.d(TAG, "png : " + url);
                        Picasso.with(this).load(url).into(product_image);
                    }


                    product_hor_details_area.addView(product_image);

                    // Weight 1 lets the text column fill the space between the 200px image and the
                    // 50px delete button.
                    final LinearLayout product_ver_details_area = new LinearLayout(MyShoppingCartActivity.this);
                    product_ver_details_area.setOrientation(LinearLayout.VERTICAL);
                    final LinearLayout.LayoutParams product_ver_details_areaLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    product_ver_details_areaLayoutParams.width = 0;
                    product_ver_details_areaLayoutParams.weight = 1.0f;
                    product_ver_details_area.setLayoutParams(product_ver_details_areaLayoutParams);
                    product_ver_details_area.setPadding(5, 5, 5, 5);

                    product_hor_details_area.addView(product_ver_details_area);

                    final TextView productBrand = new TextView(MyShoppingCartActivity.this);
                    productBrand.setText(product_brand);
                    final LinearLayout.LayoutParams product_brandLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    productBrand.setLayoutParams(product_brandLayoutParams);

                    product_ver_details_area.addView(productBrand);

                    final TextView productTitle = new TextView(MyShoppingCartActivity.this);
                    productTitle.setText(product_product_name);
                    final LinearLayout.LayoutParams product_titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    productTitle.setLayoutParams(product_titleLayoutParams);
                    productTitle.setTypeface(productTitle.getTypeface(), Typeface.BOLD);

                    product_ver_details_area.addView(productTitle);

                    final TextView productUnitPacking = new TextView(MyShoppingCartActivity.this);
                    final LinearLayout.LayoutParams product_unitLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    productUnitPacking.setLayoutParams(product_unitLayoutParams);
                    // A unit of "500g" with packing "Pack" is shown as "500g (Pack)".
                    productUnitPacking.setText(product_unit + " (" + product_packing + ")");
                    productUnitPacking.setTypeface(productTitle.getTypeface(), Typeface.ITALIC);

                    product_ver_details_area.addView(productUnitPacking);

                    final TextView product_price = new TextView(MyShoppingCartActivity.this);
                    final LinearLayout.LayoutParams product_priceLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    product_priceLayoutParams.gravity = Gravity.END;
                    product_price.setLayoutParams(product_priceLayoutParams);
                    // GONE removes the price line from the layout entirely when hide_price is "1".
                    // Otherwise, with currency "$", amount "20", qty "3" and total "60", it reads
                    // "$20x3 = $60".
                    if(product_hide_price.equalsIgnoreCase("1"))
                    {
                        product_price.setVisibility(View.GONE);
                    } else {
                        product_price.setText(currency + product_line_item_amt + "x" + product_qty + " = " + currency + product_line_item_total);
                    }

                    product_ver_details_area.addView(product_price);

                    final Button deleteOrderButton = new Button(MyShoppingCartActivity.this);
                    // The full line-item JSON is kept on the button, and order_id and line_item_id
                    // are read from it once Delete is confirmed.
                    deleteOrderButton.setTag(product_line_item.getJSONObject(i));
                    final LinearLayout.LayoutParams deleteOrderLayoutParams = new LinearLayout.LayoutParams(50,
                            50);
                    deleteOrderLayoutParams.gravity = Gravity.END;
                    deleteOrderButton.setLayoutParams(deleteOrderLayoutParams);
                    deleteOrderButton.setBackground(getDrawable(R.drawable.ic_delete_button));
                    deleteOrderButton.setPadding(0, 5, 0, 0);

                    product_hor_details_area.addView(deleteOrderButton);
                    // Rows are appended inside the loop, so the discount, delivery and confirm
                    // views added after it always come below the last product.
                    product_details_area.addView(product_hor_details_area);

                    deleteOrderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyShoppingCartActivity.this);
                            builder.setMessage("Are You Sure? Want to delete this product");
                            builder.setCancelable(true);

                            builder.setPositiveButton(
                                    "Delete",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                JSONObject cart_data = new JSONObject(String.valueOf(deleteOrderButton.getTag()));
                                                // Both ids go into the activity fields rather than
                                                // into the task, since the task's onPreExecute
                                                // builds its URL from these fields during execute().
                                                delete_product_order_id = cart_data.get("order_id").toString();
                                                delete_product_id = cart_data.get("line_item_id").toString();

                                                if (isNetworkAvailable()) {
                                                    if (delete_product_order_id != null && !delete_product_order_id.isEmpty() || delete_product_id != null && !delete_product_id.isEmpty()) {
                                                        // The row is not removed here; the screen changes
                                                        // only when the task's reply handling restarts the
                                                        // activity.
                                                        new product_delete_from__add_to_cart().execute();
                                                    }else{
                                                        Toast.makeText(MyShoppingCartActivity.this, "Something went Wrong", Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    Toast.makeText(MyShoppingCartActivity.this, "Internet Not Connected, Please Check Your Connection", Toast.LENGTH_SHORT).show();
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                            builder.setNegativeButton("Cancel", null);
                            builder.show();
                        }
                    });
                }
            }

            final TextView discount = new TextView(MyShoppingCartActivity.this);
            final LinearLayout.LayoutParams discountLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            discountLayoutParams.gravity = Gravity.END;
            discount.setLayoutParams(discountLayoutParams);
            // With currency "$" and discount "5" this reads "Discount: $5"; the delivery line
            // below is built the same way.
            discount.setText("Discount: " + currency + orderDetail.getString("discount"));
            discount.setPadding(5, 2, 10, 0);

            product_details_area.addView(discount);

            final TextView delivery = new TextView(MyShoppingCartActivity.this);
            final LinearLayout.LayoutParams deliveryLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            deliveryLayoutParams.gravity = Gravity.END;
            delivery.setLayoutParams(deliveryLayoutParams);
            delivery.setText("Delivery Charge: " + currency + orderDetail.getString("delivery_charge"));
            delivery.setPadding(5, 2, 10, 10);

            product_details_area.addView(delivery);

            final Button confirmOrderButton = new Button(MyShoppingCartActivity.this);
            // The order JSON is kept on the button so the click handler can read shop_id, order_id
            // and delivery_charge back from it.
            confirmOrderButton.setTag(orderDetail);
            final LinearLayout.LayoutParams confirmOrderLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            confirmOrderLayoutParams.gravity = Gravity.END;
            confirmOrderButton.setLayoutParams(confirmOrderLayoutParams);
            confirmOrderButton.setText("Confirm Order");
            confirmOrderButton.setAllCaps(false);
            confirmOrderButton.setTextSize(18);
            confirmOrderButton.setTextColor(getResources().getColor(R.color.colorWhite));
            confirmOrderButton.setBackgroundColor(getResources().getColor(R.color.colorDarkGreen));

            product_details_area.addView(confirmOrderButton);

            final String[][] finalAllow_neg_and_stock_detail = allow_neg_and_stock_detail;

            confirmOrderButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    try {
                        Log.d(TAG, "Array Detail - order click 2 : " + finalAllow_neg_and_stock_detail.length);
                        System.out.println(finalAllow_neg_and_stock_detail);
                        System.out.println(Arrays.toString(finalAllow_neg_and_stock_detail));

                        // Stock is checked again at click time from the line-item array, rather
                        // than from anything stored while the rows were drawn.
                        JSONObject cart_data = new JSONObject(String.valueOf(confirmOrderButton.getTag()));

                        // p_key counts this shop's lines, while del_p_key and flg both count the
                        // lines that are short of stock. Every array is sized to the full line
                        // count of all shops, so these indexes stay in range.
                        int p_key =0;
                        int del_p_key = 0;
                        int flg = 0;
                        String [] del_p_l_id = new String [product_line_item.length()];

                        String [] p_name = new String [product_line_item.length()];
                        String [] p_qty = new String [product_line_item.length()];
                        String [] p_id = new String [product_line_item.length()];
                        int [] p_c_st = new int[product_line_item.length()];

                        String p_msg = "";

                        for(int i=0; i < product_line_item.length(); i++){
                            String shop_id = product_line_item.getJSONObject(i).getString("shop_id");

                            if(cart_data.getString("shop_id").equals(shop_id)) {
                                String product_product_id = product_line_item.getJSONObject(i).getString("product_id");
                                String product_product_name = product_line_item.getJSONObject(i).getString("product_name");
                                // qty is parsed as a float, so "2" is stored in p_qty as "2.0" and
                                // compared with the integer stock as a number.
                                float product_qty = Float.parseFloat(product_line_item.getJSONObject(i).getString("qty"));
                                String product_line_item_id = product_line_item.getJSONObject(i).getString("line_item_id");

                                int product_allow_negative = product_line_item.getJSONObject(i).getInt("allow_negative");
                                int product_curent_stock = 0;
                                // An empty or "false" current_stock counts as zero stock, as in
                                // the display pass.
                                if(product_line_item.getJSONObject(i).getString("current_stock").equals("") || product_line_item.getJSONObject(i).getString("current_stock").equals("false")){
                                    product_curent_stock = 0;
                                } else {
                                    product_curent_stock = product_line_item.getJSONObject(i).getInt("current_stock");
                                }

                                Log.d(TAG, "product name confirm order " + product_product_name);

                                // A line allowed to go negative is recorded but never flagged, so
                                // its stock level does not block confirmation.
                                if(product_allow_negative == 1){
                                    p_name[p_key] = product_product_name;
                                    p_qty[p_key] = String.valueOf(product_qty);
                                    p_c_st[p_key] = product_curent_stock;
                                    p_id[p_key] = product_product_id;
                                } else {
                                    p_name[p_key] = product_product_name;
                                    p_qty[p_key] = String.valueOf(product_qty);
                                    p_c_st[p_key] = product_curent_stock;
                                    p_id[p_key] = product_product_id;
                                    // A line is flagged when stock is 0 or less, or below the
                                    // ordered qty. Stock 5 with qty 3 passes; stock 2 with qty 3
                                    // is flagged; stock 0 is flagged whatever the qty.
                                    if(product_curent_stock <= 0 || !(product_curent_stock >= product_qty)) {
                                        flg++;
                                        // Each flagged line adds an HTML sentence with the product
                                        // name bold, italic and underlined, then the stock count,
                                        // then two line breaks. The text is rendered with
                                        // Html.fromHtml in the dialog.
                                        p_msg = p_msg + "Please order for <b><i><u>" + p_name[p_key] + "</u></i></b> less than/or "+ p_c_st[p_key] +" <br /> <br />";
                                        // The line_item_id is stored so the dialog's delete icon
                                        // can remove exactly the lines that failed the check.
                                        del_p_l_id[del_p_key] = product_line_item_id;

                                        Log.d(TAG, "del_p_l_id[" + del_p_key + "] : " + del_p_l_id[del_p_key]);
                                        del_p_key++;
                                    }
                                }
                                p_key++;
                            }
                        }

                        final String delivery_charge = cart_data.getString("delivery_charge");
                        final String confirm_shop_id = cart_data.getString("shop_id");
                        final String confirm_order_id = cart_data.getString("order_id");

                        // When no line is flagged, OrderConfirmationActivity opens with
                        // delivery_charge, shop_id and order_id passed as string extras; this
                        // activity stays on the stack.
                        if(flg <= 0) {
                            Intent redirectedToOrderConfirmation = new Intent(MyShoppingCartActivity.this, OrderConfirmationActivity.class);
                            Log.i(TAG, "Confirm Order - Button - OrderId - " + confirm_order_id);
                            redirectedToOrderConfirmation.putExtra("delivery_charge", delivery_charge);
                            redirectedToOrderConfirmation.putExtra("shop_id", confirm_shop_id);
                            redirectedToOrderConfirmation.putExtra("order_id", confirm_order_id);
                            startActivity(redirectedToOrderConfirmation);
                        } else {

                            // When one or more lines are flagged, the dialog lists them and offers
                            // two actions: tap the heading to close it, or tap the delete icon to
                            // remove every flagged line.
                            final Dialog stock_qty_dial = new Dialog(MyShoppingCartActivity.this);
                            stock_qty_dial.setContentView(R.layout.dialog_ordered_qty_msg);
                            TextView stk_msg = (TextView) stock_qty_dial.findViewById(R.id.stock_qty_msg);
                            stk_msg.setText(Html.fromHtml(p_msg));

                            stock_qty_dial.show();

                            LinearLayout linear_hedaing = (LinearLayout) stock_qty_dial.findViewById(R.id.linear_heading);
                            linear_hedaing.setOnClickListener(new View.OnClickListener(){
                                public void onClick(View view) {
                                    Log.d(TAG, "linear heading clicked ");
                                    stock_qty_dial.dismiss();
                                }
                            });

                            ImageView del_prod_st_na = (ImageView) stock_qty_dial.findViewById(R.id.del_prod_st_na);
                            // The count is copied into a final local so the inner listener can use
                            // it as the loop bound.
                            final int finalDel_p_key = del_p_key;
                            del_prod_st_na.setOnClickListener(new View.OnClickListener(){
                                public void onClick(View view) {
                                    Log.d(TAG, "Deleted products stock not available -  clicked ");
                                    if (isNetworkAvailable()) {
                                        // Each pass writes the shared fields and then calls
                                        // execute(). onPreExecute copies them into that task's URL
                                        // before the next pass overwrites them, so every task gets
                                        // its own line id. With two flagged lines, two tasks run
                                        // with the same order id, and the restart waits for the
                                        // second reply.
                                        for(int i = 0; i < finalDel_p_key; i++) {
                                            delete_product_order_id = confirm_order_id;
                                            delete_product_id = del_p_l_id[i];

                                            if (delete_product_order_id != null && !delete_product_order_id.isEmpty() || delete_product_id != null && !delete_product_id.isEmpty()) {
                                                new MyShoppingCartActivity.product_delete_from__add_to_cart().execute();
                                                Log.d(TAG, "del_p_o_id :"+ delete_product_order_id + " | del_p_id[" + i + "] : " + del_p_l_id[i]);
                                            }else{
                                                Toast.makeText(MyShoppingCartActivity.this, "Something went Wrong", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        Toast.makeText(MyShoppingCartActivity.this, "Internet Not Connected, Please Check Your Connection", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                        Log.d(TAG, "Confirm Button - "+ p_msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The header and product areas are added only after every JSON read has succeeded,
            // which is why a failed read never leaves a half-built card on screen.
            main_work_pane.addView(shop_details_area);

            main_work_pane.addView(product_details_area);

            shoping_cart_area.addView(main_work_pane);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends one GET to the cart-update endpoint for the order and line held in the activity
     * fields, with a fixed final "/0" segment. It reports the server's msg, and once no other
     * delete is pending it restarts the activity if any delete succeeded.
     */
    private class product_delete_from__add_to_cart extends AsyncTask<Void, Void, Void> {
        /**
         * The URL is built on the UI thread in onPreExecute and then only read in doInBackground.
         */
        String json_url;
        /**
         * obj and responseData are set by doInBackground and read in onPostExecute; either stays
         * null when the request or parsing fails.
         */
        JSONObject obj;
        AlertDialog DialogMessage;
        JSONObject responseData;
        // Each task keeps its own dialog, so every delete started together dismisses its own.
        ProgressDialog progressBar_with_spinner;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The counter is raised before the request starts, so a reply to an earlier delete
            // that arrives meanwhile cannot see 0 and restart too soon.
            delete_tasks_running++;
            progressBar_with_spinner = new ProgressDialog(MyShoppingCartActivity.this);
            // Back can dismiss this spinner, but outside touches cannot. Dismissing it does not
            // stop the task, which still runs its onPostExecute.
            progressBar_with_spinner.setCancelable(true);
            progressBar_with_spinner.setCanceledOnTouchOutside(false); // if you want user to wait for some process to finish,
            progressBar_with_spinner.setMessage("Deleting the Product from Cart...");
            progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar_with_spinner.show();
            json_url = userDetails.getDomain()+"/api/shopping-cart-update/" + loggedInUserId + "/" + delete_product_order_id + "/" + delete_product_id + "/0";
            Log.e(TAG, "URL:" + json_url);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(json_url);
                urlConnection = (HttpURLConnection) url.openConnection();
                // For an HTTP error status, getInputStream throws an IOException; that is only
                // logged, so obj stays null.
                InputStream inputStream = urlConnection.getInputStream();
                // read the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder result = new StringBuilder();
                String inputLine;
                while ((inputLine = reader.readLine()) != null)
                    result.append(inputLine + "\n");
                reader.close();
                inputStream.close();
                urlConnection.disconnect();
                // response data
                obj = new JSONObject(result.toString().trim());
                // A reply with no "data" object throws JSONException, which falls to the generic
                // catch; obj is then set while responseData is still null.
                responseData = obj.getJSONObject("data");
            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e) {
                Log.e(TAG, "ProtocolException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The counter is lowered before any reply check, so a failed delete still counts as
            // finished and cannot block a later restart.
            delete_tasks_running--;
            try {
                // A network error or an unreadable reply leaves obj or responseData null.
                if (obj == null || responseData == null) {
                    throw new JSONException("No reply to the delete request");
                }
                // The success value must read as the text "true". Any other value shows no toast
                // and leaves cart_changed unchanged, but msg is still logged.
                if ("true".equals(obj.getString("success").toString())) {
                    Toast.makeText(MyShoppingCartActivity.this, responseData.getString("msg").toString(), Toast.LENGTH_SHORT).show();
                    cart_changed = true;
                }
                Log.e(TAG, "success status: " + obj.getString("success"));
                Log.e(TAG, "success: " + responseData.getString("msg"));
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MyShoppingCartActivity.this, "Something went Wrong", Toast.LENGTH_SHORT).show();
            }
            // This spinner is dismissed on every path, after the toast for success or for failure.
            progressBar_with_spinner.dismiss();
            // Once the last of the deletes started together has ended, the activity restarts
            // itself and finishes if any of them removed a line, so the cart is rebuilt once from
            // fresh server data rather than patched in place.
            if (cart_changed && delete_tasks_running == 0) {
                Intent shopingCart = new Intent(getApplicationContext(), MyShoppingCartActivity.class);
                startActivity(shopingCart);
                finish();
            }
        }
    }

    /**
     * Fetches the cart JSON from the URL in params[0] on a background thread and stores the two
     * arrays in activity fields. It returns true only when data, line_item and order_details all
     * parse.
     */
    public class getShopingCartDataList extends AsyncTask<String, Void, Boolean> {

        /**
         * Stays null when the connection or read fails, which makes doInBackground return false
         * without attempting to parse.
         */
        String jsonString;

        @Override
        protected Boolean doInBackground(String... params) {
            // Use the URL to retrieve the data
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(params[0]);
                // No method or timeout is set, so the connection is a default GET.
                urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                // read the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder result = new StringBuilder();
                String inputLine;
                while ((inputLine = reader.readLine()) != null)
                    result.append(inputLine + "\n");
                reader.close();
                inputStream.close();
                urlConnection.disconnect();
                // response data
                jsonString = result.toString().trim();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }


            // Parsing runs only when a body was read; a failed request falls through to return
            // false.
            if (jsonString != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(jsonString);
                    // get success
                    String status = jsonRootObject.getString("success");
                    // A missing or non-object "data" member makes getJSONObject throw
                    // JSONException, which is caught below and gives false.
                    if (jsonRootObject.getJSONObject("data") == null) {
                        return false;
                    } else {
                        JSONObject getDataList = jsonRootObject.getJSONObject("data");
                        // Both arrays are assigned on the background thread before true is
                        // returned; if either key is missing, the catch runs and the result is
                        // false.
                        line_item_details = getDataList.getJSONArray("line_item");
                        order_details = getDataList.getJSONArray("order_details");

                        Log.d(TAG, "Line Item " + getDataList);
                        Log.d(TAG, "order_details " + getDataList.getJSONArray("line_item"));

                        return true;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "doInBackground: JSONException " + e.getMessage());
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On failure nothing is drawn and neither the empty-cart view nor the scroll view
            // changes visibility; the failure is shown and the spinner dismissed.
            if (success) {
                // A successful reply whose order_details array is empty shows the empty-cart view
                // and hides the scroll view.
                if (order_details == null || order_details.length() == 0) {
                    findViewById(R.id.cart_empty).setVisibility(View.VISIBLE);
                    findViewById(R.id.cart_scroll).setVisibility(View.GONE);
                } else {
                    try {
                        // one card per shop order
                        for (int i = 0; i < order_details.length(); i++) {
                            // addDynamicShopingCartView catches its own JSONException, so a bad
                            // order loses only its own card. Any other exception stops the
                            // remaining cards at this catch.
                            addDynamicShopingCartView(i, order_details.getJSONObject(i), line_item_details);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "onPostExecute: JSONException");
                    }
                }
            } else {
                Toast.makeText(MyShoppingCartActivity.this, "Something went Wrong", Toast.LENGTH_SHORT).show();
            }
            // This task is started only after onCreate has created the spinner, so the dismissal
            // always acts on that dialog.
            progressBar_with_spinner.dismiss();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; no request is
     * made, so the server may still be unreachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // finish this activity and pops itself off the stack
        // Returning true tells the toolbar that the up action was handled here.
        return true;

    }
    /**
     * Takes a View so the signature fits an android:onClick handler; it opens HomeActivity and
     * keeps this activity on the stack.
     */
    public void logo (View v){
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }
}
