/*
 * Fetches the play list for the encoded id from a host that the sharemuch.host system property can
 * replace. It reads the body whole, takes its data object and copies each non-empty stream type
 * into a VideoURL at the matching quality.
 */
package com.fenrotix.player.youku;

import android.content.Context;

import com.fenrotix.common.Debug;
import com.fenrotix.player.VideoURL;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Resolves a Youku video id to its streams: GET <host>/player/getPlayList/VideoIDS/ID answers
 * {"data":{"videoid":ID,"live":0|1,"streams":{"flv":url,"mp4":url,"hd2":url,"hd3":url}}}; an
 * unknown video answers {"data":{"error":...}} without streams.
 */
public class YoukuAPI {
	private static final String TAG = "YoukuAPI";

	// stream type per quality: low, 480p, 720p, 1080p
	private static final String[] TYPES = { "flv", "mp4", "hd2", "hd3" };

	/** Runs synchronously; returns null when the video has no stream. */
	public static VideoURL getYoukuUrl(Context context, String videoId) throws IOException, JSONException {
		URL url = new URL(System.getProperty("sharemuch.host", "http://v.youku.com")
				+ "/player/getPlayList/VideoIDS/" + URLEncoder.encode(videoId, "UTF-8"));
		// An HTTP error status makes getInputStream throw IOException, which reaches the caller
		// instead of a null result.
		Scanner scanner = new Scanner(((HttpURLConnection) url.openConnection()).getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONObject data = new JSONObject(scanner.hasNext() ? scanner.next() : "{}").optJSONObject("data");
		scanner.close();

		JSONObject streams = data == null ? null : data.optJSONObject("streams");
		VideoURL video = null;
		// A missing data or streams object stops the loop before its first pass, so the result is
		// null. TYPES is indexed by the quality value, in VideoURL's quality order.
		for (int quality = VideoURL.QUALITY_LOW; streams != null && quality <= VideoURL.QUALITY_1080; quality++) {
			if (streams.optString(TYPES[quality]).isEmpty())
				continue;
			if (video == null)
				video = new VideoURL();
			video.addVideoURL(quality, streams.optString(TYPES[quality]));
		}

		if (video == null) {
			Debug.d(TAG, "no stream for " + videoId + ": " + (data == null ? "" : data.optString("error")));
			return null;
		}
		// data is non-null here, since a stream was found inside it. A missing live flag reads as
		// 0, which gives a normal video.
		video.setVideoType(data.optInt("live") == 1 ? VideoURL.TYPE_LIVE : VideoURL.TYPE_NORMAL);
		return video;
	}
}
