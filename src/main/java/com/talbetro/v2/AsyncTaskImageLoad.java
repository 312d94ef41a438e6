package com.talbetro.v2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Objects;

/**
 * Downloads one image off the UI thread and shows it in the ImageView, unless the view's tag has
 * moved on to another url; a failed download clears it.
 */
public class AsyncTaskImageLoad extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;
    private String url;

    public AsyncTaskImageLoad(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        url = urls[0];
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (Objects.equals(url, imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
