/*
 * Loader job that runs on the LoadManager thread: it opens the URL stream, decodes a downsampled
 * Bitmap and closes the stream. A successful result then passes through the optional
 * imageLoaderRebuilder before it becomes the load result.
 */
package com.fenrotix.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenrotix.common.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the image at the URL and decodes it, taking every sampleType-th pixel in each direction
 * (BitmapFactory's inSampleSize). The result is null when the fetch or the decode fails.
 */
public class ImageLoader2 extends Loader {
	private static final String TAG = "ImageLoader2";
	public int sampleType;
	public ImageLoaderRebuilder imageLoaderRebuilder;
	private String m_Url;

	public ImageLoader2(String url) {
		m_Url = url;
	}

	@Override
	protected Object load() {
		Bitmap bmp = null;
		try {
			InputStream in = new URL(m_Url).openStream();
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sampleType left at 0 decodes full size, because BitmapFactory treats values of
				// 1 or less as 1; a value of 4 gives a quarter of each side.
				options.inSampleSize = sampleType;
				bmp = BitmapFactory.decodeStream(in, null, options);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			Debug.e(TAG, "load " + m_Url, e);
		}
		if (bmp != null && imageLoaderRebuilder != null) {
			bmp = imageLoaderRebuilder.getRebuildImage(this, bmp);
		}
		return bmp;
	}
}
