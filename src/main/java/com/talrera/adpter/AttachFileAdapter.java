/*
 * Lists attachment choices from two parallel lists, one label and one drawable resource id per
 * row, in an item_attach_files view reused through a ViewHolder. The label list sets the row
 * count, so the icon list must hold at least as many entries, in the same order.
 */
package com.talrera.adpter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrera.R;

import java.util.ArrayList;

public class AttachFileAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> listAttachTypes;
    private final ArrayList<Integer> listPopupFollowersIcon;

    public AttachFileAdapter(Context context, ArrayList<String> listAttachTypes, ArrayList<Integer> listPopupFollowersIcon) {
        this.context = context;
        this.listAttachTypes = listAttachTypes;
        this.listPopupFollowersIcon = listPopupFollowersIcon;
    }

    public int getCount() {
        return listAttachTypes.size();
    }

    public Object getItem(int position) {
        return listAttachTypes.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // The Context is cast to Activity, so a non-Activity context fails here with
            // ClassCastException.
            view = ((Activity) context).getLayoutInflater().inflate(R.layout.item_attach_files, parent, false);
            holder = new ViewHolder();
            holder.txtItem = view.findViewById(R.id.txtItem);
            holder.imgItem = view.findViewById(R.id.imgItem);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The icon's resource id is stored as the ImageView's tag, so it can be read back from the
        // view.
        holder.imgItem.setTag(listPopupFollowersIcon.get(position));
        holder.txtItem.setText(listAttachTypes.get(position));
        holder.imgItem.setImageResource(listPopupFollowersIcon.get(position));
        return view;
    }

    static class ViewHolder {
        TextView txtItem;
        ImageView imgItem;
    }

}
