/*
 * Robolectric tests of the chat flow. Each test logs in as manager from the launch screen, opens
 * the chat user list from the order list and then a customer's chat, and drives its views against
 * the server that AppHost starts. openChatUsers and openChat must run first, because the other
 * helpers read the chat's listChat adapter, whose items are JSONObject rows. count and item read
 * that adapter directly, and rowView builds a row from it. Every ChatActivity opened is kept in
 * chats so the @After method can stop its timer, and the tests wait through AppHost.idleUntil
 * because sends, uploads and polls complete asynchronously.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talrera.pinchtozoom.GestureImageView;
import com.talrera.pinchtozoom.GestureImageViewListener;
import com.talrera.utils.Databasehelper;
import com.talrera.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The chat with customers, from the order list's chat button, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ChatJobTest {

    /**
     * Holds each ChatActivity that openChat or track returned, so that stopPolling can reach every
     * one of them, including a chat rebuilt from saved state.
     */
    private final List<ChatActivity> chats = new ArrayList<>();

    @After
    public void stopPolling() {
        // Runs after every test, passed or failed, so that no chat timer is left running once the
        // test ends.
        chats.forEach(ChatActivity::stopTimerForChatAPI);
    }

    @Test
    public void chatWithACustomerFromTheOrderList() throws Exception {
        Activity users = openChatUsers();
        List<String> names = AppHost.texts(users.findViewById(R.id.listChatUsers));
        // The adapter's order is not part of the check, so the names are sorted into natural order
        // before they are compared.
        names.sort(null);
        assertEquals("[Emma Jones, Oliver Smith, Sophie Evans]", names.toString());

        ChatActivity chat = openChat(users, "Emma Jones");
        List<String> texts = AppHost.texts(chat.getWindow().getDecorView());
        assertEquals("Emma Jones", texts.get(0));
        // The first row's createDate is shown on screen only after Utils formats it, so the
        // expected text is built with the same formatter.
        assertTrue(texts.contains(Utils.getRequiredDateFormatForDate(item(chat, 0).getString("createDate"))));
        assertEquals("Hi, do you deliver to Penarth?", Utils.decodeBase64ToString(item(chat, 0).getString("content")));

        EditText edtMessage = chat.findViewById(R.id.edtMessage);
        // A field of spaces only counts as empty: the send is refused with a toast, and no row is
        // added.
        edtMessage.setText("   ");
        chat.findViewById(R.id.imgSend).performClick();
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        // The count is taken after the refused send, so the wait below only passes once the real
        // message adds a row, and that new row sits at index count.
        int count = count(chat);
        edtMessage.setText("Garlic bread added \u2714");
        chat.findViewById(R.id.imgSend).performClick();
        AppHost.idleUntil(() -> count(chat) > count);
        // The content of the sent row is stored encoded rather than as typed, so it is compared in
        // its encoded form.
        assertEquals("R2FybGljIGJyZWFkIGFkZGVkIOKclA==", item(chat, count).getString("content"));
        // The id that the server gave the new row is already in the local database, so the send
        // also stored the message there.
        assertTrue(new Databasehelper(chat).chkDuplicateMessage(item(chat, count).getInt("chatContentId")));

        // an emoji tapped while the field has no cursor goes on the end of the text as it is
        edtMessage.setText("Thanks ");
        // Removing the selection leaves the text with no cursor position, which is the case the
        // emoji insert has to handle.
        Selection.removeSelection(edtMessage.getText());
        // popup is a private field declared on commonActivity, and it is read from the chat
        // through reflection. The key layout sits two ViewGroups down inside the popup's content
        // view, and the first child there is the first emoji key.
        Field popup = commonActivity.class.getDeclaredField("popup");
        popup.setAccessible(true);
        ViewGroup keys = (ViewGroup) ((ViewGroup) ((ViewGroup) ((PopupWindow) popup.get(chat)).getContentView()).getChildAt(0)).getChildAt(0);
        keys.getChildAt(0).performClick();
        assertEquals("Thanks \uD83D\uDE00", edtMessage.getText().toString());
    }

    @Test
    public void cameraPictureIsCroppedAndSentAndAReceivedImageDownloadsAndZoomsFullScreen() throws Exception {
        ChatActivity chat = openChat(openChatUsers(), "Emma Jones");
        // The first pass cancels the camera and the second takes a picture. Only the taken picture
        // should lead the chat to start another screen, which the assertion at the end of the loop
        // checks for each button.
        for (int button : new int[]{R.id.btnCancelCapture, R.id.btnCapture}) {
            chat.findViewById(R.id.imgAttach).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
            // The intent is peeked, not taken, so that AppHost.follow can still open the camera
            // screen from it. Its EXTRA_OUTPUT path is kept so the test can write a picture into
            // that file.
            Intent capture = shadowOf(chat).peekNextStartedActivityForResult().intent;
            Activity camera = AppHost.follow(chat);
            camera.findViewById(button).performClick();
            // Robolectric's camera writes an empty JPEG: a real picture goes where it wrote.
            Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(capture.getStringExtra(MediaStore.EXTRA_OUTPUT))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The camera screen's result code and intent are delivered back to the chat against
            // the original request intent, as the system would deliver them.
            shadowOf(chat).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            assertEquals(button == R.id.btnCapture, shadowOf(chat).peekNextStartedActivity() != null);
        }
        // After the loop, the next started activity is the crop screen that the captured picture
        // led to.
        Intent crop = shadowOf(chat).getNextStartedActivity();
        assertEquals(3, crop.getIntExtra(CropImageActivity.SHAPE, 0));
        Activity cropScreen = AppHost.launch(crop);
        View rotate = cropScreen.findViewById(R.id.imgRotate);
        assertEquals(View.VISIBLE, rotate.getVisibility());
        // The rotate control has to be visible before it can be clicked. The done button then sets
        // the crop screen's result, which is handed back to the chat.
        rotate.performClick();
        cropScreen.findViewById(R.id.btn_done).performClick();
        shadowOf(chat).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // The cropped picture is appended as the last row. Its progress bar shows until the
        // server's reply gives the row a chatContentId above zero, and then the media view shows
        // instead.
        int last = count(chat) - 1;
        assertEquals(View.VISIBLE, rowView(chat, last).findViewById(R.id.progressbarSender).getVisibility());
        AppHost.idleUntil(() -> item(chat, last).optInt("chatContentId") > 0);
        assertEquals(View.VISIBLE, rowView(chat, last).findViewById(R.id.imgMediaSender).getVisibility());
        // The first message that the database returns for these arguments must be the row just
        // sent, and its file link must point into the server's files.
        JSONObject stored = new Databasehelper(chat).getChatMessages(0, 1, chat.getSharedPreferences("restapp", 0), "2001").getJSONObject(0);
        assertEquals(item(chat, last).getInt("chatContentId"), stored.getInt("chatContentId"));
        assertTrue(stored.getString("file").startsWith("http://api.example/files/chat-"));

        // made again while the crop screen was open (the system let it go): the cropped picture still goes
        Bundle saved = new Bundle();
        // onSaveInstanceState is called through reflection to fill a bundle. A new activity is
        // then built from the same intent and that bundle, as the system would recreate the chat
        // while the crop screen is on top.
        ReflectionHelpers.callInstanceMethod(chat, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
        ChatActivity again = track((ChatActivity) Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup(saved).get());
        int shown = count(again);
        // The crop result is delivered straight to the recreated chat. One more row shows that its
        // restored state still knows how to handle the cropped image.
        again.onActivityResult(ChatActivity.CROPPED_IMAGE_REQUEST, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        assertEquals(shown + 1, count(again));

        // Emma's photo: while the server lacks the file the tap fails and the row offers the download again
        assertTrue(item(chat, 2).getString("file").endsWith("chat-seed-1.png"));
        // The server serves files from the directory in the server.dir property. The file's bytes
        // are kept so that it can be written back after the failed tap.
        File seeded = new File(System.getProperty("server.dir"), "files/chat-seed-1.png");
        byte[] png = Files.readAllBytes(seeded.toPath());
        seeded.delete();
        rowView(chat, 2).findViewById(R.id.iv_imgDwnPlayReceiver).performClick();
        // An isUploading value of "0" marks the end of the download attempt. The download icon
        // staying visible afterwards shows that the row offers the download again.
        AppHost.idleUntil(() -> "0".equals(item(chat, 2).optString("isUploading")));
        assertEquals(View.VISIBLE, rowView(chat, 2).findViewById(R.id.iv_imgDwnPlayReceiver).getVisibility());
        Files.write(seeded.toPath(), png);
        // then the tap downloads it, its icon opens it, and so does a tap on the image
        rowView(chat, 2).findViewById(R.id.iv_imgDwnPlayReceiver).performClick();
        // The download is over once the path stored in the row's localLink exists on disk.
        AppHost.idleUntil(() -> new File(item(chat, 2).optString("localLink")).exists());
        // With the file now stored locally, a second tap on the same icon opens the image instead
        // of downloading again, so isUploading stays "0".
        rowView(chat, 2).findViewById(R.id.iv_imgDwnPlayReceiver).performClick();
        assertEquals("0", item(chat, 2).optString("isUploading"));
        rowView(chat, 2).findViewById(R.id.imgMediaReceiver).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        GestureImageView image = dialog.findViewById(R.id.imgZoom);
        float[] state = new float[2];
        // The listener writes the last reported x position into state[0] and the last reported
        // scale into state[1]. An array is used because the lambda-free anonymous class can only
        // capture effectively final locals.
        image.setGestureImageViewListener(new GestureImageViewListener() {
            public void onPosition(float x, float y) { state[0] = x; }
            public void onScale(float scale) { state[1] = scale; }
            public void onTouch(float x, float y) { }
        });
        // Picasso hands decoded images over after a delay on its own thread's clock.
        AppHost.idleUntil(() -> {
            // Each check moves the clock on by 100 ms, so that Picasso's delayed handover can come
            // due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return image.getDrawable() != null;
        });
        View decor = dialog.getWindow().getDecorView();
        // A draw onto an offscreen bitmap the size of the dialog lets the image view lay itself
        // out and report its scale.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        decor.draw(canvas);
        // The view is 360 px wide, since w360dp at mdpi is one pixel per dp. The test expects the
        // 96 px wide picture to be fitted to that width: 360 / 96 = 3.75.
        assertEquals(360f / 96, state[1], 0.01f);

        image.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 150, 300));
        // Shifting by 8 puts pointer index 1 into the pointer-index bits of the action, so this is
        // the second finger going down.
        image.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 150, 300, 210, 300));
        // The two fingers start 60 px apart, at 150 and 210. Each of the ten moves spreads them by
        // another 20 px, ending 260 px apart at 50 and 310, which is more than four times the
        // start. That is why the check below only needs a scale above 1.3 times the fitted one.
        for (int i = 1; i <= 10; i++) {
            image.dispatchTouchEvent(touch(10 + i * 20, MotionEvent.ACTION_MOVE, 150 - i * 10, 300, 210 + i * 10, 300));
        }
        image.dispatchTouchEvent(touch(240, MotionEvent.ACTION_POINTER_UP | (1 << 8), 50, 300, 310, 300));
        image.dispatchTouchEvent(touch(250, MotionEvent.ACTION_UP, 50, 300));
        assertTrue(state[1] > 360f / 96 * 1.3f);
        // One finger moves 10 px left and 10 px up every 10 ms, from (200,300) to (170,270), and
        // lifts, which gives the gesture a fling velocity.
        int[] flingActions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            image.dispatchTouchEvent(touch(1000 + i * 10, flingActions[i], 200 - i * 10, 300 - i * 10));
        }
        float released = state[0];
        // Twenty draws, 50 ms apart, give the fling one second of animation frames.
        for (int i = 0; i < 20; i++) {
            decor.draw(canvas);
            AppHost.idleFor(50);
        }
        // The fling carries the image on until its right edge meets the view's.
        assertTrue(state[0] < released - 10);
        // onPosition reports the image's centre x. With its right edge resting on the view's at
        // 360, the centre lies half the scaled width, 96 * scale / 2, to the left of that edge.
        assertEquals(360 - 96 * state[1] / 2, state[0], 0.5f);
        dialog.findViewById(R.id.txtClose).performClick();
        assertFalse(dialog.isShowing());

        // the gallery offers the photos on the phone's shared storage
        chat.findViewById(R.id.imgAttach).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGallery).performClick();
        // The gallery request carries the shared-storage images URI as its data.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(chat).getNextStartedActivity().getData());
    }

    @Test
    public void laterOpensReadTheDatabaseThePollFetchesNewMessagesAndAClosedChatHidesTheSendBar() throws Exception {
        Activity users = openChatUsers();
        ChatActivity first = openChat(users, "Sophie Evans");
        // Rows fetched on the first open carry no "Id" key, while the rows of a later open of the
        // same chat do. The first chat's timer is stopped before that second open.
        assertFalse(item(first, 0).has("Id"));
        first.stopTimerForChatAPI();

        ChatActivity again = track((ChatActivity) AppHost.launch(first.getIntent()));
        assertTrue(item(again, 0).has("Id"));
        int count = count(again);
        // Another member of staff answers.
        HttpURLConnection post = (HttpURLConnection) new URL("http://api.example/RestaurantAPI.asmx/userChatMessage").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(new JSONObject().put("sender", "102").put("receiver", "2003").put("chatSessionId", "303")
                .put("chatType", 0).put("content", Utils.encodeStringToBase64("Pizza is in the oven")).toString().getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
        AppHost.idleUntil(() -> count(again) > count);
        assertEquals("Pizza is in the oven", Utils.decodeBase64ToString(item(again, count).getString("content")));

        // Oliver Smith's chat is closed, so the send bar is hidden and the closed notice appears
        // among the screen's texts.
        ChatActivity closed = openChat(users, "Oliver Smith");
        assertEquals(View.GONE, closed.findViewById(R.id.laySendChat).getVisibility());
        assertTrue(AppHost.texts(closed.getWindow().getDecorView()).contains("This chat has been closed by the customer."));
    }

    private Activity openChatUsers() {
        // The server is started before the launch intent, because the login screen talks to it as
        // soon as the button is pressed.
        AppHost.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // Camera and storage permissions are granted up front, so the later camera and picture
        // steps do not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity login = AppHost.follow(AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        ((EditText) login.findViewById(R.id.edtUserName)).setText("manager");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        // The login reply arrives asynchronously, so the test waits until the login screen has
        // queued its next activity before following it.
        AppHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity orders = AppHost.follow(login);
        orders.findViewById(R.id.btnChat).performClick();
        Activity users = AppHost.follow(orders);
        ListView list = users.findViewById(R.id.listChatUsers);
        // The user list fills only after the server replies. Waiting for a non-empty adapter lets
        // openChat search it.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return users;
    }

    private ChatActivity openChat(Activity users, String name) throws Exception {
        ListView list = users.findViewById(R.id.listChatUsers);
        int position = 0;
        // A linear search through the adapter's JSON rows by their name field. The name must be
        // present in the list.
        while (!((JSONObject) list.getAdapter().getItem(position)).getString("name").equals(name)) {
            position++;
        }
        // The click uses the position as the item id and passes no view, which is enough for the
        // list's item-click listener to open that user's chat.
        list.performItemClick(null, position, position);
        ChatActivity chat = track((ChatActivity) AppHost.follow(users));
        // The chat's messages load asynchronously, so the helper returns only once at least one
        // row is shown.
        AppHost.idleUntil(() -> count(chat) > 0);
        return chat;
    }

    private ChatActivity track(ChatActivity chat) {
        chats.add(chat);
        return chat;
    }

    private static int count(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.listChat);
        // Returns zero while no adapter is set, so waits on the count can begin before the first
        // load.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static JSONObject item(ChatActivity chat, int position) {
        return (JSONObject) ((ListView) chat.findViewById(R.id.listChat)).getAdapter().getItem(position);
    }

    /** The row as the list binds it, whether or not it is scrolled into view. */
    private static View rowView(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.listChat);
        // Passing a null convertView makes the adapter build a fresh row, so each call reflects
        // the item's current fields.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads xy as (x, y) pairs, one per pointer, and gives the pointers ids 0, 1 and so on. An odd
     * trailing value is dropped by the halving. The down time is fixed at 0, and time is the event
     * time in ms.
     */
    private static MotionEvent touch(long time, int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are, in order: no meta or button state, x and y precision 1,
        // device 0, no edge flags, source 0 and flags 0.
        return MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
