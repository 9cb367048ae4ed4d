/*
 * Renders a chat conversation from a JSONArray of message objects, one item_chat row per message,
 * with a sender bubble and a receiver bubble of which one is shown. getView compares each
 * message's sender with the user id from shared preferences to pick the side. It then shows either
 * Base64-decoded text or a picture loaded from a local file with Picasso, plus an optional date
 * header. setList replaces the array and total count together and redraws. Row views are reused
 * through a ViewHolder in the view tag.
 */
package com.talrera.adpter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrera.R;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.Utils;
import com.squareup.picasso.Picasso;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter {

    private Context context;
    private JSONArray arrayMessage;
    /**
     * Total message count minus one, stored this way by both the constructor and setList; for
     * example, a totalCount of 50 is kept as 49.
     */
    private int TOTAL_COUNT;
    Typeface tf_Helvetica_Medium, tf_Helvetica_Bold;
    SharedPreferences prefs;

    public ChatAdapter(Context context, JSONArray arrayMessage, int totalCount) {
        this.context = context;
        this.arrayMessage = arrayMessage;
        TOTAL_COUNT = totalCount - 1;
        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(context);
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(context);
        // The current user id is read from the "restapp" preferences.
        prefs = context.getSharedPreferences("restapp", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        return arrayMessage.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return arrayMessage.getJSONObject(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_chat, parent, false);
            holder.btnLoadMore = view.findViewById(R.id.btnLoadMore);
            holder.iv_imgDwnPlayReceiver = view.findViewById(R.id.iv_imgDwnPlayReceiver);

            holder.txtReceivedDate = view.findViewById(R.id.txtReceivedDate);
            holder.progressbarReceiver = view.findViewById(R.id.progressbarReceiver);
            holder.imgMediaReceiver = view.findViewById(R.id.imgMediaReceiver);
            holder.layReceiver = view.findViewById(R.id.layReceiver);
            holder.txtMsgReceiver = view.findViewById(R.id.txtMsgReceiver);

            holder.iv_imgDwnPlaySender = view.findViewById(R.id.iv_imgDwnPlaySender);
            holder.txtSentDate = view.findViewById(R.id.txtSentDate);
            holder.imgMediaSender = view.findViewById(R.id.imgMediaSender);
            holder.progressbarSender = view.findViewById(R.id.progressbarSender);
            holder.laySender = view.findViewById(R.id.laySender);
            holder.txtMsgSender = view.findViewById(R.id.txtMsgSender);
            holder.lin_Header = view.findViewById(R.id.lin_Header);
            holder.txtHeader = view.findViewById(R.id.txtHeader);

            holder.btnLoadMore.setTypeface(tf_Helvetica_Medium);
            holder.txtMsgReceiver.setTypeface(tf_Helvetica_Medium);
            holder.txtMsgSender.setTypeface(tf_Helvetica_Medium);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            JSONObject objMessage = arrayMessage.getJSONObject(position);
            // Writes the row index into the message object itself, so any later reader of this
            // object, including the four media views tagged with it below, sees the position it
            // was last drawn at.
            objMessage.put("position", position);
            holder.imgMediaSender.setTag(objMessage);
            holder.imgMediaReceiver.setTag(objMessage);
            holder.iv_imgDwnPlayReceiver.setTag(objMessage);
            holder.iv_imgDwnPlaySender.setTag(objMessage);
            // A message flagged isHeader gets a date strip above it, with createDate reformatted
            // by Utils.getRequiredDateFormatForDate. Both the raw and the formatted dates are
            // logged.
            if (objMessage.getBoolean("isHeader")) {
                holder.lin_Header.setVisibility(View.VISIBLE);
                String modifiedDate = Utils.getRequiredDateFormatForDate(objMessage.getString("createDate"));

                Log.d("Current Date", modifiedDate);
                Log.d("Server Date", objMessage.getString("createDate"));
                holder.txtHeader.setText(modifiedDate);
            } else {
                holder.lin_Header.setVisibility(View.GONE);
            }
            // "sender" is compared as an int with the stored user id, so a message goes on the
            // sender side only on an exact match.
            boolean isMine = objMessage.getInt("sender") == PrefUtils.getUser(prefs);
            if (isMine) {
                holder.layReceiver.setVisibility(View.GONE);
                holder.laySender.setVisibility(View.VISIBLE);
                // The time is formatted in its own try block, so a missing or unparsable
                // createTime keeps the old time text but still lets the bubble content below be
                // filled.
                try {
                    String sentTime = objMessage.getString("createTime");
                    sentTime = Utils.getRequiredDateFormatForTime(sentTime);
                    holder.txtSentDate.setText(sentTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-empty localLink marks a media message and hides the text view. isUploading
                // "1" shows the progress bar, and "0" shows the picture or the iv_imgDwnPlaySender
                // icon. Any other value leaves the media views as a recycled row had them.
                if (objMessage.getString("localLink").length() > 0) {
                    holder.txtMsgSender.setVisibility(View.GONE);
                    if (objMessage.getString("isUploading").equalsIgnoreCase("1")) {
                        holder.progressbarSender.setVisibility(View.VISIBLE);
                        holder.iv_imgDwnPlaySender.setVisibility(View.INVISIBLE);
                        holder.imgMediaSender.setVisibility(View.INVISIBLE);
                    } else if (objMessage.getString("isUploading").equalsIgnoreCase("0")) {
                        holder.progressbarSender.setVisibility(View.GONE);
                        // When the file is missing, the image view is made INVISIBLE, keeping its
                        // place in the layout, and the iv_imgDwnPlaySender icon is shown instead.
                        if (new File(objMessage.getString("localLink")).exists()) {
                            holder.imgMediaSender.setVisibility(View.VISIBLE);
                            holder.iv_imgDwnPlaySender.setVisibility(View.GONE);
                            Picasso.with(context).load(new File(objMessage.getString("localLink"))).into(holder.imgMediaSender);
                        } else {
                            holder.imgMediaSender.setVisibility(View.INVISIBLE);
                            holder.iv_imgDwnPlaySender.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.iv_imgDwnPlaySender.setVisibility(View.GONE);
                    holder.progressbarSender.setVisibility(View.GONE);
                    holder.txtMsgSender.setVisibility(View.VISIBLE);
                    holder.imgMediaSender.setVisibility(View.GONE);
                    // Text content arrives Base64-encoded. The spaces_chat resource is parsed as
                    // HTML and appended, and string concatenation keeps only its plain text, not
                    // any styling.
                    String decodedMsg = Utils.decodeBase64ToString(objMessage.getString("content"));
                    holder.txtMsgSender.setText(decodedMsg + Html.fromHtml(context.getString(R.string.spaces_chat)));
                }
            } else {
                // Mirrors the sender branch above, using the receiver views and txtReceivedDate.
                holder.layReceiver.setVisibility(View.VISIBLE);
                holder.laySender.setVisibility(View.GONE);
                try {
                    String sentTime = objMessage.getString("createTime");
                    sentTime = Utils.getRequiredDateFormatForTime(sentTime);
                    holder.txtReceivedDate.setText(sentTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (objMessage.getString("localLink").length() > 0) {
                    holder.txtMsgReceiver.setVisibility(View.GONE);
                    if (objMessage.getString("isUploading").equalsIgnoreCase("1")) {
                        holder.iv_imgDwnPlayReceiver.setVisibility(View.INVISIBLE);
                        holder.progressbarReceiver.setVisibility(View.VISIBLE);
                        holder.imgMediaReceiver.setVisibility(View.INVISIBLE);
                    } else if (objMessage.getString("isUploading").equalsIgnoreCase("0")) {
                        holder.progressbarReceiver.setVisibility(View.GONE);
                        if (new File(objMessage.getString("localLink")).exists()) {
                            holder.imgMediaReceiver.setVisibility(View.VISIBLE);
                            holder.iv_imgDwnPlayReceiver.setVisibility(View.GONE);
                            Picasso.with(context).load(new File(objMessage.getString("localLink"))).into(holder.imgMediaReceiver);
                        } else {
                            holder.imgMediaReceiver.setVisibility(View.INVISIBLE);
                            holder.iv_imgDwnPlayReceiver.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.iv_imgDwnPlayReceiver.setVisibility(View.GONE);
                    holder.progressbarReceiver.setVisibility(View.GONE);
                    holder.txtMsgReceiver.setVisibility(View.VISIBLE);
                    holder.imgMediaReceiver.setVisibility(View.GONE);
                    String decodedMsg = Utils.decodeBase64ToString(objMessage.getString("content"));
                    holder.txtMsgReceiver.setText(decodedMsg + Html.fromHtml(context.getString(R.string.spaces_chat)));
                }
            }
            boolean isLastRecord = (position == 0);
            if ((isLastRecord) && (arrayMessage.length() < TOTAL_COUNT))
                holder.btnLoadMore.setVisibility(View.GONE);
            else
                holder.btnLoadMore.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * The array and total are replaced together, and the total is again stored minus one, so 50
     * becomes 49. notifyDataSetChanged then redraws the visible rows.
     */
    public void setList(JSONArray arrayMessage, int totalCount) {
        this.arrayMessage = arrayMessage;
        TOTAL_COUNT = totalCount - 1;
        notifyDataSetChanged();
    }

    /**
     * Holds the views of both bubbles for one row; getView switches visibility between the two
     * sets rather than inflating separate layouts.
     */
    public class ViewHolder {
        LinearLayout layReceiver, laySender, lin_Header;
        ImageView imgMediaReceiver, imgMediaSender, iv_imgDwnPlayReceiver, iv_imgDwnPlaySender;
        ProgressBar progressbarReceiver, progressbarSender;
        Button btnLoadMore;
        TextView txtReceivedDate, txtSentDate, txtHeader;
        EmojiconTextView txtMsgReceiver, txtMsgSender;
    }
}
