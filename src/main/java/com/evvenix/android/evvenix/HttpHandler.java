package com.evvenix.android.evvenix;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Makes one GET request (or a POST of a form, for passwords and OTPs, which stay out of URLs and
 * their logs) and hands back the response body as text. Callers run it on AsyncTask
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
        return makeServiceCall(reqUrl, null);
    }

    /** As makeServiceCall(reqUrl), but POSTs formBody (see form) when it is not null. */
    public String makeServiceCall(String reqUrl, String formBody) {
        String response = null;
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(reqUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Only null selects GET; an empty formBody still sends a POST with an empty body.
            httpURLConnection.setRequestMethod(formBody == null ? "GET" : "POST");
            if (formBody != null) {
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body has to be written before getInputStream, which sends the request and
                // reads the status.
                try (OutputStream out = httpURLConnection.getOutputStream()) {
                    out.write(formBody.getBytes("UTF-8"));
                }
            }
            // On an error status this throws IOException, which is how such responses end up as a
            // null return.
            InputStream inputStream = httpURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are rejoined with "\n", so "\r\n" endings come back as "\n" and the last
                // one is trimmed away.
                stringBuilder.append(line).append("\n");
            }
            bufferedReader.close();
            inputStream.close();
            // An empty body gives "", not null, so callers still try to parse it.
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

    /** A form body from names and values in turn: form("otp", "1234", "password", "a b") gives otp=1234&password=a+b. */
    public static String form(String... namesAndValues) {
        StringBuilder body = new StringBuilder();
        try {
            // Needs an even number of arguments; an odd count throws
            // ArrayIndexOutOfBoundsException on the last name. Names go in unencoded and only
            // values are encoded; a null value becomes the text "null".
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(namesAndValues[i + 1]), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this cannot happen in
            // practice.
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
