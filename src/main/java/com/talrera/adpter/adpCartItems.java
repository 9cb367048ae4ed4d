/*
 * Builds one row per ordered item from a JSON array, showing quantity and name, size, joined
 * options and the total price in the order's currency. The currency is read once in the
 * constructor from the activity's "orderDetail" extra. Each row reads its item from the array when
 * drawn, and a missing field stops filling the rest of that row.
 */
package com.talrera.adpter;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrera.R;
import com.talrera.commonActivity;
import com.talrera.utils.Utils;
import com.talrera.utils.globalfunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ordered items of an order, one row an item: "qty X itemname", the size (price.type), the
 * chosen options (OptionList types) and the item total. OrderDetailActivity adds the rows to its
 * own layout.
 */
public class adpCartItems extends BaseAdapter {
    /**
     * Loaded once per adapter and shared by every row.
     */
    Typeface font = null, fontBold = null;
    private final commonActivity activity;
    private final JSONArray orderedItems;
    private String currencyCode = "";

    public adpCartItems(commonActivity activity, JSONArray orderedItems) {
        this.activity = activity;
        this.orderedItems = orderedItems;
        font = Utils.HELVETICA_CONDENSED(activity);
        fontBold = Utils.HELVETICA_CONDENSED_BOLD(activity);
        // The items carry no currency: it is the order's, which the screen was opened with as
        // "orderDetail".
        try {
            JSONObject jOrder = new JSONObject(activity.getIntent().getStringExtra("orderDetail"));
            // If the extra or the field is missing, the exception is logged and currencyCode keeps
            // its initial value.
            currencyCode = jOrder.getString("currencycode");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return orderedItems.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // A bad index or a non-object entry is logged and gives null.
            return orderedItems.getJSONObject(position);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // Views and fonts are set up only for a new row; a recycled row reuses the holder in its
        // tag.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_cart, parent, false);
            holder = new ViewHolder();
            holder.txtItemName = view.findViewById(R.id.txtItemName);
            holder.txtItemSize = view.findViewById(R.id.txtItemSize);
            holder.txtItemOptions = view.findViewById(R.id.txtItemOptions);
            holder.txtItemPrice = view.findViewById(R.id.txtItemPrice);
            holder.txtItemName.setTypeface(fontBold);
            holder.txtItemSize.setTypeface(font);
            holder.txtItemOptions.setTypeface(font);
            holder.txtItemPrice.setTypeface(fontBold);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            JSONObject tmpData = orderedItems.getJSONObject(position);
            // For example qty 2 and itemname "Soup" show as "2 X Soup".
            holder.txtItemName.setText(tmpData.getInt("qty") + " X " + tmpData.getString("itemname"));
            holder.txtItemSize.setText("Size : " + tmpData.getJSONObject("price").getString("type"));

            // Options joined with "+", shown in parentheses as on the printed receipt: "(A+B)".
            String optionString = "";
            JSONArray arrOption = tmpData.getJSONArray("OptionList");
            for (int l = 0; l < arrOption.length(); l++) {
                String type = arrOption.getJSONObject(l).getString("type");
                // The first type is taken alone so no leading "+" appears; types "Cheese" and
                // "Olives" give "Cheese+Olives", shown as "(Cheese+Olives)".
                optionString = optionString.length() > 0 ? optionString + "+" + type : type;
            }
            if (optionString.length() > 0) {
                holder.txtItemOptions.setText("(" + optionString + ")");
                holder.txtItemOptions.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly because a recycled row may still show another item's options.
                holder.txtItemOptions.setVisibility(View.GONE);
            }

            // totalprice is narrowed to float before formatting with the order's currency.
            holder.txtItemPrice.setText(globalfunction.formatCurrency((float) tmpData.getDouble("totalprice"), currencyCode));
        } catch (Exception e) {
            // A missing field ends the update here, so later fields keep the recycled row's
            // earlier text.
            e.printStackTrace();
        }
        return view;
    }

    static class ViewHolder {
        TextView txtItemName, txtItemSize, txtItemOptions, txtItemPrice;
    }
}
