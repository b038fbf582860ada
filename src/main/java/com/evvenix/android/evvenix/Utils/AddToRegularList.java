/*
 * Sends a request to the URL given as the first execute argument on a background thread and reads
 * the JSON reply. If the reply's success field is the text "true", it shows a short toast on the
 * UI thread. An empty body, a parse error or any other success value ends silently with false.
 */
package com.evvenix.android.evvenix.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evvenix.android.evvenix.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToRegularList extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "AddToRegularList";
    private Context context;

    public AddToRegularList(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        HttpHandler httpHandler = new HttpHandler();
        String jsonStr = httpHandler.makeServiceCall(strings[0]);
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONObject rootObj = new JSONObject(jsonStr);
                String responseStatus = rootObj.getString("success");
                // The msg value is discarded, but reading it means a reply without data.msg throws
                // JSONException, so the task returns false even when success is "true".
                rootObj.getJSONObject("data").getString("msg");
                if (responseStatus.compareTo("true") == 0) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(success) {
            Toast.makeText(context, "Product added to Regular List", Toast.LENGTH_SHORT).show();
        }
    }
}
