/*
 * Turns VisitsListItem objects into list rows showing the in time, title and out time. The adapter
 * keeps its own reference to the list it is given, and getCount, getItem and getView all read that
 * reference. Rows are recycled with a holder stored in the view's tag, so each row's text views
 * are looked up only once.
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

import java.util.List;

public class VisitsListAdapter extends ArrayAdapter<VisitsListItem> {

    private int layoutResourceId;
    private Context mContext;
    private List<VisitsListItem> visitsList;
    private final static String TAG = "VisitsListAdapter";

    public VisitsListAdapter(@NonNull Context context, int resource, @NonNull List<VisitsListItem> objects) {
        super(context, resource, objects);
        this.mContext=context;
        this.layoutResourceId=resource;
        // This is the same object handed to super, so ArrayAdapter's addAll changes what getCount
        // reads. That holds as long as setVisitsList keeps being passed that same list.
        this.visitsList=objects;
    }

    /**
     * This replaces the list that getView, getCount and getItem read.
     */
    public void setVisitsList(List<VisitsListItem> visitsList){
        this.visitsList= visitsList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visitsList.size();
    }

    @Override
    public VisitsListItem getItem(int position) {
        return visitsList.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View row=convertView;
        VisitsListViewHolder viewHolder;

        if(row==null){
            // The context must be an Activity; any other Context makes this cast throw.
            LayoutInflater inflater= ((Activity) mContext).getLayoutInflater();
            row=inflater.inflate(layoutResourceId,parent,false);

            viewHolder=new VisitsListViewHolder();

            viewHolder.inTime= row.findViewById(R.id.visits_in_time);
            viewHolder.title= row.findViewById(R.id.title);
            viewHolder.outTime= row.findViewById(R.id.visits_out_time);

            row.setTag(viewHolder);
        }else {
            viewHolder= (VisitsListViewHolder) row.getTag();
            // A recycled row may have had its out time hidden for an earlier item, so the view is
            // made visible before it is rebound.
            viewHolder.outTime.setVisibility(View.VISIBLE);
        }

        VisitsListItem item=visitsList.get(position);

        viewHolder.inTime.setText(item.getInTime());
        viewHolder.title.setText(item.getTitle());
        viewHolder.outTime.setText(item.getOutTime());
        // A missing or empty out time is hidden, and so is the "null" text from a JSON null.
        if(item.getOutTime()==null || item.getOutTime().isEmpty()) {
            viewHolder.outTime.setVisibility(View.GONE);
        }else if(item.getOutTime().equals("null")){
            viewHolder.outTime.setVisibility(View.GONE);
        }

        return row;
    }

    static class VisitsListViewHolder{
        private TextView inTime,title,outTime,visitorName;
    }
}
