/*
 * Holds one process-wide Volley request queue and image loader. init creates both together, and
 * only on its first call. The getters hand them out and throw IllegalStateException until init has
 * run. getImageLoader also empties the queue's response cache each time it is called.
 */
package com.fenrotix.ufiselect.volley;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class UfiVolley {

    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    private UfiVolley() {

    }

    public static void init(Context context) {
        // Later calls to init, even with another Context, are ignored once the queue exists.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);

            int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
            // The image cache gets one eighth of the app's memory class in bytes; for example, 64
            // MB gives 1024*1024*64/8 = 8,388,608.
            int cacheSize = 1024 * 1024 * memClass / 8;

            mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize));
        }
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static ImageLoader getImageLoader() {
        if (mRequestQueue != null) {
            // The queue's response cache is cleared on every call, before the loader is returned.
            mRequestQueue.getCache().clear();
        }

        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }
}
