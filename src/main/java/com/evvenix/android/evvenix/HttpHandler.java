package com.evvenix.android.evvenix;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes one GET request and hands back the response body as text. Callers run it on AsyncTask
 * threads, so the request blocks the calling thread until the body is read.
 */
public class HttpHandler {
    private static final String TAG = "HttpHandler";

    /**
     * Returns the body of the response to a GET on reqUrl, or null when the URL is malformed, the
     * connection fails or the server answers with an error status. The URL is used as given, so
     * callers that need encoding must do it themselves.
     */
    public String makeServiceCall(String reqUrl) {
        String response = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(reqUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("GET");
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            bufferedReader.close();
            inputStream.close();
            response = stringBuilder.toString().trim();
        } catch (MalformedURLException e) {
            Log.e(TAG, "makeServiceCall: MalformedURLException " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "makeServiceCall: IOException " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "makeServiceCall: Exception " + e.getMessage());
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return response;
    }
}
