/*
 * Exercises helpers that other screens call, each from the context its caller would have. Replies
 * come from the server AppHost starts and from a local HttpServer that answers with the status
 * word in its request path. RestClient and VolleyService are checked on success, failure, offline
 * and unreadable replies. The Calls class implements both listener interfaces and queues each
 * callback in arrival order, so a test reads replies one at a time with next(). GraphicsUtil is
 * checked on rotating, saving and reading images, AttachFileAdapter on its rows, and
 * UnderConstruction and the clear-location screen through their intents. The RestClient singleton
 * is reset before each test, so a test starts without an earlier test's client.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpServer;
import com.talrera.adpter.AttachFileAdapter;
import com.talrera.api.RequestCode;
import com.talrera.api.RequestListener;
import com.talrera.api.RestClient;
import com.talrera.api.VolleyRequestListener;
import com.talrera.api.VolleyService;
import com.talrera.utils.GraphicsUtil;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The parts other code calls: RestClient, VolleyService, GraphicsUtil, AttachFileAdapter, UnderConstruction and
 * ClearLocationActivity, each run as its caller would, against the API server stand-in where it talks to one.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsJobTest {

    /**
     * VolleyService calls are made with this prefix followed by a web-method name.
     */
    private static final String API = "http://api.example/RestaurantAPI.asmx/";

    private Context app;

    @Before
    public void setUp() {
        AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // RestClient is a singleton that outlives a test: start each test with a fresh one, as a new process has
        ReflectionHelpers.setStaticField(RestClient.class, "instance", null);
    }

    /** Records what RestClient hands to its listener. */
    private static final class Calls implements RequestListener, VolleyRequestListener {
        /**
         * Each entry starts with the callback kind, followed by the request code and the
         * callback's other arguments in order. Tests compare whole entries with Arrays.asList.
         */
        final List<Object[]> seen = new ArrayList<>();

        @Override
        public void onRequestComplete(RequestCode requestCode, Object object) {
            seen.add(new Object[]{"complete", requestCode, object});
        }

        @Override
        public void onRequestError(String message, int status, RequestCode requestCode) {
            seen.add(new Object[]{"error", requestCode, message, status});
        }

        @Override
        public void onSuccess(RequestCode requestCode, Object object) {
            seen.add(new Object[]{"success", requestCode, object});
        }

        @Override
        public void onException(RequestCode requestCode, String message) {
            seen.add(new Object[]{"exception", requestCode, message});
        }

        Object[] next() {
            // Callbacks arrive on the main looper. This idles until one is queued, then removes
            // the oldest, so replies are read first in, first out.
            AppHost.idleUntil(() -> !seen.isEmpty());
            return seen.remove(0);
        }
    }

    /** The screen the app opens (the login screen, as nobody is logged in): the caller's context. */
    private Activity startScreen() {
        return AppHost.follow(AppHost.launch(new Intent(app, MainActivity.class)));
    }

    @Test
    public void locationIsShownAndClearedFromTheOrderList() throws Exception {
        // The test logs in through the real form, so the order list it reaches is set up just as
        // it is after a login.
        Activity login = startScreen();
        ((EditText) login.findViewById(R.id.edtUserName)).setText("manager2");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        AppHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity orders = AppHost.follow(login);
        assertTrue(orders instanceof OrderListingActivity);

        SharedPreferences prefs = app.getSharedPreferences("restapp", 0);
        // The stored location is a JSON object. The clear screen shows its locationName entry as
        // "key: value".
        prefs.edit().putString("currentLocation", "{\"locationName\":\"Cardiff Bay\"}").commit();
        View imgLocations = orders.findViewById(R.id.imgLocations);
        assertEquals(View.VISIBLE, imgLocations.getVisibility());
        imgLocations.performClick();
        // peek keeps the intent for relaunching later in the test, while get consumes it to read
        // request code 100.
        Intent opened = shadowOf(orders).peekNextStartedActivityForResult().intent;
        assertEquals(100, shadowOf(orders).getNextStartedActivityForResult().requestCode);
        Activity clear = AppHost.launch(opened);
        assertEquals("locationName: Cardiff Bay", ((TextView) clear.findViewById(R.id.txtLocation)).getText().toString());

        clear.findViewById(R.id.btnClearLocation).performClick();
        // Clearing finishes the screen with RESULT_OK and removes the stored location from the
        // preferences.
        assertTrue(clear.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(clear).getResultCode());
        assertNull(PrefUtils.getCurrentLocation(prefs));
        // The result is fed back by hand, because Robolectric does not deliver it to the opener.
        shadowOf(orders).receiveResult(opened, Activity.RESULT_OK, null);

        // Launching the same intent again, with the location gone, shows the empty-state text.
        Activity again = AppHost.launch(opened);
        assertEquals("No location stored", ((TextView) again.findViewById(R.id.txtLocation)).getText().toString());
    }

    @Test
    public void restClientPostAndPostPairReachTheApi() throws Exception {
        Activity screen = startScreen();
        Calls calls = new Calls();

        // postPair first, on a new RestClient: its loader must exist without an earlier post
        Map<String, String> pairs = new HashMap<>();
        pairs.put("OrderId", "1038");
        // postPair sends form pairs. Its reply reaches onRequestComplete as a JSONObject whose
        // "result" holds the order's items.
        RestClient.getInstance().postPair(screen, "https://restaurant-api.example/RestaurantAPI.asmx/getOrdersInfoForDeliveryApp",
                pairs, calls, RequestCode.UPLOAD_IMAGE, true, RequestType.STRING_REQUESTPOST);
        // The loader is already showing when the call returns, before any reply has arrived.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Object[] reply = calls.next();
        assertEquals("complete", reply[0]);
        assertEquals(RequestCode.UPLOAD_IMAGE, reply[1]);
        JSONObject result = ((JSONObject) reply[2]).getJSONObject("result");
        assertEquals("Margherita Pizza", result.getJSONArray("orderedItems").getJSONObject(0).getString("itemname"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // post with a URL relative to RestClient's base
        JSONObject params = new JSONObject().put("restaurantId", 1).put("userId", 101);
        // A URL starting with "/" is joined to RestClient's base. The full URL is logged under the
        // tag "RestClient " (with a trailing space).
        RestClient.getInstance().post(screen, "/getChatUserList", params, calls, RequestCode.UPLOAD_IMAGE, true, RequestType.POST, true);
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        reply = calls.next();
        assertEquals("complete", reply[0]);
        assertTrue(((JSONObject) reply[2]).getJSONObject("result").getJSONArray("chatUserList").length() > 0);
        assertFalse(loader.isShowing());
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("RestClient ");
        assertTrue(sent.get(sent.size() - 1).msg.startsWith("https://api.example/RestaurantAPI.asmx/getChatUserList "));

        // two requests at once: each hides its own loader
        RestClient.getInstance().post(screen, "/getChatUserList", params, calls, RequestCode.UPLOAD_IMAGE, true, RequestType.POST, true);
        // The first loader is held in a variable, since the second call may replace the latest
        // dialog. Both must be hidden once both replies are in.
        Dialog first = ShadowDialog.getLatestDialog();
        RestClient.getInstance().post(screen, "/getChatUserList", params, calls, RequestCode.UPLOAD_IMAGE, true, RequestType.POST, true);
        calls.next();
        calls.next();
        assertFalse(first.isShowing() || ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void restClientStatusBranches() throws Exception {
        Activity screen = startScreen();
        Calls calls = new Calls();
        RestClient client = RestClient.getInstance();
        JSONObject chat = new JSONObject().put("chatSessionId", 301).put("sender", 101);

        // "error" status (an image upload without a file; this reply is not wrapped in "d")
        client.post(screen, "http://api.example/userChat.ashx", chat, calls, RequestCode.UPLOAD_IMAGE, true, RequestType.POST, true);
        // A reply whose status is "error" reaches onRequestError with an empty message and
        // STATUS_ERROR.
        assertEquals(Arrays.asList("error", RequestCode.UPLOAD_IMAGE, "", RestClient.STATUS_ERROR), Arrays.asList(calls.next()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // an HTTP error (no such web method) and no server at all
        client.post(screen, "/noSuchMethod", chat, calls, RequestCode.UPLOAD_IMAGE, false, RequestType.POST, true);
        // An HTTP error gives the request_problem text. A port with no server gives
        // short_maintenance. Both report STATUS_FAIL.
        assertEquals(Arrays.asList("error", RequestCode.UPLOAD_IMAGE, screen.getString(R.string.request_problem), RestClient.STATUS_FAIL),
                Arrays.asList(calls.next()));
        client.post(screen, "http://127.0.0.1:9/RestaurantAPI.asmx/getChatUserList", chat, calls, RequestCode.UPLOAD_IMAGE, false,
                RequestType.POST, true);
        assertEquals(Arrays.asList("error", RequestCode.UPLOAD_IMAGE, screen.getString(R.string.short_maintenance), RestClient.STATUS_FAIL),
                Arrays.asList(calls.next()));

        // the other status words, which the stand-in never sends, from a local server that answers with the word
        HttpServer words = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        words.createContext("/", ex -> {
            // The body is {"status":"<path without its leading slash>"}, so a request to /fail is
            // answered with status fail.
            byte[] body = ("{\"status\":\"" + ex.getRequestURI().getPath().substring(1) + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        words.start();
        try {
            // Both words reach onRequestError with an empty message: "fail" with STATUS_FAIL and
            // "invalid" with STATUS_INVALID.
            for (Object[] word : new Object[][]{{"fail", RestClient.STATUS_FAIL}, {"invalid", RestClient.STATUS_INVALID}}) {
                client.post(screen, "http://127.0.0.1:" + words.getAddress().getPort() + "/" + word[0], chat, calls,
                        RequestCode.UPLOAD_IMAGE, false, RequestType.POST, true);
                assertEquals(Arrays.asList("error", RequestCode.UPLOAD_IMAGE, "", word[1]), Arrays.asList(calls.next()));
            }
        } finally {
            // The server is stopped in finally with no delay, so a failed assertion does not leave
            // it listening.
            words.stop(0);
        }

        // a reply that is no JSON (an image) ends as an error, its loader hidden
        client.postPair(screen, "http://api.example/files/logo-1.png", new HashMap<>(), calls, RequestCode.UPLOAD_IMAGE, true,
                RequestType.STRING_REQUEST_GET);
        Object[] unread = calls.next();
        // Only the callback kind and the status are checked here. The message from the unreadable
        // reply is not asserted.
        assertEquals(Arrays.asList("error", RestClient.STATUS_ERROR), Arrays.asList(unread[0], unread[3]));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // offline: nothing is sent, and both clients report no connection
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.post(screen, "/getChatUserList", chat, calls, RequestCode.UPLOAD_IMAGE, false, RequestType.POST, true);
        assertEquals(Arrays.asList("error", RequestCode.UPLOAD_IMAGE, screen.getString(R.string.short_maintenance), RestClient.STATUS_FAIL),
                Arrays.asList(calls.next()));
        // VolleyService reports being offline through onException with a fixed text, unlike
        // RestClient, which uses onRequestError.
        VolleyService.getInstance().post(app, Request.Method.POST, API + "getChatUserList", chat, calls, RequestCode.UPLOAD_IMAGE, true);
        assertEquals(Arrays.asList("exception", RequestCode.UPLOAD_IMAGE, "Internet connection is not available."),
                Arrays.asList(calls.next()));
    }

    @Test
    public void volleyServiceHandsRepliesToItsListener() throws Exception {
        Calls calls = new Calls();
        JSONObject params = new JSONObject().put("restaurantId", 1).put("userId", 101);
        // VolleyService hands over the raw reply. Its status sits inside a JSON string under
        // KEY_D, which has to be parsed a second time.
        VolleyService.getInstance().post(app, Request.Method.POST, API + "getChatUserList", params, calls, RequestCode.UPLOAD_IMAGE, true);
        Object[] reply = calls.next();
        assertEquals("success", reply[0]);
        JSONObject d = new JSONObject(((JSONObject) reply[2]).getString(constants.KEY_D));
        assertEquals("success", d.getString("status"));

        Map<String, String> pairs = new HashMap<>();
        pairs.put("OrderId", "1038");
        // The reply to VolleyService's postPair reaches onSuccess as a plain String, not as JSON.
        VolleyService.getInstance().postPair("https://restaurant-api.example/RestaurantAPI.asmx/getOrdersInfoForDeliveryApp",
                pairs, calls, RequestCode.UPLOAD_IMAGE, true);
        reply = calls.next();
        assertEquals("success", reply[0]);
        assertTrue(((String) reply[2]).contains("Margherita Pizza"));

        // An unknown web method comes back through onException with the same no-connection text as
        // the offline case.
        VolleyService.getInstance().post(app, Request.Method.POST, API + "noSuchMethod", params, calls, RequestCode.UPLOAD_IMAGE, true);
        assertEquals(Arrays.asList("exception", RequestCode.UPLOAD_IMAGE, "Internet connection is not available."),
                Arrays.asList(calls.next()));
    }

    @Test
    public void graphicsUtilSavesRotatesAndReadsImages() {
        GraphicsUtil graphics = GraphicsUtil.getInstance();
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);

        // A 90-degree turn swaps the dimensions, so 40×20 becomes 20×40.
        Bitmap turned = graphics.makeRotate(photo, 90.0f);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // with no folder the picture goes to temp
        File temp = new File(graphics.saveImage(turned, null));
        // With a null folder, the image is saved under a relative "temp" directory. The file and
        // then its folder are deleted so later runs start without them.
        assertEquals("temp", temp.getParent());
        temp.delete();
        temp.getParentFile().delete();

        String path = graphics.saveImage(turned, constants.CHAT_SENT_IMAGE_DIRECTORY);
        File saved = new File(path);
        assertTrue(saved.isFile() && saved.length() > 0);
        assertEquals(constants.CHAT_SENT_IMAGE_DIRECTORY, saved.getParent());
        // The file name is IMG_ followed by an 8-digit date, an underscore, a 6-digit time and
        // .jpg.
        assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

        // Reading the saved file back with 10 and 20 yields a bitmap 10 pixels wide.
        Bitmap read = graphics.getBitmapFromPath(path, 10, 20);
        assertNotNull(read);
        assertEquals(10, read.getWidth());

        byte[] png = graphics.bitmapToByteArray(photo);
        // bitmapToByteArray writes PNG data: byte 0x89 comes first, then the ASCII letters "PNG".
        assertEquals((byte) 0x89, png[0]);
        assertEquals("PNG", new String(png, 1, 3));

        Activity screen = startScreen();
        // A downloaded image is saved under SrAdmin in the public Pictures directory and named by
        // the URL's last path segment. The save is confirmed with a toast.
        String downloaded = graphics.saveDownloadedImage(screen, photo, "http://api.example/files/chat-7.jpg", false);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SrAdmin/chat-7.jpg").getPath(),
                downloaded);
        assertTrue(new File(downloaded).length() > 0);
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        // The newest broadcast asks the media scanner to index exactly the saved file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(downloaded, scan.getData().getPath());
    }

    @Test
    public void attachFileAdapterRowsShowLabelAndIcon() {
        Activity screen = startScreen();
        // Labels and icon ids are parallel lists, and position i takes the i-th item of each.
        AttachFileAdapter adapter = new AttachFileAdapter(screen,
                new ArrayList<>(Arrays.asList("Camera", "Gallery")),
                new ArrayList<>(Arrays.asList(R.mipmap.ic_ch_app, R.mipmap.ic_search)));
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(1, null, null);
        assertEquals("Gallery", ((TextView) row.findViewById(R.id.txtItem)).getText().toString());
        ImageView icon = row.findViewById(R.id.imgItem);
        // The row tags its icon with the resource id, and the drawable is created from that same
        // id.
        assertEquals(R.mipmap.ic_search, icon.getTag());
        assertEquals(R.mipmap.ic_search, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // a recycled row shows the new position
        View reused = adapter.getView(0, row, null);
        // A convertView that is passed in is reused and refilled rather than inflated anew.
        assertTrue(reused == row);
        assertEquals("Camera", ((TextView) row.findViewById(R.id.txtItem)).getText().toString());
        assertEquals(R.mipmap.ic_ch_app, icon.getTag());
    }

    @Test
    public void underConstructionShowsTheMaintenanceMessage() {
        // The default uncaught-exception handler is saved before the screens launch and restored
        // at the end, so later tests see the same handler as before.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Intent intent = new Intent(app, UnderConstruction.class).putExtra("MaintenanceMsg", "Back at 6pm");
        Activity screen = AppHost.launch(intent);
        assertEquals("Back at 6pm", ((TextView) screen.findViewById(R.id.txtMsg)).getText().toString());

        // Without the MaintenanceMsg extra, the screen shows the under_construction string.
        Activity plain = AppHost.launch(new Intent(app, UnderConstruction.class));
        assertEquals(plain.getString(R.string.under_construction), ((TextView) plain.findViewById(R.id.txtMsg)).getText().toString());
        Thread.setDefaultUncaughtExceptionHandler(before);
    }
}
