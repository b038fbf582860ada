/*
 * Tests the khata statement (KhataActivity) and the khata recharge (KhataRechargeActivity) against
 * the server from AppTestBase. Each test logs in, opens a screen from HomeActivity, then drives
 * spinners, date pickers, the shop auto-complete and dialogs, running the main looper until
 * replies land. Around every test the Robolectric real-spinner-selection property is set and then
 * cleared, so that setSelection reaches the activities' listeners. Recharges are checked on the
 * server through its recharge history JSON.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The khata statement with its totals, and the khata recharge with its checks. */
public class KhataTest extends AppTestBase {

    /** Spinners tell their listener of a new selection when they are laid out, as on a device. */
    @Before
    public void realSpinnerSelection() {
        // A system property lives for the whole JVM, so defaultSpinnerSelection clears it after
        // each test to keep it from reaching other test classes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Clicks a button on the screen, waits for the intent it sends and starts the target screen
     * with that intent.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        click(from, button);
        return follow(waitForStarted(from, screen));
    }

    /**
     * Runs the main-looper messages already queued, with no waiting for replies.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up the view from the decor view, so views anywhere in the window are found.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Each khata row as the list shows it: "date code/type purchase payment". */
    private static List<String> rows(KhataActivity khata, int count) {
        // Each row is bound into a fresh holder of view type 0 that is never attached to the list,
        // so all rows can be read whatever is on screen.
        RecyclerView list = khata.findViewById(R.id.khata_recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        waitFor(count + " khata rows", () -> adapter.getItemCount() == count);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            // A row reads as code text, purchase, payment, e.g. "INV-1201/Purchase 450.00 0.00".
            rows.add(text(holder.itemView, R.id.khata_transaction_code) + " " + text(holder.itemView, R.id.khata_transaction_purchase)
                    + " " + text(holder.itemView, R.id.khata_transaction_payment));
        }
        return rows;
    }

