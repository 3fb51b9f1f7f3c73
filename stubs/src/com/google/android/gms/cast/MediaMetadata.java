// Stand-in for Google Play services Cast: MediaMetadata, the title, subtitle and images of a MediaInfo.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaMetadata {
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
	public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";

	private final int m_MediaType;
	private final HashMap<String, String> m_Strings = new HashMap<String, String>();
	private final ArrayList<WebImage> m_Images = new ArrayList<WebImage>();

	public MediaMetadata(int mediaType) {
		m_MediaType = mediaType;
	}

	public int getMediaType() {
		return m_MediaType;
	}

	public void putString(String key, String value) {
		// Any key is stored here; the library throws for a key whose type is not string.
		m_Strings.put(key, value);
	}

	public String getString(String key) {
		return m_Strings.get(key);
	}

	public void addImage(WebImage image) {
		m_Images.add(image);
	}

	public List<WebImage> getImages() {
		return m_Images;
	}
}
