/*
 * Opens the visits, visitors and service request screens after login and checks that each loads
 * ten rows, fetches the next page when scrolled to the end, stops after an empty page, and shows a
 * row's details in a dialog. A listener on the app's Volley queue records the path of every queued
 * request and counts finished ones. waitForPage polls those two records, so assertions run only
 * after the wanted page was asked for and every request was answered. The adapter test builds
 * VisitsListAdapter on a bare Activity, without login or network.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.evvenix.android.evvenix.Utils.VolleySingleton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Visits and visitors, and service requests, each paged by its scroll listener. */
public class VisitsAndServiceTest extends AppTestBase {

    /** The page requests the screens send through the app's Volley queue, and how many were answered. */
    private final List<String> pages = new CopyOnWriteArrayList<>();
    /**
     * Written by the queue listener and read by waitFor's condition, so the list and counter are
     * thread-safe types.
     */
    private final AtomicInteger answered = new AtomicInteger();

    @Before
    public void watchRequests() throws Exception {
        // Reflection reaches the private queue inside VisitsListAdapter's Volley singleton so that
        // the listener sees the app's own requests; renaming that field breaks every test here.
        Field queue = VolleySingleton.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(VolleySingleton.getInstance(context))).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                String url = request.getUrl();
                // Keeps the path after "/api/", so a URL ending in
                // /api/visits-details/5/9876543210/0/visits is stored as
                // "visits-details/5/9876543210/0/visits".
                pages.add(url.substring(url.indexOf("/api/") + 5));
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                answered.incrementAndGet();
            }
        });
    }

    /**
     * Clicks the button on the from screen and returns the started screen of the given class,
     * using the base class's helpers.
     */
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        click(from, button);
        return follow(waitForStarted(from, screen));
    }

    /** Waits until the given page was asked for and every request is answered. */
    private void waitForPage(String page) {
        // Requiring answered to equal the queued count means the page's answer, and any request it
        // set off, has finished. For example, after pages 0 and 1 were queued, both must be
        // answered.
        waitFor(page, () -> pages.contains(page) && answered.get() == pages.size());
    }

    private static View dialogView() {
        // The content view is the root of the dialog's layout, so its fields can be found by id.
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    }

    private static void idle() {
        // Runs the main looper's pending tasks, so scroll callbacks have run before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void visitsAndVisitorsPagedWithDialog() {
        HomeActivity home = login();
        VisitsActivity visits = open(home, R.id.home_visits, VisitsActivity.class);
        ListView list = visits.findViewById(R.id.visits_ListView);
        waitForPage("visits-details/5/9876543210/0/visits");
        assertEquals(10, list.getAdapter().getCount());
        // scrolling to the end asks for page 1, whose row asks for page 2, which is empty
        list.setSelection(9);
        // Eleven rows follow: ten from page 0 and one from page 1, and the empty page 2 adds none.
        waitForPage("visits-details/5/9876543210/2/visits");
        assertEquals(11, list.getAdapter().getCount());
        View last = list.getAdapter().getView(10, null, list);
        assertEquals("Green Park Society", text(last, R.id.title));
        // The row without an out time, a visit in progress, hides that field.
        assertEquals(View.GONE, last.findViewById(R.id.visits_out_time).getVisibility());
        // paging stops at the end: scrolling again asks for nothing
        int asked = pages.size();
        // Selecting the end, then the top, then the end again, with idling between, gives the
        // scroll listener every chance to ask again.
        list.setSelection(10);
        idle();
        list.setSelection(0);
        idle();
        list.setSelection(10);
        idle();
        assertEquals(asked, pages.size());

        // Clicking row 0 opens a dialog built from that row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Name: R. Kumar", text(dialogView(), R.id.dialog_visits_name));
        assertEquals("Purpose: Personal", text(dialogView(), R.id.dialog_visits_purpose));
        assertEquals("Description: Family visit", text(dialogView(), R.id.dialog_visits_description));
        // The out time carries no label, unlike the name, purpose and description.
        assertEquals("01-03-2024 11:40", text(dialogView(), R.id.dialog_visits_out_time));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_visits_cancel).performClick();
        assertFalse(dialog.isShowing());

        // The same activity serves visitors, and its request ends in "visitors" instead of
        // "visits".
        VisitsActivity visitors = open(home, R.id.home_visitors, VisitsActivity.class);
        ListView visitorList = visitors.findViewById(R.id.visits_ListView);
        waitForPage("visits-details/5/9876543210/0/visitors");
        assertEquals(10, visitorList.getAdapter().getCount());
        assertEquals("Ravi (Courier X)", text(visitorList.getAdapter().getView(0, null, visitorList), R.id.title));
        visitorList.performItemClick(visitorList.getAdapter().getView(0, null, visitorList), 0, 0);
        assertEquals("Name: Ravi (Courier X)", text(dialogView(), R.id.dialog_visits_name));
        assertEquals("Purpose: Delivery", text(dialogView(), R.id.dialog_visits_purpose));
    }

    @Test
    public void visitsAdapterShowsTheListItWasLastGivenAndAVisitInProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VisitsListAdapter adapter = new VisitsListAdapter(activity, R.layout.visits_list_item, new ArrayList<>());
        VisitsListItem inProgress = new VisitsListItem();
        inProgress.setTitle("Green Park Society");
        // The adapter starts with an empty list, so a count of 1 shows that it uses the list given
        // last.
        adapter.setVisitsList(List.of(inProgress));
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, new ListView(activity));
        assertEquals("Green Park Society", text(row, R.id.title));
        assertEquals(View.GONE, row.findViewById(R.id.visits_out_time).getVisibility());
    }

    @Test
    public void serviceRequestsPagedWithDialog() {
        ServiceRequestActivity requests = open(login(), R.id.home_service_requests, ServiceRequestActivity.class);
        RecyclerView list = requests.findViewById(R.id.service_request_recyclerView);
        waitForPage("service-request-details/5/9876543210/0");
        assertEquals(10, list.getAdapter().getItemCount());
        // scrolling to the end asks for page 1, then for page 2, which is empty
        list.scrollToPosition(9);
        waitForPage("service-request-details/5/9876543210/1");
        // Page 1 brings two rows, 10 + 2 = 12, and the wait lasts until the adapter holds them.
        waitFor("12 service requests", () -> list.getAdapter().getItemCount() == 12);

        // Reaching the new last row, position 11, asks for page 2, which is empty.
        list.scrollToPosition(11);
        idle();
        waitForPage("service-request-details/5/9876543210/2");
        RecyclerView.ViewHolder last = list.findViewHolderForAdapterPosition(11);
        assertEquals("SR-222", text(last.itemView, R.id.service_request_id));
        assertEquals("Daily Needs", text(last.itemView, R.id.service_request_business_name));
        // The last row hides its status, while row 0 shows it.
        assertEquals(View.GONE, last.itemView.findViewById(R.id.service_request_status).getVisibility());
        // paging stops at the end: scrolling again asks for nothing
        int asked = pages.size();
        list.scrollToPosition(0);
        idle();
        list.scrollToPosition(11);
        idle();
        assertEquals(asked, pages.size());
        // The empty page 2 added nothing.
        assertEquals(12, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        // The wait lets position 0 be laid out, since findViewHolderForAdapterPosition gives null
        // for a position with no attached view.
        idle();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.service_request_status).getVisibility());
        first.itemView.performClick();
        assertEquals("Delivery", text(dialogView(), R.id.sr_dialog_purpose));
        assertEquals("Order ORD-501 arrived late", text(dialogView(), R.id.sr_dialog_request));
        assertEquals("Apologised, delivery slot fixed", text(dialogView(), R.id.sr_dialog_closure_remarks));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sr_dialog_cancel).performClick();
        assertFalse(dialog.isShowing());
    }
}
