/*
 * Binds MyOrderItem entries to rows of the given layout for a ListView. It keeps its own reference
 * to a list, initially the one passed to the constructor. getCount, getItem and getView answer
 * from that reference rather than from ArrayAdapter's internal storage, so setMyOrderItemArrayList
 * can swap or refresh the data and trigger a redraw. Rows are recycled through a view holder
 * stored as each row's tag.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyOrderAdapter extends ArrayAdapter<MyOrderItem> {

    private static final String TAG = "MyOrderAdapter";
    /**
     * Must be an Activity, because getView casts it to obtain the layout inflater.
     */
    private Context mContext;
    private int layoutResourceId;
    /**
     * The empty initializer is replaced in the constructor.
     */
    private ArrayList<MyOrderItem> myOrderItemArrayList = new ArrayList<>();
    private int count;

    public MyOrderAdapter(@NonNull Context context, int resource, @NonNull ArrayList<MyOrderItem> objects) {
        super(context, resource, objects);
        mContext = context;
        layoutResourceId = resource;
        // Keeps the very list passed in, which the activity mutates.
        myOrderItemArrayList=objects;
    }

    // Count and items come from the list the setter last set, the one getView reads.
    @Override
    public int getCount() {
        return myOrderItemArrayList.size();
    }

    @Override
    public MyOrderItem getItem(int position) {
        return myOrderItemArrayList.get(position);
    }


    /**
     * Replacing the reference and notifying makes getCount and getView pick up the new size;
     * passing the same list still forces a redraw after in-place edits.
     */
    public void setMyOrderItemArrayList( ArrayList<MyOrderItem> orderList) {
        myOrderItemArrayList=orderList;
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row =convertView;
        final MyOrderViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its six
        // TextViews are cached in a holder tag; later binds then skip findViewById.
        if(row==null) {
            LayoutInflater layoutInflater = ((Activity) mContext).getLayoutInflater();
            row = layoutInflater.inflate(layoutResourceId, parent, false);
            holder = new MyOrderViewHolder();
            holder.orderCodeView =(TextView) row.findViewById(R.id.order_code);
            holder.orderDateView = (TextView) row.findViewById(R.id.order_date);
            holder.shopNameView=(TextView) row.findViewById(R.id.shop_name);
            holder.noOfItemsView = (TextView) row.findViewById(R.id.no_of_items);
            holder.totalAmountView=(TextView) row.findViewById(R.id.total_amount);
            holder.orderStatusView= (TextView) row.findViewById(R.id.order_status);
            row.setTag(holder);
        }
        else
            holder = (MyOrderViewHolder) row.getTag();
        // Every field is set on each call, since a recycled row still shows the previous item's
        // text.
        MyOrderItem item = myOrderItemArrayList.get(position);
        holder.orderCodeView.setText(item.getOrder_code());
        holder.orderStatusView.setText(item.getOrder_code());
        holder.orderDateView.setText(item.getOrder_date());
        holder.shopNameView.setText(item.getShop_name());
        // The item count is shown with a suffix, so "3" becomes "3 Items".
        holder.noOfItemsView.setText(item.getNo_of_items()+ " Items");
        holder.totalAmountView.setText(item.getTotal_amount());
        holder.orderStatusView.setText(item.getOrder_status());
        return row;
    }
    /**
     * Static, so it holds no reference to the adapter; there is one per inflated row.
     */
    static class MyOrderViewHolder{

        TextView orderCodeView;
        TextView orderDateView;
        TextView shopNameView;
        TextView noOfItemsView;
        TextView totalAmountView;
        TextView orderStatusView;
    }


}
