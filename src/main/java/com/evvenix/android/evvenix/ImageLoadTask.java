/*
 * Fetches one image on a background thread and sets it on the view from onPostExecute, which
 * AsyncTask runs on the main thread. An empty URL returns early with no request; any exception, or
 * data BitmapFactory cannot decode, yields null, and a null result leaves the view untouched.
 */
package com.evvenix.android.evvenix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image off the main thread and puts it into the given view. An empty URL, a failed
 * request or data that does not decode leaves the view as it was.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private static final String TAG = "ImageLoadTask";
    private String url;
    private ImageView imageView;

    public ImageLoadTask(String url, ImageView imageView) {
        this.url = url;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        // TextUtils.isEmpty covers both null and "", so neither opens a connection.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            URL urlConnection = new URL(url);
            httpURLConnection = (HttpURLConnection) urlConnection.openConnection();
            httpURLConnection.setDoInput(true);
            InputStream inputStream = httpURLConnection.getInputStream();
            // decodeStream returns null rather than throwing when the bytes are not an image, and
            // that null flows on to onPostExecute.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "doInBackground: IOException " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: Exception " + e.getMessage());
        } finally {
            // Runs on every path, including the successful return, so the connection is released
            // either way.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        if (result != null) {
            imageView.setImageBitmap(result);
        }
    }
}
