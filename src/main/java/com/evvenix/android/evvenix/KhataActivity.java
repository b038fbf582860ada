/*
 * Shows a buyer's ledger of transactions for a date range and shop, fetched with Volley POST
 * requests built from the stored domain and user id. On start it loads transactions with today's
 * date in both fields and an empty shop id, and separately loads the shop list into a spinner
 * whose first entry is a placeholder. The search icon clears the shown rows and requests
 * transactions for the shop whose title matches the spinner selection. Responses append rows to
 * one list, which the inner adapter shares by reference, and fill three total fields. A counter
 * captured by each request lets the response handler discard replies to requests sent before the
 * latest search.
 */
package com.evvenix.android.evvenix;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.evvenix.Utils.VolleySingleton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KhataActivity extends AppCompatActivity {
    private static final String TAG = "KhataActivity";

    /**
     * Supplies the domain and uid used in every request URL; it is created in onCreate, so no
     * request can be built before that.
     */
    private SharedPreferencesUserDetails userDetails;

    private TextView totalPurchaseKhata;
    private TextView totalPaymentKhata;
    private TextView totalBalanceKhata;

    private ProgressBar mProgressBar;
    /**
     * The single row list; the adapter is given this same object, so clearing or adding here
     * changes what the adapter shows once it is notified.
     */
    private List<KhataTransactionItem> mKhataTransactionItemList;

    private RecyclerView recyclerViewKhata;
    private KhataTransactionAdapter khataTransactionAdapter;

    private Spinner shopNameKhataSpinner;
    private ArrayAdapter<String> shopNameListAdapter;
    /**
     * Shop records parsed from the shops response, each read by "title" and "shop_id"; stays null
     * until a successful, non-empty shop response arrives.
     */
    private List<Map<String, String>> dataList;

    private EditText fromDateKhata;
    private EditText toDateKhata;
    /**
     * One calendar shared by both date fields and both pickers, starting at the current time, so
     * picking a date in one field also moves where the other field's picker opens.
     */
    private Calendar calendar = Calendar.getInstance();
    // Counts the searches; a response to a request sent before the latest search is dropped.
    private int searchCount;

    /**
     * Writes the chosen day into the shared calendar and relabels only the from field; the to
     * field keeps its text until its own picker is used.
     */
    DatePickerDialog.OnDateSetListener fromDatePickerKhata = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLable(fromDateKhata);
        }
    };

    /**
     * Writes into the same shared calendar as the from listener but relabels only the to field.
     */
    DatePickerDialog.OnDateSetListener toDatePickerKhata = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLable(toDateKhata);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_khata);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        userDetails = new SharedPreferencesUserDetails(getApplicationContext());

        mProgressBar = (ProgressBar) findViewById(R.id.khata_progressBar);

        ImageView khataSearch = (ImageView) findViewById(R.id.khata_search);
        final TextView khataEmpty = (TextView) findViewById(R.id.khata_empty);

        totalPaymentKhata = (TextView) findViewById(R.id.khata_total_payment);

        totalPurchaseKhata = (TextView) findViewById(R.id.khata_total_purchase);

        totalBalanceKhata = (TextView) findViewById(R.id.khata_total_balance);

        recyclerViewKhata = (RecyclerView) findViewById(R.id.khata_recyclerView);
        recyclerViewKhata.hasFixedSize();

        mKhataTransactionItemList = new ArrayList<>();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewKhata.setLayoutManager(linearLayoutManager);

        khataTransactionAdapter = new KhataTransactionAdapter(mKhataTransactionItemList, this);
        recyclerViewKhata.setAdapter(khataTransactionAdapter);

        shopNameKhataSpinner = (Spinner) findViewById(R.id.khata_shop_name);
        fromDateKhata = (EditText) findViewById(R.id.khata_from_date);
        toDateKhata = (EditText) findViewById(R.id.khata_to_date);


        // Both fields show the calendar's value, today, before any picker is opened; the first
        // request below reads these texts.
        updateLable(fromDateKhata);
        updateLable(toDateKhata);
        fromDateKhata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at whatever date the shared calendar last held, which may be
                // the one chosen in the other field.
                new DatePickerDialog(KhataActivity.this, fromDatePickerKhata, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        toDateKhata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(KhataActivity.this, toDatePickerKhata, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // The progress bar is shown only for this first load; searches from the icon do not show
        // it, though their responses hide it.
        mProgressBar.setVisibility(View.VISIBLE);
        // An empty shop id gives a URL ending in the to date and a trailing slash; this request
        // captures searchCount 0.
        getKhataDetails(fromDateKhata.getText().toString(), toDateKhata.getText().toString(), "");

        // Fetches the buyer's shops independently of the transaction request; both are queued at
        // once and may complete in either order.
        JsonObjectRequest jsonObjectRequestShops = new JsonObjectRequest(Request.Method.POST, userDetails.getDomain() + "/api/buyer-khata-shops/" + userDetails.getUid() + "/", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // "success" is compared as a string, so a literal "true" is required, and a
                    // missing key throws into the catch. The spinner gets an adapter only when
                    // "data" has at least one entry.
                    if (response.getString("success").equals("true") && response.optJSONArray("data") != null && response.getJSONArray("data").length() > 0) {

                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Map<String, String>>>() {
                        }.getType();
                        // Each array entry becomes a string map, so the "title" and "shop_id"
                        // values used by the search come from here.
                        dataList = gson.fromJson(response.getJSONArray("data").toString(), type);

                        // First entry is a placeholder, shop titles follow
                        String[] shopnNameList = new String[dataList.size() + 1];
                        // Index 0 never matches a shop title, so searching with it selected sends
                        // no request and leaves the list cleared. For two shops A and B the array
                        // is ["Select Shop", "A", "B"].
                        shopnNameList[0] = "Select Shop";
                        int i = 1;
                        for (Map<String, String> da : dataList) {
                            shopnNameList[i] = da.get("title");
                            i++;
                        }

                        shopNameListAdapter = new ArrayAdapter<String>(KhataActivity.this, android.R.layout.simple_spinner_item, shopnNameList);
                        shopNameListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        shopNameKhataSpinner.setAdapter(shopNameListAdapter);

                    } else {
                        Toast.makeText(KhataActivity.this, "No record found", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(KhataActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(KhataActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequestShops);

        khataSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null adapter means the shop response succeeded, which also guarantees
                // dataList is set before the loop below reads it.
                if (shopNameListAdapter != null) {
                    String shop_name = shopNameKhataSpinner.getSelectedItem().toString();
                    if (isNetworkAvailable()) {
                        Toast.makeText(KhataActivity.this, "processing ...", Toast.LENGTH_LONG).show();
                        // Rows are cleared before the request because the response handler appends
                        // to this list rather than replacing it; older requests' rows are dropped.
                        mKhataTransactionItemList.clear();
                        khataTransactionAdapter.notifyDataSetChanged();
                        // Incremented before any request is built, so every request from this
                        // click captures the new value. Example: the initial request captures 0;
                        // after one click searchCount is 1, so a late reply to the initial request
                        // fails the check in the response handler and is dropped.
                        searchCount++;

                        // Every shop whose title equals the selection gets its own request; two
                        // shops sharing a title would both be requested, and their rows appended
                        // to the same list under the same count.
                        for (Map<String, String> da : dataList) {
                            if (da.get("title").equals(shop_name)) {
                                getKhataDetails(fromDateKhata.getText().toString(), toDateKhata.getText().toString(), da.get("shop_id"));
                            }
                        }
                    } else {
                        Toast.makeText(KhataActivity.this, "Internet Not Connected, Please Check Your Connection", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Returns false when there is no active network, and true only when one exists and reports
     * itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Writes the shared calendar's current date into the given field as dd-MM-yyyy; Locale.US
     * keeps the digits and pattern from following the device locale.
     */
    private void updateLable(EditText editText) {
        String fromkhataFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(fromkhataFormat, Locale.US);

        editText.setText(sdf.format(calendar.getTime()));

    }

    /**
     * Builds the transaction URL from the uid, the two date texts and the shop id, then queues a
     * request whose handler appends rows and fills the totals. It never clears the list, so a
     * caller replacing results must clear it first.
     */
    private void getKhataDetails(String fromDate, String toDate, String id) {
        String urlKhata = userDetails.getDomain() + "/api/buyer-khata-transaction/" + userDetails.getUid() + "/" + fromDate + "/" + toDate + "/" + id;
        // Snapshot of the search counter at send time, compared when the reply arrives.
        final int search = searchCount;
        // Spaces anywhere in the URL are encoded as %20 before sending; no other characters are
        // escaped.
        JsonObjectRequest jsonObjectRequestKhata = new JsonObjectRequest(Request.Method.POST, urlKhata.replaceAll(" ", "%20"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A stale reply still hides the progress bar, then returns with rows and totals
                // untouched.
                if (search != searchCount) {
                    mProgressBar.setVisibility(View.GONE);
                    return;
                }
                try {
                    if (response.getString("success").equals("true")) {

                        Gson gson = new Gson();
                        // getJSONArray throws if "data" is absent or not an array, so that case
                        // ends in the catch toast rather than at the length check.
                        final JSONArray dataArray = response.getJSONArray("data");
                        // When "data" is empty, the list stays as it was cleared; the totals below
                        // are shown either way.
                        if (dataArray != null && dataArray.length() > 0) {
                            // Each element is mapped by Gson onto KhataTransactionItem by field
                            // names and appended in server order.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataItem = dataArray.getJSONObject(i);
                                KhataTransactionItem item = gson.fromJson(dataItem.toString(), KhataTransactionItem.class);
                                mKhataTransactionItemList.add(item);
                                Log.e(TAG, "onResponse: " + dataArray.length());
                            }
                            // Passes the same list object the adapter already holds; the call
                            // matters for its notifyDataSetChanged.
                            khataTransactionAdapter.setKhataTransactionItemList(mKhataTransactionItemList);
                        }
                        // getJSONObject throws when "total" is missing, so the catch then shows
                        // the error toast after any rows above were already added; the three
                        // totals are shown as the server's strings.
                        if (response.getJSONObject("total") != null) {
                            totalPurchaseKhata.setText(response.getJSONObject("total").getString("purchase"));
                            totalPaymentKhata.setText(response.getJSONObject("total").getString("payment"));
                            totalBalanceKhata.setText(response.getJSONObject("total").getString("balance"));
                        }
                    } else {
                        Toast.makeText(KhataActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(KhataActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                }
                // Reached after both success and caught JSON errors, so the bar is hidden on every
                // non-stale reply that reaches this listener.
                mProgressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error replies are not checked against searchCount, so a failing older request
                // still shows a toast and hides the bar.
                Toast.makeText(KhataActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
                mProgressBar.setVisibility(View.GONE);
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequestKhata);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow acts like the back button, returning to the previous screen.
        this.onBackPressed();
        return true;
    }

    /**
     * Opens HomeActivity as a new activity on top of this one; the View argument gives it the
     * shape of a click handler.
     */
    public void logo(View view) {
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }

    /**
     * Binds the shared row list to rows inflated from khata_transaction_item, one row per list
     * entry.
     */
    private class KhataTransactionAdapter extends RecyclerView.Adapter<KhataTransactionAdapter.KhataTransactionViewHolder> {

        private List<KhataTransactionItem> khataTransactionItemList;
        private Context context;

        /**
         * Keeps the list by reference, which is what lets the activity's clear and add calls show
         * up after notification.
         */
        public KhataTransactionAdapter(List<KhataTransactionItem> khataTransactionItemList, Context context) {
            this.khataTransactionItemList = khataTransactionItemList;
            this.context = context;
        }

        public void setKhataTransactionItemList(List<KhataTransactionItem> khataTransactionItemList) {
            this.khataTransactionItemList = khataTransactionItemList;
            notifyDataSetChanged();
        }

        @Override
        public KhataTransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.khata_transaction_item, parent, false);
            return new KhataTransactionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(KhataTransactionViewHolder holder, int position) {
            KhataTransactionItem item = khataTransactionItemList.get(position);
            holder.date.setText(item.getDate());
            // Code and type are joined into one label, so code "12" with type "P" shows "12/P".
            holder.code.setText(item.getCode() + "/" + item.getType());
            holder.purchase.setText(item.getPurchase());
            holder.payment.setText(item.getPayment());
        }

        @Override
        public int getItemCount() {
            return khataTransactionItemList.size();
        }

        public class KhataTransactionViewHolder extends RecyclerView.ViewHolder {

            TextView date;
            TextView code;
            TextView purchase;
            TextView payment;

            /**
             * Looks up the four text views once per inflated row, so binding does not search the
             * layout again.
             */
            public KhataTransactionViewHolder(View itemView) {
                super(itemView);

                date = (TextView) itemView.findViewById(R.id.khata_transaction_date);
                code = (TextView) itemView.findViewById(R.id.khata_transaction_code);
                purchase = (TextView) itemView.findViewById(R.id.khata_transaction_purchase);
                payment = (TextView) itemView.findViewById(R.id.khata_transaction_payment);
            }
        }
    }
}
