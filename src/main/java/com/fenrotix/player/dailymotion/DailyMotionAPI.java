/*
 * Builds the request URL from a host, which the sharemuch.host system property can replace, the
 * encoded id and the field list. It then reads the whole body, parses it with org.json and
 * collects each non-empty stream field as one VideoURL quality.
 */
package com.fenrotix.player.dailymotion;

import android.content.Context;
import android.text.TextUtils;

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
 * Resolves a DailyMotion video id to its streams: GET <host>/json/video/ID?fields=... answers a
 * JSON object with one URL per stream field and mode ("live" for a live stream). An unknown video
 * answers HTTP 404.
 */
public class DailyMotionAPI {
	private static final String TAG = "DailyMotionAPI";

	// stream field per quality: low, 480p, 720p, 1080p
	private static final String[] FIELDS = { "stream_h264_url", "stream_h264_hq_url", "stream_h264_hd_url", "stream_h264_hd1080_url" };

	/** Runs synchronously; returns null when the video has no stream. */
	public static VideoURL getDailyMotionUrl(Context context, String videoId) throws IOException, JSONException {
		// Example: id x1 gives
		// <host>/json/video/x1?fields=stream_h264_url,stream_h264_hq_url,stream_h264_hd_url,stream_h264_hd1080_url,mode.
		HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("sharemuch.host", "https://www.dailymotion.com")
				+ "/json/video/" + URLEncoder.encode(videoId, "UTF-8") + "?fields=" + TextUtils.join(",", FIELDS) + ",mode").openConnection();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			Debug.d(TAG, "no stream for " + videoId + ": HTTP " + conn.getResponseCode());
			return null;
		}
		// The \A delimiter makes the whole body one token. An empty body has no token and parses
		// as {}, which yields no stream and a null result.
		Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
		JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
		scanner.close();

		VideoURL video = null;
		// FIELDS is indexed by the quality value itself, so its order must follow the VideoURL
		// quality constants. optString gives "" for a missing field, and that field is skipped.
		for (int quality = VideoURL.QUALITY_LOW; quality <= VideoURL.QUALITY_1080; quality++) {
			String url = json.optString(FIELDS[quality]);
			if (url.isEmpty())
				continue;
			if (video == null)
				video = new VideoURL();
			video.addVideoURL(quality, url);
		}

		if (video == null) {
			Debug.d(TAG, "no stream for " + videoId);
			return null;
		}
		video.setVideoType("live".equals(json.optString("mode")) ? VideoURL.TYPE_LIVE : VideoURL.TYPE_NORMAL);
		return video;
	}
}
