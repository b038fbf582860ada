/*
 * Loads an SVG from a URL into an ImageView. fetchSvg starts a SvgLoadTask. Its doInBackground
 * downloads the file, parses it with AndroidSVG and renders it into a bitmap sized from the
 * document. Its onPostExecute then sets that bitmap on the view on the main thread. Every failure
 * is logged and yields null, which leaves the view unchanged.
 */
package com.evvenix.android.evvenix.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows SVG images, which Picasso cannot decode. The file is fetched and drawn into a bitmap off
 * the main thread; a failed fetch or parse leaves the view as it was.
 */
public class SvgUtil {
    private static final String TAG = "SvgUtil";
    /**
     * Side length used when the document gives neither a size nor a viewBox.
     */
    private static final int DEFAULT_SIZE = 200;

    /**
     * Returns at once and the image appears later. If it is called twice for one view, the task
     * that finishes last sets the image.
     */
    public static void fetchSvg(Context context, String url, ImageView target) {
        new SvgLoadTask(context, url, target).execute();
    }

    /**
     * Static, so it holds no SvgUtil instance. It keeps the context and the view only until it
     * finishes.
     */
    private static class SvgLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private Context context;
        private String url;
        private ImageView target;

        SvgLoadTask(Context context, String url, ImageView target) {
            this.context = context;
            this.url = url;
            this.target = target;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Declared outside the try so the finally block can disconnect after both success and
            // failure.
            HttpURLConnection httpURLConnection = null;
            try {
                httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                SVG svg = SVG.getFromInputStream(inputStream);
                inputStream.close();

                // The document size wins; without one the viewBox gives the size, e.g. a viewBox
                // of "0 0 24 24" draws a 24x24 bitmap.
                float width = svg.getDocumentWidth();
                float height = svg.getDocumentHeight();
                // A width or height of zero or less counts as missing, and the pair is then
                // replaced together.
                if (width <= 0 || height <= 0) {
                    RectF viewBox = svg.getDocumentViewBox();
                    if (viewBox != null && viewBox.width() > 0 && viewBox.height() > 0) {
                        width = viewBox.width();
                        height = viewBox.height();
                    } else {
                        width = DEFAULT_SIZE;
                        height = DEFAULT_SIZE;
                    }
                }
                // Math.ceil rounds fractional sizes up, so 24.5 by 10.2 gives a 25x11 bitmap.
                // ARGB_8888 keeps transparent areas transparent.
                Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(height), Bitmap.Config.ARGB_8888);
                svg.renderToCanvas(new Canvas(bitmap));
                return bitmap;
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: IOException " + e.getMessage());
            } catch (SVGParseException e) {
                Log.e(TAG, "doInBackground: SVGParseException " + e.getMessage());
            } catch (Exception e) {
                // Catches anything the two clauses above miss, such as a runtime exception while
                // rendering, so the task still ends with null.
                Log.e(TAG, "doInBackground: Exception " + e.getMessage());
            } finally {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Null stands for any failure, and the view keeps whatever it showed before.
            if (bitmap != null) {
                target.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            }
        }
    }
}
