/*
 * Reads the info body as one form-encoded string and decodes it into a map. It then splits the
 * stream map on commas and decodes each entry again, keeping streams whose itag is listed and
 * mapping each to the quality at its ITAGS index.
 */
package com.fenrotix.player.youtube;

import android.content.Context;

import com.fenrotix.common.Debug;
import com.fenrotix.player.VideoURL;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Resolves a YouTube video id to its streams: GET <host>/get_video_info?video_id=ID answers a
 * form-encoded body whose url_encoded_fmt_stream_map holds comma-separated form-encoded entries
 * (itag, url); live_playback=1 marks a live stream. Without the map (status=fail) there is none.
 */
public class YouTubeAPI {
	private static final String TAG = "YouTubeAPI";

	// itag per quality: low, 480p, 720p, 1080p
	private static final List<String> ITAGS = Arrays.asList("36", "18", "22", "37");

	/**
	 * bHD keeps the 720p and 1080p streams as well. Runs synchronously; returns null when the
	 * video has no stream.
	 */
	public static VideoURL getYouTubeUrl(Context context, boolean bHD, String videoId) throws IOException {
		URL url = new URL(System.getProperty("sharemuch.host", "https://www.youtube.com")
				+ "/get_video_info?video_id=" + URLEncoder.encode(videoId, "UTF-8"));
		Scanner scanner = new Scanner(((HttpURLConnection) url.openConnection()).getInputStream(), "UTF-8").useDelimiter("\\A");
		// An empty body parses to an empty map, so the stream map is absent and the result is
		// null.
		Map<String, String> info = parseForm(scanner.hasNext() ? scanner.next() : "");
		scanner.close();

		VideoURL video = null;
		String map = info.get("url_encoded_fmt_stream_map");
		for (String entry : map == null ? new String[0] : map.split(",")) {
			Map<String, String> stream = parseForm(entry);
			// Example: itag 22 sits at index 2, the 720p quality, and is kept only with bHD. An
			// itag that is not in ITAGS, or is missing, gives -1 and is skipped.
			int quality = ITAGS.indexOf(stream.get("itag"));
			if (quality < 0 || (!bHD && quality > VideoURL.QUALITY_480))
				continue;
			if (video == null)
				video = new VideoURL();
			video.addVideoURL(quality, stream.get("url"));
		}

		if (video == null) {
			Debug.d(TAG, "no stream for " + videoId + ": " + info.get("reason"));
			return null;
		}
		video.setVideoType("1".equals(info.get("live_playback")) ? VideoURL.TYPE_LIVE : VideoURL.TYPE_NORMAL);
		return video;
	}

	/**
	 * Splits on & and decodes each value once as UTF-8, while keys stay encoded. A pair without =,
	 * or with an empty key, is dropped, and a repeated key keeps its last value. Example:
	 * a=1&b=x%2Cy gives a=1 and b=x,y.
	 */
	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}
}
