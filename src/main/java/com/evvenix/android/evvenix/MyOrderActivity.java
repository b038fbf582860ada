/*
 * Shows the orders for the user id stored in SharedPreferencesUserDetails and lets the user narrow
 * them by a text term and a date range. On creation it fills both date fields with a 30-day window
 * ending today, binds an adapter to orderList and starts GetOrderList. Search starts
 * SearchOrderList with the three field values, and Reset restores the default window and reloads
 * the full list. Both tasks fetch JSON on a background thread and build rows into their own list.
 * Back on the main thread, they replace orderList's contents only on success, then hide the
 * progress bar. Tapping a row opens TabbedOrderActivity for that row.
 */
package com.evvenix.android.evvenix;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends AppCompatActivity {

    private static final String TAG = "MyOrderActivity";
    private ListView mListView;
    /**
     * The same list is handed to the adapter and refilled in place, on the main thread, with what
     * a loading task fetched, so the adapter and this activity always see the same entries.
     */
    ArrayList<MyOrderItem> orderList;
    private MyOrderAdapter mMyOrderAdapter;
    private ProgressBar mProgressBar;
    private SharedPreferencesUserDetails userDetails;
    /**
     * Holds whichever date picker was opened last; each focus gain on either date field replaces
     * it with a new dialog.
     */
    DatePickerDialog datePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);

        // default date range: last 30 days up to today
        final EditText start_date = (EditText)findViewById(R.id.startDate);
        final EditText end_date = (EditText)findViewById(R.id.endDate);
        // end_date gets today; subtracting 30 from DAY_OF_YEAR lets Calendar roll back across
        // month and year boundaries, so start_date is always exactly 30 days earlier.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
        end_date.setText(mdformat.format(calendar.getTime()));
        calendar.add(Calendar.DAY_OF_YEAR, -30);
        start_date.setText(mdformat.format(calendar.getTime()));
        // Loaded once here and reused for the collapse toggle's icon text.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        userDetails =new SharedPreferencesUserDetails(this);

        /*  Creating Toolbar
            Removing title and set setDisplayHomeAsUpEnabled(true) ,
            for making back button at the top of activity to redirect back to previous activity
            on click of that back button
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mListView = (ListView)findViewById(R.id.listView);
        mProgressBar=(ProgressBar)findViewById(R.id.progressBar);
         orderList = new ArrayList<>();
        mMyOrderAdapter = new MyOrderAdapter(MyOrderActivity.this,R.layout.my_order_item,orderList);
        mListView.setAdapter(mMyOrderAdapter);

        final Button hide_scrollView3=(Button)findViewById(R.id.hide_scrollView3);
        hide_scrollView3.setTypeface(font);
        hide_scrollView3.setText("\uf067");  //setting fontAwesome icon in the textBox
        final EditText name_code = (EditText)findViewById(R.id.name_code);
        hide_scrollView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // collapse and un-collapse linear layout
                LinearLayout ll1=(LinearLayout)findViewById(R.id.linearLayout1);
                LinearLayout ll2=(LinearLayout)findViewById(R.id.linearLayout2);
                // The panel counts as collapsed only when both layouts are GONE; any other mix,
                // including just one hidden, falls to the else branch and hides both, which brings
                // the pair back into step.
                if(ll1.getVisibility()==View.GONE&&ll2.getVisibility()==View.GONE)
                {
                    ll1.setVisibility(View.VISIBLE);
                    ll2.setVisibility(View.VISIBLE);
                    hide_scrollView3.setText("\uf068");
                }
                else
                {
                    ll1.setVisibility(View.GONE);
                    ll2.setVisibility(View.GONE);
                    hide_scrollView3.setText("\uf067");
                }

            }
        });
       final Button search =(Button)findViewById(R.id.search);
        final Button reset =(Button)findViewById(R.id.reset);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time and handed to the task's constructor, so edits
                // made while a search is running do not affect it.
                String search_text = name_code.getText().toString();
                String start_date_val= start_date.getText().toString();
                String end_date_val= end_date.getText().toString();
                new SearchOrderList(search_text,start_date_val,end_date_val).execute();


            }
        });
        // for clear button
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start_date.setText("");
                end_date.setText("");
                // Recomputes the window from the current time rather than reusing the onCreate
                // values, so a screen left open past midnight resets to the new today.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                end_date.setText(mdformat.format(calendar.getTime()));
                calendar.add(Calendar.DAY_OF_YEAR, -30);
                start_date.setText(mdformat.format(calendar.getTime()));
                name_code.setText("");
                // Reset reloads the unfiltered list through GetOrderList rather than searching
                // with the restored defaults.
                new GetOrderList().execute();
            }
        });

        // populate order list in listView
        search.setText("");
        new GetOrderList().execute();
        // Showing the bar after execute() is enough because onPostExecute runs on the main thread,
        // which cannot happen before onCreate returns.
        mProgressBar.setVisibility(View.VISIBLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyOrderItem item ;
                // getItemAtPosition goes through the adapter's getItem, so it returns the entry
                // from the list the adapter currently holds.
                item = (MyOrderItem)parent.getItemAtPosition(position);
                Intent rediretToTabbedOrder =new Intent(getApplicationContext(),TabbedOrderActivity.class);
                // The value sent under the "order_code" key is the row's order id; type 0 is
                // passed alongside it.
                rediretToTabbedOrder.putExtra("order_code",item.getOrder_id());
                rediretToTabbedOrder.putExtra("type",0);
                startActivity(rediretToTabbedOrder);
            }
        });

        // setting date picker when the "from" date field gets focus
        start_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // The dialog opens on focus gain, so it appears once each time the field receives
            // focus, not on every tap while it is already focused.
            @Override //anonymous inner class
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Get Current Date
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    datePickerDialog = new DatePickerDialog(MyOrderActivity.this, R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                            // monthOfYear is zero-based, hence the +1; day and month are written
                            // without zero padding, so the ninth day of the third month becomes
                            // 9-3-year.
                            start_date.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);

                        }
                    }, mYear, mMonth, mDay);
                    datePickerDialog.show();
                }
            }
        });
        // setting date picker when the "to" date field gets focus
        end_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // Get Current Date
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    datePickerDialog = new DatePickerDialog(MyOrderActivity.this, R.style.MyDatePickerDialogTheme,new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                            // Same conversion as the start field: zero-based month plus one, no
                            // padding.
                            end_date.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);

                        }
                    }, mYear, mMonth, mDay);
                    datePickerDialog.show();

                }
            }
        });

    }


    @Override
    public boolean onSupportNavigateUp() {
        // Returning true afterwards marks the up navigation as handled.
        onBackPressed();
        return true;
    }

    /**
     * Public with a View parameter so a layout can bind it as an onClick handler; it starts
     * HomeActivity without finishing this one.
     */
    public void logo(View v) {
        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(i);
    }

    /**
     * Loads every order for the stored user id from the domain's buyer-orders endpoint; the result
     * is true only when the response parses, its success value equals "true" and every row yields
     * all eight keys.
     */
    private class GetOrderList extends AsyncTask<Void, Void, Boolean> {


        String jsonStr;
        /**
         * A fresh list per task instance; an AsyncTask instance can run only once, so it never
         * carries rows over from an earlier load.
         */
        ArrayList<MyOrderItem> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpHandler httpHandler = new HttpHandler();
            jsonStr = httpHandler.makeServiceCall(userDetails.getDomain()+"/api/buyer-orders/"+userDetails.getUid());

            if (jsonStr != null) {
                try {
                    JSONObject jsonObjectResponse = new JSONObject(jsonStr);
                    // compareTo(...) == 0 is plain string equality; a missing success key throws
                    // and lands in the catch below.
                    if (jsonObjectResponse.getString("success").compareTo("true") == 0) {
                        // Rows are collected in the task's own list; the shared list changes only
                        // in onPostExecute, and only when every item was read.
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        JSONArray dataArray = jsonObject.getJSONArray("data");

                        // Any row missing one of the keys throws JSONException, which abandons the
                        // whole batch; rows already collected stay in loaded but are never used
                        // because false is returned.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jArrayItemObj = dataArray.getJSONObject(i);
                            MyOrderItem item = new MyOrderItem();
                            item.setOrder_code(jArrayItemObj.getString("shop_id"));
                            item.setShop_name(jArrayItemObj.getString("shop_name"));
                            item.setOrder_status(jArrayItemObj.getString("order_status"));
                            item.setOrder_date(jArrayItemObj.getString("order_date"));
                            item.setOrder_id(jArrayItemObj.getString("order_id"));
                            item.setOrder_code(jArrayItemObj.getString("order_code"));
                            item.setTotal_amount(jArrayItemObj.getString("total_amount"));
                            item.setNo_of_items(jArrayItemObj.getString("no_of_items"));
                            loaded.add(item);
                        }
                        return true;

                    }

                } catch (JSONException e) {
                    Log.e(TAG, "doInBackground: JSONException "+e.getMessage() );
                }
            } else {
                Log.e(TAG, "doInBackground: problem in fetching jsonString");
            }

            // Reached when the response is null, success is not "true", or parsing failed.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On failure the shared list is left as it was.
            if (success) {
                orderList.clear();
                orderList.addAll(loaded);
                // Passes the same list the adapter already holds; the call matters for its
                // notifyDataSetChanged, which makes the ListView redraw.
                mMyOrderAdapter.setMyOrderItemArrayList(orderList);
            } else {
                Log.e(TAG, "onPostExecute: success = false");
            }
            // Hidden in both branches so a failed load does not leave the spinner running.
            mProgressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Same flow as GetOrderList, but against the search endpoint with the term and both dates as
     * path segments after the user id.
     */
    private class   SearchOrderList  extends AsyncTask<Void, Void, Boolean> {


        String jsonStr;
        ArrayList<MyOrderItem> loaded = new ArrayList<>();
        /**
         * Captured in the constructor on the main thread, so doInBackground never touches the
         * EditTexts.
         */
        String searchText=null, startDate, endDate;
        SearchOrderList(String search_text, String start_date, String end_date) {
          searchText = search_text;
          startDate = start_date;
          endDate = end_date;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpHandler httpHandler = new HttpHandler();
            // Each value is encoded as one path segment, so spaces or slashes stay in the text.
            jsonStr = httpHandler.makeServiceCall(userDetails.getDomain()+"/api/search-buyer-orders/"+userDetails.getUid()+"/"+Uri.encode(searchText)+
                    "/"+Uri.encode(startDate)+ "/"+Uri.encode(endDate));

            if (jsonStr != null) {
                try {
                    JSONObject jsonObjectResponse = new JSONObject(jsonStr);
                    if (jsonObjectResponse.getString("success").compareTo("true") == 0) {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        JSONArray dataArray = jsonObject.getJSONArray("data");

                        // Row parsing matches GetOrderList key for key, so a change to the item
                        // fields has to be made in both loops.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jArrayItemObj = dataArray.getJSONObject(i);
                            MyOrderItem item = new MyOrderItem();
                            item.setOrder_code(jArrayItemObj.getString("shop_id"));
                            item.setShop_name(jArrayItemObj.getString("shop_name"));
                            item.setOrder_status(jArrayItemObj.getString("order_status"));
                            item.setOrder_date(jArrayItemObj.getString("order_date"));
                            item.setOrder_id(jArrayItemObj.getString("order_id"));
                            item.setOrder_code(jArrayItemObj.getString("order_code"));
                            item.setTotal_amount(jArrayItemObj.getString("total_amount"));
                            item.setNo_of_items(jArrayItemObj.getString("no_of_items"));
                            loaded.add(item);
                        }
                        return true;

                    }

                } catch (JSONException e) {
                    Log.e(TAG, "doInBackground: JSONException "+e.getMessage() );
                }
            } else {
                Log.e(TAG, "doInBackground: problem in fetching jsonString");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // As in GetOrderList, the shared list is refilled only after a full successful
                // parse; a failed search leaves the previous results on screen.
                orderList.clear();
                orderList.addAll(loaded);
                mMyOrderAdapter.setMyOrderItemArrayList(orderList);
            } else {
                Log.e(TAG, "onPostExecute: success = false");
            }
            mProgressBar.setVisibility(View.GONE);

        }
    }
}
