/*
 * Lists the user's orders fetched from a server, with a text search and a date range to narrow
 * them, using the domain, uid and mobile held by SharedPreferencesUserDetails. The field type
 * picks between the order-history and phone-order-history endpoints for both fetch tasks, and goes
 * along when an order is opened in TabbedOrderActivity. GetOrderList loads the unfiltered list and
 * SearchOrderList the filtered one; each parses JSON off the main thread, then refills orderList,
 * which backs the adapter, and shows the list. onCreate, the reset button and the radio buttons
 * each set the dates to the last 30 days and start a load.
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
import android.widget.RadioButton;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderHistoryActivity extends AppCompatActivity {

    private static final String TAG = "MyOrderHistoryActivity";

    private ListView mListView;
    private MyOrderAdapter mMyOrderAdapter;
    /**
     * The adapter is built over this same instance, and both tasks refill it in place with clear
     * and addAll rather than assigning a new list, so the adapter and this field keep pointing at
     * one list.
     */
    private ArrayList<MyOrderItem> orderList;
    private ProgressBar mProgressBar;

    private SharedPreferencesUserDetails userDetails;

    /**
     * Holds whichever picker was opened last from either date field; each focus gain replaces it
     * with a new dialog.
     */
    DatePickerDialog datePickerDialog;
    /**
     * Read as plain text when Search is pressed and sent unencoded as URL path segments, so the
     * server gets whatever format the field holds.
     */
    EditText start_date;
    EditText end_date;

    /**
     * Read inside doInBackground when each task builds its URL, so it has to be set before a task
     * is executed; the radio handler assigns it just before calling execute.
     */
    private int type=0;//0-my orders & 1-phone orders

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order_history);

        userDetails = new SharedPreferencesUserDetails(MyOrderHistoryActivity.this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mListView = (ListView) findViewById(R.id.listView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        orderList = new ArrayList<>();
        mMyOrderAdapter = new MyOrderAdapter(this, R.layout.my_order_item, orderList);
        mListView.setAdapter(mMyOrderAdapter);

        // The first load starts before the list is hidden, but onPostExecute is posted to the main
        // thread and cannot run until onCreate returns, so the hide and the spinner below always
        // take effect first.
        new GetOrderList().execute();

        mListView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        final EditText name_code=(EditText) findViewById(R.id.name_code);
        final Button search = (Button) findViewById(R.id.search);
        final Button reset = (Button) findViewById(R.id.reset);

        search.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // All three values are read at click time, so dates picked in the dialogs and
                // edits to the search box are included.
                String search_text=name_code.getText().toString();
                String start_date_val=start_date.getText().toString();
                String end_date_val=end_date.getText().toString();

                // The list stays visible during a search; only a successful result refills it,
                // while the spinner is hidden either way.
                new SearchOrderList(search_text,start_date_val,end_date_val).execute();

            }
        });

        reset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                start_date.setText("");
                end_date.setText("");

                final Calendar c = Calendar.getInstance();

                // Default range: end is today and start is 30 days earlier, both zero-padded
                // dd-MM-yyyy; Calendar.add rolls across month and year ends, so a day early in a
                // month gives a start in the previous month.
                SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                end_date.setText(mdformat.format(c.getTime()));
                c.add(Calendar.DATE,-30);
                start_date.setText(mdformat.format(c.getTime()));

                name_code.setText("");

                // Reloads the unfiltered list for the current type; the reset dates are not sent,
                // because GetOrderList's URL has no date segments.
                new GetOrderList().execute();
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent , View view, int position, long id) {

                MyOrderItem item = (MyOrderItem) parent.getItemAtPosition(position);

                // The server's order_id is passed under the key order_code, together with the
                // current type, so the endpoint choice carries on to TabbedOrderActivity.
                Intent rediretToTabbedOrder=new Intent(getApplicationContext(), TabbedOrderActivity.class);
                rediretToTabbedOrder.putExtra("order_code",item.getOrder_id());
                rediretToTabbedOrder.putExtra("type",type);

                startActivity(rediretToTabbedOrder);
            }
        });

        // Looked up only here, after the search and reset listeners that use them were installed;
        // those listeners read the fields at click time, and no click can happen before onCreate
        // finishes.
        start_date=(EditText) findViewById(R.id.startDate);
        end_date=(EditText) findViewById(R.id.endDate);

        final Calendar c = Calendar.getInstance();

        SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
        end_date.setText(mdformat.format(c.getTime()));
        c.add(Calendar.DATE,-30);
        start_date.setText(mdformat.format(c.getTime()));

        // The icon font from assets makes the toggle button's text render as icon glyphs.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
        final Button hide_scrollView3 = (Button) findViewById(R.id.hide_scrollView3);

        hide_scrollView3.setTypeface(font);
        // Glyph for the collapsed state; the listener swaps it for the other glyph while the
        // filter rows are open.
        hide_scrollView3.setText("\uf067");

        hide_scrollView3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                LinearLayout ll1=(LinearLayout) findViewById(R.id.linearLayout1);
                LinearLayout ll2=(LinearLayout) findViewById(R.id.linearLayout2);

                // Expands only when both rows are hidden; any other mix, one visible and one
                // hidden included, collapses both, so the two rows always match after a click.
                if(ll1.getVisibility()==View.GONE && ll2.getVisibility()==View.GONE)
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

        start_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is true on gaining focus, so the picker opens each time the field gains focus,
                // not on a later tap while it already has it.
                if(b)
                {

                    // The picker always starts at today, not at the date already in the field.
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    // Date Picker Dialog
                    datePickerDialog = new DatePickerDialog(MyOrderHistoryActivity.this, R.style.MyDatePickerDialogTheme,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {

                                    // monthOfYear is zero-based, hence the +1; day and month are
                                    // not zero-padded here, unlike the dd-MM-yyyy text set on
                                    // load, so day 5 of the first month reads 5-1-year.
                                    start_date.setText(dayOfMonth+"-"+(monthOfYear+1)+"-"+year);
                                }
                            }, mYear, mMonth, mDay);
                    datePickerDialog.show();
                }
            }
        });

        end_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Same as the start field, but the picked date goes to end_date.
                if(b)
                {

                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    // Date Picker Dialog
                    datePickerDialog = new DatePickerDialog(MyOrderHistoryActivity.this, R.style.MyDatePickerDialogTheme,
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {

                                    end_date.setText(dayOfMonth+"-"+(monthOfYear+1)+"-"+year);
                                }
                            }, mYear, mMonth, mDay);
                    datePickerDialog.show();
                }
            }
        });
    }

    /**
     * Receives the clicked RadioButton. For web_order or phone_order, once the button is checked,
     * it resets the dates and search text, sets type, reloads and installs new search and reset
     * listeners; unchecked events and other ids do nothing.
     */
    public void onRadioButtonClicked(View view) {

        final EditText name_code=(EditText) findViewById(R.id.name_code);

        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.web_order:
                if (checked) {

                    start_date.setText("");
                    end_date.setText("");

                    final Calendar c = Calendar.getInstance();

                    SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                    end_date.setText(mdformat.format(c.getTime()));
                    c.add(Calendar.DATE,-30);
                    start_date.setText(mdformat.format(c.getTime()));

                    name_code.setText("");

                    // Set before execute so that doInBackground builds the order-history URL.
                    type=0;
                    new GetOrderList().execute();
                    // The list stays hidden until this load succeeds; on failure onPostExecute
                    // only hides the spinner, so the list remains hidden.
                    mListView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);

                    final Button search = (Button) findViewById(R.id.search);
                    final Button reset = (Button) findViewById(R.id.reset);

                    // These replace the listeners set in onCreate and act the same way; the tasks
                    // read type when they run, so they follow later radio changes without being
                    // reinstalled.
                    search.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view) {

                            String search_text=name_code.getText().toString();
                            String start_date_val=start_date.getText().toString();
                            String end_date_val=end_date.getText().toString();

                            new SearchOrderList(search_text,start_date_val,end_date_val).execute();

                        }
                    });

                    reset.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view) {

                            start_date.setText("");
                            end_date.setText("");

                            final Calendar c = Calendar.getInstance();

                            SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                            end_date.setText(mdformat.format(c.getTime()));
                            c.add(Calendar.DATE,-30);
                            start_date.setText(mdformat.format(c.getTime()));

                            name_code.setText("");

                            new GetOrderList().execute();
                        }
                    });

                }
                    break;
            case R.id.phone_order:
                if (checked) {

                    start_date.setText("");
                    end_date.setText("");

                    final Calendar c = Calendar.getInstance();

                    SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                    end_date.setText(mdformat.format(c.getTime()));
                    c.add(Calendar.DATE,-30);
                    start_date.setText(mdformat.format(c.getTime()));

                    name_code.setText("");

                    // type 1 makes both tasks use the phone-order-history endpoints, which add the
                    // stored mobile number to the path.
                    type=1;
                    new GetOrderList().execute();
                    mListView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);

                    final Button search = (Button) findViewById(R.id.search);
                    final Button reset = (Button) findViewById(R.id.reset);

                    search.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view) {

                            String search_text=name_code.getText().toString();
                            String start_date_val=start_date.getText().toString();
                            String end_date_val=end_date.getText().toString();

                            new SearchOrderList(search_text,start_date_val,end_date_val).execute();

                        }
                    });

                    reset.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view) {

                            start_date.setText("");
                            end_date.setText("");

                            final Calendar c = Calendar.getInstance();

                            SimpleDateFormat mdformat = new SimpleDateFormat("dd-MM-yyyy");
                            end_date.setText(mdformat.format(c.getTime()));
                            c.add(Calendar.DATE,-30);
                            start_date.setText(mdformat.format(c.getTime()));

                            name_code.setText("");

                            new GetOrderList().execute();
                        }
                    });

                }
                    break;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Up behaves like Back, returning to whatever screen lies beneath; returning true marks
        // the event as handled.
        onBackPressed();

        return true;
    }


    /**
     * Filtered fetch that keeps the three filter values captured at click time, so editing the
     * fields afterwards does not change a request already started.
     */
    private class SearchOrderList extends AsyncTask<Void, Void, Boolean> {

        String searchText;
        String startDate;
        String endDate;
        String url;
        ArrayList<MyOrderItem> loaded = new ArrayList<>();

        SearchOrderList(String search_text, String start_date, String end_date) {
            searchText = search_text;
            startDate = start_date;
            endDate = end_date;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // type is read on the background thread when the task runs, so a radio change made
            // after execute but before this point still picks the endpoint.
            if(type==1) {

                // Only the search text is encoded; the dates go in as typed. For type 1, uid U,
                // mobile M and search "a b" this gives
                // <domain>/api/phone-order-history/U/M/a%20b/<start>/<end>; an empty search leaves
                // an empty segment between two slashes.
                url = userDetails.getDomain()+"/api/phone-order-history/" + userDetails.getUid() + "/"
                        + userDetails.getMobile() + "/" + Uri.encode(searchText) + "/" + startDate + "/" + endDate;
            }
            else
            {

                url = userDetails.getDomain()+"/api/order-history/" + userDetails.getUid() + "/" + Uri.encode(searchText)
                        + "/" + startDate + "/" + endDate;
            }
            
            HttpHandler httpHandler = new HttpHandler();
            // A null reply is handled below as failure.
            String jsonStr = httpHandler.makeServiceCall(url);

            if (jsonStr != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    // A success value other than the text true falls through to return false; a
                    // missing success key throws and is caught below.
                    if (jObj.getString("success").compareTo("true") == 0) {

                        // Rows are collected in the task's own list and move into orderList on the
                        // main thread, so a failed search keeps the previous results.
                        jObj = new JSONObject(jsonStr);
                        JSONArray dataArray = jObj.getJSONArray("data");
                        for (int i=0; i < dataArray.length(); i++) {
                            // getString throws JSONException on any missing field. The loop then
                            // stops, and the task returns false with orderList untouched.
                            JSONObject jArrayItemObj = dataArray.getJSONObject(i);

                            MyOrderItem item = new MyOrderItem();
                            item.setOrder_code(jArrayItemObj.getString("shop_id"));
                            item.setShop_name(jArrayItemObj.getString("shop_name"));
                            item.setOrder_status(jArrayItemObj.getString("order_status"));
                            item.setOrder_date(jArrayItemObj.getString("order_date"));

                            // order_id is the value the item click handler passes on as
                            // order_code.
                            item.setOrder_id(jArrayItemObj.getString("order_id"));

                            item.setOrder_code(jArrayItemObj.getString("order_code"));
                            item.setTotal_amount(jArrayItemObj.getString("total_amount"));
                            item.setNo_of_items(jArrayItemObj.getString("no_of_items"));
                            
                            loaded.add(item);
                        }
                        return true;
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "doInBackground: JSONException " + e.getMessage());
                }
            } else {
                Log.e(TAG, "doInBackground: problem in fetching jsonString");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // Runs on the main thread, so it may touch orderList and the views; the spinner is
            // hidden on both outcomes, but the list is shown only on success.
            if (success) {
                orderList.clear();
                orderList.addAll(loaded);
                mMyOrderAdapter.setMyOrderItemArrayList(orderList);
                mListView.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "onPostExecute: success = false");
            }

            mProgressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Unfiltered fetch: its URL holds only the uid, plus the mobile for type 1, so the search box
     * and date fields have no effect on it. It parses rows exactly as SearchOrderList does, so one
     * bad row drops the whole reply.
     */
    private class GetOrderList extends AsyncTask<Void, Void, Boolean> {

        String url;
        ArrayList<MyOrderItem> loaded = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... voids) {

            // For type 0 and uid U this becomes <domain>/api/order-history/U.
            if(type==1) {

                url = userDetails.getDomain()+"/api/phone-order-history/" + userDetails.getUid() + "/"
                        + userDetails.getMobile();
            }
            else
            {

                url = userDetails.getDomain()+"/api/order-history/" + userDetails.getUid();
            }

            HttpHandler httpHandler = new HttpHandler();
            String jsonStr = httpHandler.makeServiceCall(url);

            if (jsonStr != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    if (jObj.getString("success").compareTo("true") == 0) {

                        jObj = new JSONObject(jsonStr);
                        JSONArray dataArray = jObj.getJSONArray("data");
                        for (int i=0; i < dataArray.length(); i++) {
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
                } catch (final JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "doInBackground: JSONException " + e.getMessage());
                }
            } else {
                Log.e(TAG, "doInBackground: problem in fetching jsonString");
            }

            return false;
        }

        /**
         * Same completion as SearchOrderList. execute() queues tasks on AsyncTask's serial
         * executor, so overlapping loads finish in the order they started and the last one started
         * decides the list.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (success) {
                orderList.clear();
                orderList.addAll(loaded);
                mMyOrderAdapter.setMyOrderItemArrayList(orderList);
                mListView.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "onPostExecute: success = false");
            }

            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Click handler that ignores its view and opens HomeActivity on top of this screen.
     */
    public void logo(View view){

        Intent i=new Intent(getApplicationContext(),HomeActivity.class);
        startActivity(i);
    }
}
