// Stand-in for Google Play services (common.images): WebImage, an image URL in cast metadata.
package com.google.android.gms.common.images;

import android.net.Uri;

public class WebImage {
	private final Uri m_Url;

	public WebImage(Uri url) {
		m_Url = url;
	}

	public Uri getUrl() {
		return m_Url;
	}
}
