package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.talrera.firebase.MyFirebaseInstanceIDService;
import com.talrera.firebase.MyFirebaseMessagingService;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push alerts and tokens: messages handed to MyFirebaseMessagingService as the push service hands them, with the
 * app's screens open, in the background or not running; new tokens from both services.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    private static final String DISPLAY_MESSAGE = "com.sradminapp.DISPLAY_MESSAGE";
    private static final String CHAT_2001 = "{\"customerId\":2001,\"name\":\"Emma Jones\",\"locationId\":\"1\"}";

    private Application app;
    private SharedPreferences prefs;
    /** The screen commonActivity's receiver gets push alerts on (see alertsTo). */
    private Activity alertScreen;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("restapp", Context.MODE_PRIVATE);
        // Statics outlive a test in Robolectric's sandbox: start from a fresh process's values.
        for (String name : new String[]{"started", "stopped"}) {
            Field f = MyLifecycleHandler.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(null, 0);
        }
        MyApplication.isAppRunnning = true;
        commonActivity.isformbackground = false;
        OrderListingActivity.OrderTypes = 1;
        OrderListingActivity.firstTime = 0;
        // The order list plays R.raw.neworder on a new order: the media shadow needs the sound's length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Statics back as a new process has them; the order list's one-minute poll (a Timer thread) stopped. */
    @After
    public void tearDown() {
        MyApplication.isAppRunnning = true;
        commonActivity.isformbackground = false;
        for (Stage stage : Stage.values()) {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (a instanceof OrderListingActivity && ((OrderListingActivity) a).timer != null) {
                    ((OrderListingActivity) a).timer.cancel();
                }
            }
        }
    }

    @Test
    public void newOrderPushOnTheOrderListNotifiesAlertsAndReloads() {
        Activity login = AppHost.follow(AppHost.launch(app.getPackageManager().getLaunchIntentForPackage("com.talrera")));
        ((EditText) login.findViewById(R.id.edtUserName)).setText("manager");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        AppHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity orders = AppHost.follow(login);
        assertTrue(orders instanceof OrderListingActivity);
        ListView list = orders.findViewById(R.id.listOrders);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        alertsTo(orders);
        onTop(OrderListingActivity.class);

        Adapter before = list.getAdapter();
        push(data("message", "New order TG1050", "notificationType", "1"), null);

        assertEquals(1, notifications().size());
        assertEquals(MainActivity.class.getName(), target("New order TG1050").getComponent().getClassName());
        Dialog alert = alert("New order TG1050");
        assertNotNull(alert);
        AppHost.idleUntil(() -> list.getAdapter() != before);

        // OK on the alert while the list is the top screen loads it once more
        Adapter reloaded = list.getAdapter();
        alert.findViewById(R.id.btnOkPopup).performClick();
        assertFalse(alert.isShowing());
        AppHost.idleUntil(() -> list.getAdapter() != reloaded);
    }

    @Test
    public void chatPushReloadsAnOpenChatScreenInsteadOfAlerting() {
        logIn();
        // the chat with Emma, its 5 s poll stopped so that only the push can reload it
        ChatActivity chat = (ChatActivity) AppHost.launch(new Intent(app, ChatActivity.class).putExtra("objChat", CHAT_2001));
        ListView messages = chat.findViewById(R.id.listChat);
        AppHost.idleUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
        chat.stopTimerForChatAPI();
        int requests = ShadowLog.getLogsForTag("Request").size();
        int sent = broadcasts().size();
        push(data("message", "Emma: are you open?", "notificationType", "7", "objChat", CHAT_2001), null);

        // only the chat's own broadcast: no notification, no alert; the chat asks the server for news
        assertEquals(sent + 1, broadcasts().size());
        assertEquals(constants.ACTION_CHAT_HOME, broadcasts().get(sent).getAction());
        assertTrue(notifications().isEmpty());
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Request");
        assertEquals(requests + 1, log.size());
        assertTrue(log.get(requests).msg.contains("\"receiver\":\"2001\""));

        // on the chat user list, the push reloads the list: its broadcast, with the message's data, names no
        // component, so that the list's registered receiver gets it on a device too
        ChatUserList users = (ChatUserList) AppHost.launch(new Intent(app, ChatUserList.class));
        AppHost.idleUntil(() -> ((ListView) users.findViewById(R.id.listChatUsers)).getAdapter() != null);
        int asked = ShadowLog.getLogsForTag("System out").size();
        push(data("message", "Emma: are you open?", "notificationType", "7", "objChat", CHAT_2001), null);
        Intent update = broadcasts().get(broadcasts().size() - 1);
        assertEquals(Arrays.asList(constants.ACTION_CHAT_USER, null, CHAT_2001),
                Arrays.asList(update.getAction(), update.getComponent(), update.getStringExtra("objChat")));
        assertTrue(ShadowLog.getLogsForTag("System out").subList(asked, ShadowLog.getLogsForTag("System out").size()).stream()
                .anyMatch(item -> item.msg.startsWith("url:http://api.example/RestaurantAPI.asmx/getChatUserList")));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pushAlertOkOpensTheChatOrReloadsOnlyAnOrderListOnTop() {
        logIn();
        OrderListingActivity orders = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.listOrders);
        AppHost.idleUntil(() -> list.getAdapter() != null);

        // a chat message on the order list: notification to the chat users, an alert, no order reload;
        // the receiver gets it as Robolectric delivers it, with a context that is not the screen
        onTop(OrderListingActivity.class);
        Adapter shown = list.getAdapter();
        push(data("message", "Emma: are you open?", "notificationType", "7", "objChat", CHAT_2001), null);
        assertEquals(1, notifications().size());
        assertEquals(ChatUserList.class.getName(), target("Emma: are you open?").getComponent().getClassName());
        assertSame(alert("Emma: are you open?"), ShadowDialog.getLatestDialog()); // no list loader after it
        alert("Emma: are you open?").findViewById(R.id.btnOkPopup).performClick();
        Intent opened = shadowOf(orders).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CHAT_2001, opened.getStringExtra("objChat"));
        alertsTo(orders);

        // a new order while another screen is on top: OK only closes the alert
        onTop(OrderDetailActivity.class);
        push(data("message", "New order TG1051", "notificationType", "1"), null);
        AppHost.idleUntil(() -> list.getAdapter() != shown);
        Dialog alert = alert("New order TG1051");
        Dialog latest = ShadowDialog.getLatestDialog();
        alert.findViewById(R.id.btnOkPopup).performClick();
        assertFalse(alert.isShowing());
        assertSame(latest, ShadowDialog.getLatestDialog()); // no list loader: no reload
    }

    @Test
    public void inTheBackgroundTheNotificationOpensTheRightScreen() {
        logIn();
        ActivityController<OrderListingActivity> orders = Robolectric.buildActivity(OrderListingActivity.class).setup();
        ListView list = orders.get().findViewById(R.id.listOrders);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        orders.pause().stop();

        push(data("message", "New order TG1052", "notificationType", "1"), null);
        push(data("message", "Emma: hello", "notificationType", "7", "objChat", CHAT_2001), null);
        assertTrue(commonActivity.isformbackground);
        assertEquals(2, notifications().size());
        assertNull(alert("New order TG1052"));
        Activity screen = AppHost.follow(AppHost.launch(target("New order TG1052")));
        assertTrue(screen instanceof OrderListingActivity);
        assertEquals("New order TG1052", screen.getIntent().getStringExtra("notification_msg"));
        assertTrue(AppHost.launch(target("Emma: hello")) instanceof ChatUserList);

        // not running and nobody logged in: only the notification, which opens the login
        MyApplication.isAppRunnning = false;
        prefs.edit().clear().commit();
        int sent = broadcasts().size();
        push(data("message", "Emma: still there?", "notificationType", "7"), null);
        assertEquals(sent, broadcasts().size());
        assertTrue(AppHost.follow(AppHost.launch(target("Emma: still there?"))) instanceof LoginActivity);
    }

    @Test
    public void messagesWithoutTextOrForNoUserDoNothing() {
        logIn();
        OrderListingActivity orders = Robolectric.buildActivity(OrderListingActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.listOrders);
        AppHost.idleUntil(() -> list.getAdapter() != null);
        alertsTo(orders);
        onTop(OrderListingActivity.class);
        int sent = broadcasts().size();
        push(data(), null);
        push(data("notificationType", "1"), "");
        assertTrue(notifications().isEmpty());
        assertEquals(sent, broadcasts().size());

        // a notification body is shown as a plain message (type 0) whatever the data says; no type reads as 0
        push(data("notificationType", "7"), "Order TG1038 was cancelled");
        push(data("message", "Table 4 is ready"), null);
        assertEquals(2, notifications().size());
        assertNotNull(alert("Order TG1038 was cancelled"));
        assertNotNull(alert("Table 4 is ready"));
        assertEquals(MainActivity.class.getName(), target("Order TG1038 was cancelled").getComponent().getClassName());

        // a chat message while nobody is logged in is dropped
        PrefUtils.clearUser(prefs);
        sent = broadcasts().size();
        push(data("message", "Emma: hello", "notificationType", "7"), null);
        assertEquals(2, notifications().size());
        assertEquals(sent, broadcasts().size());
    }

    @Test
    public void aNewTokenReplacesTheStoredOne() {
        MyFirebaseInstanceIDService ids = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        ids.onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PrefUtils.getGCMRegisterId(prefs));
        messaging.onNewToken("token-2");
        assertEquals("token-2", PrefUtils.getGCMRegisterId(prefs));
        ids.onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PrefUtils.getGCMRegisterId(prefs));
    }

    // ---- helpers ----

    /** The manager of restaurant 1, as the login stores it. */
    private void logIn() {
        PrefUtils.saveUser(prefs, 101);
        PrefUtils.saveUserType(prefs, 1);
        PrefUtils.saveRestaruantId(prefs, 1);
        PrefUtils.saveLogin(prefs, "true");
    }

    /** The intent of the screen the notification with the text opens. */
    private Intent target(String text) {
        for (Notification n : notifications()) {
            if (text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
                return intents[intents.length - 1];
            }
        }
        throw new AssertionError("no notification " + text);
    }

    /** Hands the message to the push service as Firebase would. */
    private void push(Map<String, String> data, String body) {
        int sent = broadcasts().size();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data, body));
        for (Intent intent : new ArrayList<>(broadcasts().subList(sent, broadcasts().size()))) {
            if (alertScreen != null && DISPLAY_MESSAGE.equals(intent.getAction())) {
                commonActivity.mHandleMessageReceiver.onReceive(alertScreen, intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android hands a registered receiver the context it was registered with (the screen), Robolectric the sender's
     * ContextImpl, which commonActivity's receiver cannot read the task list through. So from here its broadcasts
     * go to it with the given screen, as on a device.
     */
    private void alertsTo(Activity screen) {
        app.unregisterReceiver(commonActivity.mHandleMessageReceiver);
        alertScreen = screen;
    }

    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** What ActivityManager.getRunningTasks reports as the top screen. */
    private void onTop(Class<? extends Activity> type) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, type);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The shown push alert holding the text, or null. */
    private static Dialog alert(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.txtMessagePopup);
            if (d.isShowing() && message != null && text.contentEquals(message.getText())) {
                return d;
            }
        }
        return null;
    }
}
