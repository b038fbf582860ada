/*
 * Walks the buyer's path from the home search box to a shop's detail page and its product list. It
 * then checks paging, in-shop search, toasts and the add-to-cart and regular-list actions against
 * the test server. Most tests start ShopSearchResultActivity directly for shop 12 through
 * openShop, which waits for the five products and the 1/2 cart badge. layOut forces the list to
 * show every row so that the screen asks for the next page. The reading helpers build each row
 * fresh from the adapter, and cart and regular-list changes are checked by fetching the server's
 * JSON with serverGet.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find a shop, browse and search its products, add them to the cart and the regular list. */
public class ShopBrowseTest extends AppTestBase {

    @Test
    public void findShopThenBrowseSearchAndNavigate() {
        HomeActivity home = login();
        type(home, R.id.home_search_box, "!freshmart");
        click(home, R.id.home_search_button);
        Intent toShop = waitForStarted(home, ShopDetailActivity.class);
        // The home search text, leading ! included, is handed to the shop detail screen under
        // login_search_box_value.
        assertEquals("!freshmart", toShop.getStringExtra("login_search_box_value"));
        ShopDetailActivity shop = follow(toShop);
        // The shop name fills in after a load, so it is awaited before the open button is pressed.
        waitFor("shop details", () -> shown(shop, R.id.shop_detail_name).equals("Fresh Mart"));
        click(shop, R.id.shop_detail_open);
        Intent toProducts = waitForStarted(shop, ShopSearchResultActivity.class);
        // The product screen learns its shop from the shopId extra, 12 for this shop.
        assertEquals("12", toProducts.getStringExtra("shopId"));

        ShopSearchResultActivity products = follow(toProducts);
        // Only Basmati Rice comes with a video; the other products come without "_product_video".
        waitFor("first page and cart badge", () -> count(products) == 5 && badge(products).equals("1/2"));
        assertEquals("[Basmati Rice, Toor Dal, Sunflower Oil, Green Tea, Wheat Atta]", names(products).toString());

        ((SearchView) products.findViewById(R.id.searchInShop)).setQuery("oil", true);
        // The query was submitted with true as the second argument, which runs the search rather
        // than only setting the text.
        waitFor("search result", () -> count(products) == 1);
        assertEquals("[Sunflower Oil]", names(products).toString());

        int[] items = {R.id.navigation_cart, R.id.navigation_regularlist, R.id.navigation_profile, R.id.navigation_home};
        Class<?>[] screens = {MyShoppingCartActivity.class, RegularListActivity.class, UserProfileActivity.class, HomeActivity.class};
        // Each click starts one screen and getNextStartedActivity takes that intent off the queue,
        // so the two arrays must stay paired in the same order.
        for (int i = 0; i < items.length; i++) {
            click(products, items[i]);
            assertEquals(screens[i].getName(), shadowOf(products).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void scrollingToTheEndAsksForTheRowsAfterThoseShown() {
        login();
        ShopSearchResultActivity products = openShop();
        layOut(products);
        // The shop has no sixth product, so the next page (offset 5) adds nothing and repeats nothing.
        assertEquals("[Basmati Rice, Toor Dal, Sunflower Oil, Green Tea, Wheat Atta]", names(products).toString());
    }

    @Test
    public void aNewSearchWithFewerRowsPagesOnForItsOwnPhrase() {
        login();
        ShopSearchResultActivity products = openShop();
        layOut(products);
        // A phrase with a slash (a keyword of Toor Dal) replaces the five rows with one.
        ((SearchView) products.findViewById(R.id.searchInShop)).setQuery("arhar/lentil", true);
        waitFor("search result", () -> count(products) == 1);
        assertEquals("[Toor Dal]", names(products).toString());
        // Laying out again with the one row asks for the next page; the log check expects the
        // slash sent as %2F, so the phrase stays one path segment, and a trailing offset of 1.
        layOut(products);
        // The page after the one row the server sent for this phrase is asked for.
        assertTrue(ShadowLog.getLogsForTag("ShopSearchResultActivit").stream()
                .anyMatch(log -> log.msg.endsWith("/12/arhar%2Flentil/1")));
    }

    @Test
    public void searchOfTwoCharactersOnlyToastsAndUnknownTextShowsNoProduct() {
        login();
        ShopSearchResultActivity products = openShop();
        SearchView search = products.findViewById(R.id.searchInShop);
        // A query under three characters gets a toast at once and no search, so the five rows
        // remain after the queued work drains.
        search.setQuery("oi", true);
        assertEquals("No results found for oi", ShadowToast.getTextOfLatestToast());
        drainTasks();
        assertEquals(5, count(products));

        // The server also finds Wheat Atta (flour) for "flo", which the screen leaves out: no toast.
        int toasts = ShadowToast.shownToastCount();
        // The toast count taken just above shows how many toasts this search and the next one each
        // add.
        search.setQuery("flo", true);
        waitFor("flo", () -> count(products) == 1);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The server finds four groceries for "gro" and the screen none: one toast.
        search.setQuery("gro", true);
        // The list empties and exactly one toast is added.
        waitFor("gro", () -> count(products) == 0);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("No results found for gro", ShadowToast.getTextOfLatestToast());

        search.setQuery("saffron", true);
        // An unknown product swaps the list for the not-found message.
        waitFor("no product", () -> products.findViewById(R.id.product_not_found).getVisibility() == View.VISIBLE);
        assertEquals("No Product found !", shown(products, R.id.product_not_found));
        assertEquals(View.GONE, products.findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void rowAddsTypedQuantityToCartAndProductToRegularList() throws Exception {
        login();
        ShopSearchResultActivity products = openShop();
        View rice = row(products, "Basmati Rice");
        // The rice row shows its price in search_msp, while the tea row hides both price views.
        assertEquals("Rs.520.00", text(rice, R.id.search_msp));
        View tea = row(products, "Green Tea");
        assertEquals(View.GONE, tea.findViewById(R.id.search_msp).getVisibility());
        assertEquals(View.GONE, tea.findViewById(R.id.search_mrp).getVisibility());
        // The quantity is typed into the row's own field, using the View overloads below rather
        // than the ones taking an activity.
        type(rice, R.id.search_quantity, "2");
        click(rice, R.id.search_add_to_cart);
        waitForToast("Product Added To Cart");
        // The badge moves from 1/2 to 2/3, read by the wait's label as two orders and three lines.
        waitFor("badge of two orders, three lines", () -> badge(products).equals("2/3"));
        JSONObject line = cartLine("1201");
        assertEquals("2", line.getString("qty"));
        assertEquals("12", line.getString("shop_id"));

        // The regular list is fetched from the server before and after, so the add is proved by
        // the server's data and not only by the toast.
        assertFalse(serverGet("api/regular-list/5/0/0").contains("Toor Dal"));
        click(row(products, "Toor Dal"), R.id.search_add_to_regular_list);
        waitForToast("Product added to Regular List");
        assertTrue(serverGet("api/regular-list/5/0/0").contains("Toor Dal"));
    }

    @Test
    public void cartBadgeStaysZeroWhenTheCartCannotBeRead() {
        login();
        // With the server stopped, both the cart read and the product load fail.
        server.stop();
        ShopSearchResultActivity products = start(ShopSearchResultActivity.class,
                new Intent(context, ShopSearchResultActivity.class).putExtra("shopId", "12"));
        // The badge reads 0 both before and after the failed requests have run, and the product
        // area shows the not-found message.
        assertEquals("0", badge(products));
        drainTasks();
        assertEquals("0", badge(products));
        assertEquals("No Product found !", shown(products, R.id.product_not_found));
    }

    private ShopSearchResultActivity openShop() {
        ShopSearchResultActivity products = start(ShopSearchResultActivity.class,
                new Intent(context, ShopSearchResultActivity.class).putExtra("shopId", "12"));
        // Both the five products and the 1/2 badge must be in place before a test starts acting.
        waitFor("products and badge", () -> count(products) == 5 && badge(products).equals("1/2"));
        return products;
    }

    /** Lays the list out tall enough for every row, so it asks for the next page, and lets that load end. */
    private static void layOut(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        // EXACTLY specs fix the list at 480 by 4000 pixels, which leaves room for all five rows,
        // so the last row is laid out and visible.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Runs the page request that the layout triggers, and its result.
        drainTasks();
    }

    private static View row(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.listView);
        // Builds each row fresh and matches the product name, failing with an AssertionError that
        // names the product if no row has it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.search_product_name).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> names(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.search_product_name));
        }
        return names;
    }

    private static int count(Activity activity) {
        // Counts the adapter's rows, which can change before the ListView lays them out again.
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount();
    }

    private static String badge(Activity activity) {
        // The badge text sits in the cart navigation item's largeLabel view.
        return text(activity.findViewById(R.id.navigation_cart), R.id.largeLabel);
    }

    private static String shown(Activity activity, int id) {
        // Reads from the whole window, for views that are not inside a list row.
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * These View overloads act inside a row or another view, alongside the type and click used
     * with whole screens.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private JSONObject cartLine(String productId) throws Exception {
        // Matches on product id only, takes the first line for it and fails the test if there is
        // none, unlike the null that RegularListTest's lookup returns.
        JSONArray lines = new JSONObject(serverGet("api/shopping-cart/5")).getJSONObject("data").getJSONArray("line_item");
        for (int i = 0; i < lines.length(); i++) {
            if (lines.getJSONObject(i).getString("product_id").equals(productId)) {
                return lines.getJSONObject(i);
            }
        }
        throw new AssertionError("no cart line for " + productId);
    }
}
