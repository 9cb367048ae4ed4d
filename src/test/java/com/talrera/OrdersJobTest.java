/*
 * Drives the order-list screens end to end under Robolectric. Each test either logs in through the
 * form or seeds preferences, then opens the list. It taps tabs, filters, rows and detail controls,
 * and waits on the main looper until the loader dialog closes. Requests are read back from the
 * lines the app prints to System out, so each list action is checked by its web-method name and by
 * the orderStatus field in its JSON body. Each test resets the static flags of
 * OrderListingActivity before and after it runs, and records every list screen it opens so that
 * screen's timer can be cancelled.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrera.utils.PrefUtils;
import com.talrera.utils.constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Orders: today's, pending and past lists, an order's detail, its status change and directions (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobTest {

    /**
     * These are the status titles a filtered list may hold. assertStatuses reads every row's
     * orderstatustitle and checks that it is one of them.
     */
    private static final List<String> PENDING = Arrays.asList("New Order", "Accepted", "Out for Delivery", "Ready for Collection");
    private static final List<String> DONE = Arrays.asList("Collected", "Delivered");
    /**
     * List requests are told apart by these two web-method names. NOW serves the today's and
     * pending tabs and the search on them. PAST serves the past tab, its filters and its next
     * pages.
     */
    private static final String NOW = "getOrderListForDeliveryAppV1", PAST = "getPreviousOrderListForDeliveryApp";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test-class instance for each test, so this holds only the current test's
     * screens. resetLists walks it to cancel each screen's timer.
     */
    private final List<OrderListingActivity> lists = new ArrayList<>();
    /**
     * This is the screen last passed through loaded(). load, assertRefused and openOrder act on
     * it.
     */
    private OrderListingActivity list;

    /**
     * The method runs both before and after each test. Without it, static state on
     * OrderListingActivity would carry one test's tab and flags into the next screen opened.
     */
    @Before
    @After
    public void resetLists() {
        // the minute timer is a real thread: stop it before later tests
        for (OrderListingActivity opened : lists) {
            // The timer is null when a screen never started one, as for user type 2, which the
            // filters test asserts.
            if (opened.timer != null) opened.timer.cancel();
        }
        // These static flags outlive any single screen, so they are set back to fixed values
        // before each test opens a list.
        OrderListingActivity.OrderTypes = 1;
        OrderListingActivity.firstTime = 0;
        OrderListingActivity.canShowLoader = true;
        OrderListingActivity.orderTypeFromDetails = 0;
        AppHost.startServer();
    }

    @Test
    public void managerOpensTodaysOrderGetsDirectionsChangesItsStatusAndTheListShowsIt() throws Exception {
        // Nobody has logged in in this test, so following the launcher intent lands on the login
        // form filled in below.
        Activity login = AppHost.follow(AppHost.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
        ((EditText) login.findViewById(R.id.edtUserName)).setText("manager");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        // Login replies asynchronously. The test idles until the login screen has started its next
        // activity, and loaded() then waits for that activity's first page.
        AppHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        ListView orders = loaded(AppHost.follow(login));
        // Row texts are compared in view order. Reordering the TextViews in the row layout breaks
        // this assertion even when the values stay the same.
        assertEquals(Arrays.asList("TG1037", "£16.40", "Oliver", "Collection", "Cash on Collection", "Cardiff Bay",
                "Collection Time-19:15", "New Order"), AppHost.texts(row(orders, "TG1037")));
        assertTrue(AppHost.texts(row(orders, "TG1035")).contains("Out for Delivery"));

        // performItemClick runs the list's own item listener. The detail is started for a result,
        // and the test feeds that result back to the list further down.
        orders.performItemClick(null, index(orders, "TG1035"), 0);
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        Activity detail = detail(AppHost.launch(opened.intent));
        assertTrue(AppHost.texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("TG1035", "£11.45", "Harry Davies",
                "Delivery", "Pay by Card (Paid)", "Cardiff Bay", "21 Mount Stuart Square \nCardiff \nCF10 5FQ \n", "Out for Delivery",
                "New Order\nAccepted\nOut for Delivery - Dave\n", "1 X Chicken Burger", "Size : Regular", "(BBQ)", "£6.95",
                "£2.50", "£0.50", "Paid by Credits", "£1.00")));
        // The contact-number view stays hidden for this order.
        assertFalse(shown(detail, R.id.txtContactNo));

        // The directions button starts locationmapActivity. It passes the customer's name and
        // address, with latitude and longitude as string extras.
        detail.findViewById(R.id.btnDirection).performClick();
        Activity map = AppHost.launch(shadowOf(detail).getNextStartedActivity());
        assertTrue(map instanceof locationmapActivity);
        assertEquals(Arrays.asList("Harry Davies", "21 Mount Stuart Square \nCardiff \nCF10 5FQ", "51.4631", "-3.1668"),
                Arrays.asList(text(map, R.id.txtCustomerName), text(map, R.id.txtCustomerAddress),
                        map.getIntent().getStringExtra("latitude"), map.getIntent().getStringExtra("longitude")));

        // The status is picked before the sub-status, through each row's popup via choose(). The
        // search test shows that changing the status resets the sub-status prompt.
        choose(detail, R.id.llOrderStatus, "Accepted");
        choose(detail, R.id.llOrderSubStatus, "Food Prepared");
        detail.findViewById(R.id.btnChangeStatus).performClick();
        AppHost.idleUntil(() -> "Order TG1035 is now Accepted.".equals(alert()));
        ok();
        // Half a second of looper time lets the detail screen finish after OK is tapped on its
        // confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(detail.isFinishing());
        // Robolectric does not deliver activity results on its own. The detail's result code and
        // intent are handed to the list by hand, and the list then reloads until the row shows
        // Accepted.
        shadowOf(list).receiveResult(opened.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        AppHost.idleUntil(() -> !busy() && AppHost.texts(row(orders, "TG1035")).contains("Accepted"));
    }

    @Test
    public void tabsAndPastFiltersAskForTheirOrdersAndCancelledOrdersAreRefused() throws Exception {
        // User 102 has type 2. The screen opens on today's orders, requested with NOW and
        // orderStatus 5.
        ListView orders = open(102, 2);
        assertAsked(NOW, 5);
        assertNull("user type 2 has no minute reload of today's orders", list.timer);
        // On today's list a cancelled row only raises this alert, and no detail screen is started.
        assertRefused(orders, index(orders, "TG1031"), "Order is canceled.");

        // Each tab or filter sends a fixed pair. Pending tab is NOW with 2. Past tab is PAST with
        // 0. Completed is PAST with 1. Cancelled is PAST with 3. The pending filter on the past
        // list is PAST with 2.
        load(R.id.txtPendingOrder, NOW, 2);
        assertTrue(numbers(orders).contains("TG1030"));
        assertStatuses(orders, PENDING);
        load(R.id.txtPastOrder, PAST, 0);
        assertEquals("TG1030", numbers(orders).get(0));
        // The first past page holds 10 rows, newest first.
        assertEquals(10, orders.getAdapter().getCount());

        load(R.id.txtCompleted, PAST, 1);
        assertStatuses(orders, DONE);
        load(R.id.txtCancelled, PAST, 3);
        assertStatuses(orders, Arrays.asList("Cancelled"));
        // A cancelled row on the past list is refused with a different message text from the one
        // on today's list.
        assertRefused(orders, 0, "ORDER IS CANCELLED");
        load(R.id.txtPending, PAST, 2);
        assertStatuses(orders, PENDING);
        // Tapping the pending filter a second time clears it. The request goes out with 0, and the
        // full first page of 10 comes back.
        load(R.id.txtPending, PAST, 0);
        assertEquals(10, orders.getAdapter().getCount());
    }

    @Test
    public void pastListLoadsNextPageAtItsEndUntilTotalCountWithFooterOnLastRowMeanwhile() throws Exception {
        // User 101 has type 1. Today's list shows no loading footer on its last row.
        ListView orders = open(101, 1);
        assertFalse(footer(orders, orders.getAdapter().getCount() - 1));

        load(R.id.txtPastOrder, PAST, 0);
        // While the next page is awaited, only the last of the 10 rows shows the footer.
        assertTrue(footer(orders, 9));
        assertFalse(footer(orders, 8));
        // Each scroll to the last row asks for one more page of 10, so the count goes 10, then 20,
        // then 30.
        scrollToEnd(orders, 20);
        scrollToEnd(orders, 30);
        // Past orders come newest first with consecutive numbers. Row i is TG(1030 − i), so row 0
        // is TG1030 and row 29 is TG1001.
        for (int i = 0; i < 30; i++) {
            assertEquals("TG" + (1030 - i), numbers(orders).get(i));
        }
        // At 30 rows the total count is reached, so the last row shows no footer.
        assertFalse(footer(orders, 29));
        int asked = requests().size();
        // Moving away and back to the end triggers the end-of-list check again. After 300 ms of
        // idling, no new request may have been logged.
        orders.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        orders.setSelection(29);
        AppHost.idleFor(300);
        assertEquals("no page past TotalCnt", asked, requests().size());

        // A next page fetched under the completed filter keeps filter 1, so every row is still
        // Collected or Delivered.
        load(R.id.txtCompleted, PAST, 1);
        scrollToEnd(orders, 20);
        assertStatuses(orders, DONE);

        // past orders again, no filter chosen: the next page is of every status too
        list.findViewById(R.id.txtTodaysOrder).performClick();
        // Because the test went through today's tab first, the past tab starts with no filter. Its
        // next page is asked with 0, and row 10 becomes TG1020.
        load(R.id.txtPastOrder, PAST, 0);
        scrollToEnd(orders, 20);
        assertAsked(PAST, 0);
        assertEquals("TG1020", numbers(orders).get(10));
    }

    @Test
    public void managerListReloadsItsTabEachMinuteAndOnNewOrderWithSound() throws Exception {
        // The shadow's create listener captures every MediaPlayer the app creates during the test.
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source gets a 500 ms duration and no preparation delay, so a player can
        // prepare and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(101, 1);

        // The new-order broadcast reloads today's list (NOW with 5) and starts exactly one sound
        // player.
        load(() -> context.sendBroadcast(new Intent(constants.ACTION_NEW_ORDER)), NOW, 5);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        load(R.id.txtPendingOrder, NOW, 2);
        // Running the timer's task directly stands for a minute passing. It reloads whichever tab
        // is showing: pending here, past two lines below.
        load(list.timerTask, NOW, 2);
        load(R.id.txtPastOrder, PAST, 0);
        load(list.timerTask, PAST, 0);

        // a new list screen opens on today's orders, whatever tab the last one was on
        ListView again = open(101, 1);
        assertAsked(NOW, 5);
        assertEquals("TG1038", numbers(again).get(0));

        // back from the background: the minute reload, stopped with the screen, starts again
        ActivityController<OrderListingActivity> back = Robolectric.buildActivity(OrderListingActivity.class);
        // setup() runs create, start and resume, and that first load is NOW with 5. The screen is
        // added to lists so its timer gets cancelled.
        load(() -> lists.add(back.setup().get()), NOW, 5);
        // Pausing and then stopping sends the screen to the background.
        back.pause().stop();
        // Restarting and resuming must send a fresh NOW request with 5, which shows the minute
        // reload is running again.
        load(() -> back.restart().start().resume(), NOW, 5);
    }

    @Test
    public void searchOpensTheFoundOrderAndStatusNeedsItsSubStatusOrDriver() throws Exception {
        ListView orders = open(101, 1);
        EditText search = list.findViewById(R.id.edt_Search);
        // imgSearch reveals the search box. Searching while the box is empty is refused with this
        // alert before any request is sent.
        list.findViewById(R.id.imgSearch).performClick();
        list.findViewById(R.id.imgOrderSearch).performClick();
        assertEquals("Please enter orderId", alert());
        ok();
        search.setText("1038");
        // On today's tab the search is a NOW request with 5, and the reply leaves only the
        // matching order.
        load(R.id.imgOrderSearch, NOW, 5);
        assertEquals(Arrays.asList("TG1038"), numbers(orders));
        Activity today = openOrder(orders, "TG1038");
        // Each address line is followed by " \n", including the last one.
        assertEquals("12 Bute Street \nFlat 3 \nOpposite the station \nCardiff \nCF10 5AG \n", text(today, R.id.txtAddress));
        assertEquals(Arrays.asList("Free Garlic Dip", "1", "20"), AppHost.texts(today.findViewById(R.id.tbl_Offers)));
        load(R.id.txtPastOrder, PAST, 0);
        search.setText("1025");
        // On the past tab the same search goes out as PAST with 0.
        load(R.id.imgOrderSearch, PAST, 0);
        assertEquals(Arrays.asList("TG1025"), numbers(orders));
        Activity past = openOrder(orders, "TG1025");
        assertEquals("TG1025", text(past, R.id.orderNumber));
        // no card charge, discount or offers on this one
        assertFalse(shown(past, R.id.linTransactionCharge) || shown(past, R.id.linDiscountCharge) || shown(past, R.id.ll_OfferDetail));

        // The full past list is reloaded because the search had narrowed it to one row.
        load(R.id.txtPastOrder, PAST, 0);
        Activity detail = openOrder(orders, "TG1030");
        assertEquals("Accepted", text(detail, R.id.txtOrderStatus));
        // the order's own sub-status (Food Prepared) is no pick for another status
        choose(detail, R.id.llOrderStatus, "Cancelled");
        // After another status is chosen, the sub-status text falls back to its prompt, and the
        // row stays visible for a new pick.
        assertEquals("Select status", text(detail, R.id.txtOrderSubStatus));
        assertTrue(shown(detail, R.id.llOrderSubStatus));
        assertChangeRefused(detail, "Please select order substatus");
        // Choosing Out for Delivery turns the sub-status row into a driver pick, and its prompt
        // and refusal message change to match.
        choose(detail, R.id.llOrderStatus, "Out for Delivery");
        assertEquals("Select delivery driver", text(detail, R.id.txtOrderSubStatus));
        assertChangeRefused(detail, "Please select delivery boy");
    }

    // Logged in as LoginActivity leaves it, the list the launcher opens, once loaded.
    private ListView open(int userId, int userType) {
        SharedPreferences prefs = context.getSharedPreferences("restapp", Context.MODE_PRIVATE);
        PrefUtils.saveUser(prefs, userId);
        PrefUtils.saveUserType(prefs, userType);
        PrefUtils.saveRestaruantId(prefs, 1);
        PrefUtils.saveLogin(prefs, "true");
        return loaded(AppHost.follow(AppHost.launch(new Intent(context, MainActivity.class))));
    }

    /**
     * This makes the screen current, records it for timer cleanup, and waits until its adapter is
     * set and no loader shows, so the first page has arrived.
     */
    private ListView loaded(Activity opened) {
        list = (OrderListingActivity) opened;
        lists.add(list);
        ListView orders = list.findViewById(R.id.listOrders);
        AppHost.idleUntil(() -> orders.getAdapter() != null && !busy());
        return orders;
    }

    private void load(int viewId, String method, int orderStatus) throws Exception {
        load(() -> list.findViewById(viewId).performClick(), method, orderStatus);
    }

    // Runs what sends a list request, waits for the reply and checks the request's method and orderStatus.
    private static void load(Runnable action, String method, int orderStatus) throws Exception {
        // Requests are counted before the action, so the wait ends only on a new one, and then
        // busy() must clear. assertAsked checks the latest request, so any later request would be
        // the one checked.
        int asked = requests().size();
        action.run();
        AppHost.idleUntil(() -> requests().size() > asked && !busy());
        assertAsked(method, orderStatus);
    }

    private static void scrollToEnd(ListView orders, int count) {
        // Selecting the last row makes the list reach its end and ask for a page. The wait holds
        // until the adapter count equals the expected total.
        orders.setSelection(orders.getAdapter().getCount() - 1);
        AppHost.idleUntil(() -> orders.getAdapter().getCount() == count);
    }

    private static Activity detail(Activity detail) {
        // The menu-detail block becomes visible once the order's detail has loaded, and the loader
        // must also be gone.
        AppHost.idleUntil(() -> shown(detail, R.id.ll_menuDetail) && !busy());
        return detail;
    }

    private Activity openOrder(ListView orders, String number) {
        orders.performItemClick(null, index(orders, number), 0);
        return detail(AppHost.launch(shadowOf(list).getNextStartedActivity()));
    }

    // Opens a status row's popup and taps the option with that title.
    private static void choose(Activity detail, int rowId, String title) {
        detail.findViewById(rowId).performClick();
        // Robolectric's latest PopupWindow is the one the row just opened. Options are matched by
        // the texts of their row views.
        ListView options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listView_notice_type);
        int i = 0;
        while (!AppHost.texts(row(options, i)).contains(title)) i++;
        // The option's position is passed as its id as well.
        options.performItemClick(null, i, i);
    }

    // CHANGE STATUS with a pick missing: its alert, no request.
    private static void assertChangeRefused(Activity detail, String alert) {
        detail.findViewById(R.id.btnChangeStatus).performClick();
        // The alert must already be showing without idling, which shows it was raised before any
        // request was sent.
        assertEquals(alert, alert());
        ok();
    }

    // A row that opens nothing but its alert when tapped.
    private void assertRefused(ListView orders, int position, String alert) {
        orders.performItemClick(null, position, 0);
        assertEquals(alert, alert());
        // A null next started activity shows that the tap opened nothing.
        assertNull(shadowOf(list).getNextStartedActivity());
        ok();
    }

    // The loader is showing: a request is on its way.
    private static boolean busy() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loader and the alerts are both dialogs. Only alerts have the OK button, so a showing
        // dialog without one is taken as the loader.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btnOkPopup) == null;
    }

    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The result is null when there is no dialog, when it is hidden, or when it has no message
        // view, as with the loader.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.txtMessagePopup) : null;
        return message == null ? null : message.getText().toString();
    }

    private static void ok() {
        // This expects an alert to be the latest dialog. If the latest dialog lacks btnOkPopup,
        // findViewById returns null and the click throws.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkPopup).performClick();
    }

    // The list requests the screen logs ("url:<url> req:<json>"), oldest first.
    private static List<String> requests() {
        List<String> requests = new ArrayList<>();
        // Robolectric's ShadowLog files System.out output under the "System out" tag. Only lines
        // starting with "url:" are kept as requests.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("System out")) {
            if (item.msg.startsWith("url:")) requests.add(item.msg);
        }
        return requests;
    }

    private static void assertAsked(String method, int orderStatus) throws Exception {
        // The method name must appear in the latest request's URL. The JSON after " req:" (5
        // characters long) must carry the expected orderStatus.
        String last = requests().get(requests().size() - 1);
        assertTrue(last, last.contains("url:https://orders.example/RestaurantAPI.asmx/" + method + " req:"));
        assertEquals(orderStatus, new JSONObject(last.substring(last.indexOf(" req:") + 5)).getInt("orderStatus"));
    }

    private static View row(ListView list, int position) {
        // A fresh row view is built from the adapter rather than taken from the on-screen
        // children. This lets positions that are off screen be read too.
        return list.getAdapter().getView(position, null, list);
    }

    private static View row(ListView orders, String number) {
        return row(orders, index(orders, number));
    }

    private static int index(ListView orders, String number) {
        return numbers(orders).indexOf(number);
    }

    private static List<String> numbers(ListView orders) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < orders.getAdapter().getCount(); i++) {
            // The first text in each row is taken as its order number.
            numbers.add(AppHost.texts(row(orders, i)).get(0));
        }
        return numbers;
    }

    private static void assertStatuses(ListView orders, List<String> allowed) throws Exception {
        assertTrue(orders.getAdapter().getCount() > 0);
        for (int i = 0; i < orders.getAdapter().getCount(); i++) {
            // The status is read from the row's JSON item rather than from its view.
            String status = ((JSONObject) orders.getAdapter().getItem(i)).getString("orderstatustitle");
            assertTrue(status, allowed.contains(status));
        }
    }

    private static boolean footer(ListView orders, int position) {
        // Every row inflates the footer view, so only its visibility marks the row that is waiting
        // for the next page.
        return row(orders, position).findViewById(R.id.lin_footer).getVisibility() == View.VISIBLE;
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
