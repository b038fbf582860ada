/*
 * Shows the summary of a single order inside a paged host, fetching the order's details from the
 * server and filling one text view per field. The fragment is built through newInstance, which
 * puts a page number and title into its arguments; onCreate reads them back. onCreateView binds
 * every view, then starts GetOrderWiseDetails with a URL built from the stored domain and user id
 * and the host activity's "order_code" intent extra. The task downloads the JSON on a worker
 * thread and keeps the raw text in jsonStr. On the main thread it parses that text again and
 * writes into the views bound earlier, so those fields must be set before the task is started.
 */
package com.evvenix.android.evvenix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryFragment extends Fragment{

    private static final String TAG = "SummaryFragment";
    private String orderCode;
    /**
     * Filled from the "someInt" argument in onCreate; title is filled from "someTitle" the same
     * way.
     */
    private int page; // Store instance variables
    private TextView orderCodeView,orderStatusView,shopNameView,quantityOrdView,quantitySuppView,orderTimeView,
            delTimeView,pickupView,delBoyNameView,delBoyNoView,specialInstrView,shopRemarksView,totalAmountView,
            delChargeView,payModeView;
    private ProgressBar mProgressBar;
    private String title;
    private SharedPreferencesUserDetails userDetails;

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    // newInstance constructor for creating fragment with arguments
    public static SummaryFragment newInstance(int page, String title) {
        // The values go into the argument Bundle rather than into fields, so they are restored
        // when the system re-creates the fragment through the empty constructor.
        SummaryFragment fragmentFirst = new SummaryFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires the fragment to have been made by newInstance. getArguments() is null
        // otherwise, and this line then throws; the default 0 only covers a missing key.
        page = getArguments().getInt("someInt", 0);
        title = getArguments().getString("someTitle");
    }

    public SummaryFragment() {
        // Required empty public constructor
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary,container,false);

        // This supplies the domain and user id that both request URLs below are built from.
        userDetails = new SharedPreferencesUserDetails(getActivity());

        mProgressBar = (ProgressBar)view.findViewById(R.id.progressBar);

        orderCodeView = (TextView)view.findViewById(R.id.order_code);
        totalAmountView = (TextView) view.findViewById(R.id.total_amount_summary);
        orderStatusView = (TextView) view.findViewById(R.id.order_status);
        shopNameView = (TextView) view.findViewById(R.id.shop_name);
        quantityOrdView = (TextView) view.findViewById(R.id.quantity_ordered);
        quantitySuppView = (TextView) view.findViewById(R.id.quantity_supplied);
        orderTimeView = (TextView) view.findViewById(R.id.order_time);
        delTimeView = (TextView) view.findViewById(R.id.delivery_time);
        pickupView = (TextView) view.findViewById(R.id.pickup);
        delBoyNameView = (TextView) view.findViewById(R.id.delivery_boy_name);
        delBoyNoView = (TextView) view.findViewById(R.id.delivery_boy_no);
        specialInstrView  = (TextView) view.findViewById(R.id.special_instruction);
        shopRemarksView = (TextView) view.findViewById(R.id.shop_remarks);
        delChargeView = (TextView) view.findViewById(R.id.delivery_charge);
        payModeView = (TextView) view.findViewById(R.id.pay_mode);

        String orderCode = this.orderCode;

        // The hosting activity's intent must carry extras. The order code is taken from its
        // "order_code" extra, not from the orderCode field.
        String new_order_code = getActivity().getIntent().getExtras().getString("order_code");
        // A "type" extra of 1 selects the phone-order endpoint, which also ends with "//". Any
        // other value, including a missing key (getInt gives 0), selects the plain endpoint. For
        // example, domain D, uid 7 and code X give D/api/order-details/7/X.
        if(getActivity().getIntent().getExtras().getInt("type")==1){
            new GetOrderWiseDetails().execute(userDetails.getDomain()+"/api/phone-order-details/"+userDetails.getUid()+"/"+new_order_code+"//");
        }else {
            new GetOrderWiseDetails().execute(userDetails.getDomain() + "/api/order-details/" + userDetails.getUid() + "/" + new_order_code);
        }

        return view;
    }

    /**
     * doInBackground only decides success. onPostExecute reads jsonStr, which doInBackground
     * wrote; AsyncTask makes the background result visible to the main thread.
     */
    private class GetOrderWiseDetails extends AsyncTask<String,Void,Boolean> {

        private String jsonStr;

        @Override
        protected Boolean doInBackground(String... strings) {
            /**
             * CALLING SERVER
             */
            HttpHandler httpHandler= new HttpHandler();
            // A null reply is treated as a failed request and leads to false below.
            jsonStr = httpHandler.makeServiceCall(strings[0]);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // getString turns a JSON boolean true into "true", so both a boolean and a
                    // string pass. A missing "success" key throws, is caught, and yields false.
                    if (jsonObj.getString("success").compareTo("true") == 0) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                try {
                    // The text is parsed a second time here because only the Boolean crosses from
                    // the background step.
                    JSONObject jsonObject=new JSONObject(jsonStr);
                    JSONArray order_detail_list_response=jsonObject.getJSONObject("data").getJSONArray("order_details");
                    // Only the first order in the array is shown. An empty array throws
                    // JSONException here, so no view is filled.
                    JSONObject order_detailsObj = order_detail_list_response.getJSONObject(0);

                    // Each getString key is required: a missing one throws and skips every later
                    // setText. The optString reads instead give an empty string for a missing key.
                    String shop_id=order_detailsObj.getString("shop_id");

                    String shop_name=order_detailsObj.getString("shop_name");
                    shopNameView.setText(shop_name);

                    String order_status=order_detailsObj.getString("order_status");
                    orderStatusView.setText(order_status);

                    String order_date=order_detailsObj.getString("order_date");
                    orderTimeView.setText(order_date);

                    String order_id=order_detailsObj.getString("order_id");

                    String order_code=order_detailsObj.getString("order_code");
                    orderCodeView.setText(order_code);

                    String total_amount=order_detailsObj.getString("sub_total");
                    String currency=order_detailsObj.getString("currency");
                    // The currency is prefixed with no separator, so "Rs" and "250" display as
                    // "Rs250".
                    totalAmountView.setText(currency+total_amount);

                    String qty_ordered=order_detailsObj.getString("qty_ordered");
                    quantityOrdView.setText(qty_ordered);

                    String qty_supplied=order_detailsObj.getString("qty_supplied");
                    quantitySuppView.setText(qty_supplied);

                    // optString returns the text "null" for a JSON null. That case is skipped so
                    // the layout's own text stays; a missing key gives "" and clears the view.
                    String delivered_date=order_detailsObj.optString("delivered_date");
                    if(!delivered_date.equals("null"))
                        delTimeView.setText(delivered_date);

                    String pay_mode=order_detailsObj.getString("pay_mode");
                    payModeView.setText(pay_mode);

                    String pickup=order_detailsObj.getString("pickup");
                    pickupView.setText(pickup);

                    String del_boy_name=order_detailsObj.optString("del_boy_name");
                    if(!del_boy_name.equals("null"))
                        delBoyNameView.setText(del_boy_name);

                    String del_boy_contact=order_detailsObj.optString("del_boy_contact");
                    if(!del_boy_contact.equals("null"))
                        delBoyNoView.setText(del_boy_contact);


                    String special_instruction=order_detailsObj.getString("special_instruction");
                    specialInstrView.setText(special_instruction);

                    String shop_remarks=order_detailsObj.getString("shop_remarks");
                    shopRemarksView.setText(shop_remarks);

                    String discount=order_detailsObj.getString("discount");

                    String delivery_charge=order_detailsObj.getString("delivery_charge");
                    delChargeView.setText(delivery_charge);

                    String subtotal=order_detailsObj.getString("sub_total");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "onPostExecute: got boolean value false");
            }
            // This runs after both branches, so the spinner disappears on failure as well as
            // success.
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
