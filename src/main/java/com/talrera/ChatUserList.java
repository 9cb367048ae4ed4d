/*
 * Lists the customers who have chatted with the restaurant and opens a chat with the tapped one.
 * Each onResume posts the restaurant and user ids to getChatUserList through HttpHelper with
 * request id 208. The reply comes back through setBackApiResponse, which replaces arrayChatUsers
 * and sets a fresh ChatUserAdapter that reads that same array. While the screen is resumed a
 * broadcast receiver is registered, so an incoming chat message reloads the list without the
 * loader, and onPause unregisters it. The fromNotification flag, set in onCreate or onNewIntent,
 * decides whether back also brings up the order list.
 */
package com.talrera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talrera.utils.HttpHelper;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customers who chat with the restaurant. A row opens ChatActivity with the row's JSON as
 * "objChat". Reply of getChatUserList:
 * {"d":"{\"status\":\"success\",\"result\":{\"chatUserList\":[{customerId, name, locationId}]}}"}
 */
public class ChatUserList extends commonActivity {

    /**
     * Static and assigned in onCreate from the "restapp" preferences; requestForChatUsers reads
     * it, so it needs onCreate to have run first.
     */
    static SharedPreferences prefs;
    ListView listChatUsers;
    TextView txtNoRecordMsg;
    /**
     * Starts empty, so the click handler and adapter see zero rows before the first reply. Each
     * successful reply replaces the whole array rather than merging into it.
     */
    JSONArray arrayChatUsers = new JSONArray();
    /**
     * Opened from a chat notification, or from ChatActivity's back after one: no screen of the
     * app lies beneath, so back opens the order list.
     */
    boolean fromNotification = false;

    // MyFirebaseMessagingService sends ACTION_CHAT_USER when a chat message arrives while this
    // list is on top.
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is skipped and the action is compared ignoring case. The reload passes
            // false so no loader covers the screen for an update the user did not ask for.
            if (intent != null && constants.ACTION_CHAT_USER.equalsIgnoreCase(intent.getAction())) {
                requestForChatUsers(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user_list);
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);

        // Either marker counts: the explicit boolean extra, or a "notification_type" extra of any
        // value, such as one passed through unchanged by MainActivity.
        fromNotification = getIntent().getBooleanExtra("fromNotification", false)
                || getIntent().hasExtra("notification_type");

        showHeader(getString(R.string.chatUsersHeader));

        txtNoRecordMsg = findViewById(R.id.txtNoRecordMsg);
        txtNoRecordMsg.setTypeface(tf_Helvetica_Medium);
        // Stays hidden until a reply arrives; setBackApiResponse shows it only when the returned
        // list is empty.
        txtNoRecordMsg.setVisibility(View.GONE);

        listChatUsers = findViewById(R.id.listChatUsers);
        listChatUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes arrayChatUsers directly, which matches the rows because the
                    // adapter reads the same array. A malformed row is only logged and no chat
                    // opens.
                    JSONObject objChat = arrayChatUsers.getJSONObject(position);
                    Intent intent = new Intent(ChatUserList.this, ChatActivity.class);
                    // The row is passed as JSON text because an Intent extra cannot hold a
                    // JSONObject.
                    intent.putExtra("objChat", objChat.toString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so a customer who wrote meanwhile shows after returning from a chat.
        requestForChatUsers(true);

        // The try/catch keeps a failed registration from stopping the screen; the list has already
        // been requested above.
        IntentFilter filter = new IntentFilter(constants.ACTION_CHAT_USER);
        try {
            registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume, so messages arriving while another screen
            // is on top do not reload this list. The catch covers an unregister with no matching
            // register.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the newest intent. The flag is only raised here and
        // never cleared, so once reached from a notification this instance keeps that back
        // behaviour.
        setIntent(intent);
        if (intent.getBooleanExtra("fromNotification", false) || intent.hasExtra("notification_type")) {
            fromNotification = true;
        }
    }

    private void requestForChatUsers(boolean showLoader) {
        try {
            JSONObject jRequest = new JSONObject();
            jRequest.put("restaurantId", PrefUtils.getRestaruantId(prefs));
            jRequest.put("userId", PrefUtils.getUser(prefs));
            Log.d("System out", "url:http://api.example/RestaurantAPI.asmx/getChatUserList req:" + jRequest.toString());
            // 208 is the id setBackApiResponse checks to recognise this reply. showLoader is true
            // for the resume load and false for the broadcast reload.
            HttpHelper hh = new HttpHelper(this, 208, "", null, true, showLoader);
            hh.execute(new String[]{"POST", "http://api.example/RestaurantAPI.asmx/getChatUserList", jRequest.toString()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackApiResponse(String response, int id) {
        // The base class sees every reply first; only id 208 is handled here.
        super.setBackApiResponse(response, id);
        if (id == 208) {
            Log.d("System out", "getChatUserList response:" + response);
            try {
                JSONObject jObj = new JSONObject(response);
                // The "d" field holds the payload as a JSON string, so it is parsed a second time.
                JSONObject jObject = new JSONObject(jObj.getString("d"));

                if (jObject.getString("status").equalsIgnoreCase("success")) {
                    arrayChatUsers = jObject.getJSONObject("result").getJSONArray("chatUserList");
                    // For example, "chatUserList":[] gives length 0, so the no-record message
                    // shows and the list is hidden.
                    if (arrayChatUsers.length() > 0) {
                        txtNoRecordMsg.setVisibility(View.GONE);
                        listChatUsers.setVisibility(View.VISIBLE);
                    } else {
                        txtNoRecordMsg.setVisibility(View.VISIBLE);
                        listChatUsers.setVisibility(View.GONE);
                    }
                    // A new adapter on each reply makes the ListView read the replaced array. A
                    // parse failure before the array is assigned leaves the previous array and
                    // adapter in place.
                    listChatUsers.setAdapter(new ChatUserAdapter());
                } else {
                    // On any status other than success, "result" is shown as the error text.
                    cm.showAlert(jObject.getString("result"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (fromNotification) {
            Intent i = new Intent(ChatUserList.this, OrderListingActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an order list already in the task and drops the
            // screens above it, or starts one if none exists.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        // finish runs in both cases, so without the flag back simply returns to the screen
        // beneath.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * One row a chat user: the name.
     */
    class ChatUserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows whichever array is current, so a changed arrayChatUsers needs a
            // new or notified adapter, as setBackApiResponse provides.
            return arrayChatUsers.length();
        }

        @Override
        public Object getItem(int position) {
            // optJSONObject returns null instead of throwing for a bad index or a non-object
            // entry.
            return arrayChatUsers.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Inflation and font setup happen only for a new row; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_chat_user, parent, false);
                holder = new ViewHolder();
                holder.txtUserName = view.findViewById(R.id.txtUserName);
                holder.txtUserName.setTypeface(tf_Helvetica_Bold);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                // A row without "name" is logged and keeps whatever text its recycled view last
                // had.
                holder.txtUserName.setText(arrayChatUsers.getJSONObject(position).getString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }

    static class ViewHolder {
        TextView txtUserName;
    }
}
