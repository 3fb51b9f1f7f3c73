/*
 * Keeps decoded bitmaps in memory for Volley's ImageLoader. The loader looks a bitmap up by its
 * key before it makes a request and stores the bitmap after decoding. Both calls go straight to
 * the LruCache.
 */
package com.fenrotix.ufiselect.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache, keyed by the loader's cache key. Sizes are counted in bytes, so the least
 * recently used bitmaps are evicted once their total passes maxSizeBytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache(int maxSizeBytes) {
        super(maxSizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Must give the same size for a bitmap for as long as it is cached, because LruCache adds
        // this size on put and takes it away on eviction. A 100x100 ARGB_8888 bitmap counts
        // 100*100*4 = 40000 bytes.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
