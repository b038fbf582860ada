/*
 * Drives MyShoppingCartActivity against the server started in AppTestBase: each test logs in,
 * opens the cart, finds a shop's card by the shop name among its texts and clicks the real buttons
 * and dialogs. serverGet both seeds extra cart lines before the cart opens and reads back what the
 * server holds afterwards. The private helpers walk the view tree: views flattens it depth-first,
 * texts keeps non-button TextView texts, and button and deleteButtons pick Buttons by label or by
 * empty label. The assertions rest on the seeded cart of one Daily Needs card holding Toor Dal and
 * Toned Milk.
 */
package com.evvenix.android.evvenix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart, one card per shop, delete a line, the stock check and Confirm Order. */
public class CartTest extends AppTestBase {

    /**
     * Deletes the second line, checks that the cart restarts itself and that the server dropped
     * the line, then confirms the remaining order.
     */
    @Test
    public void cardPerShopDeleteALineThenConfirmOrder() throws Exception {
        HomeActivity home = login();
        click(home, R.id.home_cart);
        MyShoppingCartActivity cart = follow(waitForStarted(home, MyShoppingCartActivity.class));
        // card waits until the card appears, so the count check below only runs once the cart has
        // loaded.
        ViewGroup card = card(cart, "Daily Needs");
        assertEquals(1, cards(cart).getChildCount());
        List<String> texts = texts(card);
        // A line shows price x quantity = total, here 150.00 x 2 = 300.00.
        assertTrue(texts.toString(), texts.contains("Toor Dal") && texts.contains("Rs.150.00x2 = Rs.300.00") && texts.contains("Toned Milk"));

        // Index 1 is the second line's delete button, the Toned Milk line as the checks below
        // show.
        deleteButtons(card).get(1).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Product removed from cart");
        // After a delete the cart starts a new MyShoppingCartActivity and finishes the old one, so
        // the later checks use fresh.
        MyShoppingCartActivity fresh = follow(waitForStarted(cart, MyShoppingCartActivity.class));
        assertTrue(cart.isFinishing());
        // 5 is the same value that login stores as "uid" (see LoginTest).
        String held = serverGet("api/shopping-cart/5");
        assertTrue(held.contains("Toor Dal") && !held.contains("Toned Milk"));

        ViewGroup left = card(fresh, "Daily Needs");
        assertFalse(texts(left).contains("Toned Milk"));
        button(left, "Confirm Order").performClick();
        // Confirm Order starts OrderConfirmationActivity at once, so the intent is read without
        // waiting; its three extras are strings.
        Intent confirm = shadowOf(fresh).getNextStartedActivity();
        assertEquals(OrderConfirmationActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("601", confirm.getStringExtra("order_id"));
        assertEquals("14", confirm.getStringExtra("shop_id"));
        assertEquals("20.00", confirm.getStringExtra("delivery_charge"));
    }

    @Test
    public void stockCheckBlocksConfirmOrderListsTheItemsAndDeletesThem() throws Exception {
        login();
        // Both adds must answer success before the cart opens, so the cart loads with a second
        // card, Fresh Mart.
        assertTrue(serverGet("api/add-to-cart-item/5/1203/3/12").contains("\"success\":\"true\""));
        assertTrue(serverGet("api/add-to-cart-item/5/1201/26/12").contains("\"success\":\"true\""));
        MyShoppingCartActivity cart = start(MyShoppingCartActivity.class);
        ViewGroup freshMart = card(cart, "Fresh Mart");
        assertEquals(2, cards(cart).getChildCount());

        button(freshMart, "Confirm Order").performClick();
        // Nothing is started: lines over their stock block the order and a dialog lists each with
        // its limit instead.
        assertNull(shadowOf(cart).getNextStartedActivity());
        Dialog stock = ShadowDialog.getLatestDialog();
        String message = ((TextView) stock.findViewById(R.id.stock_qty_msg)).getText().toString();
        // trim drops the whitespace around the message; each item sits on its own line with a
        // blank line between.
        assertEquals("Please order for Sunflower Oil less than/or 2 \n\nPlease order for Basmati Rice less than/or 25", message.trim());

        // This button deletes the listed items and then restarts the cart.
        stock.findViewById(R.id.del_prod_st_na).performClick();
        waitForStarted(cart, MyShoppingCartActivity.class);
        drainTasks();
        // waitForStarted already consumed the first restart intent, so after drainTasks any second
        // intent would show here.
        assertNull("the cart is started once", shadowOf(cart).getNextStartedActivity());
        assertNoSpinnerShowing();
        String held = serverGet("api/shopping-cart/5");
        assertFalse(held.contains("Sunflower Oil") || held.contains("Basmati Rice"));
        assertTrue(held.contains("Toor Dal"));
    }

    /**
     * The server is stopped before the delete is confirmed, so the request fails; the cart must
     * stay open, without a spinner and without a restart.
     */
    @Test
    public void deleteWithTheServerDownSaysSoAndKeepsTheCart() throws Exception {
        login();
        MyShoppingCartActivity cart = start(MyShoppingCartActivity.class);
        ViewGroup card = card(cart, "Daily Needs");
        server.stop();
        deleteButtons(card).get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Something went Wrong");
        assertNoSpinnerShowing();
        assertNull(shadowOf(cart).getNextStartedActivity());
        assertFalse(cart.isFinishing());
    }

    /** A line with no image path and a "false" stock figure still gets its card, and Confirm Order lists it as out of stock. */
    @Test
    public void lineWithoutImageOrStockFigureStillShowsAndBlocksConfirmOrder() throws Exception {
        login();
        MyShoppingCartActivity cart = start(MyShoppingCartActivity.class);
        card(cart, "Daily Needs");
        // The cart JSON is taken from the server and edited: the first line gets an empty image
        // and the stock "false", the second a full image URL. Feeding it to
        // addDynamicShopingCartView at index 1 adds a second Daily Needs card beside the loaded
        // one.
        JSONObject data = new JSONObject(serverGet("api/shopping-cart/5")).getJSONObject("data");
        JSONArray lines = data.getJSONArray("line_item");
        lines.getJSONObject(0).put("product_image", "").put("current_stock", "false");
        lines.getJSONObject(1).put("product_image", server.getDomain() + "sites/default/files/product_images/toned_milk");
        cart.addDynamicShopingCartView(1, data.getJSONArray("order_details").getJSONObject(0), lines);
        assertEquals(2, cards(cart).getChildCount());

        // card keeps the last match, so this is the card added above, not the loaded one.
        button(card(cart, "Daily Needs"), "Confirm Order").performClick();
        assertNull(shadowOf(cart).getNextStartedActivity());
        Dialog stock = ShadowDialog.getLatestDialog();
        // The "false" stock figure is listed with a limit of 0.
        assertEquals("Please order for Toor Dal less than/or 0", ((TextView) stock.findViewById(R.id.stock_qty_msg)).getText().toString().trim());
    }

    /**
     * Checks every dialog shown so far; a ProgressDialog that was dismissed passes, only one still
     * showing fails.
     */
    private static void assertNoSpinnerShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void emptyCartShowsTheEmptyView() throws Exception {
        login();
        // These two updates leave the server's cart empty, as the empty view below then shows.
        serverGet("api/shopping-cart-update/5/601/9008/0");
        serverGet("api/shopping-cart-update/5/601/9009/0");
        MyShoppingCartActivity cart = start(MyShoppingCartActivity.class);
        waitFor("empty cart", () -> cart.findViewById(R.id.cart_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cart.findViewById(R.id.cart_scroll).getVisibility());
    }

    /**
     * The container holding one child card per shop.
     */
    private static ViewGroup cards(MyShoppingCartActivity cart) {
        return cart.findViewById(R.id.shoping_cart_main_pane);
    }

    /**
     * Waits up to 15 seconds; the loop does not break, so when several cards hold the name the
     * last one wins. A name matches only as a whole TextView text.
     */
    private static ViewGroup card(MyShoppingCartActivity cart, String shop) {
        ViewGroup[] found = new ViewGroup[1];
        waitFor("card of " + shop, () -> {
            for (int i = 0; i < cards(cart).getChildCount(); i++) {
                ViewGroup card = (ViewGroup) cards(cart).getChildAt(i);
                if (texts(card).contains(shop)) {
                    found[0] = card;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns the first Button in depth-first order whose label equals the text exactly; it does
     * not wait, and it fails at once when none matches.
     */
    private static Button button(ViewGroup root, String label) {
        for (View v : views(root)) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The delete buttons, one per line item, in line order (they are the card's buttons without a text). */
    private static List<View> deleteButtons(ViewGroup card) {
        List<View> found = new ArrayList<>();
        for (View v : views(card)) {
            if (v instanceof Button && ((Button) v).getText().length() == 0) {
                found.add(v);
            }
        }
        return found;
    }

    /**
     * Buttons are TextViews too and are left out, so labels such as Confirm Order never count as
     * card texts.
     */
    private static List<String> texts(ViewGroup root) {
        List<String> found = new ArrayList<>();
        for (View v : views(root)) {
            if (v instanceof TextView && !(v instanceof Button)) {
                found.add(((TextView) v).getText().toString());
            }
        }
        return found;
    }

    /**
     * Pre-order list with the root itself first, then each child's subtree in child order.
     */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }
}
