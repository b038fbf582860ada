/*
 * Lists the user's service requests in a RecyclerView and loads them page by page from the server
 * with Volley. onCreate requests offset 0 and hands the filled list to the adapter. An
 * EndlessRecyclerViewScrollListener then calls loadNextDataFromApi with a page number, and that
 * reply is appended to the same list and announced as an inserted range. The activity, the adapter
 * and every view holder share that one list. Tapping a row opens a dialog with its purpose,
 * request and closure remarks.
 */
package com.evvenix.android.evvenix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvenix.android.evvenix.Utils.EndlessRecyclerViewScrollListener;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.evvenix.Utils.VolleySingleton;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRequestActivity extends AppCompatActivity {

    private static final String TAG = "ServiceRequestActivity";
    private RecyclerView serviceRequestRecyclerView;
    /**
     * Both loaders add to this list, and the adapter and every view holder read the same object.
     */
    private List<ServiceRequestItem> mServiceRequestItemList;
    private ServiceRequestAdapter serviceRequestAdapter;
    private ProgressBar mProgressBar;
    private SharedPreferencesUserDetails userDetails;
    /**
     * Overwritten by each load with the URL of the page being requested.
     */
    private String url;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Item count just before an append; it is the start index reported to notifyItemRangeInserted.
     */
    private int curSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_request);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        final TextView emptymsg = (TextView)findViewById(R.id.service_request_empty);

        mServiceRequestItemList = new ArrayList<ServiceRequestItem>();
        serviceRequestRecyclerView = (RecyclerView) findViewById(R.id.service_request_recyclerView);
        // Tells the RecyclerView that item changes never resize the RecyclerView itself.
        serviceRequestRecyclerView.setHasFixedSize(true);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        serviceRequestRecyclerView.setLayoutManager(linearLayoutManager);

        serviceRequestAdapter = new ServiceRequestAdapter(this, mServiceRequestItemList);
        serviceRequestRecyclerView.setAdapter(serviceRequestAdapter);

        userDetails = new SharedPreferencesUserDetails(getApplicationContext());
        // The last segment is the offset; the first load always asks for 0.
        url = userDetails.getDomain() + "/api/service-request-details/" + userDetails.getUid() + "/" + userDetails.getMobile() + "/0";

        // A POST with no body; only spaces in the URL are escaped, each becoming %20.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url.replaceAll(" ", "%20"),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A missing or non-array "data" throws; the exception is caught and logged,
                    // and the list stays empty.
                    JSONArray dataArray =  response.getJSONArray("data");
                    // Only the exact string "true" counts as success; an empty array still takes
                    // this branch and adds nothing.
                    if (response.getString("success").equals("true")&&dataArray !=null){
                        ServiceRequestItem srItem;
                        Gson gson = new Gson();
                        JSONObject dataItem;
                        for (int i=0;i<dataArray.length();i++){
                            dataItem = dataArray.getJSONObject(i);
                            // Gson builds each item from the element's JSON text; a malformed
                            // element is not a JSONException and so is not caught here.
                            srItem = gson.fromJson(dataItem.toString(),ServiceRequestItem.class);
                            mServiceRequestItemList.add(srItem);
                        }

                        // Passes the same list back, so the effect is notifyDataSetChanged
                        // redrawing every row.
                        serviceRequestAdapter.setServiceRequestItemList(mServiceRequestItemList);
                    }
                    else {
                        // Set only when success is not "true"; a successful but empty reply leaves
                        // the text unchanged.
                        emptymsg.setText("No record found!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,"onResponse: "+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Network or HTTP failures only show a toast; the list is left as it was.
                Toast.makeText(ServiceRequestActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        });
        // Volley delivers both listeners on the main thread, so the list is changed on the thread
        // that draws it.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);


        // Implement scroll listener

        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The page number from the listener is used directly as the URL's offset segment.
                loadNextDataFromApi(page);
            }
        };
        // Adds the scroll listener to RecyclerView
        serviceRequestRecyclerView.addOnScrollListener(scrollListener);
    }


    /**
     * Requests one more page at the given offset and appends it to the shared list; it is called
     * only from the scroll listener.
     */
    private void loadNextDataFromApi(int offset){

        url = userDetails.getDomain() + "/api/service-request-details/" + userDetails.getUid() + "/" + userDetails.getMobile() + "/" + offset;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url.replaceAll(" ", "%20"),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    JSONArray dataArray =  response.getJSONArray("data");
                    Log.e(TAG,"onResponse: "+ ((dataArray !=null)+","+(dataArray.length()>0)));
                    // An empty page or a success other than "true" adds nothing, shows no message
                    // and leaves the list as it was.
                    if (response.getString("success").equals("true")&&dataArray!=null&& dataArray.length()>0){
                        List<ServiceRequestItem> moreServiceRequestItemList = new ArrayList<>();
                        ServiceRequestItem srItem;
                        Gson gson = new Gson();
                        JSONObject dataItem;
                        for (int i=0;i<dataArray.length();i++){
                            dataItem = dataArray.getJSONObject(i);
                            srItem = gson.fromJson(dataItem.toString(),ServiceRequestItem.class);
                            moreServiceRequestItemList.add(srItem);
                        }

                        // The change and its notification are posted together, so they do not
                        // run while the RecyclerView may be in a scroll callback or layout pass,
                        // and no layout sees the one without the other.
                        serviceRequestRecyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Read inside the posted task so it matches the list at the moment
                                // of appending; with 10 rows and a page of 10, rows 10 to 19 are
                                // reported as inserted.
                                curSize = serviceRequestAdapter.getItemCount();
                                mServiceRequestItemList.addAll(moreServiceRequestItemList);
                                // second argument is the number of newly added items
                                serviceRequestAdapter.notifyItemRangeInserted(curSize, mServiceRequestItemList.size() - curSize);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Same handling as the first load: a toast and no change to the list.
                Toast.makeText(ServiceRequestActivity.this, "Something went wrong!", Toast.LENGTH_SHORT).show();
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }




    private class ServiceRequestAdapter extends RecyclerView.Adapter<ServiceRequestAdapter.ServiceRequestViewHolder> {

        private List<ServiceRequestItem> serviceRequestItemList;
        private Context context;

        /**
         * Replaces the list reference and redraws every row, not only the ones that changed.
         */
        public void setServiceRequestItemList(List<ServiceRequestItem> serviceRequestItemList) {
            this.serviceRequestItemList = serviceRequestItemList;
            notifyDataSetChanged();
        }

        public ServiceRequestAdapter(Context context, List<ServiceRequestItem> listItems) {
            this.serviceRequestItemList = listItems;
            this.context = context;
        }


        @Override
        public ServiceRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.service_request_list_item, parent, false);
            // Each holder keeps the list reference it was created with, so holders and adapter
            // agree only while one list object is used, as here.
            return new ServiceRequestViewHolder(view, context, serviceRequestItemList);
        }


        @Override
        public void onBindViewHolder(ServiceRequestViewHolder holder, int position) {
            ServiceRequestItem item = serviceRequestItemList.get(position);

            holder.requestId.setText(item.getServiceRequestId());
            holder.requestTime.setText(item.getCreatedDate());
            holder.businessName.setText(item.getShopName());
            holder.purpose.setText(item.getPurpose());
            holder.customerRequest.setText(item.getCustomerRemarks());
            holder.closureRemarks.setText(item.getCloserComment());
            // The status icon shows only for the exact value "closed"; null, the text "null" and
            // any other value hide it. Both branches set visibility because rows are recycled.
            if(item.getStatus()!=null && !item.getStatus().equals("null") && item.getStatus().equals("closed")){
                holder.status.setVisibility(View.VISIBLE);
            }
            else{
                holder.status.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so appended pages become visible once their range is
            // announced.
            return serviceRequestItemList.size();
        }

        public class ServiceRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView requestId, requestTime, businessName, purpose, customerRequest, closureRemarks;
            ImageView status;
            Context ctx;
            List<ServiceRequestItem> srList;

            public ServiceRequestViewHolder(View itemView, Context ctx, List<ServiceRequestItem> srList) {
                super(itemView);
                this.ctx = ctx;
                this.srList = srList;
                // The whole row is the click target, handled by this holder's onClick.
                itemView.setOnClickListener(this);

                requestId = (TextView) itemView.findViewById(R.id.service_request_id);
                requestTime = (TextView) itemView.findViewById(R.id.service_request_time);
                businessName = (TextView) itemView.findViewById(R.id.service_request_business_name);
                purpose = (TextView) itemView.findViewById(R.id.service_request_purpose);
                customerRequest = (TextView) itemView.findViewById(R.id.service_request_req);
                closureRemarks = (TextView) itemView.findViewById(R.id.service_request_closure_remarks);
                status = (ImageView) itemView.findViewById(R.id.service_request_status);
            }

            @Override
            public void onClick(View view) {
                // Uses the adapter's current position rather than the position the row was bound
                // at.
                int position = getAdapterPosition();
                final ServiceRequestItem item = srList.get(position);
                // The dialog uses the activity as its context so it opens over this screen.
                final Dialog dialog = new Dialog(ServiceRequestActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_service_request);
                // Set after setContentView so the dialog spans the full width and is only as tall
                // as its content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView dPurpose = (TextView) dialog.findViewById(R.id.sr_dialog_purpose);
                TextView dRequest = (TextView) dialog.findViewById(R.id.sr_dialog_request);
                TextView dClosureRemarks = (TextView) dialog.findViewById(R.id.sr_dialog_closure_remarks);
                ImageView cancel = (ImageView)dialog.findViewById(R.id.sr_dialog_cancel);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cancel icon closes the dialog; the same details stay on the row.
                        dialog.dismiss();
                    }
                });
                dPurpose.setText(item.getPurpose());
                dRequest.setText(item.getCustomerRemarks());
                dClosureRemarks.setText(item.getCloserComment());

                dialog.show();
            }
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like Back; returning true marks the event as handled.
        onBackPressed();
        return true;
    }

    public void logo(View v) {
        // Starts HomeActivity with no intent flags, on top of this activity.
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
    }

}
