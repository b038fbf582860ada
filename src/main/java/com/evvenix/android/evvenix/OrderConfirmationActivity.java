/*
 * Drives the checkout screen for one order. It takes the order id, shop id and delivery charge
 * from the launching Intent, and the user id and shipping address from the "UserDetails"
 * preferences. It then starts two background requests: one for the order's details and line items,
 * and one for the shop's wallet list. The order reply fills the shop, bank, product and total
 * views and replaces the delivery-type and payment spinners, while the wallet reply is cached in
 * "wallet_list_sharedpref" for the wallet listener to read. The confirm button packs every choice
 * into the path of one GET request, whose reply either opens OrderCompletionActivity or starts the
 * PayUmoney flow; that flow's result arrives in onActivityResult, which reads the delete_product
 * fields set just before a gateway order when the flow does not return OK.
 */
package com.evvenix.android.evvenix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.google.gson.Gson;
import com.payumoney.core.PayUmoneyConfig;
import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;
import com.payumoney.sdkui.ui.utils.ResultModel;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmationActivity extends AppCompatActivity {
    private static final String TAG = "OrderConfirmationActivi";

    /**
     * Charge and total views filled from the order reply; totalPayableView is also rewritten by
     * the delivery-type listener when the user switches between Shop Pickup and Door Delivery.
     */
    private TextView courierChargeView;
    private TextView deliveryChargeView;
    private TextView totalPayableView;
    private String product_current_stock;
    private String shipping_city;
    private String shipping_state;
    private String shipping_country;
    private Gson gson;
    /**
     * Starts as the Intent's "delivery_charge" extra, null when that extra is absent, and is sent
     * as its own path segment on confirm; choosing Shop Pickup at confirm time replaces it with
     * "0.00".
     */
    private String order_confirmation_delivery_charge = null;
    /**
     * Used only to build the shop wallet list URL in onCreate.
     */
    private String order_confirmation_shop_id = null;
    /**
     * Identifies the order in the checkout URL and the completion URL, and, through
     * delete_product_order_id, in the cart-update URL.
     */
    private String order_confirmation_order_id = null;
    /**
     * Read from preferences in onCreate, with an empty string when the key is missing;
     * loggedInUserId is a path segment in every order and cart request.
     */
    private String loggedInUserXtag = null;
    private String loggedInUserId = null;
    private String product_id;
    private String product_name;
    private String product_quantity;
    private String no_of_product;
    private String walletId = "";
    private SharedPreferencesUserDetails userDetails;
    /**
     * Set by the order reply before its success flag is checked. line_items stays null until then,
     * and the confirm handler refuses to send while it is null. Its JSON text becomes the last
     * segment of the completion URL.
     */
    private JSONArray order_details;
    private JSONArray line_items;
    private EditText deliveryDate;
    private EditText timeFrom;
    private EditText timeTo;

    /**
     * Set only on the Payment Gateway path so onActivityResult knows which order and line items to
     * remove from the cart; the first delete task to finish sets both back to null.
     */
    private String delete_product_order_id = null;
    private JSONArray delete_product_id = null;
    /**
     * One dialog reference shared by the order fetch and each confirm request. Every confirm
     * creates a new dialog and overwrites the reference, and finalOrderConfirmation dismisses
     * whichever one it holds at that point.
     */
    private ProgressDialog progressBar_with_spinner;
    /**
     * The shipping fields start from preferences in onCreate and are replaced by the address
     * form's Save; the confirm handler sends these fields, not the preference values.
     */
    private String shipping_lat;
    private String shipping_lng;
    private String shipping_landmark;
    private String shipping_address1;
    private String shipping_address2;
    private String shipping_apartment;
    private String shipping_door_no;
    private String shipping_pin;
    /**
     * total_amt from the order reply, shown as the payable total when Shop Pickup is selected.
     */
    private String totalAmount;
    /**
     * Currency prefix taken from the first order_details object and put in front of every amount
     * shown, with no separator between them.
     */
    private String currency;
    private Button saveButton;
    private Spinner delivery_type;
    private Spinner payment_method;
    /**
     * Built in launchPayUMoneyFlow and handed to the payment SDK; the merchant hash is set on it
     * after building.
     */
    private PayUmoneySdkInitializer.PaymentParam mPaymentParams;
    /**
     * net_amount from the order reply, shown for Door Delivery and sent as the order total segment
     * on confirm. It is null until the reply is handled, which is why the Door Delivery case
     * checks it.
     */
    String orderTotal =null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirmation);
        Log.d(TAG, "onCreate: started");
        userDetails = new SharedPreferencesUserDetails(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns a bar here because setSupportActionBar was just given the
        // toolbar; the Up arrow it enables is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Intent extras are read once here; any that are missing stay null and are used as they
        // are in the later URLs.
        order_confirmation_delivery_charge = getIntent().getStringExtra("delivery_charge");
        Log.e(TAG, "order_confirmation_delivery_charge" + order_confirmation_delivery_charge);
        order_confirmation_shop_id = getIntent().getStringExtra("shop_id");
        order_confirmation_order_id = getIntent().getStringExtra("order_id");

        // LinkMovementMethod is what turns taps on the anchor span built by Html.fromHtml into
        // link opens; without it the link would show but not respond to taps.
        TextView textView = (TextView)findViewById(R.id.t_and_c);
        textView.setClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='https://www.storefront.example/terms-and-conditions'>T&C</a>";
        textView.setText(Html.fromHtml(text));

        courierChargeView = findViewById(R.id.courier_charge);
        deliveryChargeView = findViewById(R.id.delivery_charge);
        totalPayableView = findViewById(R.id.total_payable);

        // Declared final so the Save listener below can capture it; every getString here falls
        // back to an empty string for a missing key.
        final SharedPreferences settings = getSharedPreferences("UserDetails", MODE_PRIVATE);
        loggedInUserXtag = settings.getString("xtag", "").toString();
        loggedInUserId = settings.getString("uid", "").toString();

        //user details from shared preference
        shipping_lat = settings.getString("lat", "");
        shipping_lng = settings.getString("lng", "");
        shipping_door_no = settings.getString("door_no", "");
        shipping_apartment = settings.getString("appartment_name", "");
        shipping_address1 = settings.getString("address1", "");
        shipping_address2 = settings.getString("address2", "");
        shipping_landmark = settings.getString("landmark", "");
        // shipping_locality is declared lower in the class body; a field can be used from any
        // method wherever it is declared in the class.
        shipping_locality = settings.getString("locality", "");
        shipping_city = settings.getString("city", "");
        shipping_pin = settings.getString("pin", "");
        shipping_state = settings.getString("state", "");
        shipping_country = settings.getString("country", "");

        //address edit views
        final TextView doorNoView = findViewById(R.id.door_no);
        final TextView apartmentNoView = findViewById(R.id.apartment_no);
        final TextView address1View = findViewById(R.id.address1);
        final TextView address2View = findViewById(R.id.address2);
        final TextView landmarkView = findViewById(R.id.landmark);
        final TextView localityView = findViewById(R.id.locality);
        final TextView cityView = findViewById(R.id.city);
        final TextView pinView = findViewById(R.id.pin);
        final Spinner stateView = findViewById(R.id.state);
        final Spinner countryView = findViewById(R.id.country);


        delivery_type = (Spinner) findViewById(R.id.delivery_type);
        payment_method =  (Spinner) findViewById(R.id.payment_method);
        Spinner walletSpinner = (Spinner) findViewById(R.id.wallet_spinner);
        // Listeners are attached before any adapter is set, so they are in place for the first
        // selection each adapter reports, including the server-provided lists installed later.
        payment_method.setOnItemSelectedListener(mOnPaymentMethodItemClickListener);
        walletSpinner.setOnItemSelectedListener(mOnWalletItemClickListener);
        delivery_type.setOnItemSelectedListener(mOnDeliveryTypeItemClickListener);



        // del_type and pay_method are the same views as delivery_type and payment_method. These
        // resource lists only show until the order reply replaces both adapters, while call_status
        // keeps its resource list.
        Spinner del_type = (Spinner) findViewById(R.id.delivery_type);
        ArrayAdapter del_typ = new ArrayAdapter(this,R.layout.simple_spinner_dropdown_item,getResources().getStringArray(R.array.spinner_delivery));
        del_typ.setDropDownViewResource(R.layout.simple_spinner_item);
        del_type.setAdapter(del_typ);

        Spinner pay_method = (Spinner) findViewById(R.id.payment_method);
        ArrayAdapter<CharSequence> pay_meth = ArrayAdapter.createFromResource(this,R.array.spinner_payment_method,R.layout.simple_spinner_dropdown_item);
        pay_meth.setDropDownViewResource(R.layout.simple_spinner_item);
        pay_method.setAdapter(pay_meth);

        Spinner call_status = (Spinner) findViewById(R.id.call_status);
        ArrayAdapter<CharSequence> cal_stat = ArrayAdapter.createFromResource(this,R.array.spinner_call,R.layout.simple_spinner_dropdown_item);
        cal_stat.setDropDownViewResource(R.layout.simple_spinner_item);
        call_status.setAdapter(cal_stat);


        // The wallet list is requested outside the connectivity check below; its reply fills the
        // wallet spinner and the wallet cache.
        new getShopWalletList().execute(userDetails.getDomain() + "/api/get-shop-wallet-detail/" + order_confirmation_shop_id);

        //get_cart_product_list
        if(isNetworkAvailable())
        {
            // This dialog is dismissed at the end of addDynamicShopingOrdreConfirmationView, which
            // only runs when the order reply parses and reports success. Making it cancelable lets
            // Back close it, while touches outside are ignored.
            progressBar_with_spinner = new ProgressDialog(OrderConfirmationActivity.this);
            progressBar_with_spinner.setCancelable(true);
            progressBar_with_spinner.setCanceledOnTouchOutside(false);
            progressBar_with_spinner.setMessage("Processing ...");
            progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar_with_spinner.show();

            //set Loading... in shop items html code
            ((TextView) findViewById(R.id.order_details)).setText("Loading Order details...");
            ((TextView) findViewById(R.id.checkput_order_confirmation_shop_pane)).setText("Loading Shop Title...");
            ((TextView) findViewById(R.id.delivery_address_details)).setText("Loading Shop Details...");
            // The request path is the domain, /api/order-checkout/, the user id and the order id;
            // the reply is handled in getShopingCartBeforeOrderConfirmationList.onPostExecute.
            new getShopingCartBeforeOrderConfirmationList().execute(userDetails.getDomain() + "/api/order-checkout/" + loggedInUserId + "/" + order_confirmation_order_id);
        }

        else
        {
            // Without a network the loading texts are not set and line_items stays null, so a
            // later confirm shows Transaction Failed.
            Toast.makeText(this,"Internet Not Connected, Please Check Your Connection", Toast.LENGTH_SHORT).show();
        }


        deliveryDate = findViewById(R.id.delivery_date);
        // myCalendar and the picker listeners are field initializers, so they exist before
        // onCreate runs. This call shows the current date in dd-MM-yyyy before the user picks one.
        updateLabel();

        // pick the delivery date
        deliveryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the date myCalendar last held, so reopening it shows the
                // previous pick rather than today.
                new DatePickerDialog(OrderConfirmationActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        timeFrom = findViewById(R.id.from_time);
        timeFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both time pickers read and write the same myCalendar, so the To picker opens at
                // whatever time the From picker last set; for example, choosing 10:30 in From
                // makes To open at 10:30. The false argument selects a 12-hour clock.
                new TimePickerDialog(OrderConfirmationActivity.this, time1, myCalendar
                        .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE),false).show();
            }
        });

        timeTo = findViewById(R.id.to_time);
        timeTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(OrderConfirmationActivity.this, time2, myCalendar
                        .get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE),false).show();
            }
        });


        ImageView editImage = (ImageView) findViewById(R.id.address_edit);
        final RelativeLayout beforeEditView = findViewById(R.id.before_edit);
        final LinearLayout editView = findViewById(R.id.edit);

        // Opening the form swaps the summary panel for the edit panel and fills it from the
        // current shipping fields, so earlier Save edits reappear instead of the stored preference
        // values.
        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                beforeEditView.setVisibility(View.GONE);
                editView.setVisibility(View.VISIBLE);
                doorNoView.setText(shipping_door_no);
                apartmentNoView.setText(shipping_apartment);
                address1View.setText(shipping_address1);
                address2View.setText(shipping_address2);
                landmarkView.setText(shipping_landmark);
                localityView.setText(shipping_locality);
                cityView.setText(shipping_city);
                pinView.setText(shipping_pin);
                // getIndex falls back to position 0 when no spinner item matches, so an empty or
                // unknown stored state or country selects the first entry.
                stateView.setSelection(getIndex(stateView, shipping_state));
                countryView.setSelection(getIndex(countryView, shipping_country));
            }
        });

        Button save = (Button) findViewById(R.id.save_button);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save writes the typed values into the shipping fields that confirm sends; the
                // summary text in delivery_address_details is not rebuilt here and still shows the
                // address built from preferences.
                beforeEditView.setVisibility(View.VISIBLE);
                editView.setVisibility(View.GONE);
                shipping_door_no = doorNoView.getText().toString();
                shipping_apartment = apartmentNoView.getText().toString();
                shipping_address1 = address1View.getText().toString();
                shipping_address2 = address2View.getText().toString();
                shipping_landmark = landmarkView.getText().toString();
                shipping_locality = localityView.getText().toString();
                shipping_city = cityView.getText().toString();
                shipping_state = stateView.getSelectedItem().toString();
                shipping_country = countryView.getSelectedItem().toString();
                shipping_pin = pinView.getText().toString();

                settings.edit();
            }
        });


        Button cancel = (Button) findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only swaps the panels back; typed text is discarded and the shipping
                // fields keep their values.
                beforeEditView.setVisibility(View.VISIBLE);
                editView.setVisibility(View.GONE);
            }
        });


        ImageView launchWalletImage =(ImageView)findViewById(R.id.launchImageForWallet);
        // mobile_no holds the selected wallet's number, filled by the wallet listener; both click
        // handlers below capture it as an effectively final local.
        TextView mobileNo = findViewById(R.id.mobile_no);
        launchWalletImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Lauch Image is clicked");
                Spinner walletSpinner = findViewById(R.id.wallet_spinner);
                String walletSpinnerText = walletSpinner.getSelectedItem().toString();
                TextView packageName = findViewById(R.id.package_name);
                String packageName_text = packageName.getText().toString();
                // The dialog opens only when a wallet number is shown; choosing "Select wallet"
                // clears that text, so taps then do nothing.
                if (!mobileNo.getText().toString().isEmpty() ) {

                    alertDialog( OrderConfirmationActivity.this,walletSpinnerText,packageName_text);

                }
            }
        });

        // Tapping the number itself does the same as tapping the launch icon.
        mobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Lauch wallet from mobile clicked");
                Spinner walletSpinner = findViewById(R.id.wallet_spinner);
                String walletSpinnerText = walletSpinner.getSelectedItem().toString();
                TextView packageName = findViewById(R.id.package_name);
                String packageName_text = packageName.getText().toString();
                if (!mobileNo.getText().toString().isEmpty() ) {

                    alertDialog( OrderConfirmationActivity.this,walletSpinnerText,packageName_text);

                }
            }
        });


        //final order confirmation
        Button confirmOrder = (Button) findViewById(R.id.order_confirm);

        confirmOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All inputs are read at click time, so the values sent are the ones on screen at
                // the moment of the tap.
                Spinner call_status = findViewById(R.id.call_status);
                EditText delivery_date = findViewById(R.id.delivery_date);
                EditText from_time = findViewById(R.id.from_time);
                EditText to_time = findViewById(R.id.to_time);
                EditText special_instruction = findViewById(R.id.special_instruction);
                TextView terms_condition = findViewById(R.id.t_and_c);
                CheckBox terms_conditions_status = findViewById(R.id.terms_condition);
                EditText wTransIdView = findViewById(R.id.w_transaction_id);
                EditText bTransIdView = findViewById(R.id.b_transaction_id);
                TextView total_payable = findViewById(R.id.total_payable);
                total_payable.getText().toString();
                terms_condition.getText().toString();
                String delivery_type_value = delivery_type.getSelectedItem().toString();
                //shop pickup has no delivery charge
                if (delivery_type_value.equalsIgnoreCase("Shop Pickup")) {
                    // The Shop Pickup value is stored in the field itself, replacing the Intent
                    // value; Door Delivery and Courier only log and send whatever the field holds.
                    order_confirmation_delivery_charge = "0.00";
                } else if (delivery_type_value.equalsIgnoreCase("Door Delivery")) {
                    Log.d(TAG, "onClick: delivery_type_value: Door Delivery");
                } else if (delivery_type_value.equalsIgnoreCase("Courier")) {
                    Log.d(TAG, "onClick: delivery_type_value: Courier");
                }

                //cheak call_status
                String call_status_value ;
                // This is an exact, case-sensitive match: only "Call before coming" sends "Yes",
                // and every other item sends "No".
                if (call_status.getSelectedItem().toString().equals("Call before coming")) {
                    call_status_value = "Yes";
                } else {
                    call_status_value = "No";
                }
                final String payment_method_value;
                payment_method_value = payment_method.getSelectedItem().toString();
                String special_instruction_value = null;
                try {
                    // URLEncoder uses form encoding, so spaces become "+" here; for example, "ring
                    // bell" is sent as "ring+bell". The address parts go through Uri.encode and
                    // get %20 instead. If the encoding call threw, the value would stay null and
                    // be sent as the text null.
                    special_instruction_value = URLEncoder.encode(special_instruction.getText().toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.d(TAG, "onClick: UnsupportedEncodingException");
                }
                // Date and times are sent in the formats the update methods write, dd-MM-yyyy and
                // hh:mm a; the space before AM or PM becomes %20 only when finalOrderConfirmation
                // rewrites spaces.
                String delivery_date_value = delivery_date.getText().toString();
                String from_time_value = from_time.getText().toString();
                String to_time_value = to_time.getText().toString();
                // Wallet takes the id from the wallet panel's field, and Cheque and Bank Transfer
                // take it from the bank panel's field; any other method sends an empty id.
                String transId = "";
                if (payment_method_value.equals("Wallet")){
                    transId = wTransIdView.getText().toString();
                }else if (payment_method_value.equals("Cheque") || payment_method_value.equals("Bank Transfer") ){
                    transId = bTransIdView.getText().toString();
                }



                String url = "";
                // Nothing is sent unless the terms box is checked.
                if (terms_conditions_status.isChecked()) {
                    Log.d(TAG, " : Button clicked - undeer T&C");
                    // Without the loaded order details there are no line items to send.
                    if (line_items == null) {
                        Toast.makeText(getApplicationContext(), "Transaction Failed", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Each typed address part and the transaction id is encoded as one path segment.
                    String URLPatameter = userDetails.getDomain() + "/api/order-completion/" + loggedInUserId + "/" + order_confirmation_order_id + "/" + delivery_type_value + "/" + call_status_value + "/" + payment_method_value.replace("/","-") + "/" + special_instruction_value + "/" + delivery_date_value + "/" + from_time_value + "/" + to_time_value + "/" + order_confirmation_delivery_charge + "/" + shipping_lat + "/" + shipping_lng + "/" + Uri.encode(shipping_country) + "/" + Uri.encode(shipping_state) + "/" + Uri.encode(shipping_city) + "/" + Uri.encode(shipping_pin) + "/" + Uri.encode(shipping_locality) + "/" + Uri.encode(shipping_landmark) + "/" + Uri.encode(shipping_address1) + "/" + Uri.encode(shipping_address2) + "/" + Uri.encode(shipping_apartment) + "/" + Uri.encode(shipping_door_no) +"/" + Uri.encode(transId) + "/" + walletId + "/"+ orderTotal + "/" + line_items.toString();
                    // In the payment method, "/" is replaced by "-", so "Credit/Debit Card" is
                    // sent as the single segment "Credit-Debit Card". Delivery type, date, times
                    // and the line items JSON are appended unencoded, apart from the later space
                    // rewrite.
                    Log.d(TAG, "url : " + URLPatameter);

                    // These three methods require a transaction id; with an empty id only a toast
                    // is shown and no request starts.
                    if (payment_method_value.equals("Cheque") || payment_method_value.equals("Bank Transfer") || payment_method_value.equals("Wallet")) {
                        if (transId.isEmpty()){
                            Toast.makeText(OrderConfirmationActivity.this, "Transaction Id is required", Toast.LENGTH_SHORT).show();
                        } else {
                            progressBar_with_spinner = new ProgressDialog(OrderConfirmationActivity.this);
                            progressBar_with_spinner.setCancelable(true);
                            progressBar_with_spinner.setCanceledOnTouchOutside(false);
                            progressBar_with_spinner.setMessage("Processing...");
                            progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressBar_with_spinner.show();

                            url = URLPatameter;
                            new finalOrderConfirmation().execute(url);
                            Log.d(TAG, "URLParameter:" + URLPatameter);
                        }
                    }else if (payment_method_value.equals("Payment Gateway")){

                        progressBar_with_spinner = new ProgressDialog(OrderConfirmationActivity.this);
                        progressBar_with_spinner.setCancelable(true);
                        progressBar_with_spinner.setCanceledOnTouchOutside(false);
                        progressBar_with_spinner.setMessage("Processing...");
                        progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressBar_with_spinner.show();
                        // Recorded before the request so that, if the payment screen later returns
                        // without an OK result, onActivityResult can remove these line items from
                        // this order's cart.
                        delete_product_order_id = order_confirmation_order_id;
                        delete_product_id = line_items;
                        url = URLPatameter;
                        new finalOrderConfirmation().execute(url);

                    } else {

                        // Methods other than the three id-based ones and Payment Gateway, such as
                        // Cash, are sent with an empty transaction id and need no extra input.
                        progressBar_with_spinner = new ProgressDialog(OrderConfirmationActivity.this);
                        progressBar_with_spinner.setCancelable(true);
                        progressBar_with_spinner.setCanceledOnTouchOutside(false);
                        progressBar_with_spinner.setMessage("Processing...");
                        progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressBar_with_spinner.show();

                        url = URLPatameter;
                        new finalOrderConfirmation().execute(url);
                        Log.d(TAG, "URLParameter:" + URLPatameter);
                    }




                }


                else {
                    Log.d(TAG, "length of line_item_arry : " + line_items);
                    // An unchecked box only shows a prompt; no request is made.
                    Toast.makeText(OrderConfirmationActivity.this, "Please select Check Box", Toast.LENGTH_LONG).show();

                }
            }
        });
    }

    /**
     * getLaunchIntentForPackage returns null when no installed package by that name has a launcher
     * entry; in that case a not-found toast appears and nothing is started.
     */
    private void launchWalletApp(String walletName,String packageName) {
        String appPackageName =packageName;

        PackageManager pm = getPackageManager();
        Intent appstart = pm.getLaunchIntentForPackage(appPackageName);
        if (appstart != null) {
            startActivity(appstart);
        } else {
            Toast.makeText(this,walletName +" app not found on your device",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a confirmation dialog for the chosen wallet. The number and logo URL come from the
     * activity's wallet views, which the wallet listener fills, not from the cache.
     */
    private void alertDialog(final Context context, final String walletName,final String packageName) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.wallet_dailog_popup);
        TextView mobile_no = findViewById(R.id.mobile_no);
        // Captured once when the dialog opens, so the Yes button copies the number shown at that
        // moment.
        final String mobile_no_val = mobile_no.getText().toString();

        ImageView walletimage = (ImageView)dialog.findViewById(R.id.wallet_dialog_wallet_image);
        TextView wallet_title = (TextView)dialog.findViewById(R.id.wallet_dialog_title_name);
        WebView wallet_text=(WebView)dialog.findViewById(R.id.wallet_dialog_body_text);
        Button no=(Button)dialog.findViewById(R.id.wallet_dialog_no);
        Button yes=(Button)dialog.findViewById(R.id.wallet_dialog_yes);
        TextView walletlogourl = (TextView)findViewById(R.id.wallet_logo_url);
        String url = walletlogourl.getText().toString();


        // WebView.loadData renders the prompt as HTML so the wallet name and number can be styled;
        // both are inserted into the markup as plain strings.
        wallet_text.loadData("<p style='text-align:justify;font-size:20px;'>Do you want to launch the  <b><u><font color=#990660>" + walletName + "</font></b></u> app. You can paste Seller Account Id <b><u><font color=#990660>" +  mobile_no_val + "</font></b></u> to make the payment.</p>", "text/html; charset=utf-8", "utf-8");
        // Spaces in the logo URL are rewritten to %20 before Picasso loads it into the dialog's
        // image.
        Picasso.with(OrderConfirmationActivity.this).load(url.replaceAll(" ", "%20")).into(walletimage);
        wallet_title.setText(walletName);

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number goes to the clipboard before the wallet app starts, so it can be
                // pasted there; the dialog closes whether or not the launch found the app.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("mobile",mobile_no_val);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(OrderConfirmationActivity.this,"You can paste Seller Account Id " + mobile_no_val + " to make the payment.", Toast.LENGTH_LONG).show();

                Log.d(TAG, "launching Paytm" + walletName);
                launchWalletApp(walletName,packageName);
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Linear, case-insensitive search of the spinner's items that returns the first matching
     * position, or 0 when nothing matches or there are no items. For items "A", "B" and myString
     * "b", the loop stops at i = 1 and returns 1.
     */
    private int getIndex(Spinner spinner, String myString)
    {
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }


    // dynamic view
    public void addDynamicShopingOrdreConfirmationView(JSONArray order_details, JSONArray product_line_item) {

        Log.d(TAG, "order_details " + order_details);
        Log.d(TAG, "product_line_item" + product_line_item);
        final SharedPreferences settings = getSharedPreferences("UserDetails", MODE_PRIVATE);
        settings.getString("xtag", "");

        String door_no = settings.getString("door_no", "");
        // Each optional part carries its own separator only when it is non-empty: a door_no of
        // "12" becomes "12,", while an empty one adds nothing. address1, landmark and the later
        // parts always get ", " from the join below.
        if (!door_no.isEmpty() && door_no!= null)
        door_no = door_no+",";

        String appartment_name = settings.getString("appartment_name", "");
        if (!appartment_name.isEmpty() && appartment_name != null)
        appartment_name = appartment_name + ", ";

        String address1 = settings.getString("address1", "");
        String address2 = settings.getString("address2", "");
        if (!address2.isEmpty() && address2!= null)
        address2 = address2 + ", ";

        String landmark = settings.getString("landmark", "");
        String locality = settings.getString("locality", "");
        String city = settings.getString("city", "");
        String pin = settings.getString("pin", "");
        String state = settings.getString("state", "");
        String country = settings.getString("country", "");


        try {
            int no_of_hide_items = 0;
            int no_non_hide_items = 0;
            // Only index 0 of order_details is read; an empty array throws JSONException, so none
            // of the views after this point are set.
            currency = order_details.getJSONObject(0).getString("currency");
            TextView shop_title = (TextView) findViewById(R.id.checkput_order_confirmation_shop_pane);
            shop_title.setText(order_details.getJSONObject(0).get("shop_name").toString());

            gson = new Gson();
            // Gson turns the JSON array text into a String array for the new adapter. The delivery
            // and payment listeners then act on these server lists, matching entries by exact
            // text.
            JSONArray jDelTpye = order_details.getJSONObject(0).getJSONArray("delivery_type");
            String [] deliveryType = gson.fromJson(jDelTpye.toString(), String[].class);
            ArrayAdapter<String> delTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, deliveryType);
            delTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            delivery_type.setAdapter(delTypeAdapter);

            String [] payType = gson.fromJson(order_details.getJSONObject(0).getJSONArray("pay_type").toString(), String[].class);
            ArrayAdapter<String> payTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, payType);
            payTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            payment_method.setAdapter(payTypeAdapter);

            //get bank detail
            TextView bankNameAddr = findViewById(R.id.bank_name);
            // Only the first bank detail entry is shown. If shop_bank_detail is missing or empty,
            // the exception skips the address summary, the product rows and the totals.
            JSONObject jshop_bank_detail = order_details.getJSONObject(0).getJSONArray("shop_bank_detail").getJSONObject(0);
            bankNameAddr.setText(jshop_bank_detail.getString("bank_name")+ ", " + jshop_bank_detail.getString("branch"));

            TextView accountName = findViewById(R.id.acc_name);
            accountName.setText(jshop_bank_detail.getString("account_name"));

            TextView accountNo = findViewById(R.id.acc_no);
            accountNo.setText(jshop_bank_detail.getString("account_no"));

            TextView ifsc = findViewById(R.id.ifsc);
            ifsc.setText(jshop_bank_detail.getString("ifsc"));

            TextView mmid = findViewById(R.id.mmid);
            mmid.setText(jshop_bank_detail.getString("mmid"));

            TextView beneficiaryMobileNo = findViewById(R.id.beneficiary_mob_no);
            beneficiaryMobileNo.setText(jshop_bank_detail.getString("mobile_number"));

            ImageView bankQRcode = findViewById(R.id.bank_qr_code);
            // ImageLoadTask receives the qr_code string and the image view it should fill.
            new ImageLoadTask(jshop_bank_detail.getString("qr_code"),bankQRcode).execute();

            TextView delivery_address_details = (TextView) findViewById(R.id.delivery_address_details);
            // For example, door_no "12", an empty apartment, address1 "Main St", an empty
            // address2, landmark "Park" and locality "North" give "12,Main St, Park, North, "
            // followed by city, state, pin and country.
            delivery_address_details.setText(door_no+appartment_name+address1+", " +address2+landmark+", "+locality
                                    +", "+city+", "+state+", "+pin+", "+country);



            LinearLayout product_layout = findViewById(R.id.checkput_order_confirmation_product_pane);

            // A hide_price of "1", in any case, counts an item as price-hidden, and every other
            // value counts as shown. Each item still gets a row with its unit amount, quantity and
            // line total.
            for (int i = 0; i < product_line_item.length(); i++) {
                if ((product_line_item.getJSONObject(i).getString("hide_price")).equalsIgnoreCase("1")) {
                    no_of_hide_items++;

                } else {
                    no_non_hide_items++;
                }

                LinearLayout productVerLayout = new LinearLayout(this);
                productVerLayout.setBackground(getDrawable(R.drawable.bottom_border));
                productVerLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams productVerLayout_layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                productVerLayout.setLayoutParams(productVerLayout_layout);

                LinearLayout productHorLayout = new LinearLayout(this);
                productHorLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams productHorLayout_layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                productHorLayout.setLayoutParams(productHorLayout_layout);

                String qty = product_line_item.getJSONObject(i).getString("qty");
                String price = product_line_item.getJSONObject(i).getString("line_item_amt");
                String total_amount = product_line_item.getJSONObject(i).getString("line_item_total");
                TextView productTitle = new TextView(this);
                LinearLayout.LayoutParams productTitle_layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                productTitle.setText(product_line_item.getJSONObject(i).getString("product_name"));
                productTitle.setLayoutParams(productTitle_layout);
                productTitle.setTypeface(productTitle.getTypeface(), Typeface.BOLD);
                productVerLayout.addView(productTitle);

                TextView productQty = new TextView(this);
                LinearLayout.LayoutParams productQty_layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Row text is the currency, the unit amount, " x " and the quantity. For example,
                // currency "$", line_item_amt "20.00" and qty "3" show "$20.00 x 3", with
                // line_item_total on the right.
                productQty.setText(currency + price + " x " + qty);
                productQty.setLayoutParams(productQty_layout);
                productHorLayout.addView(productQty);

                TextView productAmount = new TextView(this);
                LinearLayout.LayoutParams productAmount_layout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Width 0 with weight 1 lets the total take all the space left after the quantity
                // text, so END gravity pushes it to the right edge.
                productAmount_layout.width = 0;
                productAmount_layout.weight = 1.0f;
                productAmount.setGravity(Gravity.END);
                productAmount.setText(currency + total_amount);
                productAmount.setLayoutParams(productAmount_layout);
                productHorLayout.addView(productAmount);

                productVerLayout.addView(productHorLayout);
                product_layout.addView(productVerLayout);

            }
            // There are three cases. Some items hidden and some not leaves the payment list as
            // sent; all items hidden swaps it for a two-entry list; no items hidden also leaves it
            // as sent. With zero line items, 0 equals the length, so the two-entry list is used.
            if (no_of_hide_items > 0 && no_of_hide_items < product_line_item.length()) {
                Log.d(TAG, "Hide items : " + no_of_hide_items + " Non Hide items : " + no_non_hide_items);
            } else if (no_of_hide_items == product_line_item.length()) {
                // every item hides its price, so only a price request can be made
                Log.d(TAG, "Hide items : " + no_of_hide_items + " Non Hide items : " + no_non_hide_items);
                // The list offers only a placeholder and "Request For Price"; the payment listener
                // has no case for either, so it leaves the payment panels as they are.
                ArrayList<String> p_mode_for_hide_price_itms = new ArrayList<String>();
                p_mode_for_hide_price_itms.add("Select Payment Mode");
                p_mode_for_hide_price_itms.add("Request For Price");
                ArrayAdapter<String> payTypeAdapter_hd_prc = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, p_mode_for_hide_price_itms);
                payTypeAdapter_hd_prc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                payment_method.setAdapter(payTypeAdapter_hd_prc);


                Log.d(TAG, "Hide items : " + no_of_hide_items + " Non Hide items : " + no_non_hide_items);
            } else {
                Log.d(TAG, "Hide items : " + no_of_hide_items + " Non Hide items : " + no_non_hide_items);
            }

            // total_amt feeds the Shop Pickup total, and net_amount feeds the Door Delivery total
            // and the order total that is sent; the discount is read only for the log.
            totalAmount =order_details.getJSONObject(0).getString("total_amt");
            order_details.getJSONObject(0).getString("discount");
            Log.e(TAG, "discpount" + order_details.getJSONObject(0).getString("discount"));

            deliveryChargeView.setText(currency+order_details.getJSONObject(0).getString("delivery_charge"));
            totalPayableView.setText(currency + order_details.getJSONObject(0).getString("net_amount"));
            orderTotal =order_details.getJSONObject(0).getString("net_amount");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "addDynamicShopingOrdreConfirmationView: JSONException " + e.getMessage());
        }
        // Reached both after success and after a JSONException, so the dialog shown in onCreate
        // closes either way.
        progressBar_with_spinner.dismiss();
    }

    /**
     * Downloads the checkout reply on a background thread and keeps the raw text in jsonString.
     * doInBackground returns false on every path, so onPostExecute decides by whether jsonString
     * was set.
     */
    public class getShopingCartBeforeOrderConfirmationList extends AsyncTask<String, Void, Boolean> {
        String  jsonString;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                jsonString = stringBuilder.toString().trim();
                // After the body is read, the background thread waits two seconds before
                // onPostExecute can run.
                Thread.sleep(2000);

            } catch (MalformedURLException e) {
                Log.d(TAG, "doInBackground: MalformedURLException " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "doInBackground: IOException " + e.getMessage());
                e.printStackTrace();

            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(TAG, "doInBackground: InterruptedException " + e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            TextView order_details_textView = (TextView) findViewById(R.id.order_details);
            if (jsonString != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(jsonString);
                    String responseStatus = jsonRootObject.getString("success");
                    JSONObject getDataList = jsonRootObject.getJSONObject("data");
                    // order_details and line_items are stored before the success flag is compared,
                    // so they are kept even when success is not "true"; the views are filled only
                    // when it is.
                    order_details = getDataList.getJSONArray("order_details");
                    line_items = getDataList.getJSONArray("line_items");

                    if ("true".equals(responseStatus)) {
                        addDynamicShopingOrdreConfirmationView(order_details, line_items);
                        order_details_textView.setText("Order details");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "doInBackground: JSONException " + e.getMessage());
                }

            }
        }
    }

    /**
     * True only when a default network exists and reports itself connected; a network that is
     * still connecting, or no network at all, counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sends the assembled completion URL and handles the reply on the UI thread. As in the order
     * fetch, the return value is unused, and a null jsonString marks failure.
     */
    public class finalOrderConfirmation extends AsyncTask<String, Void, Boolean> {
        String jsonString;

        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection httpURLConnection = null;
            try {
                // Only spaces are rewritten, to %20, before the URL is built; other characters in
                // the path are passed as given.
                URL url = new URL(params[0].replaceAll(" ", "%20"));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                jsonString = stringBuilder.toString().trim();
                Log.d(TAG, "doInBackground: jsonString " + jsonString);

            } catch (MalformedURLException e) {
                Log.d(TAG, "doInBackground: MalformedURLException " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "doInBackground: IOException " + e.getMessage());
                e.printStackTrace();

            } finally {
                // disconnect in finally also covers the exception paths; after a successful read
                // this is a second call on the same connection.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (jsonString != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(jsonString);
                    String responseStatus = jsonRootObject.getString("success");
                    JSONObject getDataList = jsonRootObject.getJSONObject("data");
                    Log.d(TAG, "succees data" + jsonRootObject);
                    Log.d(TAG, "succees " + responseStatus);
                    Log.d(TAG, "data " + getDataList);
                    // The dialog is dismissed once success and data are both present, before the
                    // success value is compared.
                    progressBar_with_spinner.dismiss();

                    if ("true".equals(responseStatus)) {

                        // A payment_gateway_data object selects the PayUmoney flow. Otherwise the
                        // order is complete, and its code, id and message go to
                        // OrderCompletionActivity, with finish removing checkout from the back
                        // stack. A success value other than "true" only closes the dialog.
                        if (getDataList.has("payment_gateway_data")){
                            JSONObject payment_gateway_data = getDataList.getJSONObject("payment_gateway_data");
                            Log.e(TAG, "payment gateway data: "   + payment_gateway_data );

                            launchPayUMoneyFlow(payment_gateway_data);
                        } else {

                            Intent postOrderConfirmation = new Intent(getApplicationContext(), OrderCompletionActivity.class);
                            postOrderConfirmation.putExtra("order_code", getDataList.getString("order_code"));
                            postOrderConfirmation.putExtra("order_id", getDataList.getString("order_id"));
                            postOrderConfirmation.putExtra("msg", getDataList.getString("msg"));
                            startActivity(postOrderConfirmation);
                            finish();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "doInBackground: JSONException " + e.getMessage());
                }

            } else {
                // A network or HTTP error leaves jsonString null: the order was not placed.
                progressBar_with_spinner.dismiss();
                Toast.makeText(getApplicationContext(), "Transaction Failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * One calendar shared by the date picker and both time pickers. It starts at the moment of
     * construction, and each picker's change carries into the next picker's starting value.
     */
    private Calendar myCalendar = Calendar.getInstance();

    /**
     * Date picker months are zero-based like Calendar.MONTH, so the values are copied as given
     * before the label is redrawn.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }

    };


    /**
     * The From listener sets hour and minute on the shared calendar, then redraws only the From
     * field.
     */
    TimePickerDialog.OnTimeSetListener time1 = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour,
                              int minute) {
            myCalendar.set(Calendar.HOUR_OF_DAY, hour);
            myCalendar.set(Calendar.MINUTE, minute);
            updateTimeLabel1();

        }

    };

    /**
     * The To listener works like the From one but redraws the To field; neither listener changes
     * the other field's text.
     */
    TimePickerDialog.OnTimeSetListener time2 = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour,
                              int minute) {
            myCalendar.set(Calendar.HOUR_OF_DAY, hour);
            myCalendar.set(Calendar.MINUTE, minute);
            updateTimeLabel2();


        }

    };

    private String shipping_locality;


    /**
     * Locale.US keeps digits and formatting fixed whatever the device language is; the field shows
     * day, month and year as dd-MM-yyyy.
     */
    private void updateLabel() {
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        deliveryDate.setText(sdf.format(myCalendar.getTime()));

    }

    /**
     * hh:mm a is a 12-hour clock with an AM/PM marker, so 14:05 shows as "02:05 PM".
     */
    private void updateTimeLabel1() {
        String myFormat = "hh:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        timeFrom.setText(sdf.format(myCalendar.getTime()));

    }

    private void updateTimeLabel2() {
        String myFormat = "hh:mm a";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        timeTo.setText(sdf.format(myCalendar.getTime()));

    }

    /**
     * Shows the panel that matches the delivery type, by exact text. Shop Pickup shows total_amt
     * as the payable total, Door Delivery shows net_amount once it is loaded, and Courier and Demo
     * Request leave the total text unchanged. Any other text, such as an unlisted type sent by the
     * server, falls to default and changes nothing.
     */
    private AdapterView.OnItemSelectedListener mOnDeliveryTypeItemClickListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String DeliveryType = parent.getItemAtPosition(position).toString();
            Log.d(TAG, "onItemSelected: " + DeliveryType);
            LinearLayout deliveryLayout = (LinearLayout) findViewById(R.id.delivery_charge_layout);
            LinearLayout courierLayout = (LinearLayout) findViewById(R.id.courier_charge_layout);
            TextView demoMsg = (TextView) findViewById(R.id.demo);

            switch (DeliveryType) {
                case "Shop Pickup":
                    demoMsg.setVisibility(View.GONE);
                    deliveryLayout.setVisibility(View.GONE);
                    courierLayout.setVisibility(View.GONE);
                    totalPayableView.setText(currency + totalAmount);
                    break;
                case "Door Delivery":
                    demoMsg.setVisibility(View.GONE);
                    courierLayout.setVisibility(View.GONE);
                    deliveryLayout.setVisibility(View.VISIBLE);
                    if (orderTotal != null) {
                        totalPayableView.setText(currency + orderTotal);
                    }
                    break;
                case "Courier":
                    demoMsg.setVisibility(View.GONE);
                    deliveryLayout.setVisibility(View.GONE);
                    courierLayout.setVisibility(View.VISIBLE);
                    break;
                case "Demo Request":
                    deliveryLayout.setVisibility(View.GONE);
                    courierLayout.setVisibility(View.GONE);
                    demoMsg.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;

            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };


    /**
     * Shows the bank details panel for Bank Transfer and Cheque, the wallet panel for Wallet, and
     * hides both for the other named methods. Unlisted text, such as Payment Gateway or Request
     * For Price, leaves both panels as they were.
     */
    private AdapterView.OnItemSelectedListener mOnPaymentMethodItemClickListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String paymentMode = parent.getItemAtPosition(position).toString();
            Log.d(TAG, "onItemClick: " + paymentMode);
            LinearLayout paymentMethodDetails = (LinearLayout) findViewById(R.id.payment_method_detail);
            LinearLayout walletView = (LinearLayout) findViewById(R.id.wallet_view);

            switch (paymentMode) {
                case "Cash":
                    paymentMethodDetails.setVisibility(View.GONE);
                    walletView.setVisibility(View.GONE);
                    break;
                case "Bank Transfer":
                    walletView.setVisibility(View.GONE);
                    paymentMethodDetails.setVisibility(View.VISIBLE);
                    break;
                case "Cheque":
                    walletView.setVisibility(View.GONE);
                    paymentMethodDetails.setVisibility(View.VISIBLE);
                    break;
                case "Cash on Delivery":
                    paymentMethodDetails.setVisibility(View.GONE);
                    walletView.setVisibility(View.GONE);
                    break;
                case "Credit/Debit Card":
                    paymentMethodDetails.setVisibility(View.GONE);
                    walletView.setVisibility(View.GONE);
                    break;
                case "Wallet":
                    paymentMethodDetails.setVisibility(View.GONE);
                    walletView.setVisibility(View.VISIBLE);
                    break;
                case "Debit/Credit Card on Delivery":
                    paymentMethodDetails.setVisibility(View.GONE);
                    walletView.setVisibility(View.GONE);
                    break;
                case "Khata (On Account)":
                    paymentMethodDetails.setVisibility(View.GONE);
                    walletView.setVisibility(View.GONE);
                    break;
                case "Demo Only":
                    paymentMethodDetails.setVisibility(View.GONE);
                    walletView.setVisibility(View.GONE);
                    break;
                default:
                    break;

            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Looks up the selected wallet in the cache written by getShopWalletList, comparing names
     * case-insensitively over indices 0 to len - 1. "Select wallet" clears the icon, number and
     * package. Any other match shows the launch icon and copies that wallet's number, package name
     * and logo URL into the views that the click handlers and the dialog read.
     */
    private AdapterView.OnItemSelectedListener mOnWalletItemClickListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String wallet = parent.getItemAtPosition(position).toString();
            Log.d(TAG, "onItemSelected: wallet " + wallet);
            ImageView launchImageForWallet = (ImageView)findViewById(R.id.launchImageForWallet);
            LinearLayout layout = (LinearLayout)findViewById(R.id.wallet_details);
            SharedPreferences getwallet = getSharedPreferences("wallet_list_sharedpref",MODE_PRIVATE);
            // len is zero when no wallet list has been cached; then nothing matches and the views
            // keep their text.
            int len = getwallet.getInt("len", 0);

            TextView mobileNo = findViewById(R.id.mobile_no);
            TextView packagename = findViewById(R.id.package_name);
            TextView walletlogourl = findViewById(R.id.wallet_logo_url);
            for (int i=0; i<len; i++){
                if (wallet.equalsIgnoreCase(getwallet.getString("wallet_name_" + i,null))){

                    if(wallet.equalsIgnoreCase("Select wallet")){

                        launchImageForWallet.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                        launchImageForWallet.setImageResource(R.drawable.blank);
                        mobileNo.setText("");
                        packagename.setText("");

                    }else {
                        launchImageForWallet.setBackgroundColor(getResources().getColor(R.color.colorLightMango));
                        launchImageForWallet.setImageResource(R.drawable.ic_baseline_launch_24);
                        // The logo URL is the domain, a fixed files path and the cached logo name.
                        // Spaces become %20 only when Picasso loads it; the stored text keeps
                        // them.
                        String url = userDetails.getDomain() + "/sites/default/files/wallet_app_logo/" + getwallet.getString("wallet_logo_name_" + i, null);

                        mobileNo.setText(getwallet.getString("wallet_mobile_" + i, null));
                        packagename.setText(getwallet.getString("wallet_package_name_" + i, null));
                        walletlogourl.setText(url);
                        Picasso.with(OrderConfirmationActivity.this).load(url.replaceAll(" ", "%20")).into(launchImageForWallet);
                        Log.d(TAG,url);

                    }
                }
            }


        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    //back button
    @Override
    public boolean onSupportNavigateUp() {
        // Up acts like Back; returning true tells the support library the event was handled.
        onBackPressed();
        return true;
    }

    //back to homepage
    public void logo(View v) {
        // Opens HomeActivity on top, so this checkout screen stays on the back stack.
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }

    /**
     * Configures the shared PayUmoney settings, builds the payment parameters from the server's
     * payment_gateway_data and starts the SDK's payment screen. A missing key or an unparsable
     * amount ends in the outer catch, which only prints the stack trace; a failure while building
     * or starting shows a toast with the message.
     */
    private void launchPayUMoneyFlow(JSONObject payment_gateway_data) {


        PayUmoneyConfig payUmoneyConfig = PayUmoneyConfig.getInstance();
        payUmoneyConfig.setDoneButtonText("DONE");
        payUmoneyConfig.setPayUmoneyActivityTitle("Payment Activity");
        payUmoneyConfig.disableExitConfirmation(true);

        PayUmoneySdkInitializer.PaymentParam.Builder builder = new PayUmoneySdkInitializer.PaymentParam.Builder();

        try {


            String amount = "";
            String txnId ="";
            String phone = "";
            String productName = "";
            String firstName = "";
            String email = "";
            String udf1 = "";
            String udf2 = "";
            String udf3 = "";
            String udf4 = "";
            String udf5 = "";
            String udf6 = "";
            String udf7 = "";
            String udf8 = "";
            String udf9 = "";
            String udf10 = "";

            // tot is parsed to a double and formatted with exactly two decimals, so "250" becomes
            // "250.00" and "99.999" becomes "100.00".
            double amount_temp = Double.parseDouble(payment_gateway_data.getString("tot"));
            DecimalFormat prec = new DecimalFormat("0.00");
            amount = prec.format(amount_temp);
            txnId = payment_gateway_data.getString("txnid");
            phone = payment_gateway_data.getString("phone");
            productName =payment_gateway_data.getString("product_info");
            firstName = payment_gateway_data.getString("name_user");
            email = payment_gateway_data.getString("name_user_email");
            // udf1 to udf3 carry the order, tag and shop ids from the reply; udf4 to udf10 are
            // sent as empty strings.
            udf1 = payment_gateway_data.getString("order_id");
            udf2 = payment_gateway_data.getString("tag_id");
            udf3 =payment_gateway_data.getString("shop_id");



            builder.setAmount(amount)                          // Payment amount
                    .setTxnId(txnId)                     // Transaction ID
                    .setPhone(phone)                   // User Phone number
                    .setProductName(productName)                // Product Name or description
                    .setFirstName(firstName)                              // User First name
                    .setEmail(email)              // User Email ID
                    .setsUrl(payment_gateway_data.getString("surl"))                   // Success URL (surl)
                    .setfUrl(payment_gateway_data.getString("furl"))                  // Failure URL (furl)
                    .setUdf1(udf1)
                    .setUdf2(udf2)
                    .setUdf3(udf3)
                    .setUdf4(udf4)
                    .setUdf5(udf5)
                    .setUdf6(udf6)
                    .setUdf7(udf7)
                    .setUdf8(udf8)
                    .setUdf9(udf9)
                    .setUdf10(udf10)
                    .setIsDebug(false)                              // Integration environment - true (Debug)/ false(Production)
                    .setKey(payment_gateway_data.getString("merchant_Key"))                        // Merchant key
                    .setMerchantId(payment_gateway_data.getString("merchant_ID"));
            try {
                mPaymentParams = builder.build();
                Log.e("TAG", "Environment: " + mPaymentParams);

                // The hash comes from the server reply and is attached after build; no hash is
                // computed in this class.
                mPaymentParams.setMerchantHash(payment_gateway_data.getString("hash"));
                // startPayUMoneyFlow starts the SDK's payment activity, whose result comes back to
                // onActivityResult under REQUEST_CODE_PAYMENT.
                PayUmoneyFlowManager.startPayUMoneyFlow(mPaymentParams, this, R.style.AppTheme_default, false);

            } catch (Exception e) {
                // some exception occurred
                Toast.makeText(this, "Error Message: " + e.getMessage(), Toast.LENGTH_LONG).show();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles the payment screen's return. When the request code is the payment one, the result is
     * RESULT_OK and data is present, the merchant response decides success. Any other combination,
     * including a cancelled payment, removes the gateway order's line items from the cart and
     * opens the cart screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "here4");
        // Result Code is -1 send from Payumoney activity
        if (requestCode == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK && data != null) {
            Log.e(TAG, "here3");
            TransactionResponse transactionResponse = data.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);

            // ResultModel comes from the "result" extra and is used only when no transaction
            // response came back, to log the error.
            ResultModel resultModel = data.getParcelableExtra("result");

            // Check which object is non-null
            if (transactionResponse != null && transactionResponse.getPayuResponse() != null) {
                // A status other than SUCCESSFUL is only logged; success is decided below from the
                // merchant response alone.
                if (!transactionResponse.getTransactionStatus().equals(TransactionResponse.TransactionStatus.SUCCESSFUL)) {
                    //Failure Transaction
                    Log.e(TAG, "here2");
                }

                // Response from Payumoney
                transactionResponse.getPayuResponse();

                // Response from SURl and FURL
                String merchantResponse = transactionResponse.getTransactionDetails();


                try {
                    // The merchant response must be JSON with status "true" to open
                    // OrderCompletionActivity with its order code, id and message. A missing or
                    // different status, or a parse error, shows Transaction Failed and keeps this
                    // screen.
                    JSONObject jsonRootObject = new JSONObject ( merchantResponse);
                    if(jsonRootObject.has("status")){
                        if(jsonRootObject.getString("status").equals("true")){
                            Intent postOrderConfirmation = new Intent(getApplicationContext(), OrderCompletionActivity.class);
                            postOrderConfirmation.putExtra("order_code", jsonRootObject.getString("order_code"));
                            postOrderConfirmation.putExtra("order_id", jsonRootObject.getString("order_id"));
                            postOrderConfirmation.putExtra("msg", jsonRootObject.getString("message"));
                            startActivity(postOrderConfirmation);
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "Transaction Failed",
                                    Toast.LENGTH_LONG).show();

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Transaction Failed",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Transaction Failed",
                            Toast.LENGTH_LONG).show();
                }

            } else if (resultModel != null && resultModel.getError() != null) {
                Log.e(TAG, "here5");
                Log.d("TAG", "Error response : " + resultModel.getError().getTransactionResponse());
            } else {
                Log.e(TAG, "here6");
                Log.d("TAG", "Both objects are null!");
            }

        } else {
            Log.e(TAG, "here1");
            // One delete task is started per line item, and an item without line_item_id is
            // skipped silently. Each task's onPreExecute runs during execute, so every URL reads
            // delete_product_order_id before any task clears it.
            for (int i = 0; i < delete_product_id.length(); i++) {
                try {
                    String id = delete_product_id.getJSONObject(i).getString("line_item_id");
                    new product_delete_from__add_to_cart(id).execute();
                } catch (Exception e) {
                }
            }

            // The cart screen opens right away, without waiting for the delete requests to finish.
            Intent shopingCart = new Intent(getApplicationContext(), MyShoppingCartActivity.class);
            startActivity(shopingCart);
            finish();
        }

    }

    //product_delete_from__add_to_cart
    private class product_delete_from__add_to_cart extends AsyncTask<Void, Void, Void> {
        JSONObject obj;
        JSONObject responseData;
        AlertDialog DialogMessage;
        String json_url;
        String line_id = null;
        // Each task keeps its own dialog, so every delete started together dismisses its own.
        ProgressDialog progressBar_with_spinner;
        public product_delete_from__add_to_cart(String line_id) {
            this.line_id = line_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar_with_spinner = new ProgressDialog(OrderConfirmationActivity.this);
            progressBar_with_spinner.setCancelable(true);
            progressBar_with_spinner.setCanceledOnTouchOutside(false);
            progressBar_with_spinner.setMessage("Deleting the Product from Cart...");
            progressBar_with_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar_with_spinner.show();
            // The path is the domain, /api/shopping-cart-update/, the user id, the order id, the
            // line item id and a literal 0 segment. It is built on the UI thread before the
            // background work starts.
            json_url = userDetails.getDomain()+ "/api/shopping-cart-update/" + loggedInUserId + "/" + delete_product_order_id + "/" + line_id + "/" + 0;
            Log.e(TAG, "URL:" + json_url);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                URL url = new URL(json_url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String jsonResponse;
                while ((jsonResponse = bufferedReader.readLine()) != null) {
                    stringBuilder.append(jsonResponse + "\n");
                }

                bufferedReader.close();
                inputStream.close();
                urlConnection.disconnect();
                // Any exception while reading or parsing leaves obj or responseData unset; the
                // catch blocks only log.
                obj = new JSONObject(stringBuilder.toString().trim());
                responseData = obj.getJSONObject("data");



            } catch (MalformedURLException e) {
                Log.e(TAG, "MalformedURLException: " + e.getMessage());
            } catch (ProtocolException e) {
                Log.e(TAG, "ProtocolException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e("ERROR", e.getMessage(), e);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The shared fields are cleared when each task ends; the other tasks are unaffected
            // because their URLs were already built.
            delete_product_order_id = null;
            delete_product_id = null;
            try {
                // A network error or an unreadable reply leaves obj or responseData null.
                if (obj == null || responseData == null) {
                    throw new JSONException("No reply to the delete request");
                }
                // The reply's success value is read only for logging; no branch depends on it.
                obj.getString("success").toString();
                Log.e(TAG, "success status: " + obj.getString("success"));
                Log.e(TAG, "success: " + responseData.getString("msg"));

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Transaction Failed", Toast.LENGTH_LONG).show();
            }
            progressBar_with_spinner.dismiss();
        }
    }
    //product_delete_from__add_to_cart

    private class getShopWalletList extends AsyncTask<String, Void, Boolean> {
        String jsonStr;
        @Override
        protected Boolean doInBackground(String... strings) {
            Log.d(TAG, "Get Shop Wallet API:" + strings[0]);
            HttpHandler httpHandler = new HttpHandler();
            // The local jsonStr shadows the field; the assignment below is what hands the text to
            // onPostExecute.
            String jsonStr = httpHandler.makeServiceCall(strings[0]);
            Log.d(TAG, "doInBackground: jsonString" + jsonStr);
            this.jsonStr = jsonStr;
            if ( jsonStr != null ) {
                try {
                    JSONObject jsonRootObj = new JSONObject(jsonStr);
                    // Only an exact "true" success string returns true; a null reply or a parse
                    // error returns false.
                    if (jsonRootObj.getString("success").compareTo("true") == 0) {
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            Spinner walletSpinner = findViewById(R.id.wallet_spinner);
            if (result) {
                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    JSONObject jsonDataObject = jObj.getJSONObject("data");
                    JSONArray walletListArray = jsonDataObject.getJSONArray("wallet_list");
                    int len = walletListArray.length();
                    final String[] wallet = new String[len];
                    Log.d(TAG, "Array lenght : " + len);
                    SharedPreferences shopSharedPreferences = getSharedPreferences("wallet_list_sharedpref", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shopSharedPreferences.edit();
                    // wallet_list, wallet_mobile, wallet_package_name and wallet_logo_name are
                    // parallel arrays read at the same index, so entry 1 is stored as
                    // wallet_name_1, wallet_mobile_1 and so on. A shorter array throws
                    // JSONException before commit, which leaves the cache and the spinner
                    // unchanged.
                    for (int i = 0; i < walletListArray.length(); i++) {
                        wallet[i] = walletListArray.getString(i);
                        Log.d(TAG, "onPostExecute: bcItem " + wallet[i]);
                        editor.putString("wallet_name_" + i, wallet[i]);
                        editor.putString("wallet_mobile_" + i, jsonDataObject.getJSONArray("wallet_mobile").getString(i));
                        editor.putString("wallet_package_name_" + i, jsonDataObject.getJSONArray("wallet_package_name").getString(i));
                        editor.putString("wallet_logo_name_" + i, jsonDataObject.getJSONArray("wallet_logo_name").getString(i));
                    }
                    // len bounds the listener's loop, so entries left over from an earlier, longer
                    // list are never read.
                    editor.putInt("len", len);
                    // commit writes synchronously, so the cache is complete before the adapter is
                    // set and the wallet listener reacts to the first item.
                    editor.commit();
                    ArrayAdapter walletAdapter = new ArrayAdapter(OrderConfirmationActivity.this, android.R.layout.simple_spinner_dropdown_item, wallet);
                    walletAdapter.setDropDownViewResource(R.layout.simple_spinner_item);
                    walletSpinner.setAdapter(walletAdapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "doInBackground: JSONException" + e.getMessage());
                }
            } else {
                // On a failed reply the wallet spinner gets no adapter from this task, and the
                // cache keeps whatever entries it held before.
                Log.d(TAG, "onPostExecute: json response problem");
            }
        }
    }
}