    /**
     * Only the purchase total is waited for; payment and balance are read at once, so they must be
     * set in the same main-looper pass.
     */
    private static void assertTotals(KhataActivity khata, String purchase, String payment, String balance) {
        waitFor("totals " + purchase, () -> text(khata, R.id.khata_total_purchase).equals(purchase));
        assertEquals(payment, text(khata, R.id.khata_total_payment));
        assertEquals(balance, text(khata, R.id.khata_total_balance));
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // equals against the adapter item holds only when the items are Strings equal to the
            // label.
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                // Idling lets the selection reach the spinner's listener before the caller goes
                // on.
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /**
     * Depth-first search for the first view whose whole text equals the given text, Buttons
     * included; it returns null when none matches, and clickText then throws NullPointerException.
     */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void clickText(Activity activity, String text) {
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    /** Types part of a shop name and picks the first suggestion; the shop's payment modes then load. */
    private static Spinner chooseShop(KhataRechargeActivity recharge, String typed) {
        AutoCompleteTextView shop = recharge.findViewById(R.id.itag_shop_name);
        shop.setText(typed);
        // The suggestions come from the server, so the adapter may be missing or empty at first.
        waitFor("shop suggestions", () -> shop.getAdapter() != null && shop.getAdapter().getCount() > 0);
        shop.showDropDown();
        idle();
        shop.setListSelection(0);
        // Completing with the first suggestion fills in the full shop name, e.g. "Fresh" becomes
        // "Fresh Mart".
        shop.performCompletion();
        Spinner modes = recharge.findViewById(R.id.kh_rchrg_p_mode);
        // The payment-mode adapter is set only after the shop is chosen.
        waitFor("payment modes", () -> modes.getAdapter() != null);
        idle();
        return modes;
    }

    private JSONArray recharges() throws Exception {
        // The newest recharge comes first, as the tests read a just-saved record at index 0.
        return new JSONObject(serverGet("api/show-khata-recharge-history/5")).getJSONArray("data");
    }

    /**
     * Waits until the AsyncTask thread pool has no running or queued task, then idles the looper
     * so the result is handled.
     */
    private static void waitForBackgroundTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
    }

    @Test
    public void khataShopsDateRangeTransactionsAndTotals() {
        // With today's date and all shops: purchases 450.00 + 150.00 = 600.00, payments 200.00,
        // balance 600.00 - 200.00 = 400.00.
        KhataActivity khata = open(login(), R.id.home_khata, KhataActivity.class);
        // today, all shops
        assertEquals(List.of("INV-1201/Purchase 450.00 0.00", "RCPT-1202/Payment 0.00 200.00", "INV-1407/Purchase 150.00 0.00"),
                rows(khata, 3));
        assertTotals(khata, "600.00", "200.00", "400.00");

        Spinner shops = khata.findViewById(R.id.khata_shop_name);
        waitFor("khata shops", () -> shops.getAdapter() != null);
        // Three entries are offered in the shop filter.
        assertEquals(3, shops.getAdapter().getCount());
        select(shops, "Fresh Mart");
        click(khata, R.id.khata_search);
        rows(khata, 2);
        // Fresh Mart alone: 450.00 - 200.00 = 250.00.
        assertTotals(khata, "450.00", "200.00", "250.00");

        click(khata, R.id.khata_from_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -7);
        // Calendar months start at 0 like DatePickerDialog's, so the fields pass through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(khata, R.id.khata_search);
        assertEquals("INV-1188/Purchase 820.00 0.00", rows(khata, 3).get(0));
        // A week back adds INV-1188: 820.00 + 450.00 = 1270.00, and 1270.00 - 200.00 = 1070.00.
        assertTotals(khata, "1270.00", "200.00", "1070.00");

        // a range with no transactions: no rows, and the totals are zero
        click(khata, R.id.khata_to_date);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(khata, R.id.khata_search);
        // rows waits until the adapter is empty.
        rows(khata, 0);
        assertTotals(khata, "0.00", "0.00", "0.00");
    }

    @Test
    public void rechargeShopPanelsPopupAndHistory() throws Exception {
        KhataRechargeActivity recharge = open(login(), R.id.home_khata_recharge, KhataRechargeActivity.class);
        // Typing only "Fresh" must still complete to the full shop name.
        Spinner modes = chooseShop(recharge, "Fresh");
        assertEquals("Fresh Mart", text(recharge, R.id.itag_shop_name));

        clickText(recharge, "Shop details");
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup's fields are looked up under its content view.
        assertEquals("Address : 22, 9th Main, Jayanagar 4th Block, Bengaluru 560011", text(popup.findViewById(android.R.id.content), R.id.kh_rchrg_shop_addr));
        assertEquals("Phone : 9845012012", text(popup.findViewById(android.R.id.content), R.id.kh_rchrg_shop_ph_no));
        assertEquals("Current Bal: 570.00", text(popup.findViewById(android.R.id.content), R.id.kh_rchrg_shop_curr_bal));
        popup.findViewById(R.id.kh_rchrg_shp_dialog_close).performClick();
        // The close button dismisses the popup.
        assertFalse(popup.isShowing());

        select(modes, "Wallet");
        select(recharge.findViewById(R.id.kh_rchrg_wallet_optons), "QuickPay");
        // A wallet option shows the wallet panel with that wallet's mobile number.
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.kh_rchrg_wallet).getVisibility());
        assertEquals("9845012012", text(recharge, R.id.wlt_mob_no));

