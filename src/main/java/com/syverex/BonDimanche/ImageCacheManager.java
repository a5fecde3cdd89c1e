package com.syverex.BonDimanche;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * One cache of decoded images for the app, keyed by asset path and bounded by bitmap bytes; a new
 * Application gets a new cache.
 */
public final class ImageCacheManager {
    private static ImageCacheManager instance;

    private final Context appContext;
    private final LruCache<String, BitmapDrawable> cache;

    private ImageCacheManager(Context appContext, int maxBytes) {
        this.appContext = appContext;
        cache = new LruCache<String, BitmapDrawable>(maxBytes) {
            @Override
            protected int sizeOf(String path, BitmapDrawable drawable) {
                return drawable.getBitmap().getByteCount();
            }
        };
    }

    public static synchronized ImageCacheManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext)
            instance = new ImageCacheManager(appContext, (int) (Runtime.getRuntime().maxMemory() / 8));
        return instance;
    }

    /**
     * Returns the cached drawable for the path, or starts the task that loads it and returns null.
     */
    public BitmapDrawable getDrawable(String path, ImageLoadTask task) {
        BitmapDrawable drawable = cache.get(path);
        if (drawable == null)
            task.executeOnExecutor(ImageLoadTask.THREAD_POOL_EXECUTOR);
        return drawable;
    }

    void put(String path, BitmapDrawable drawable) {
        cache.put(path, drawable);
    }
}
