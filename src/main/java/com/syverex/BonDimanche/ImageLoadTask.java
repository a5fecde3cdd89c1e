/*
 * Loads one asset image for one ImageView. A pool thread opens and decodes the asset and stores
 * the drawable in the shared cache. Then, on the main thread, the image is set only if the view's
 * tag still names this path, so a view that was rebound to another photo keeps the newer one.
 */
package com.syverex.BonDimanche;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset off the main thread, keeps it in the ImageCacheManager and sets it on the
 * ImageView while the view's tag still names that path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView imageView;
    private final String path;
    private final Context context;

    public ImageLoadTask(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
        // The application context serves asset reading and the cache lookup;
        // ImageCacheManager.getInstance compares application contexts by identity.
        this.context = imageView.getContext().getApplicationContext();
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try (InputStream in = context.getAssets().open(path)) {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
            // decodeStream returns null for data it cannot decode; such a result is neither cached
            // nor shown.
            if (drawable.getBitmap() == null)
                return null;
            // This put runs on the pool thread; LruCache synchronizes its own operations.
            ImageCacheManager.getInstance(context).put(path, drawable);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable != null && path.equals(imageView.getTag()))
            imageView.setImageDrawable(drawable);
    }
}