        select(modes, "Bank Transfer");
        // Switching the mode hides the wallet panel and shows the bank details.
        assertEquals(View.GONE, recharge.findViewById(R.id.kh_rchrg_wallet).getVisibility());
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.kh_rchrg_bank_transfer).getVisibility());
        assertEquals("State Bank of India, Jayanagar", text(recharge, R.id.bk_nm_brch));
        assertEquals("30012345678", text(recharge, R.id.bk_acc_no));
        type(recharge, R.id.kh_rchrg_trans_id, "UTR9001");
        type(recharge, R.id.amount, "250");
        clickText(recharge, "Recharge");
        String credited = "Rs 250 is credited to your Account, subject to the approval by Fresh Mart. Thank you for the payment.";
        // String.valueOf turns a missing message into "null", so the wait simply goes on until the
        // reply's dialog appears.
        waitFor("recharge reply", () -> credited.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        JSONObject saved = recharges().getJSONObject(0);
        // The newest record must hold the typed transaction ID, the mode, the bank, the amount and
        // the status.
        assertEquals("UTR9001 Bank Transfer State Bank of India, Jayanagar 250 0", saved.getString("trans_id") + " "
                + saved.getString("mode_of_payment") + " " + saved.getString("payment_by") + " " + saved.getString("amount")
                + " " + saved.getString("status"));

        click(recharge, R.id.show_kh_rchrg_history);
        TableLayout table = recharge.findViewById(R.id.kh_rchrg_trans_history);
        // Child 0 is not a record; rows 1 and 2 hold the new and the older recharge, newest first,
        // with the transaction ID in column 3.
        waitFor("history table", () -> table.getChildCount() == 3);
        assertEquals("UTR9001", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(3)).getText().toString());
        assertEquals("UTR4455", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(3)).getText().toString());
    }

    @Test
    public void rechargeValidation() throws Exception {
        KhataRechargeActivity recharge = open(login(), R.id.home_khata_recharge, KhataRechargeActivity.class);
        clickText(recharge, "Shop details");
        // With no shop chosen, Shop details gives only a toast.
        assertEquals("Shop Detail Not Found.", ShadowToast.getTextOfLatestToast());

        // The dialog count is kept so later checks can prove that no dialog, and so no request,
        // came from Recharge.
        int dialogs = ShadowDialog.getShownDialogs().size();
        clickText(recharge, "Recharge");
        // A single Recharge click sets the errors on all three empty fields at once.
        assertEquals("!Tag/Shop Name is required.", ((EditText) recharge.findViewById(R.id.itag_shop_name)).getError().toString());
        assertEquals("Trans. ID is required", ((EditText) recharge.findViewById(R.id.kh_rchrg_trans_id)).getError().toString());
        assertEquals("Amount is required.", ((EditText) recharge.findViewById(R.id.amount)).getError().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // no mode of payment chosen, then a wallet without its option: nothing is sent
        Spinner modes = chooseShop(recharge, "!dailyneeds");
        dialogs = ShadowDialog.getShownDialogs().size();
        type(recharge, R.id.kh_rchrg_trans_id, "UTR1");
        type(recharge, R.id.amount, "100");
        // The first attempt has no payment mode chosen; the second chooses Wallet but no wallet
        // option.
        clickText(recharge, "Recharge");
        select(modes, "Wallet");
        type(recharge, R.id.kh_rchrg_trans_id, "UTR1");
        type(recharge, R.id.amount, "100");
        clickText(recharge, "Recharge");
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // an amount of 0 is sent, and the server records nothing
        select(modes, "Bank Transfer");
        type(recharge, R.id.kh_rchrg_trans_id, "UTR1");
        type(recharge, R.id.amount, "0");
        clickText(recharge, "Recharge");
        // An amount of 0 passes the screen's checks, and one dialog opens while the request is
        // sent.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        waitForBackgroundTasks();
        // Only the one record already held remains, so nothing was added.
        assertEquals(1, recharges().length());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the reply is handled, the dialog is gone and the error toast shows.
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargeByPaymentGatewayNeedsNoTransactionIdAndAgreement() throws Exception {
        KhataRechargeActivity recharge = open(login(), R.id.home_khata_recharge, KhataRechargeActivity.class);
        Spinner modes = chooseShop(recharge, "Fresh");
        select(modes, "Payment Gateway");
        select(recharge.findViewById(R.id.kh_rchrg_p_gateway_options), "PayUMoney");
        // The gateway hides the transaction ID field, so only the amount is typed.
        assertEquals(View.GONE, recharge.findViewById(R.id.kh_rchrg_trans_id).getVisibility());
        type(recharge, R.id.amount, "100");
        clickText(recharge, "Recharge");

        Dialog confirm = ShadowDialog.getLatestDialog();
        View content = confirm.findViewById(android.R.id.content);
        assertEquals("You are about to Pay Rs 100 to Recharge your Khata with Fresh Mart", text(content, R.id.payment_confirmation_msg));
        View pay = confirm.findViewById(R.id.p_confirmation_pay);
        // Pay stays disabled until the agreement box is ticked.
        assertFalse(pay.isEnabled());
        ((CheckBox) confirm.findViewById(R.id.kh_i_agree)).performClick();
        assertTrue(pay.isEnabled());
        pay.performClick();
        // Two records means the gateway recharge was added to the one already held.
        waitFor("gateway recharge recorded", () -> {
            try {
                return recharges().length() == 2;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject saved = recharges().getJSONObject(0);
        assertEquals("Payment Gateway PayUMoney 100", saved.getString("mode_of_payment") + " " + saved.getString("payment_by")
                + " " + saved.getString("amount"));
        // The transaction ID starts with "TXN" although none was typed.
        assertTrue(saved.getString("trans_id").startsWith("TXN"));
    }
}
