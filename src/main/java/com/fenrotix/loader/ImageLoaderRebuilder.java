/*
 * Lets a caller turn a loaded bitmap into a rebuilt bitmap, given the loader that produced it.
 */
package com.fenrotix.loader;

import android.graphics.Bitmap;

public interface ImageLoaderRebuilder {
	Bitmap getRebuildImage(ImageLoader2 imageLoader, Bitmap bmp);
}
