package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrera.utils.PrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Start, log in, log out: MainActivity, LoginActivity and OrderListingActivity as the app joins them, against the
 * server stand-in (users manager, manager2, manager5 / pass1234). Screens change as the system changes them: the
 * shown one pauses before the next is created.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    private static final List<String> TODAY_RESTAURANT_1 = Arrays.asList(
            "TG1038", "TG1037", "TG1036", "TG1035", "TG1034", "TG1033", "TG1032", "TG1031");
    private static final String LOGGED_OUT = "You have been logged out successfully.";

    private ActivityController<? extends Activity> top;
    private boolean topShown;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AppHost.startServer();
        // statics of a fresh process
        commonActivity.isformbackground = false;
        OrderListingActivity.OrderTypes = 1;
        OrderListingActivity.firstTime = 0;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("restapp", 0);
    }

    @Test
    public void managerLogsInSeesTodaysOrdersAndLogsOut() throws Exception {
        Activity screen = startApp();
        assertSame(LoginActivity.class, screen.getClass());

        screen = logIn(screen, "manager", "pass1234");
        assertSame(OrderListingActivity.class, screen.getClass());
        assertEquals(TODAY_RESTAURANT_1, listedOrders(screen));
        assertEquals(101, PrefUtils.getUser(prefs));
        assertEquals(1, PrefUtils.getUserType(prefs));
        assertEquals(1, PrefUtils.getRestaruantId(prefs));
        assertEquals("http://api.example/files/logo-1.png", PrefUtils.getRestaruantLogo(prefs));
        assertEquals("Alice", new JSONObject(PrefUtils.getUserDetail(prefs)).getString("firstname"));

        closeApp();
        screen = startApp();
        assertSame(OrderListingActivity.class, screen.getClass());
        assertEquals(TODAY_RESTAURANT_1, listedOrders(screen));

        screen.findViewById(R.id.btnLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        screen = next(true);
        assertSame(LoginActivity.class, screen.getClass());
        assertEquals(LOGGED_OUT, waitForAlert());
        assertEquals(0, PrefUtils.getUser(prefs));
        assertEquals("", PrefUtils.getUserDetail(prefs));
        assertEquals("false", PrefUtils.getLogin(prefs));

        closeApp();
        assertSame(LoginActivity.class, startApp().getClass());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefusedWithAnAlert() {
        Activity login = startApp();

        assertNull(logIn(login, "   ", "pass1234"));
        assertEquals("Please enter user name", waitForAlert());
        pressOk();
        assertNull(logIn(login, "manager", ""));
        assertEquals("Please enter password", waitForAlert());
        pressOk();
        assertNull(logIn(login, "manager", "pass12345"));
        assertEquals("Invalid user name or password.", waitForAlert());

        AppHost.idleFor(300);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("false", PrefUtils.getLogin(prefs));
        assertEquals(0, PrefUtils.getUser(prefs));
    }

    @Test
    public void eachManagerGetsTheOrdersOfTheirOwnRestaurant() throws Exception {
        // manager2: user type 2 asks for the list at once (type 1 by a timer)
        Activity screen = logIn(startApp(), "manager2", "pass1234");
        assertEquals(TODAY_RESTAURANT_1, listedOrders(screen));
        assertEquals(2, PrefUtils.getUserType(prefs));
        closeApp();

        prefs.edit().clear().commit();
        screen = logIn(startApp(), "manager5", "pass1234");
        assertEquals(Arrays.asList("RC5004", "RC5003"), listedOrders(screen));
        assertEquals(105, PrefUtils.getUser(prefs));
        assertEquals(5, PrefUtils.getRestaruantId(prefs));
        assertEquals("http://api.example/files/logo-5.png", PrefUtils.getRestaruantLogo(prefs));
    }

    @Test
    public void logoutAsksFirstAndItsMessageShowsOnlyAsTheLoginScreenOpens() throws Exception {
        Activity orders = logIn(startApp(), "manager5", "pass1234");
        listedOrders(orders);

        orders.findViewById(R.id.btnLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        AppHost.idleFor(800);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(orders).getNextStartedActivity());
        assertEquals("true", PrefUtils.getLogin(prefs));

        orders.findViewById(R.id.btnLogout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertSame(LoginActivity.class, next(true).getClass());
        assertEquals(LOGGED_OUT, waitForAlert());
        pressOk();

        // to the background and back: the message is not shown again
        top.pause().stop().restart().resume();
        AppHost.idleFor(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- the system's part ----

    private Activity startApp() {
        Context context = RuntimeEnvironment.getApplication();
        return open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Opens the screen the intent names: the shown screen pauses, the new one is created and, unless it finished in
     * onCreate, started and resumed; the old one stops, and is destroyed when it finished. Follows on. (The old one
     * stops before the new one starts: Robolectric keeps one registration of commonActivity's shared receiver for
     * all contexts, so the device's order would unregister the new screen's.)
     */
    private Activity open(Intent intent) {
        ActivityController<? extends Activity> previous = top;
        if (topShown) {
            previous.pause();
        }
        top = Robolectric.buildActivity(screenClass(intent), intent).create();
        if (topShown) {
            previous.stop();
        }
        topShown = !top.get().isFinishing();
        if (topShown) {
            top.start().postCreate(null).resume().visible();
        }
        if (previous != null && previous.get().isFinishing()) {
            previous.destroy();
        }
        return next(false);
    }

    /** The screen the top one starts (when asked, waiting for it, or null when none comes), else the top one. */
    private Activity next(boolean wait) {
        if (wait) {
            AppHost.idleUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Dialog dialog = ShadowDialog.getLatestDialog();
                return shadowOf(top.get()).peekNextStartedActivity() != null
                        || dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txtMessagePopup) != null;
            });
        }
        Intent intent = shadowOf(top.get()).getNextStartedActivity();
        return intent != null ? open(intent) : wait ? null : top.get();
    }

    private void closeApp() {
        if (topShown) {
            top.pause().stop();
        }
        top.destroy();
        top = null;
        topShown = false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the user's part ----

    /** Types into the login screen and presses login: the screen it opens, or null when an alert answers. */
    private Activity logIn(Activity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.edtUserName)).setText(userName);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return next(true);
    }

    /** Waits for the order list and gives its order numbers; every order listed is of today. */
    private static List<String> listedOrders(Activity orders) throws Exception {
        ListView list = orders.findViewById(R.id.listOrders);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            JSONObject row = (JSONObject) adapter.getItem(i);
            assertTrue(row.getString("orderdate").startsWith(today));
            numbers.add(row.getString("orderNo"));
        }
        return numbers;
    }

    /** The text of the message dialog on screen, once it shows. */
    private static String waitForAlert() {
        AppHost.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.txtMessagePopup) != null;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessagePopup)).getText().toString();
    }

    private static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnOkPopup).performClick();
        assertFalse(dialog.isShowing());
    }
}
