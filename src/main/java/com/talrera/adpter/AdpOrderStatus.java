/*
 * Shows each object of a JSONArray as a single title line in a list_item_address row, choosing the
 * title key by the type given to the constructor. Each row's TextView also carries its JSON object
 * as a tag, so the record behind a row can be read back from the view.
 */
package com.talrera.adpter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrera.R;
import com.talrera.commonActivity;
import com.talrera.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpOrderStatus extends BaseAdapter {

    Context context;
    ViewHolder holder = null;
    Utils util;
    JSONArray jArray;
    int type;
    Typeface font, fontBold;

    /**
     * An exception while loading the typefaces is only printed, so construction still completes.
     */
    public AdpOrderStatus(commonActivity cntx, JSONArray jArray, int type) {
        try {
            this.context = cntx;
            this.jArray = jArray;
            this.type = type;
            fontBold = Utils.HELVETICA_CONDENSED_BOLD(context);
            font = Utils.HELVETICA_CONDENSED(context);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getCount() {
        return jArray.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return jArray.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The holder field is reassigned on every call and is used only within that call.
        holder = null;
        if (view == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_address, parent, false);
            holder.txt_notice_type_title = view.findViewById(R.id.txt_notice_type_title);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            // Applied on every bind, including to recycled rows.
            holder.txt_notice_type_title.setTypeface(font);
            // getItem returns null for an index that fails to resolve, so the next getString
            // throws. That exception is caught below, and the row keeps its old text.
            JSONObject jObj = (JSONObject) getItem(position);
            // types 1 and 2 list order statuses, the rest list people
            if (type == 1 || type == 2) {
                holder.txt_notice_type_title.setText(jObj.getString("orderStatusTitle"));
            } else {
                holder.txt_notice_type_title.setText(jObj.getString("firstName"));
            }
            // The tag holds the whole JSONObject, so code handling this TextView can reach the
            // full record.
            holder.txt_notice_type_title.setTag(jObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    class ViewHolder {
        TextView txt_notice_type_title;
    }
}
