/*
 * Renders a paged list of orders held in a JSONArray, each row an item_order view whose labels
 * come from fixed keys of the order object. setList swaps in a new array and refreshes the list,
 * while the constructor and setTotalCount record how many orders exist overall. When orderTypes is
 * 3, getView compares that total with the loaded count to decide whether the last row shows its
 * footer. Row views are reused through a ViewHolder kept in the view tag.
 */
package com.talrera.adpter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrera.R;
import com.talrera.utils.Utils;
import com.talrera.utils.globalfunction;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdpOrderList extends BaseAdapter {
    Context context;
    JSONArray jArry;
    Typeface tf_Helvetica_Medium, tf_Helvetica_Bold;
    /**
     * Number of orders known to exist, which can exceed jArry.length() when only a page is loaded;
     * it is read only by the footer check in getView.
     */
    int TOTAL_COUNT;
    /**
     * Only the value 3 enables the footer check; every other value hides the footer on all rows.
     */
    int orderTypes = 0;

    public AdpOrderList(Context context, JSONArray jArry, int totalCount, int orderTypes) {
        this.context = context;
        this.jArry = jArry;
        TOTAL_COUNT = totalCount;
        this.orderTypes = orderTypes;
    }

    public int getCount() {
        return jArry.length();
    }

    public Object getItem(int position) {
        try {
            return jArry.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // Inflated with a null root, so the item's root layout params are not resolved against
            // the list; the annotation above silences the lint check for this call.
            view = inflater.inflate(R.layout.item_order, null);
            holder = new ViewHolder();
            // The typeface is loaded again for each newly created row view and then applied to
            // every text field of that row.
            tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(context);
            holder.deliveryTime = view.findViewById(R.id.deliveryTime);
            holder.ll_footer = view.findViewById(R.id.lin_footer);
            holder.txtFoodPrepared = view.findViewById(R.id.txtFoodPrepared);
            holder.txtName = view.findViewById(R.id.names);
            holder.txtName.setTypeface(tf_Helvetica_Medium);
            holder.txtFoodPrepared.setTypeface(tf_Helvetica_Medium);
            holder.txtOrderNumber = view.findViewById(R.id.number);
            holder.txtOrderNumber.setTypeface(tf_Helvetica_Medium);
            holder.txtOrderPrice = view.findViewById(R.id.cost);
            holder.txtOrderPrice.setTypeface(tf_Helvetica_Medium);
            holder.txtOrderStatus = view.findViewById(R.id.neworder);
            holder.txtOrderStatus.setTypeface(tf_Helvetica_Medium);
            holder.txtPaymentMode = view.findViewById(R.id.txtPaymentMode);
            holder.txtPaymentMode.setTypeface(tf_Helvetica_Medium);
            holder.txtOrderType = view.findViewById(R.id.txtOrderType);
            holder.txtOrderType.setTypeface(tf_Helvetica_Medium);
            holder.txtLocationNameList = view.findViewById(R.id.txtLocationNameList);
            holder.txtLocationNameList.setTypeface(tf_Helvetica_Medium);
            holder.deliveryTime.setTypeface(tf_Helvetica_Medium);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        try {
            JSONObject objOrder = jArry.getJSONObject(position);
            // Reset before filling; the footer block at the end sets the final state. If a key
            // lookup throws before then, the row is left with its footer shown.
            holder.ll_footer.setVisibility(View.VISIBLE);
            holder.txtName.setText(objOrder.getString("customerName"));
            holder.txtOrderNumber.setText(objOrder.getString("orderNo"));
            // netTotal is narrowed to float before globalfunction.formatCurrency formats it with
            // the order's currency code.
            holder.txtOrderPrice.setText(globalfunction.formatCurrency((float) objOrder.getDouble("netTotal"), objOrder.getString("currencycode")));
            // A status of "New Order", compared ignoring case, goes in txtOrderStatus; any other
            // status goes in txtFoodPrepared. Exactly one of the two labels is visible.
            if (objOrder.getString("orderstatustitle").equalsIgnoreCase("New Order")) {
                holder.txtOrderStatus.setText(objOrder.getString("orderstatustitle"));
                holder.txtOrderStatus.setVisibility(View.VISIBLE);
                holder.txtFoodPrepared.setVisibility(View.GONE);
            } else {
                holder.txtFoodPrepared.setText(objOrder.getString("orderstatustitle"));
                holder.txtOrderStatus.setVisibility(View.GONE);
                holder.txtFoodPrepared.setVisibility(View.VISIBLE);
            }
            // Card payments with a non-empty paymentStatus show "<paymentMode> (<paymentStatus>)";
            // every other case shows the mode alone.
            if (objOrder.getString("paymentMode").equalsIgnoreCase("Pay by Card")
                    && (!objOrder.getString("paymentStatus").equals(""))) {
                holder.txtPaymentMode.setText(objOrder.getString("paymentMode") + " ("
                        + objOrder.getString("paymentStatus") + ")");
            } else {
                holder.txtPaymentMode.setText(objOrder.getString("paymentMode"));
            }
            holder.txtOrderType.setText(objOrder.getString("orderType"));
            holder.txtLocationNameList.setText(objOrder.getString("locationName"));
            boolean isNewOrder = (objOrder.getInt("isNewOrder") == 1);
            boolean isCancelOrder = (objOrder.getInt("isCancelOrder") == 1);
            // isCancelOrder equal to 1 hides imageView1 and any other value shows it. The view is
            // looked up by id on each bind because the holder does not keep it.
            if (isCancelOrder) {
                view.findViewById(R.id.imageView1).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
            }
            // The collection time is shown only when the key exists and its text is non-empty.
            // Otherwise the label becomes INVISIBLE, which keeps its space in the layout.
            if (objOrder.has("contactTime") && (objOrder.getString("contactTime") != null)
                    && (objOrder.getString("contactTime").length() > 0)) {
                holder.deliveryTime.setVisibility(View.VISIBLE);
                holder.deliveryTime.setText("Collection Time-" + objOrder.getString("contactTime"));
            } else {
                holder.deliveryTime.setVisibility(View.INVISIBLE);
            }
            if (orderTypes == 3) {
                // Example: 20 orders are loaded out of 45. At position 19, 19 == getCount() - 1
                // and 19 < 44, so the footer shows. With a total of 20, 19 < 19 fails and the
                // footer stays hidden.
                if ((position == getCount() - 1) && (position < TOTAL_COUNT - 1))
                    holder.ll_footer.setVisibility(View.VISIBLE);
                else
                    holder.ll_footer.setVisibility(View.GONE);

            } else {
                holder.ll_footer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private class ViewHolder {
        TextView txtName, txtOrderNumber, txtOrderPrice, deliveryTime, txtOrderStatus, txtLocationNameList, txtPaymentMode, txtOrderType, txtFoodPrepared;
        LinearLayout ll_footer;
    }

    /**
     * Replaces the backing array and redraws; the total count is left unchanged here and is
     * updated through setTotalCount.
     */
    public void setList(JSONArray jArry) {
        this.jArry = jArry;
        notifyDataSetChanged();
    }

    /**
     * Stores the total as the constructor does.
     */
    public void setTotalCount(int TOTAL_COUNT) {
        this.TOTAL_COUNT = TOTAL_COUNT;
    }

}
