/*
 * Drives the order screens through the UI against the test server's fixed orders and checks what
 * their lists and detail pages show. Each test logs in and opens My orders or Order history from
 * home with open. It then types, clicks and picks dates, and reads the list back with codes, which
 * first waits for the expected row count. Rows are opened with openRow, which returns the intent
 * sent to TabbedOrderActivity, so the order code and type extras can be checked or the intent
 * followed to read the details page. Loads run on the AsyncTask serial executor, and
 * rowsKeptUntilShown relies on that ordering to check the list between the fetch and the display.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My orders, order history (web and phone) and the order details they open. */
public class OrdersTest extends AppTestBase {

    /**
     * Clicks the button on the from screen, waits for the intent that starts the given screen
     * class and follows it, so the caller gets the started activity as that type.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        click(from, button);
        return follow(waitForStarted(from, screen));
    }

    /** The order codes the list shows, once it shows the given number of rows. */
    private static List<String> codes(Activity activity, int rows) {
        // Waiting on the adapter's count before reading makes each read see a finished load; with
        // rows of 0 it only waits until the list is empty and returns an empty list.
        ListView list = activity.findViewById(R.id.listView);
        waitFor(rows + " orders", () -> list.getAdapter().getCount() == rows);
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            // Each row is built fresh with a null convert view, so no recycled view carries text
            // from another order.
            codes.add(text(list.getAdapter().getView(i, null, list), R.id.order_code));
        }
        return codes;
    }

    private static Intent openRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // The position doubles as the row id; the intent is returned unfollowed so its extras can
        // be checked before, or instead of, following it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return waitForStarted(activity, TabbedOrderActivity.class);
    }

    /** Picks a date (days before today) in the picker that the field opens when it gets focus. */
    private static void pickDate(Activity activity, int field, int daysAgo) {
        // Focusing the search field first moves focus off the date field, so the next request is a
        // real focus gain even if the date field already held focus.
        activity.findViewById(R.id.name_code).requestFocus();
        activity.findViewById(field).requestFocus();
        // The dialog that the focus change just opened is the latest one shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Subtracting by DAY_OF_YEAR lets Calendar roll over month and year boundaries, so 50 days
        // back from early in a month lands in an earlier month.
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Calendar months are zero-based, which is also what updateDate takes, so the month passes
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted to the main thread, so the chosen date is in the field
        // before the caller searches.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myOrdersListSearchResetAndOpenDetails() {
        MyOrderActivity orders = open(login(), R.id.home_my_orders, MyOrderActivity.class);
        assertEquals(List.of("ORD-501", "ORD-502", "ORD-503"), codes(orders, 3));
        ListView list = orders.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        // The first row's shop, item count, total and status belong to ORD-501.
        assertEquals("Fresh Mart", text(row, R.id.shop_name));
        assertEquals("2 Items", text(row, R.id.no_of_items));
        assertEquals("840.00", text(row, R.id.total_amount));
        assertEquals("Delivered", text(row, R.id.order_status));

        type(orders, R.id.name_code, "daily");
        click(orders, R.id.search);
        // The typed text narrows the three orders to ORD-502 alone.
        assertEquals(List.of("ORD-502"), codes(orders, 1));

        click(orders, R.id.reset);
        // Reset empties the search field as well as reloading the full list.
        assertEquals("", text(orders.getWindow().getDecorView(), R.id.name_code));
        assertEquals(List.of("ORD-501", "ORD-502", "ORD-503"), codes(orders, 3));

        Intent details = openRow(orders, 1);
        // The extra carries the bare number 502 without the ORD- prefix the row shows, and type 0
        // is the value that web orders from the history also get.
        assertEquals("502", details.getStringExtra("order_code"));
        assertEquals(0, details.getIntExtra("type", -1));
    }

    @Test
    public void orderSearchOfEmptyTextAndDateRange() {
        MyOrderActivity orders = open(login(), R.id.home_my_orders, MyOrderActivity.class);
        codes(orders, 3);
        // empty text within the default last 30 days: ORD-503 (45 days ago) is left out
        click(orders, R.id.search);
        assertEquals(List.of("ORD-501", "ORD-502"), codes(orders, 2));

        // Start 50 and end 40 days back bracket ORD-503 at 45 days and exclude the two recent
        // orders.
        pickDate(orders, R.id.startDate, 50);
        pickDate(orders, R.id.endDate, 40);
        click(orders, R.id.search);
        assertEquals(List.of("ORD-503"), codes(orders, 1));

        // a slash stays in the search text, which no order matches
        type(orders, R.id.name_code, "fresh/daily");
        click(orders, R.id.search);
        // Passing 0 just waits until the list empties; the returned list is not needed.
        codes(orders, 0);
    }

    /** Once a load has fetched its rows but not yet reached the main thread, the list still holds what it shows. */
    private static void rowsKeptUntilShown(Activity activity, int shown, int loaded) throws InterruptedException {
        CountDownLatch fetched = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so this countdown runs only once the
        // load queued by the preceding click has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        assertTrue(fetched.await(15, TimeUnit.SECONDS));
        // The main thread has not run since the fetch, so the adapter must still report the shown
        // count rather than the fetched one.
        assertEquals(shown, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        // Then waits for the list to reach the loaded count once the result is delivered.
        codes(activity, loaded);
    }

    @Test
    public void orderListsChangeOnlyOnTheMainThread() throws InterruptedException {
        HomeActivity home = login();
        MyOrderActivity orders = open(home, R.id.home_my_orders, MyOrderActivity.class);
        codes(orders, 3);
        type(orders, R.id.name_code, "daily");
        click(orders, R.id.search);
        // The search fetched one row while three are shown; after reset the one shown row must
        // stay until the three reloaded rows arrive.
        rowsKeptUntilShown(orders, 3, 1);
        click(orders, R.id.reset);
        rowsKeptUntilShown(orders, 1, 3);

        // The same check runs on Order history, opened from the home activity of the first login.
        MyOrderHistoryActivity history = open(home, R.id.home_order_history, MyOrderHistoryActivity.class);
        codes(history, 3);
        type(history, R.id.name_code, "fresh");
        click(history, R.id.search);
        rowsKeptUntilShown(history, 3, 1);
        click(history, R.id.reset);
        rowsKeptUntilShown(history, 1, 3);
    }

    @Test
    public void orderAdapterCountsTheListItWasLastGiven() {
        // Created with an empty list and then given a one-item list, the adapter must report the
        // new list's size and item.
        MyOrderAdapter adapter = new MyOrderAdapter(context, R.layout.my_order_item, new ArrayList<>());
        MyOrderItem order = new MyOrderItem();
        adapter.setMyOrderItemArrayList(new ArrayList<>(List.of(order)));
        assertEquals(1, adapter.getCount());
        assertEquals(order, adapter.getItem(0));
    }

    @Test
    public void orderHistoryWebAndPhoneOrdersSearchAndOpenDetails() {
        MyOrderHistoryActivity history = open(login(), R.id.home_order_history, MyOrderHistoryActivity.class);
        assertEquals(List.of("ORD-501", "ORD-502", "ORD-503"), codes(history, 3));
        type(history, R.id.name_code, "fresh");
        click(history, R.id.search);
        assertEquals(List.of("ORD-501"), codes(history, 1));

        // Switching to phone orders clears the typed text and loads the two phone orders.
        click(history, R.id.phone_order);
        assertEquals("", text(history.getWindow().getDecorView(), R.id.name_code));
        assertEquals(List.of("PH-701", "PH-702"), codes(history, 2));
        click(history, R.id.search);
        // Searching with the cleared text leaves PH-701 of the two.
        assertEquals(List.of("PH-701"), codes(history, 1));
        Intent details = openRow(history, 0);
        assertEquals("701", details.getStringExtra("order_code"));
        // Phone orders open the details with type 1, web orders with type 0.
        assertEquals(1, details.getIntExtra("type", -1));

        click(history, R.id.web_order);
        assertEquals(List.of("ORD-501", "ORD-502", "ORD-503"), codes(history, 3));
        // Back on web orders the full list returns, and the third row also opens as a web order.
        assertEquals(0, openRow(history, 2).getIntExtra("type", -1));
    }

    @Test
    public void orderDetailsOfWebAndPhoneOrders() {
        HomeActivity home = login();
        MyOrderActivity orders = open(home, R.id.home_my_orders, MyOrderActivity.class);
        codes(orders, 3);
        // The details screen is followed from the first row's intent and read inside its
        // container.
        View web = follow(openRow(orders, 0)).findViewById(R.id.tabbed_order_container);
        // The fields fill after a load, so the code is awaited before the other fields are read.
        waitFor("web order details", () -> text(web, R.id.order_code).equals("ORD-501"));
        assertEquals("Fresh Mart", text(web, R.id.shop_name));
        assertEquals("Delivered", text(web, R.id.order_status));
        // The list showed 840.00 for this order, which matches this 810.00 plus the 30.00 delivery
        // charge.
        assertEquals("Rs.810.00", text(web, R.id.total_amount_summary));
        assertEquals("30.00", text(web, R.id.delivery_charge));
        assertEquals("3", text(web, R.id.quantity_ordered));
        assertEquals("3", text(web, R.id.quantity_supplied));
        assertEquals("Door Delivery", text(web, R.id.pickup));
        assertEquals("Manju", text(web, R.id.delivery_boy_name));
        assertEquals("Ring the bell twice", text(web, R.id.special_instruction));

        MyOrderHistoryActivity history = open(home, R.id.home_order_history, MyOrderHistoryActivity.class);
        codes(history, 3);
        click(history, R.id.phone_order);
        codes(history, 2);
        // The first phone order's details are reached from the history screen after switching to
        // phone orders.
        View phone = follow(openRow(history, 0)).findViewById(R.id.tabbed_order_container);
        waitFor("phone order details", () -> text(phone, R.id.order_code).equals("PH-701"));
        assertEquals("Daily Needs", text(phone, R.id.shop_name));
        assertEquals("Rs.325.00", text(phone, R.id.total_amount_summary));
        assertEquals("Ordered by phone", text(phone, R.id.special_instruction));
    }
}
