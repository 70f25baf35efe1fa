/*
 * Fills a grid with images named by the "url" field of each object in a JSON array. Each getView
 * call builds a new ImageView and ignores convertView. It then starts an AsyncTask that downloads
 * and decodes the image off the main thread and sets the bitmap on that view when done.
 */
package com.prilavan.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.api.JsonArray;
import app.api.JsonObject;

import com.prilavan.globals.AppGlobals;

import java.io.InputStream;
import java.net.URL;

public class ImageGalleryAdapter extends BaseAdapter {

    private Context context;
    private JsonArray list;

    public ImageGalleryAdapter(Context context, JsonArray list) {
        this.context = context;
        // A null list becomes an empty array, so getCount returns 0 instead of throwing.
        if (list != null) {
            this.list = list;
        } else {
            this.list = new JsonArray();
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public JsonObject getItem(int position) {
        return list.getObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = null;
        try {
            imageView = new ImageView(context);
            JsonObject item = list.getObject(position);
            String url = item.getString("url");
            // Load image asynchronously
            new ImageLoadTask(imageView).execute(url);
        }
        catch (Throwable err) {
            AppGlobals.logError(err);
        }
        // If reading the item fails, the view is returned without an image; it is null only if
        // building the ImageView itself threw.
        return imageView;
    }

    class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        ImageView imageView;

        public ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = null;
            // The stream is closed when the decode ends, also when it fails.
            try (InputStream in = new URL(url).openStream()) {
                // decodeStream returns null for data it cannot decode; onPostExecute then sets a
                // null bitmap and the view stays empty.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                AppGlobals.logError(e);
            }
            return bitmap;
        }

        /**
         * Runs on the main thread, so touching the view here is allowed.
         */
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}
