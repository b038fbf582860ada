/*
 * Tests OrderConfirmationActivity, reached either from the cart's Confirm Order button or started
 * directly by open with the order_id, shop_id and delivery_charge extras. loaded waits until the
 * checkout details and the wallet list have arrived; the tests then pick a payment method with
 * choose, tick the terms box and click confirm. A success is checked through the order_code of the
 * OrderCompletionActivity intent and the server's buyer orders, while a refusal shows a toast and
 * sends nothing. Failure paths stop the server mid-flow and expect "Transaction Failed".
 */
package com.evvenix.android.evvenix;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Confirm an order from the cart, with the shop's payment methods, wallets and T&C. */
public class OrderConfirmationTest extends AppTestBase {

    @Test
    public void confirmWithCashFromTheCartShowsTheOrderCode() throws Exception {
        HomeActivity home = login();
        click(home, R.id.home_cart);
        MyShoppingCartActivity cart = follow(waitForStarted(home, MyShoppingCartActivity.class));
        // The Confirm Order button exists only once the cart's cards are built.
        waitFor("cart card", () -> confirmButton(cart) != null);
        confirmButton(cart).performClick();
        OrderConfirmationActivity confirm = follow(waitForStarted(cart, OrderConfirmationActivity.class));
        loaded(confirm);
        assertEquals("Daily Needs", text(confirm.getWindow().getDecorView(), R.id.checkput_order_confirmation_shop_pane));
        assertEquals("Rs.20.00", text(confirm.getWindow().getDecorView(), R.id.delivery_charge));
        Spinner methods = confirm.findViewById(R.id.payment_method);
        // Three payment methods are offered, the third being Khata.
        assertEquals(3, methods.getCount());
        assertEquals("Khata (On Account)", methods.getItemAtPosition(2));

        choose(confirm, R.id.payment_method, "Cash");
        ((CheckBox) confirm.findViewById(R.id.terms_condition)).setChecked(true);
        click(confirm, R.id.order_confirm);
        // A confirmed order opens OrderCompletionActivity with the order code as an extra.
        Intent done = waitForStarted(confirm, OrderCompletionActivity.class);
        assertEquals("ORD-601", done.getStringExtra("order_code"));
        OrderCompletionActivity completion = follow(done);
        assertEquals("ORD-601", text(completion.getWindow().getDecorView(), R.id.order_code));
        waitForToast("Order ORD-601 confirmation sent to 9876543210 and asha@example.com");
        assertTrue(serverGet("api/buyer-orders/5").contains("\"order_code\":\"ORD-601\""));

        // The HomeActivity from login is still usable, so My orders is opened from it.
        click(home, R.id.home_my_orders);
        MyOrderActivity orders = follow(waitForStarted(home, MyOrderActivity.class));
        ListView list = orders.findViewById(R.id.listView);
        // The new order must head a list of four orders.
        waitFor("ORD-601 in My orders", () -> list.getAdapter().getCount() == 4
                && text(list.getAdapter().getView(0, null, list), R.id.order_code).equals("ORD-601"));
    }

    @Test
    public void termsUncheckedSendsNothing() throws Exception {
        login();
        OrderConfirmationActivity confirm = loaded(open("601", "14", "20.00"));
        click(confirm, R.id.order_confirm);
        assertEquals("Please select Check Box", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        // With the terms box unticked, nothing reaches the server.
        assertFalse(serverGet("api/buyer-orders/5").contains("ORD-601"));
    }

    @Test
    public void walletAndBankTransferNeedATransactionId() throws Exception {
        login();
        // Shop 12's cart needs a line before order 703 can be confirmed.
        serverGet("api/add-to-cart-item/5/1201/1/12");
        OrderConfirmationActivity confirm = loaded(open("703", "12", "30.00"));
        ((CheckBox) confirm.findViewById(R.id.terms_condition)).setChecked(true);

        choose(confirm, R.id.payment_method, "Wallet");
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.wallet_view).getVisibility());
        choose(confirm, R.id.wallet_spinner, "QuickPay");
        assertEquals("9845012012", text(confirm.getWindow().getDecorView(), R.id.mobile_no));
        click(confirm, R.id.order_confirm);
        // A wallet payment without a transaction ID is refused with a toast.
        assertEquals("Transaction Id is required", ShadowToast.getTextOfLatestToast());

