/*
 * Binds a JSONArray of offer objects to list rows, one item_offers view per row, reusing row views
 * through a ViewHolder kept in the view tag. The constructor loads the condensed typeface once.
 * getView applies that typeface only when a row view is first inflated, then fills three text
 * fields from the offer at that position.
 */
package com.talrera.adpter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrera.R;
import com.talrera.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdpOffers extends BaseAdapter {
    Typeface font = null;
    private final Context activity;
    private final JSONArray arrayOffers;

    public AdpOffers(Context activity, JSONArray arrayOffers) {
        this.activity = activity;
        this.arrayOffers = arrayOffers;
        // Loaded once here, so every newly inflated row shares the same Typeface instance.
        font = Utils.HELVETICA_CONDENSED(activity);
    }

    @Override
    public int getCount() {
        return arrayOffers.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            return arrayOffers.getJSONObject(position);
        } catch (JSONException e) {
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
            // The context is cast to Activity here, so the adapter must be built with an Activity;
            // any other Context throws ClassCastException on the first row.
            view = ((Activity) activity).getLayoutInflater().inflate(R.layout.item_offers, parent, false);
            holder = new ViewHolder();
            holder.txtOfferTitle = view.findViewById(R.id.txtOfferTitle);
            holder.txtOfferQuantity = view.findViewById(R.id.txtOfferQuantity);
            holder.txtTotalRedeemPoint = view.findViewById(R.id.txtTotalRedeemPoint);
            holder.txtOfferTitle.setTypeface(font);
            holder.txtOfferQuantity.setTypeface(font);
            holder.txtTotalRedeemPoint.setTypeface(font);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // If any of the three keys is missing, getString throws and the exception is only printed.
        // A recycled row then keeps the texts it showed for its earlier position.
        try {
            JSONObject jsonObject = arrayOffers.getJSONObject(position);
            holder.txtOfferTitle.setText(jsonObject.getString("offertitle"));
            holder.txtOfferQuantity.setText(jsonObject.getString("qty"));
            holder.txtTotalRedeemPoint.setText(jsonObject.getString("redeempoint"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    static class ViewHolder {
        TextView txtOfferTitle, txtOfferQuantity, txtTotalRedeemPoint;
    }
}
