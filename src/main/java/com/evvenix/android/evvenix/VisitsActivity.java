/*
 * Lists the user's visit records as either "visits" or "visitors", chosen by the intent's "type"
 * extra, and pages through a visits-details endpoint with Volley. onCreate requests page 0 and
 * turns each element of the reply's "data" array into a VisitsListItem. It then hands the list to
 * VisitsListAdapter, which was built on that same list object. An EndlessScrollListener then calls
 * loadNextDataFromApi with the page it supplies, and those rows are appended through the adapter.
 * Tapping a row opens a dialog with that item's purpose, description, name, times and image. The
 * type field decides the URL's last path segment, which name field is parsed and which name the
 * dialog shows.
 */
package com.evvenix.android.evvenix;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvenix.android.evvenix.Utils.EndlessScrollListener;
import com.evvenix.android.evvenix.Utils.SharedPreferencesUserDetails;
import com.evvenix.android.evvenix.Utils.VolleySingleton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitsActivity extends AppCompatActivity {

    private ListView mListView;
    private VisitsListAdapter mVisitsListAdapter;
    /**
     * This is the same object the adapter reads, so adding to it here or through the adapter
     * changes what the ListView shows.
     */
    private List<VisitsListItem> visitsList;
    private SharedPreferencesUserDetails userDetails;
    /**
     * url is rebuilt before every request. type is read in onCreate and stays fixed for the
     * activity.
     */
    private String url,type;
    private TextView emptymsg;
    private ProgressBar mProgressBar;
    private final String TAG="VisitsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visits);

        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mListView=(ListView)findViewById(R.id.visits_ListView);
        mProgressBar=(ProgressBar)findViewById(R.id.visits_ProgressBar);
        emptymsg=(TextView)findViewById(R.id.visits_empty);
        visitsList=new ArrayList<>();
        mVisitsListAdapter=new VisitsListAdapter(VisitsActivity.this,R.layout.visits_list_item,visitsList);
        mListView.setAdapter(mVisitsListAdapter);

        userDetails = new SharedPreferencesUserDetails(getApplicationContext());

        // The intent must carry a "type" extra of "visits" or "visitors". With any other value url
        // stays null and the replaceAll call below throws.
        type = getIntent().getExtras().getString("type");

        if(type.equals("visits")) {
            // For domain D, uid 5 and mobile M this gives D/api/visits-details/5/M/0/visits, where
            // 0 is the first page.
            url = userDetails.getDomain() +"/api/visits-details/"+userDetails.getUid()+"/"+userDetails.getMobile()+"/0/"+"visits";
        }else if(type.equals("visitors")){
            url = userDetails.getDomain() +"/api/visits-details/"+userDetails.getUid()+"/"+userDetails.getMobile()+"/0/"+"visitors";
        }

        // Every parameter travels in the path and the POST body is null. Only spaces are escaped,
        // as %20.
        final JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, url.replaceAll(" ", "%20"),null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e(TAG, "onResponse: response: "+response);
                try {
                    // Only a "success" of "true" fills the list. Any other value shows the empty
                    // message instead.
                    if (response.getString("success").equals("true")) {
                        JSONArray dataArray = response.getJSONArray("data");
                        // A missing getString key throws JSONException, which stops the loop and
                        // skips setVisitsList below; the optString keys fall back to "".
                        for (int i=0;i<dataArray.length();i++) {
                            JSONObject dataObj = dataArray.getJSONObject(i);
                            if (dataObj != null) {
                                VisitsListItem item = new VisitsListItem();
                                item.setType(type);

                                item.setId(dataObj.getString("id"));

                                item.setHostCode(dataObj.getString("host_code"));

                                item.setVisitorCode(dataObj.getString("visitor_code"));

                                item.setHostName(dataObj.optString("host_name"));

                                item.setHostMobileNo(dataObj.getString("host_mobile_no"));

                                item.setHouseNo(dataObj.optString("house_no"));

                                item.setStatus(dataObj.getString("status"));

                                item.setTitle(dataObj.getString("title"));

                                // Visits rows carry sequence_id and visitors rows carry
                                // visitor_name. This matches the dialog, which shows the visitor
                                // name only when the type is not "visits".
                                if(type.equals("visits")) {
                                    item.setSequenceId(dataObj.optString("sequence_id"));
                                }else{
                                    item.setVisitorName(dataObj.optString("visitor_name"));
                                }

                                item.setPurpose(dataObj.optString("purpose"));

                                item.setToMeet(dataObj.optString("to_meet"));

                                item.setDescription(dataObj.optString("description"));

                                item.setInTime(dataObj.optString("new_in_time"));

                                // A JSON null out time arrives as the text "null". The adapter and
                                // the dialog both check for that text before showing it.
                                item.setOutTime(dataObj.optString("new_out_time"));

                                item.setImage(dataObj.optString("image_name"));

                                visitsList.add(item);
                            }
                        }
                        // The list passed here is the adapter's own list, so the call mainly
                        // refreshes the ListView.
                        mVisitsListAdapter.setVisitsList(visitsList);
                    }else {
                        emptymsg.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the first page shows a toast on failure. Later pages just print the error.
                Toast.makeText(VisitsActivity.this,"Something went wrong",Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
        // Volley delivers both listeners on the main thread, so they can touch views and the
        // adapter directly.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // This reads through the adapter's getItem, so it indexes the same list the rows
                // were drawn from.
                final VisitsListItem item = (VisitsListItem) adapterView.getItemAtPosition(i);

                final Dialog dialog = new Dialog(VisitsActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_visits);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView purpose= (TextView) dialog.findViewById(R.id.dialog_visits_purpose);
                purpose.setText("Purpose: "+item.getPurpose());

                TextView description= (TextView) dialog.findViewById(R.id.dialog_visits_description);
                SpannableString str = new SpannableString("Description:");
                str.setSpan(new StyleSpan(Typeface.BOLD), 0, "Description:".length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                description.setText("Description: "+item.getDescription());

                TextView name= (TextView) dialog.findViewById(R.id.dialog_visits_name);
                // For visits the name is the person to meet; for visitors it is the visitor's own
                // name.
                if(type.equals("visits"))
                    name.setText("Name: "+item.getToMeet());
                else
                    name.setText("Name: "+item.getVisitorName());

                TextView inTime= (TextView) dialog.findViewById(R.id.dialog_visits_in_time);
                inTime.setText(item.getInTime());

                TextView outTime= (TextView) dialog.findViewById(R.id.dialog_visits_out_time);
                // Without a real out time the view keeps whatever text the dialog layout gives it.
                if(item.getOutTime()!=null && !item.getOutTime().equals("null"))
                    outTime.setText(item.getOutTime());

                ImageView image= (ImageView) dialog.findViewById(R.id.dialog_visits_image);
                // image_name is a path appended to the domain, with spaces escaped. For example, D
                // and "/img/a b.jpg" give "D/img/a%20b.jpg".
                if(item.getImage()!=null && ! item.getImage().equals("null") && !item.getImage().isEmpty()) {
                    Picasso.with(VisitsActivity.this).load(userDetails.getDomain() + item.getImage().replaceAll(" ", "%20")).into(image);
                    Log.e(TAG, "onItemClick: image" + userDetails.getDomain() + item.getImage());
                }
                dialog.show();

                // The listener closes over this dialog, so each tap's close button dismisses only
                // its own dialog.
                ImageView cancel = (ImageView) dialog.findViewById(R.id.dialog_visits_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        mListView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {

                // The page number from the listener goes straight into the URL path.
                loadNextDataFromApi(page);
                return true;
            }
        });

    }

    /**
     * Builds the same URL as onCreate but with the given page, and appends any rows returned. It
     * neither shows the empty message nor shows a toast on failure.
     */
    private void loadNextDataFromApi(int page) {

        if(type.equals("visits")) {
            url = userDetails.getDomain() +"/api/visits-details/"+userDetails.getUid()+"/"+userDetails.getMobile()+"/"+page+"/"+"visits";
        }else if(type.equals("visitors")){
            url = userDetails.getDomain() +"/api/visits-details/"+userDetails.getUid()+"/"+userDetails.getMobile()+"/"+page+"/"+"visitors";
        }

        final JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.POST, url.replaceAll(" ", "%20"),null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply with no "data" array throws here and nothing is appended. A
                    // successful reply with zero elements marks the end and also appends nothing.
                    JSONArray dataArray = response.getJSONArray("data");
                    Log.e(TAG, "onResponse: "+ (dataArray!=null)+","+(dataArray.length()>0));
                    //check if there are any new data
                    if (response.getString("success").equals("true") && dataArray!=null && dataArray.length()>0) {
                        List<VisitsListItem> moreVisitsList=new ArrayList<>();
                        for (int i=0;i<dataArray.length();i++) {
                            JSONObject dataObj = dataArray.getJSONObject(i);
                            if (dataObj != null) {
                                VisitsListItem item = new VisitsListItem();
                                item.setType(type);

                                item.setId(dataObj.getString("id"));

                                item.setHostCode(dataObj.getString("host_code"));

                                item.setVisitorCode(dataObj.getString("visitor_code"));

                                item.setHostName(dataObj.optString("host_name"));

                                item.setHostMobileNo(dataObj.getString("host_mobile_no"));

                                item.setHouseNo(dataObj.optString("house_no"));

                                item.setStatus(dataObj.getString("status"));

                                item.setTitle(dataObj.getString("title"));

                                if(type.equals("visits")) {
                                    item.setSequenceId(dataObj.optString("sequence_id"));
                                }else{
                                    item.setVisitorName(dataObj.optString("visitor_name"));
                                }

                                item.setPurpose(dataObj.optString("purpose"));

                                item.setToMeet(dataObj.optString("to_meet"));

                                item.setDescription(dataObj.optString("description"));

                                item.setInTime(dataObj.optString("new_in_time"));

                                item.setOutTime(dataObj.optString("new_out_time"));

                                item.setImage(dataObj.optString("image_name"));

                                moreVisitsList.add(item);


                            }
                        }
                        // ArrayAdapter.addAll appends to the list given to the adapter's
                        // constructor. That is visitsList, which getCount and getView also read.
                        mVisitsListAdapter.addAll(moreVisitsList);
                        // The refresh is posted to the ListView's queue, so it runs on a later
                        // pass of the main loop rather than inside this callback.
                        mListView.post(new Runnable() {
                            @Override
                            public void run() {
                                mVisitsListAdapter.notifyDataSetChanged();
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
            }
        });
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    //up button
    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back, returning to whatever screen started this one.
        onBackPressed();
        return true;
    }

    //go to home
    public void logo(View v){
        // This starts a new HomeActivity with no intent flags, so it is pushed on top of the
        // current back stack.
        startActivity(new Intent(getApplicationContext(),HomeActivity.class));
    }
}