        choose(confirm, R.id.payment_method, "Bank Transfer");
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.payment_method_detail).getVisibility());
        assertEquals("State Bank of India, Jayanagar", text(confirm.getWindow().getDecorView(), R.id.bank_name));
        // Resetting the toasts makes the check below prove that a new toast was shown, not the
        // earlier one with the same text.
        ShadowToast.reset();
        click(confirm, R.id.order_confirm);
        assertEquals("Transaction Id is required", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertFalse(serverGet("api/buyer-orders/5").contains("ORD-703"));

        type(confirm, R.id.b_transaction_id, "UTR9001");
        click(confirm, R.id.order_confirm);
        // With a transaction ID the bank transfer goes through.
        assertEquals("ORD-703", waitForStarted(confirm, OrderCompletionActivity.class).getStringExtra("order_code"));
        assertTrue(serverGet("api/buyer-orders/5").contains("ORD-703"));
    }

    @Test
    public void paymentGatewayComesBackUnpaidToTheCart() throws Exception {
        OrderConfirmationActivity confirm = confirmThroughTheGateway();
        // The unpaid gateway reply sends the user back to the cart and finishes the confirmation
        // screen.
        waitForStarted(confirm, MyShoppingCartActivity.class);
        assertTrue(confirm.isFinishing());
        assertFalse(serverGet("api/buyer-orders/5").contains("ORD-703"));
    }

    @Test
    public void paymentCancelledWhileTheServerIsDownStillReachesTheCart() throws Exception {
        OrderConfirmationActivity confirm = confirmThroughTheGateway();
        // The gateway reply has reached the main thread's queue; the server then goes down before
        // the cancelled payment's cart deletes are sent.
        AtomicBoolean replied = new AtomicBoolean();
        // Once this marker runs, every serial task queued before it has finished; sleeping instead
        // of idling the looper keeps the reply waiting on the main thread until the server is
        // down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> replied.set(true));
        while (!replied.get()) {
            Thread.sleep(20);
        }
        server.stop();
        waitForStarted(confirm, MyShoppingCartActivity.class);
        waitForToast("Transaction Failed");
    }

    @Test
    public void afternoonTimesAndAnAddressWithASlashReachTheOrder() throws Exception {
        login();
        OrderConfirmationActivity confirm = loaded(open("601", "14", "20.00"));
        // Times are picked in 24-hour form and shown in 12-hour form: 15:30 becomes "03:30 PM",
        // 17:00 becomes "05:00 PM".
        pickTime(confirm, R.id.from_time, 15, 30);
        pickTime(confirm, R.id.to_time, 17, 0);
        assertEquals("03:30 PM", text(confirm.getWindow().getDecorView(), R.id.from_time));
        assertEquals("05:00 PM", text(confirm.getWindow().getDecorView(), R.id.to_time));

        click(confirm, R.id.address_edit);
        // A door number with a slash must not stop the order from going through.
        type(confirm, R.id.door_no, "12/B");
        click(confirm, R.id.save_button);
        choose(confirm, R.id.payment_method, "Cash");
        ((CheckBox) confirm.findViewById(R.id.terms_condition)).setChecked(true);
        click(confirm, R.id.order_confirm);
        assertEquals("ORD-601", waitForStarted(confirm, OrderCompletionActivity.class).getStringExtra("order_code"));
    }

    @Test
    public void unloadedDetailsOrAFailedOrderRequestIsShown() throws Exception {
        login();
        // The details for this order never load, so drainTasks waits for the requests instead of
        // loaded.
        OrderConfirmationActivity unloaded = open("999", "14", "20.00");
        drainTasks();
        ((CheckBox) unloaded.findViewById(R.id.terms_condition)).setChecked(true);
        click(unloaded, R.id.order_confirm);
        // Confirming without loaded details is refused with "Transaction Failed".
        assertEquals("Transaction Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unloaded).getNextStartedActivity());

        OrderConfirmationActivity confirm = loaded(open("601", "14", "20.00"));
        ((CheckBox) confirm.findViewById(R.id.terms_condition)).setChecked(true);
        // The server stops after the details loaded, so only the order request fails.
        server.stop();
        ShadowToast.reset();
        click(confirm, R.id.order_confirm);
        // The dialog shown by the click must be dismissed once the failure arrives.
        Dialog processing = ShadowDialog.getLatestDialog();
        waitForToast("Transaction Failed");
        assertFalse(processing.isShowing());
    }

    private OrderConfirmationActivity open(String orderId, String shopId, String deliveryCharge) {
        // All three extras are strings, as the cart sends them.
        return start(OrderConfirmationActivity.class, new Intent(context, OrderConfirmationActivity.class)
                .putExtra("order_id", orderId).putExtra("shop_id", shopId).putExtra("delivery_charge", deliveryCharge));
    }

    private static OrderConfirmationActivity loaded(OrderConfirmationActivity confirm) {
        Spinner wallets = confirm.findViewById(R.id.wallet_spinner);
        // The "Order details" label is the sign that the checkout reply was applied; the wallet
        // adapter is filled by a separate reply.
        waitFor("checkout and wallets", () -> text(confirm.getWindow().getDecorView(), R.id.order_details).equals("Order details")
                && wallets.getAdapter() != null);
        return confirm;
    }

    /** Order 703 (one line in shop 12's cart) confirmed with the Payment Gateway, which answers unpaid. */
    private OrderConfirmationActivity confirmThroughTheGateway() throws Exception {
        login();
        serverGet("api/add-to-cart-item/5/1201/1/12");
        OrderConfirmationActivity confirm = loaded(open("703", "12", "30.00"));
        ((CheckBox) confirm.findViewById(R.id.terms_condition)).setChecked(true);
        // The gateway needs neither a wallet nor a transaction ID, so confirm is clicked right
        // away.
        choose(confirm, R.id.payment_method, "Payment Gateway");
        click(confirm, R.id.order_confirm);
        return confirm;
    }

    private static void pickTime(OrderConfirmationActivity confirm, int field, int hour, int minute) {
        click(confirm, field);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime takes the hour in 24-hour form.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void choose(OrderConfirmationActivity confirm, int spinnerId, String item) {
        Spinner spinner = confirm.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared by toString, so this also works when the spinner's items are not
            // Strings.
            if (item.equals(spinner.getItemAtPosition(i).toString())) {
                spinner.setSelection(i);
                // Waits until the selection reads back, so the screen's listener has run.
                waitFor(item + " selected", () -> item.equals(spinner.getSelectedItem().toString()));
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    private static Button confirmButton(MyShoppingCartActivity cart) {
        // Returns null while the cart is still loading, which lets it serve as a waitFor
        // condition.
        return find(cart.findViewById(R.id.shoping_cart_main_pane));
    }

    /**
     * Depth-first; returns the first Button labelled exactly "Confirm Order", or null.
     */
    private static Button find(View view) {
        if (view instanceof Button && ((Button) view).getText().toString().equals("Confirm Order")) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
