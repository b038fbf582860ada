/*
 * Exercises the regular list screen against the test server, where each row lists a product with
 * one radio button per shop, a quantity stepper and Buy. Tests reach the screen from home or start
 * it directly after login. They read the first of the two rows with firstRow and check the
 * server's cart with quantityInCart after Buy. One test holds the AsyncTask serial executor to
 * catch the list between its background load and the main-thread update.
 */
package com.evvenix.android.evvenix;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The regular list, its shop choice, the quantity of 1 to 10 and Buy. */
public class RegularListTest extends AppTestBase {

    @Test
    public void buyPutsChosenQuantityOfChosenShopsProductInTheCart() throws Exception {
        HomeActivity home = login();
        click(home, R.id.home_regular_list);
        RegularListActivity regular = follow(waitForStarted(home, RegularListActivity.class));
        View rice = firstRow(regular);
        assertEquals("Basmati Rice", text(rice, R.id.r_product_name));
        RadioGroup shops = rice.findViewById(R.id.shop_wise_detail_container);
        assertEquals(2, shops.getChildCount());
        // The second radio button shows the price and name of the other shop offering the product.
        assertEquals("Rs.510.00   Daily Needs", ((RadioButton) shops.getChildAt(1)).getText().toString());

        // Choosing the first shop, then two increments from the starting 1, gives 3.
        shops.getChildAt(0).performClick();
        rice.findViewById(R.id.r_increment).performClick();
        rice.findViewById(R.id.r_increment).performClick();
        assertEquals("3", text(rice, R.id.r_quantity));
        rice.findViewById(R.id.buy).performClick();
        waitForToast("Product Added To Cart");
        // The line for product 1201 at shop 12 must carry quantity 3.
        assertEquals("3", quantityInCart("1201", "12"));
    }

    @Test
    public void quantityStaysWithinOneToTenAndBuyNeedsAShop() throws Exception {
        login();
        RegularListActivity regular = start(RegularListActivity.class);
        View rice = firstRow(regular);
        // Decrement at the starting 1 leaves 1, and twelve increments stop at 10 rather than 13.
        rice.findViewById(R.id.r_decrement).performClick();
        assertEquals("1", text(rice, R.id.r_quantity));
        for (int i = 0; i < 12; i++) {
            rice.findViewById(R.id.r_increment).performClick();
        }
        assertEquals("10", text(rice, R.id.r_quantity));

        // With no shop chosen, Buy adds nothing for either shop's product.
        rice.findViewById(R.id.buy).performClick();
        drainTasks();
        assertNull(quantityInCart("1201", "12"));
        assertNull(quantityInCart("1401", "14"));

        // A shop chosen on a row that is then reused for another product is not kept.
        ((RadioGroup) rice.findViewById(R.id.shop_wise_detail_container)).getChildAt(0).performClick();
        // Passing the rice row as the convert view rebinds it to the product at position 1; its
        // Buy must not use the shop chosen for rice.
        ListView list = regular.findViewById(R.id.listView);
        list.getAdapter().getView(1, rice, list).findViewById(R.id.buy).performClick();
        drainTasks();
        assertNull(quantityInCart("1203", "12"));
    }

    @Test
    public void listCountFollowsTheRowsItIsGiven() throws Exception {
        login();
        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the serial executor until released, so the load the activity starts
        // queues behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        ListView list = start(RegularListActivity.class).findViewById(R.id.listView);
        hold.countDown();
        FutureTask<Void> loaded = new FutureTask<>(() -> null);
        // Queued after the load, this task completes only once the load's background part is done,
        // so get() returns at exactly that point.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded);
        loaded.get();
        // The load is done but the main thread has not run: ListView throws if its adapter changed unannounced.
        assertEquals(list.getCount(), list.getAdapter().getCount());

        waitFor("regular list", () -> list.getAdapter().getCount() == 2);
        RegularListAdapter adapter = (RegularListAdapter) list.getAdapter();
        // Giving the adapter a one-item list with the second product must make its count and last
        // row follow that list.
        adapter.setRegularList(new ArrayList<>(Collections.singletonList(adapter.getItem(1))));
        assertEquals("Sunflower Oil", text(adapter.getView(adapter.getCount() - 1, null, list), R.id.r_product_name));
    }

    private static View firstRow(RegularListActivity regular) {
        ListView list = regular.findViewById(R.id.listView);
        // Rows are read only after both products have arrived, and the row is built fresh with no
        // convert view.
        waitFor("regular list", () -> list.getAdapter().getCount() == 2);
        return list.getAdapter().getView(0, null, list);
    }

    /** The quantity of that shop product in the buyer's cart at that shop, or null. */
    private String quantityInCart(String productId, String shopId) throws Exception {
        // Reads the data.line_item array of the cart the server returns; both ids must match, so a
        // line for the product at another shop does not count.
        JSONArray lines = new JSONObject(serverGet("api/shopping-cart/5")).getJSONObject("data").getJSONArray("line_item");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            if (line.getString("product_id").equals(productId) && line.getString("shop_id").equals(shopId)) {
                return line.getString("qty");
            }
        }
        // Null means no such line, which the Buy checks assert.
        return null;
    }
}
