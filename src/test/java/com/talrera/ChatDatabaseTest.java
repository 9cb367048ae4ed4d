/*
 * Checks the local chat store (Databasehelper), the chat rows drawn by ChatAdapter and
 * ChatActivity's paging under Robolectric, with user 101 saved as the signed-in user before every
 * test. Messages are built by message(), which Base64-encodes "Message <id>" as the content, and
 * stored through add(). Results are turned into strings by fields(), headers() and shown() so one
 * assertion compares a whole row or screen. The tests cover duplicate checks, upload and download
 * updates, the count and pages of one conversation with its date headers regrouped after a swipe,
 * and which sender, receiver and media views each row shows.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talrera.adpter.ChatAdapter;
import com.talrera.utils.Databasehelper;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The local chat store, the date headers and the chat rows, for staff user 101. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ChatDatabaseTest {

    private SharedPreferences prefs;
    private Databasehelper db;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("restapp", 0);
        // Makes 101 the user whose conversations the store reads in these tests.
        PrefUtils.saveUser(prefs, 101);
        db = new Databasehelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void duplicatesAreFoundAndUploadsAndDownloadsUpdateTheirRows() throws Exception {
        // Id 0 is an own image still uploading from a local link; id 51 is an image the customer
        // sent.
        add(0, 101, 2999, "01-03-2026", "/sent/IMG_1.jpg", "1");
        add(51, 2999, 101, "01-03-2026", "/storage/emulated/0/photo.jpg", "0");
        // Only the stored id counts as a duplicate; 52 was never added.
        assertTrue(db.chkDuplicateMessage(51));
        assertFalse(db.chkDuplicateMessage(52));

        JSONObject uploaded = message(77, 101, 2999, "02-03-2026", "/sent/IMG_1.jpg", "0").put("file", "http://api.example/files/chat-77.jpg");
        // The expectations show that the upload result replaces the row with local link
        // /sent/IMG_1.jpg: it ends with id 77, the server file, a new date and isExists 1.
        db.updateChatMessage(uploaded, prefs, true);
        db.updateUploading(51, "1", prefs);
        // The download update rewrites id 51's local link and resets isUploading to the "0" it
        // carries, even though the line before set it to "1".
        db.updateChatMessage(message(51, 2999, 101, "01-03-2026", "/app/IMAGE/photo.jpg", "0"), prefs, false);

        // First page of 20 for the conversation with 2999; the expectations put 77, with the later
        // date, ahead of 51.
        JSONArray rows = db.getChatMessages(0, 20, prefs, "2999");
        assertEquals("[77, http://api.example/files/chat-77.jpg, 0, 1, 02-03-2026]", fields(rows.getJSONObject(0), "chatContentId", "file", "isUploading", "isExists", "createDate"));
        assertEquals("[/app/IMAGE/photo.jpg, 0]", fields(rows.getJSONObject(1), "localLink", "isUploading"));
    }

    @Test
    public void aSwipeAddsTheOlderPageOfTheCustomersMessagesAndRegroupsTheDateHeaders() throws Exception {
        for (int i = 1; i <= 25; i++) {
            // Even ids are sent by 101 and odd ids by 2999; ids 1 to 10 fall on 01-03 and 11 to 25
            // on 02-03.
            add(i, i % 2 == 0 ? 101 : 2999, i % 2 == 0 ? 2999 : 101, i <= 10 ? "01-03-2026" : "02-03-2026", "", "0");
            add(100 + i, 2998, 101, "01-03-2026", "", "0");
        }
        // The 25 messages from 2998 and one from 102 to 2999 belong to other conversations and
        // must not be counted or paged.
        add(200, 102, 2999, "02-03-2026", "", "0");
        // the count is of the conversation the pages come from
        assertEquals(25, db.getTotalCountOfChatHistory(prefs, 2999));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("objChat", "{\"customerId\":2999,\"name\":\"Test Customer\"}");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        chat.stopTimerForChatAPI();
        ListView list = chat.findViewById(R.id.listChat);
        // The first page holds the newest 20, ids 6 to 25, so headers fall on 6 (first of 01-03)
        // and 11 (first of 02-03).
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("6 11 ... 25", headers(list));
        // The swipe loads the 5 older messages, so the 01-03 header moves from 6 to 1.
        chat.onRefresh();
        assertEquals(25, list.getAdapter().getCount());
        assertEquals("1 11 ... 25", headers(list));
        // With nothing older left, another swipe keeps the same 25 rows.
        chat.onRefresh();
        assertEquals(25, list.getAdapter().getCount());
    }

    @Test
    public void rowsShowTheSenderOrReceiverSideAndTheMediaState() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        // Row 4 points at this existing file and row 5 at a missing one, which decides between
        // showing the image and the download icon.
        image.createNewFile();
        JSONArray rows = new JSONArray()
                .put(message(1, 101, 2999, "05-03-2026", "", "0").put("isHeader", true))
                .put(message(2, 2999, 101, "05-03-2026", "", "0").put("isHeader", false))
                .put(message(3, 101, 2999, "05-03-2026", "/sent/IMG_3.jpg", "1").put("isHeader", false))
                .put(message(4, 2999, 101, "05-03-2026", image.getPath(), "0").put("isHeader", false))
                .put(message(5, 2999, 101, "05-03-2026", "/missing.jpg", "0").put("isHeader", false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatAdapter adapter = new ChatAdapter(activity, rows, rows.length());
        // Own messages use the sender side and 2999's the receiver side; the own image still
        // uploading shows a progress bar, the received image on disk shows the picture, and the
        // missing one shows the download icon.
        String[] expected = {
                "lin_Header laySender txtMsgSender", "layReceiver txtMsgReceiver", "laySender progressbarSender",
                "layReceiver imgMediaReceiver", "layReceiver iv_imgDwnPlayReceiver"};
        View row = null;
        for (int i = 0; i < rows.length(); i++) {
            // Each row reuses the view of the one before, as the list recycles them.
            row = adapter.getView(i, row, new ListView(activity));
            assertEquals(expected[i], shown(row, row));
        }
        // Row 0 is drawn again over a media row's view to read its header and text.
        row = adapter.getView(0, row, new ListView(activity));
        assertEquals("05 Mar 2026", ((TextView) row.findViewById(R.id.txtHeader)).getText().toString());
        // Non-breaking and surrounding spaces are ignored so only the decoded content is compared.
        assertEquals("Message 1", ((TextView) row.findViewById(R.id.txtMsgSender)).getText().toString().replace('\u00a0', ' ').trim());
        // The expected time goes through the same converter, so the test holds in any default time
        // zone.
        assertEquals(Utils.getRequiredDateFormatForTime("10:15:00"), ((TextView) row.findViewById(R.id.txtSentDate)).getText().toString());
    }

    /** The names of the visible views with ids that the rows switch, under view. */
    private static String shown(View row, View view) {
        // Hidden views and every text view except the two message bodies give nothing, so names,
        // times and headers' text stay out of the result; && binds before ||.
        if (view.getVisibility() != View.VISIBLE || view instanceof TextView && view.getId() != R.id.txtMsgSender && view.getId() != R.id.txtMsgReceiver) {
            return "";
        }
        // The row itself and views without ids add no name, only their children's.
        String name = view.getId() > 0 && view != row ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                name += " " + shown(row, ((ViewGroup) view).getChildAt(i));
            }
        }
        // Empty results from children leave runs of spaces that are collapsed here.
        return name.trim().replaceAll(" +", " ");
    }

    /** The messages that carry a date header, then the last message. */
    private static String headers(ListView list) throws Exception {
        StringBuilder ids = new StringBuilder();
        JSONObject row = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            row = (JSONObject) list.getAdapter().getItem(i);
            if (row.getBoolean("isHeader")) {
                ids.append(row.getInt("chatContentId")).append(" ");
            }
        }
        // After the loop, row is the last item in the list.
        return ids + "... " + row.getInt("chatContentId");
    }

    private static String fields(JSONObject row, String... names) {
        List<Object> values = new ArrayList<>();
        for (String name : names) {
            // opt gives null for a missing key, which prints as "null".
            values.add(row.opt(name));
        }
        return values.toString();
    }

    private void add(int chatContentId, int sender, int receiver, String date, String localLink, String uploading) throws Exception {
        db.addMessagetoDatabase(message(chatContentId, sender, receiver, date, localLink, uploading), "0", "2099-01-01 00:00:00.000", prefs);
    }

    private static JSONObject message(int chatContentId, int sender, int receiver, String date, String localLink, String uploading) throws Exception {
        // chatType is 1 (IMAGE's ordinal) when a local link is given and 0 (TEXT) otherwise; every
        // message has the time 10:15:00.
        return new JSONObject().put("chatContentId", chatContentId).put("chatType", localLink.isEmpty() ? 0 : 1)
                .put("sender", sender).put("receiver", receiver).put("senderName", "").put("receiverName", "")
                .put("content", Utils.encodeStringToBase64("Message " + chatContentId)).put("file", "").put("localLink", localLink)
                .put("isUploading", uploading).put("isExists", 0).put("createDate", date).put("createTime", "10:15:00");
    }
}
