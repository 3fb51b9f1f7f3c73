/*
 * Holds up to four stream URLs indexed by quality 0 to 3, plus a normal or live type flag. A
 * lookup falls back to the nearest lower quality that has a URL.
 */
package com.fenrotix.player;

import android.util.SparseArray;

import com.fenrotix.common.Debug;

public class VideoURL {
	
	private static final String TAG ="VideoURL";
	
	public static final int QUALITY_LOW =0;
	public static final int QUALITY_480 =1;
	public static final int QUALITY_720 =2;
	public static final int QUALITY_1080 =3;
	
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_LIVE = 1;
	
	private SparseArray<String> mArray;
	private int  mType = TYPE_NORMAL;
	
	public VideoURL() {
		mArray = new SparseArray<String>(4);
	}
	
	/**
	 * Out-of-range qualities are ignored; storing a quality again replaces its URL.
	 */
	public void addVideoURL(int quality, String url) {
		if (quality>QUALITY_1080 || quality<QUALITY_LOW )
			return;
		
		mArray.put(quality, url);
	}
	
	/**
	 * With only a 480 URL stored, a 1080 request checks 1080 and 720, then returns the 480 URL.
	 * When nothing is stored, it returns an empty string rather than null.
	 */
	public String getVideoURL(int quality) {
		if (quality>QUALITY_1080 || quality<QUALITY_LOW )
			return null;
		
		String url=null;
		
		// find nearest url with lower quality
		for(int i=quality; i>=QUALITY_LOW; i--) {
			url =  mArray.get(i, "");
			// A stored empty string counts as no URL for that quality.
			if (!url.isEmpty())
				return url;
		}
		
		return url;
	}
	
	public void setVideoType(int type) { mType = type; }
	public int getVideoType() { return mType; }
	
	
	public void dump() {
		for(int i=QUALITY_LOW; i<=QUALITY_1080; i++) {
			Debug.d(TAG, "type:"+i+"  url:"+mArray.get(i, ""));
		}
	}

}
