/*
 * Runs a screen where the logged-in user picks a shop by typing into an autocomplete field, loads
 * that shop's payment modes, wallets, gateways and bank details, and submits a recharge request.
 * Network calls go through KhataRechargeAsyncTask, which fetches one URL off the UI thread and, on
 * the UI thread, hands the parsed response to a loader method chosen by the response's "r_type"
 * field. The spinner listeners and Recharge_to_khata share state through the cancel_p_m and
 * cancel_r_o flags, which the listeners set and the submit handler reads before sending anything.
 * A shop must be picked from the suggestions first: that response fills the payment spinners and
 * stores the shop fields that the detail popup shows. One progress dialog field is shared by all
 * requests and is replaced on each show_progressbar call.
 */
package com.evvenix.android.evvenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.evvenix.Utils.SvgUtil;
import com.payumoney.core.PayUmoneySdkInitializer;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KhataRechargeActivity extends AppCompatActivity {

    String TAG = "KhataRechargeActivity";
    /**
     * Read from the "UserDetails" preferences key "uid", or "" when absent; used as the buyer id
     * and in the history and payment-mode URLs.
     */
    String loggedInUserId;
    SharedPreferencesUserDetails userDetails;
    /**
     * Payment mode spinner; it has no adapter until loading_kh_pmt_methods runs for a chosen shop.
     */
    Spinner p_mode;
    String p_mode_str;
    /**
     * True while no known payment mode is selected; starts true so a submit before any mode is
     * chosen stops at this check.
     */
    boolean cancel_p_m = true;
    /**
     * True while the sub-option the chosen mode needs (a wallet or a gateway) is still missing;
     * choosing Bank Transfer clears it directly because that mode has no sub-option.
     */
    boolean cancel_r_o = true;
    AutoCompleteTextView kh_rchrg_itag_shop_name;
    LinearLayout kh_rchrg_bank_transfer;
    LinearLayout kh_rchrg_wallet;
    Spinner kh_rchrg_wallet_optons;
    Spinner kh_rchrg_p_gateway_options;
    EditText kh_rchrg_trans_id;
    EditText kh_rchrg_amount;
    /**
     * Holds only the most recently started suggestion request, so that a click on a suggestion can
     * cancel it.
     */
    private AsyncTask<String, Void, Boolean> autoTask;
    TextView autosuggestion_style;
    TextView auto_shop_id;
    TextView kh_history;
    JSONArray khata_recharge_history;
    /**
     * The "wallet_details" array from the payment-methods response; stored only when the wallet
     * options array is non-empty, and searched by wallet name when a wallet is chosen.
     */
    JSONArray khata_wallet_details;
    /**
     * One shared dialog: each show_progressbar call overwrites this reference, so later dismiss
     * calls close whichever dialog was created last.
     */
    private ProgressDialog progressBar_styl_crl;
    private AlertDialog.Builder alert_dailog;
    private PayUmoneySdkInitializer.PaymentParam mPaymentParams;
    String glb_trans_id;
    /**
     * This field and the shp_ fields below are filled from the payment-methods response and read
     * by the shop detail popup.
     */
    String curr_kh_bal;
    /**
     * False until a payment-methods response has been fully parsed; the shop detail popup checks
     * it before reading the shp_ fields.
     */
    boolean kh_rchrg_shop_dt_st;
    String shp_img;
    String shp_addr;
    String shp_email;
    String shp_landline;
    String shp_mobile_no;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_khata_recharge);

        // MODE_PRIVATE preferences file "UserDetails" holds the id; the other user fields come
        // through SharedPreferencesUserDetails.
        SharedPreferences UserDetails = KhataRechargeActivity.this.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        loggedInUserId = UserDetails.getString("uid","");
        userDetails=new SharedPreferencesUserDetails(this);

        kh_rchrg_shop_dt_st = false;

        kh_rchrg_itag_shop_name = (AutoCompleteTextView)findViewById(R.id.itag_shop_name);
        p_mode = (Spinner)findViewById(R.id.kh_rchrg_p_mode);
        kh_rchrg_p_gateway_options = (Spinner)findViewById(R.id.kh_rchrg_p_gateway_options);
        kh_rchrg_wallet_optons = (Spinner)findViewById(R.id.kh_rchrg_wallet_optons);

        kh_rchrg_bank_transfer= (LinearLayout) findViewById(R.id.kh_rchrg_bank_transfer);
        kh_rchrg_wallet = (LinearLayout)findViewById(R.id.kh_rchrg_wallet);

        kh_rchrg_trans_id = (EditText)findViewById(R.id.kh_rchrg_trans_id);
        kh_rchrg_amount = (EditText)findViewById(R.id.amount);
        autosuggestion_style = (TextView)findViewById(R.id.text_view_autosuggestion);
        auto_shop_id= (TextView) findViewById(R.id.auto_shop_id);

        kh_history = (TextView)findViewById(R.id.show_kh_rchrg_history);


        // Suggestions are fetched while the user types, one request per text change once the
        // trimmed text is longer than three characters.
        kh_rchrg_itag_shop_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: "abc" starts no request, "abcd" does; "  abc " trims to three
                // characters and also starts none.
                if(kh_rchrg_itag_shop_name.getText().toString().trim().length()>3){
                    String autosugg_text = kh_rchrg_itag_shop_name.getText().toString().trim();
                    Log.d(TAG, "Autosuggestion 3 char: ");
                    // Uri.encode escapes spaces and slashes, so a typed name such as "a/b" stays
                    // one path segment ("a%2Fb").
                    autoTask = new KhataRechargeAsyncTask().execute(userDetails.getDomain()+"/api/show-khata-recharge-autosuggestion-shopname-itag/"+Uri.encode(autosugg_text));
                    Log.d(TAG, "Kh Trans. Hstry: "+userDetails.getDomain()+"/api/show-khata-recharge-autosuggestion-shopname-itag/"+autosugg_text);

                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



    }

    /**
     * A new builder is made on each call; no buttons are set, so the user closes the message by
     * cancelling it.
     */
    private void show_alert_dialog(String msg) {
        alert_dailog = new AlertDialog.Builder(KhataRechargeActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);

        alert_dailog.setMessage(msg)
                .setCancelable(true)
                .show();
    }

    /**
     * Reads the current payment mode selection, sets cancel_p_m and cancel_r_o, and shows the
     * panel that fits the mode; called from the p_mode listener and after bank details load.
     */
    private void display_respective_view_acc_to_p_mode() {


        p_mode_str = p_mode.getSelectedItem().toString();
        cancel_p_m = false;
        ((TextView)p_mode.getSelectedView()).setError(null);

        Boolean bk_trf = false;
        Boolean wlt = false;
        Boolean p_gt_wy = false;
        // Starts true so the transaction id field is shown for every mode except Payment Gateway.
        Boolean trans_id = true;

        if(p_mode_str.equalsIgnoreCase("Bank Transfer")){
            bk_trf = true;
            cancel_r_o = false;
            kh_rchrg_wallet_optons.setVisibility(View.VISIBLE);

            display_respective_view_acc_p_mode(bk_trf,wlt,p_gt_wy,trans_id);
            // A change of mode clears the typed transaction id and amount through these resets.
            reset_wallet_and_pmt_gtway_option_spnr(kh_rchrg_p_gateway_options);
            reset_wallet_and_pmt_gtway_option_spnr(kh_rchrg_wallet_optons);

        } else if (p_mode_str.equalsIgnoreCase("Wallet")) {
            // cancel_r_o stays true until validate_spinner's listener sees a real wallet chosen.
            wlt = true;
            cancel_r_o = true;

            display_respective_view_acc_p_mode(bk_trf,wlt,p_gt_wy,trans_id);
            // The listener is attached here, on first choice of this mode, and replaces any
            // listener the spinner had before.
            validate_spinner("Wallet",kh_rchrg_wallet_optons);
            reset_wallet_and_pmt_gtway_option_spnr(kh_rchrg_wallet_optons);

        } else if (p_mode_str.equalsIgnoreCase("Payment Gateway")) {
            p_gt_wy = true;
            // Payment Gateway hides the transaction id field, and Recharge_to_khata lets that
            // field be empty for this mode.
            trans_id = false;
            cancel_r_o = true;

            display_respective_view_acc_p_mode(bk_trf,wlt,p_gt_wy,trans_id);
            validate_spinner("Payment Gateway",kh_rchrg_p_gateway_options);
            reset_wallet_and_pmt_gtway_option_spnr(kh_rchrg_p_gateway_options);

        } else {
            // Any other item, such as a placeholder at the top of the list, marks the mode as
            // missing and blocks submission.
            cancel_p_m = true;
            ((TextView)p_mode.getSelectedView()).setError("Please Select Payment Gateway Option.");
            display_respective_view_acc_p_mode(bk_trf,wlt,p_gt_wy,trans_id);

            reset_wallet_and_pmt_gtway_option_spnr(kh_rchrg_p_gateway_options);
            reset_wallet_and_pmt_gtway_option_spnr(kh_rchrg_wallet_optons);

        }
    }

    /**
     * Moves the spinner to position 0, the placeholder entry that validate_spinner treats as no
     * choice, and clears both text fields whichever spinner is passed.
     */
    private void reset_wallet_and_pmt_gtway_option_spnr(Spinner spnr_view) {
        spnr_view.setSelection(0);

        kh_rchrg_trans_id.setText("");
        kh_rchrg_amount.setText("");
    }

    /**
     * The dialog is cancelable, so back closes it while the request keeps running.
     */
    private void show_progressbar(String msg) {
        progressBar_styl_crl = new ProgressDialog(this);
        progressBar_styl_crl.setCancelable(true);
        progressBar_styl_crl.setMessage(msg);
        progressBar_styl_crl.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar_styl_crl.show();
    }

    /**
     * sp_name picks the branch: "Wallet" checks for the "Choose Wallet Option" placeholder,
     * anything else checks for "Choose Payment Gateway Option". sp_name and sp_view are captured
     * by the listener, so they must stay effectively final.
     */
    private void validate_spinner(String sp_name,Spinner sp_view){
        sp_view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                if (sp_name.equalsIgnoreCase("Wallet")){
                    if(sp_view.getSelectedItem().toString().equalsIgnoreCase("Choose Wallet Option")){
                        cancel_r_o = true;
                        ((TextView)sp_view.getSelectedView()).setError("Please Select Wallet Option");
                        // With the placeholder chosen, the wallet detail panel is hidden as well
                        // as flagged.
                        kh_rchrg_wallet.setVisibility(View.GONE);

                    }else{

                        cancel_r_o = false;
                        ((TextView)sp_view.getSelectedView()).setError(null);
                        kh_rchrg_wallet.setVisibility(View.VISIBLE);
                        try {
                            // Only logs the first wallet's name; a JSONException from an empty
                            // array is caught and the panel is still filled below.
                            Log.d(TAG, khata_wallet_details.getJSONObject(0).getString("wallet_name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Fills the panel from the stored wallet details by matching the selected
                        // item's text against "wallet_name".
                        load_wallet_details_in_wallet_panel(khata_wallet_details,sp_view.getSelectedItem().toString());
                    }
                }else {
                    if(sp_view.getSelectedItem().toString().equalsIgnoreCase("Choose Payment Gateway Option")){
                        cancel_r_o = true;
                        ((TextView)sp_view.getSelectedView()).setError("Please Select Payment Gateway Option");

                    }else{
                        ((TextView)sp_view.getSelectedView()).setError(null);
                        cancel_r_o = false;
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Each flag sets one view to VISIBLE or GONE; example: Payment Gateway passes (false, false,
     * true, false), which hides the bank panel, both wallet views and the transaction id, and
     * shows only the gateway spinner.
     */
    private void display_respective_view_acc_p_mode(Boolean bk_trf, Boolean wlt, Boolean p_gt_wy, Boolean trans_id) {

        if(bk_trf){
            kh_rchrg_bank_transfer.setVisibility(View.VISIBLE);
        }else {
            kh_rchrg_bank_transfer.setVisibility(View.GONE);
        }
        if(wlt){
            // Only the wallet options spinner is shown here; the detail panel appears later, when
            // validate_spinner sees a real wallet chosen.
            kh_rchrg_wallet_optons.setVisibility(View.VISIBLE);
        }else {
            kh_rchrg_wallet.setVisibility(View.GONE);
            kh_rchrg_wallet_optons.setVisibility(View.GONE);
        }
        if(p_gt_wy){
            kh_rchrg_p_gateway_options.setVisibility(View.VISIBLE);
        }else {
            kh_rchrg_p_gateway_options.setVisibility(View.GONE);
        }
        if(trans_id){
            kh_rchrg_trans_id.setVisibility(View.VISIBLE);
        }else {
            kh_rchrg_trans_id.setVisibility(View.GONE);
        }
    }

    /**
     * Layout click handler. The link is greyed and disabled until the response arrives;
     * loading_khata_history or the task's failure path enables it again.
     */
    public void show_khata_history(View view) {

        String msg = "Loading Khata History ... ";

        kh_history.setTextColor(getResources().getColor(R.color.colorJamunDisable));
        kh_history.setEnabled(false);

        show_progressbar(msg);
        new KhataRechargeAsyncTask().execute(userDetails.getDomain()+"/api/show-khata-recharge-history/"+Uri.encode(loggedInUserId));
        Log.d(TAG, "Kh Trans. Hstry: "+userDetails.getDomain()+"/api/shop-search-details/"+loggedInUserId);
    }

    /**
     * Layout click handler that checks the three fields, then the mode and option flags, and sends
     * the recharge, asking for confirmation first when the gateway option is PayUMoney.
     */
    public void Recharge_to_khata(View view) {

        // Reset Errors.
        boolean cancel = false;
        // Checks run in order and each failure overwrites this, so focus goes to the last empty
        // field; example: all three empty gives focus to the amount.
        View focusView = null;
        kh_rchrg_itag_shop_name.setError(null);
        kh_rchrg_trans_id.setError(null);
        kh_rchrg_amount.setError(null);

        String kh_rchrg_itag_shop_name_str = kh_rchrg_itag_shop_name.getText().toString();
        String kh_rchrg_trans_id_str = kh_rchrg_trans_id.getText().toString();
        String[] kh_rchrg_amount_str = {kh_rchrg_amount.getText().toString()};

        /*
        ***
        *** Validating Fields
        ***
         */
        // Validating Tag Name
        if (TextUtils.isEmpty(kh_rchrg_itag_shop_name_str)) {
            kh_rchrg_itag_shop_name.setError("!Tag/Shop Name is required.");
            focusView = kh_rchrg_itag_shop_name;
            cancel = true;
        }

        //Validating Transaction id field
        if(TextUtils.isEmpty(kh_rchrg_trans_id_str)){
            kh_rchrg_trans_id.setError("Trans. ID is required");
            focusView = kh_rchrg_trans_id;
            // The empty field is marked for every mode, but it blocks only when the mode is not
            // Payment Gateway, since that mode hides the field.
            if(!String.valueOf(p_mode.getSelectedItem()).equalsIgnoreCase("Payment Gateway")){
                cancel = true;
            }
        }

        //Validating Amount
        if(TextUtils.isEmpty(kh_rchrg_amount_str[0])){
            kh_rchrg_amount.setError("Amount is required.");
            focusView = kh_rchrg_amount;
            cancel = true;
        }

        Log.d(TAG, "Err Flg : "+cancel+" - "+ cancel_p_m+" - "+cancel_r_o);

        // Field errors come first and are the only ones that move focus; a missing mode or option
        // only logs here, and the spinner's own error icon is the visible sign.
        if (cancel){
            Log.d(TAG, "Error : Khata Recharge processing stopped.");
            focusView.requestFocus();
        }else if(cancel_p_m){
            Log.d(TAG, "Error : S1 - Khata Recharge processing stopped.");
        }else if(cancel_r_o){
            Log.d(TAG, "Error : S2 or s3 - Khata Recharge processing stopped.");
        }else{
            Log.d(TAG, ";No error : Khata Recharge processing intitated");
            String msg = "Processing ... ";
            Log.d(TAG, "progress bar - loading");

            show_progressbar(msg);
            // Holds "bank name, branch" as written by load_bank_details_in_bank_panel; sent as
            // payment_by for Bank Transfer.
            TextView bk_nm_brch = (TextView) findViewById(R.id.bk_nm_brch);

            String shp_nm_itag = kh_rchrg_itag_shop_name.getText().toString();
            String buyer_id = loggedInUserId;
            String mode_of_payment = p_mode.getSelectedItem().toString();
            String trans_id = kh_rchrg_trans_id.getText().toString();
            String  b_mob_no = userDetails.getMobile();
            String b_email = userDetails.getMail();
            String b_name = userDetails.getName();
            // Stays empty for an unrecognised mode; payment_gateway_options is set only for
            // Payment Gateway, so the confirmation branch below can run only for that mode.
            String payment_by = "";
            String payment_gateway_options = "";


            if (mode_of_payment.equalsIgnoreCase("Bank Transfer")){
                payment_by = bk_nm_brch.getText().toString();
            }else if(mode_of_payment.equalsIgnoreCase("Wallet")){
                payment_by = kh_rchrg_wallet_optons.getSelectedItem().toString();
            }else if(mode_of_payment.equalsIgnoreCase("Payment Gateway")){
                payment_by = kh_rchrg_p_gateway_options.getSelectedItem().toString();
                payment_gateway_options = kh_rchrg_p_gateway_options.getSelectedItem().toString();
            }


            // Case-insensitive match on the selected gateway option; the progress dialog from
            // above is closed because the confirmation popup takes its place.
            if(payment_gateway_options.equalsIgnoreCase("PayUMoney")){
                // Match the <PayUMoney> option to continue with payu money processing.
                progressBar_styl_crl.dismiss();

                // Kh Recharge Confirmation
                final Dialog p_confirmation = new Dialog(KhataRechargeActivity.this);
                p_confirmation.setContentView(R.layout.kh_rchrg_payment_confimation_popup);

                // Final so the click listeners below can capture it.
                final String amount = kh_rchrg_amount.getText().toString();
                Button p_c_canel = (Button) p_confirmation.findViewById(R.id.p_confirmation_canel);
                Button p_c_pay = (Button) p_confirmation.findViewById(R.id.p_confirmation_pay);
                final CheckBox p_c_agr = (CheckBox) p_confirmation.findViewById(R.id.kh_i_agree);
                final TextView payment_confirmation_msg = (TextView) p_confirmation.findViewById(R.id.payment_confirmation_msg);
                final TextView payment_confirmation_name = (TextView) p_confirmation.findViewById(R.id.payment_confirmation_name);
                final TextView payment_confirmation_itag = (TextView) p_confirmation.findViewById(R.id.payment_confirmation_itag);
                final TextView payment_confirmation_amount = (TextView) p_confirmation.findViewById(R.id.payment_confirmation_amount);

                payment_confirmation_msg.setText("You are about to Pay Rs "+amount+" to Recharge your Khata with "+shp_nm_itag);
                payment_confirmation_amount.setText("Amount : "+amount);
                payment_confirmation_name.setText("Name : "+userDetails.getName());
                payment_confirmation_itag.setText("!Tag : "+userDetails.getXtag());


                // The pay button is enabled and coloured when the checkbox is checked, and
                // disabled and greyed when it is unchecked.
                p_c_agr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(p_c_agr.isChecked()){
                            Log.d(TAG, "checkbox checked");
                            p_c_pay.setEnabled(true);
                            p_c_pay.setBackgroundColor(getResources().getColor(R.color.colorJamun));
                        }else{
                            Log.d(TAG, "checkbox unchecked");
                            p_c_pay.setEnabled(false);
                            p_c_pay.setBackgroundColor(getResources().getColor(R.color.colorJamunDisable));
                        }

                    }
                });
                p_c_canel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        p_confirmation.dismiss();
                    }
                });

                // payment_by is reassigned above, so it is not effectively final; this copy lets
                // the anonymous listener capture it.
                final String finalPayment_by = payment_by;
                p_c_pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        p_confirmation.dismiss();
                        String msg = "Launching PayU ... ";
                        show_progressbar(msg);

                        // Status and pid are sent as the fixed text "0"; the server reads the
                        // twelve path segments by position, so their order must match.
                        String status = "0";
                        String pid = "0";
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        // Device local time in "yyyy-MM-dd HH:mm:ss" form; Uri.encode turns its
                        // space into %20 and its colons into %3A.
                        String datetime = sdf.format(new Date());


                        // An empty transaction id, allowed for Payment Gateway, becomes an empty
                        // segment between two slashes in this URL.
                        new KhataRechargeAsyncTask().execute(userDetails.getDomain()+"/api/khata-recharge-processing/"+Uri.encode(shp_nm_itag)+"/"+Uri.encode(buyer_id)+"/"+Uri.encode(mode_of_payment)+"/"+Uri.encode(trans_id)+"/"+Uri.encode(finalPayment_by)+"/"+Uri.encode(amount)+"/"+Uri.encode(status)+"/"+Uri.encode(pid)+"/"+Uri.encode(datetime)+"/"+Uri.encode(b_mob_no)+"/"+Uri.encode(b_name)+"/"+Uri.encode(b_email));
                        Log.d(TAG, "Pmt Methods: "+userDetails.getDomain()+"/api/khata-recharge-processing/"+shp_nm_itag+"/"+buyer_id+"/"+mode_of_payment+"/"+trans_id+"/"+finalPayment_by+"/"+amount+"/"+status+"/"+pid+"/"+datetime+"/"+b_mob_no+"/"+b_name+"/"+b_email);
                    }
                });
                p_confirmation.show();
            }else{
                // Non-PayUMoney options send the same twelve-segment request at once, without
                // confirmation.
                String amount = kh_rchrg_amount.getText().toString();
                String status = "0";
                String pid = "0";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String datetime = sdf.format(new Date());


                new KhataRechargeAsyncTask().execute(userDetails.getDomain()+"/api/khata-recharge-processing/"+Uri.encode(shp_nm_itag)+"/"+Uri.encode(buyer_id)+"/"+Uri.encode(mode_of_payment)+"/"+Uri.encode(trans_id)+"/"+Uri.encode(payment_by)+"/"+Uri.encode(amount)+"/"+Uri.encode(status)+"/"+Uri.encode(pid)+"/"+Uri.encode(datetime)+"/"+Uri.encode(b_mob_no)+"/"+Uri.encode(b_name)+"/"+Uri.encode(b_email));
                Log.d(TAG, "Pmt Methods: "+userDetails.getDomain()+"/api/khata-recharge-processing/"+shp_nm_itag+"/"+buyer_id+"/"+mode_of_payment+"/"+trans_id+"/"+payment_by+"/"+amount+"/"+status+"/"+pid+"/"+datetime+"/"+b_mob_no+"/"+b_name+"/"+b_email);
            }


            Log.d(TAG, "progress bar - dismiss");
        }

    }

    /**
     * Layout click handler; the popup uses fields stored from the payment-methods response, so
     * before a shop is chosen it only shows a toast.
     */
    public void show_kh_rchrg_shop_detail(View view) {
        if(kh_rchrg_shop_dt_st){
            final Dialog dialog = new Dialog(KhataRechargeActivity.this);

            String img_src = userDetails.getDomain() + "/sites/default/files/shop_images/" + shp_img.split("/")[shp_img.split("/").length - 1];
            Log.d(TAG, img_src);

            dialog.setContentView(R.layout.khata_recharge_shop_detail_popup);

            ImageView shp_img = (ImageView) dialog.findViewById(R.id.kh_rchrg_shop_pic);
            TextView kh_rchrg_shop_addr = (TextView) dialog.findViewById(R.id.kh_rchrg_shop_addr);
            TextView kh_rchrg_shop_email = (TextView) dialog.findViewById(R.id.kh_rchrg_shop_email);
            TextView kh_rchrg_shop_ph_n = (TextView) dialog.findViewById(R.id.kh_rchrg_shop_ph_no);
            TextView kh_rchrg_shop_curr_bal = (TextView) dialog.findViewById(R.id.kh_rchrg_shop_curr_bal);
            Button kh_rchrg_shp_dialog_close = (Button) dialog.findViewById(R.id.kh_rchrg_shp_dialog_close);

            kh_rchrg_shp_dialog_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            kh_rchrg_shop_addr.setText("Address : " + shp_addr);
            kh_rchrg_shop_email.setText("Email : " + shp_email);
            kh_rchrg_shop_ph_n.setText("Phone : " + shp_mobile_no);
            kh_rchrg_shop_curr_bal.setText("Current Bal: " + curr_kh_bal);

            // Spaces become %20 for the URL; example: ".../shop_images/a%20b.png" gives last
            // segment "a b.png" and token "png".
            Uri uri = Uri.parse(img_src.replaceAll(" ", "%20"));
            String d = uri.getLastPathSegment();
            // Takes the text between the first and second dot of the file name, which decides the
            // loader below.
            String token = d.split("\\.")[1].trim();
            Log.d(TAG, "Image type : " + token);

            // SVG files go through SvgUtil; other types are loaded with Picasso.
            if ("svg".equalsIgnoreCase(token)) {
                SvgUtil.fetchSvg(KhataRechargeActivity.this, img_src.replaceAll(" ", "%20"), shp_img);
                Log.d(TAG, "svg : " + img_src.replaceAll(" ", "%20"));
            } else {
                Log.d(TAG, "png : " + img_src.replaceAll(" ", "%20"));
                Picasso.with(KhataRechargeActivity.this).load(img_src.replaceAll(" ", "%20")).into(shp_img);
            }

            dialog.show();
        }else{
            Toast.makeText(KhataRechargeActivity.this, "Shop Detail Not Found.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the bank QR block; the label shows "+" while it is hidden and "-" while it is shown.
     * view.VISIBLE is the same static constant as View.VISIBLE.
     */
    public void showQrCodeBank(View view) {
        LinearLayout qr_bk_id = (LinearLayout)findViewById(R.id.qrcode_bank_id);
        final TextView bk_qr_lb = (TextView)findViewById(R.id.bk_qr_lb);

        if (qr_bk_id.getVisibility() ==  view.VISIBLE) {
            bk_qr_lb.setText("+QR Code");
            qr_bk_id.setVisibility(view.GONE);

        } else {
            bk_qr_lb.setText("-QR Code");
            qr_bk_id.setVisibility(view.VISIBLE);

        }
    }

    /**
     * Same toggle as showQrCodeBank, for the wallet QR block.
     */
    public void showQrCodeWallet(View view) {
        LinearLayout qr_wlt_id = (LinearLayout)findViewById(R.id.qrcode_wallet_id);
        final TextView wlt_qr_lb = (TextView)findViewById(R.id.wlt_qr_lb);

        if (qr_wlt_id.getVisibility() ==  view.VISIBLE) {
            wlt_qr_lb.setText("+QR Code");
            qr_wlt_id.setVisibility(view.GONE);

        } else {
            wlt_qr_lb.setText("-QR Code");
            qr_wlt_id.setVisibility(view.VISIBLE);

        }
    }



    /**
     * Shared by every request on this screen: doInBackground fetches and checks the response, and
     * onPostExecute routes it by "r_type".
     */
    private class KhataRechargeAsyncTask extends AsyncTask<String, Void, Boolean>{

        String jsonStr;
        String r_type = null;
        @Override
        protected Boolean doInBackground(String... params) {
            HttpHandler httpHandler = new HttpHandler();
            // HttpHandler is used here; a null result counts as failure.
            jsonStr = httpHandler.makeServiceCall(params[0]);
            Log.d(TAG, "doInBackground: jsonString" + jsonStr);
            if (jsonStr != null) {
                try {

                    JSONObject jsonRootObj = new JSONObject(jsonStr);
                    // getString coerces a JSON boolean, so true and "true" both pass; a missing
                    // "success" or "r_type" throws and the task reports false.
                    String responseStatus = jsonRootObj.getString("success");
                    r_type = jsonRootObj.getString("r_type");


                    if (responseStatus.compareTo("true") == 0) {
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
            // "r_type" holds one value, so at most one of the branches below runs; any
            // JSONException in them switches to the failure path.
            if(success){

                try {
                    if(r_type.equalsIgnoreCase("kh_history")){
                        JSONArray jsonArray = new JSONObject(jsonStr).getJSONArray("data");
                        // The array is stored in the field as well as passed on.
                        khata_recharge_history = new JSONObject(jsonStr).getJSONArray("data");

                        Log.d(TAG, "doInBackground: onPstExc." + jsonArray);
                        loading_khata_history(khata_recharge_history);

                        progressBar_styl_crl.dismiss();
                    }

                    if(r_type.equalsIgnoreCase("kh_autosuggestion")){
                        Log.d(TAG, "doInBackground: kh_autosuggestion");
                        JSONArray jsonArray = new JSONObject(jsonStr).getJSONArray("data");

                        Log.d(TAG, "doInBackground: onPstExc." + jsonArray);

                        loading_autosuggesion(jsonArray);

                    }

                    if(r_type.equalsIgnoreCase("kh_pmt_methods")){
                        Log.d(TAG, "doInBackground: kh_pmt_methods");
                        // All six arrays and the shop fields are required; a missing key throws
                        // before the flag below is set, so the popup stays unavailable.
                        JSONArray mode_of_paymen_arr = new JSONObject(jsonStr).getJSONArray("mode_of_payment");
                        JSONArray wallet_options_arr = new JSONObject(jsonStr).getJSONArray("wallet_options");
                        JSONArray wallet_details_arr = new JSONObject(jsonStr).getJSONArray("wallet_details");
                        JSONArray payment_gateway_options_arr = new JSONObject(jsonStr).getJSONArray("payment_gateway_options");
                        JSONArray payment_gateway_details_arr = new JSONObject(jsonStr).getJSONArray("payment_gateway_details");
                        JSONArray bank_detail_arr = new JSONObject(jsonStr).getJSONArray("bank_detail");


                         // The image path is "shop_url" of the first element of the "shp_img"
                         // array.
                         shp_img = new JSONObject(jsonStr).getJSONArray("shp_img").getJSONObject(0).getString("shop_url");
                         shp_addr = new JSONObject(jsonStr).getString("shp_addr");
                         shp_email = new JSONObject(jsonStr).getString("shp_email");
                         shp_landline = new JSONObject(jsonStr).getString("shp_landline");
                         shp_mobile_no = new JSONObject(jsonStr).getString("shp_mobile_no");
                         curr_kh_bal = new JSONObject(jsonStr).getString("curr_kh_bal");

                        kh_rchrg_shop_dt_st = true;

                        loading_kh_pmt_methods(mode_of_paymen_arr, wallet_options_arr, wallet_details_arr, payment_gateway_options_arr, payment_gateway_details_arr,bank_detail_arr,shp_img,shp_addr,shp_email,shp_landline,shp_mobile_no,curr_kh_bal);

                        progressBar_styl_crl.dismiss();
                    }


                    if (r_type.equalsIgnoreCase("kh_rchrg_processing")){
                        Log.d(TAG, "doInBackground: kh_rchrg_processing");
                        String kh_rchrg_proc_dt = new JSONObject(jsonStr).getString("data");
                        String amount = new JSONObject(jsonStr).getString("amount");
                        String shop_name = new JSONObject(jsonStr).getString("shop_name");
                        boolean p_g_status = new JSONObject(jsonStr).getBoolean("p_g_status");
                        // The whole root object is passed; kh_rchrg_processing reads the nested
                        // "p_g_pu_dt" object from it.
                        JSONObject p_g_pu_dt = new JSONObject(jsonStr);


                        Log.d(TAG, "doInBackground: onPstExc." + kh_rchrg_proc_dt);

                        kh_rchrg_processing(kh_rchrg_proc_dt,amount,p_g_status,p_g_pu_dt,shop_name);


                        progressBar_styl_crl.dismiss();
                    }

                    if(r_type.equalsIgnoreCase("merchant_success")){
                        String msg = new JSONObject(jsonStr).getString("msg");
                        Log.d(TAG, msg);
                        show_alert_dialog(msg);

                        progressBar_styl_crl.dismiss();
                    }

                    if(r_type.equalsIgnoreCase("merchant_failure")){
                        String msg = new JSONObject(jsonStr).getString("msg");
                        Log.d(TAG, msg);
                        show_alert_dialog(msg);

                        progressBar_styl_crl.dismiss();
                    }

                    // Unlike the success and failure branches, a cancel only logs and shows no
                    // dialog.
                    if(r_type.equalsIgnoreCase("merchant_cancel")){
                        String msg = new JSONObject(jsonStr).getString("msg");
                        Log.d(TAG, msg);

                        progressBar_styl_crl.dismiss();
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            }

            // A failed request, a "success" other than "true" or a missing field closes the
            // progress dialog, enables the history link again and tells the user.
            if(!success){
                Log.d(TAG, "onPostExecute: Something went wrong");
                // Suggestion requests never create a progress dialog, so the field can still be
                // null here.
                if (progressBar_styl_crl != null) {
                    progressBar_styl_crl.dismiss();
                }
                kh_history.setTextColor(getResources().getColor(R.color.colorAccent));
                kh_history.setEnabled(true);
                Toast.makeText(KhataRechargeActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An empty array leaves the previous adapter and click listener in place.
     */
    private void loading_autosuggesion(JSONArray autosuggestion) {
        if (autosuggestion.length() > 0) {
            kh_rchrg_itag_shop_name = (AutoCompleteTextView)findViewById(R.id.itag_shop_name);

            String[] auto_sug = new String[autosuggestion.length()];

            for (int i = 0; i < autosuggestion.length(); i++){
                try {
                    // An element that cannot be read is logged and stays null in the array.
                    auto_sug[i] = autosuggestion.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String> (this,R.layout.auto_suggestion_style,R.id.text_view_autosuggestion, auto_sug);
            kh_rchrg_itag_shop_name.setAdapter(adapter);
            // The dropdown filters from three characters, while new suggestion requests start only
            // after four.
            kh_rchrg_itag_shop_name.setThreshold(3);

            // Choosing a suggestion replaces the field text, which runs the TextWatcher and starts
            // a new suggestion request stored in autoTask; cancelling it here means its
            // onPostExecute does not run.
            kh_rchrg_itag_shop_name.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String auto_s_txt = kh_rchrg_itag_shop_name.getText().toString();
                    String msg = "Loading Details ... ";
                    show_progressbar(msg);

                    autoTask.cancel(true);
                    new KhataRechargeAsyncTask().execute(userDetails.getDomain()+"/api/khata-recharge-load-payment-mode-selected-shop/"+Uri.encode(auto_s_txt)+"/"+Uri.encode(loggedInUserId));
                    Log.d(TAG, "Pmt Methods: "+userDetails.getDomain()+"/api/khata-recharge-load-payment-mode-selected-shop/"+auto_s_txt+"/"+loggedInUserId);

                }
            });
            Log.d(TAG, "Loading auto :" + autosuggestion);
        }
    }

    /**
     * Rebuilds the history table: header at index 0 and one row per entry at index i+1. An empty
     * array leaves the table as it was but still re-enables the link.
     */
    private void loading_khata_history(JSONArray khata_recharge_history) {
        if (khata_recharge_history.length() > 0) {

            try {

                final TableLayout kh_rchrg_history_table = (TableLayout) findViewById(R.id.kh_rchrg_trans_history);
                // Old rows are removed so a reload does not append duplicates.
                kh_rchrg_history_table.removeAllViews();


                // Create a TableRow and give it the header layout
                TableRow   row_h = new TableRow(this);
                TextView   sl_no_h = new TextView(this);
                TextView   shp_nm_h = new TextView(this);
                TextView   shp_m_no_h= new TextView(this);
                TextView   trans_id_h= new TextView(this);
                TextView   mode_h= new TextView(this);
                TextView   bank_h = new TextView(this);
                TextView   amt_h = new TextView(this);
                TextView   dt_tm_h = new TextView(this);
                TextView   st_h = new TextView(this);


                sl_no_h.setText("Sl No");
                sl_no_h.setPadding(10, 20, 10, 20);
                sl_no_h.setTypeface(null, Typeface.BOLD);

                shp_nm_h.setText("Business/Shop Name");
                shp_nm_h.setPadding(10, 20, 10, 20);
                shp_nm_h.setTypeface(null, Typeface.BOLD);

                shp_m_no_h.setText("Mobile No");
                shp_m_no_h.setPadding(10, 20, 10, 20);
                shp_m_no_h.setTypeface(null, Typeface.BOLD);

                trans_id_h.setText("Trans ID");
                trans_id_h.setPadding(10, 20, 10, 20);
                trans_id_h.setTypeface(null, Typeface.BOLD);

                mode_h.setText("Mode");
                mode_h.setPadding(10, 20, 10, 20);
                mode_h.setTypeface(null, Typeface.BOLD);

                bank_h.setText("Bank");
                bank_h.setPadding(10, 20, 10, 20);
                bank_h.setTypeface(null, Typeface.BOLD);

                amt_h.setText("Amount");
                amt_h.setPadding(10, 20, 10, 20);
                amt_h.setTypeface(null, Typeface.BOLD);

                dt_tm_h.setText("Date Time");
                dt_tm_h.setPadding(10, 20, 10, 20);
                dt_tm_h.setTypeface(null, Typeface.BOLD);


                st_h.setText("Status");
                st_h.setPadding(10, 20, 10, 20);
                st_h.setTypeface(null, Typeface.BOLD);

                row_h.addView(sl_no_h);
                row_h.addView(shp_nm_h);
                row_h.addView(shp_m_no_h);
                row_h.addView(trans_id_h);
                row_h.addView(mode_h);
                row_h.addView(bank_h);
                row_h.addView(amt_h);
                row_h.addView(dt_tm_h);
                row_h.addView(st_h);


                row_h.setBackgroundColor(getResources().getColor(R.color.colorTableHeading));


                kh_rchrg_history_table.addView(row_h,0);


                for (int i = 0; i < khata_recharge_history.length(); i++){
                    // A missing "r_k_id" or any other key throws; the catch stops the loop,
                    // keeping the rows already added.
                    Log.d(TAG, "doInBackground: jsonString" + khata_recharge_history.getJSONObject(i).get("r_k_id"));
                    final TableRow   row = new TableRow(this);
                    TextView   sl_no = new TextView(this);
                    TextView   shp_nm = new TextView(this);
                    TextView   shp_m_no= new TextView(this);
                    TextView   trans_id= new TextView(this);
                    TextView   mode= new TextView(this);
                    TextView   bank = new TextView(this);
                    TextView   amt = new TextView(this);
                    TextView   dt_tm = new TextView(this);
                    ImageView  st = new ImageView(this);


                    String sl = String.valueOf(i+1);

                    sl_no.setText(sl);
                    shp_nm.setText(khata_recharge_history.getJSONObject(i).getString("title"));
                    shp_m_no.setText(khata_recharge_history.getJSONObject(i).getString("field_shop_mobile_number_value"));
                    trans_id.setText(khata_recharge_history.getJSONObject(i).getString("trans_id"));
                    mode.setText(khata_recharge_history.getJSONObject(i).getString("mode_of_payment"));
                    bank.setText(khata_recharge_history.getJSONObject(i).getString("payment_by"));
                    amt.setText(khata_recharge_history.getJSONObject(i).getString("amount"));
                    dt_tm.setText(khata_recharge_history.getJSONObject(i).getString("datetime"));

                    // Status "1" shows the approved icon; any other value shows the not-approved
                    // one.
                    if (khata_recharge_history.getJSONObject(i).getString("status").equals("1")){
                    st.setImageResource(R.drawable.status_approved);
                    }else{
                    st.setImageResource(R.drawable.status_not_approved);
                    }

                    sl_no.setPadding(10, 20, 10, 20);
                    shp_m_no.setPadding(10, 20, 10, 20);
                    trans_id.setPadding(10, 20, 10, 20);
                    mode.setPadding(10, 20, 10, 20);
                    bank.setPadding(10, 20, 10, 20);
                    amt.setPadding(10, 20, 10, 20);
                    dt_tm.setPadding(10, 20, 10, 20);
                    st.setPadding(10, 20, 10, 20);

                    sl_no.setGravity(Gravity.CENTER);
                    amt.setGravity(Gravity.RIGHT);

                    st.setMaxWidth(30);
                    st.setMaxHeight(30);

                    row.addView(sl_no);
                    row.addView(shp_nm);
                    row.addView(shp_m_no);
                    row.addView(trans_id);
                    row.addView(mode);
                    row.addView(bank);
                    row.addView(amt);
                    row.addView(dt_tm);
                    row.addView(st);


                    // Column order matches the nine header cells above.
                    kh_rchrg_history_table.addView(row,i+1);


                    // Zebra rows by serial number; example: i=0 gives "1", odd, white; i=1 gives
                    // "2", even, colorTableEven.
                    if((i+1)%2==0){
                        row.setBackgroundColor(getResources().getColor(R.color.colorTableEven));
                    }else{
                        row.setBackgroundColor(getResources().getColor(R.color.white));
                    }


                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Runs whether or not rows were built, so the history link becomes usable again.
        kh_history.setTextColor(getResources().getColor(R.color.colorAccent));
        kh_history.setEnabled(true);

    }

    /**
     * Fills the mode, wallet and gateway spinners from the response arrays; an empty array leaves
     * that spinner's earlier adapter unchanged.
     */
    private void loading_kh_pmt_methods(JSONArray mode_of_paymen_arr, JSONArray wallet_options_arr, JSONArray wallet_details_arr, JSONArray payment_gateway_options_arr, JSONArray payment_gateway_details_arr, JSONArray bank_detail_arr, String shp_img, String shp_addr, String shp_email, String shp_landline, String shp_mobile_no, String curr_kh_bal) {
        if (mode_of_paymen_arr.length() > 0) {
            Log.d(TAG, "curr_kh_bal :" + mode_of_paymen_arr);
            ArrayList<String> arrayList = new ArrayList<>();

            for (int i = 0; i < mode_of_paymen_arr.length(); i++) {
                try {
                    arrayList.add(mode_of_paymen_arr.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            p_mode.setAdapter(arrayAdapter);

            p_mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = parent.getItemAtPosition(position).toString();

                    // Showing selected spinner item
                    Log.d(TAG, "Selected: " + item);
                    // Bank Transfer first fills the bank panel; that method calls
                    // display_respective_view_acc_to_p_mode itself when details exist.
                    if (item.equalsIgnoreCase("Bank Transfer")) {
                        load_bank_details_in_bank_panel(bank_detail_arr);
                    } else if (item.equalsIgnoreCase("Wallet")) {
                        display_respective_view_acc_to_p_mode();
                    } else if (item.equalsIgnoreCase("Payment Gateway")) {
                        display_respective_view_acc_to_p_mode();
                    } else {
                        display_respective_view_acc_to_p_mode();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        if (wallet_options_arr.length() > 0) {
            Log.d(TAG, "curr_kh_bal :" + wallet_options_arr);
            ArrayList<String> arrayList = new ArrayList<>();

            for (int i = 0; i < wallet_options_arr.length(); i++) {
                try {
                    arrayList.add(wallet_options_arr.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            kh_rchrg_wallet_optons.setAdapter(arrayAdapter);

            // Wallet details are kept only together with wallet options, for lookup when a wallet
            // is chosen.
            khata_wallet_details = wallet_details_arr;
        }

        if (payment_gateway_options_arr.length() > 0) {
            Log.d(TAG, "curr_kh_bal :" + payment_gateway_options_arr);
            ArrayList<String> arrayList = new ArrayList<>();

            for (int i = 0; i < payment_gateway_options_arr.length(); i++) {
                try {
                    arrayList.add(payment_gateway_options_arr.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            kh_rchrg_p_gateway_options.setAdapter(arrayAdapter);

            // This listener only logs; validate_spinner replaces it once Payment Gateway is chosen
            // as the mode.
            kh_rchrg_p_gateway_options.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String item = parent.getItemAtPosition(position).toString();

                    // Showing selected spinner item
                    Log.d(TAG, "Selected: " + item);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Handles a processed recharge: resets the mode spinner, both option spinners and the two text
     * fields, then either reads the gateway transaction data or shows a confirmation message.
     */
    private void kh_rchrg_processing(String kh_rchrg_processing, String amount, boolean p_g_status, JSONObject p_g_pu_dt, String shop_name) {
        // The caller dismisses the same dialog again afterwards; dismissing a closed dialog has no
        // effect.
        progressBar_styl_crl.dismiss();

        reset_wallet_and_pmt_gtway_option_spnr(p_mode);
        reset_wallet_and_pmt_gtway_option_spnr(kh_rchrg_wallet_optons);
        reset_wallet_and_pmt_gtway_option_spnr(kh_rchrg_p_gateway_options);

        try {
            if (p_g_status){
                // Only "txnid" is read from the nested "p_g_pu_dt" object and logged.
                JSONObject data = p_g_pu_dt.getJSONObject("p_g_pu_dt");
                String txnid = data.getString("txnid");
                Log.d(TAG, "txnid : "+txnid);
            }else{
                // Example: amount "500" and shop "X" give "Rs 500 is credited to your Account,
                // subject to the approval by X. Thank you for the payment."
                String msg = "Rs "+amount+" is credited to your Account, subject to the approval by "+shop_name+". Thank you for the payment.";
                show_alert_dialog(msg);
                Log.d(TAG, "Loading auto :" + kh_rchrg_processing);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes bank details into the bank panel views, then shows the panel by re-running the mode
     * display; an empty array only shows a toast.
     */
    private void load_bank_details_in_bank_panel(JSONArray bank_detail_arr) {
        if (bank_detail_arr.length() > 0) {
            Log.d(TAG, "curr_kh_bal :" + bank_detail_arr);
            TextView bk_nm_brch = (TextView)findViewById(R.id.bk_nm_brch);
            TextView bk_acc_no = (TextView)findViewById(R.id.bk_acc_no);
            TextView bk_ifsc = (TextView)findViewById(R.id.bk_ifsc);
            TextView bk_mmid = (TextView)findViewById(R.id.bk_mmid);
            TextView bk_ben_mob_no = (TextView)findViewById(R.id.bk_ben_mob_no);
            ImageView bk_qr_pic = (ImageView)findViewById(R.id.bk_qr_pic);

            String img_qr_src;


            // Every entry writes to the same views, so with several entries the last one is what
            // stays on screen.
            for (int i = 0; i < bank_detail_arr.length(); i++) {
                try {
                    bk_nm_brch.setText(bank_detail_arr.getJSONObject(i).getString("bank_name")+", "+bank_detail_arr.getJSONObject(i).getString("branch"));
                    bk_acc_no.setText(bank_detail_arr.getJSONObject(i).getString("account_no"));
                    bk_ifsc.setText(bank_detail_arr.getJSONObject(i).getString("ifsc"));
                    bk_mmid.setText(bank_detail_arr.getJSONObject(i).getString("mmid"));
                    bk_ben_mob_no.setText(bank_detail_arr.getJSONObject(i).getString("mobile_number"));

                    img_qr_src = "";

                    // An empty "qr_code" skips loading, leaving whatever image the view already
                    // had.
                    if(!bank_detail_arr.getJSONObject(i).getString("qr_code").equals("")){
                        img_qr_src = userDetails.getDomain() + "/sites/default/files/qrcode_images/" + bank_detail_arr.getJSONObject(i).getString("qr_code").split("/")[3];

                        Picasso.with(KhataRechargeActivity.this).load(img_qr_src.replaceAll(" ", "%20")).into(bk_qr_pic);

                    }
                    Log.d(TAG, img_qr_src);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            display_respective_view_acc_to_p_mode();
        }else{
            Toast.makeText(KhataRechargeActivity.this, "Bank Details Not Found.",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds wallets whose "wallet_name" matches option_nm ignoring case and writes their mobile
     * number, name and QR image into the wallet panel; with several matches the last wins.
     */
    private void load_wallet_details_in_wallet_panel(JSONArray wallet_details_arr, String option_nm) {

        TextView wlt_mob_no = (TextView)findViewById(R.id.wlt_mob_no);
        TextView wlt_name = (TextView)findViewById(R.id.wlt_name);
        ImageView wlt_qr_code = (ImageView)findViewById(R.id.wlt_qr_code);


        for (int i = 0; i < wallet_details_arr.length(); i++) {
            try {

                String wlt_nm = wallet_details_arr.getJSONObject(i).getString("wallet_name");
                if(option_nm.equalsIgnoreCase(wlt_nm)){
                    wlt_mob_no.setText(wallet_details_arr.getJSONObject(i).getString("mobile_number"));
                    wlt_name.setText(wallet_details_arr.getJSONObject(i).getString("wallet_name"));


                    // On Android a JSON null read with getString comes back as the text "null",
                    // which selects the placeholder QR icon.
                    if(wallet_details_arr.getJSONObject(i).getString("qr_code").equalsIgnoreCase("null")){
                        Log.d(TAG, "no upi image avaliable for wallet");
                        wlt_qr_code.setImageResource(R.drawable.ic_baseline_qr_code_scanner_24);

                    }else{

                        String img_qr_src = "";
                        // Same fourth-segment rule as the bank QR code, under the
                        // wallet_qrcode_images folder.
                        img_qr_src = userDetails.getDomain() + "/sites/default/files/wallet_qrcode_images/" + wallet_details_arr.getJSONObject(i).getString("qr_code").split("/")[3];
                        Log.d(TAG, wallet_details_arr.getJSONObject(i).getString("qr_code").split("/")[3]);
                        Picasso.with(KhataRechargeActivity.this).load(img_qr_src.replaceAll(" ", "%20")).into(wlt_qr_code);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


}
