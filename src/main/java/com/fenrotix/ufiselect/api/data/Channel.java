/*
 * Holds display data for a channel. The JSON constructor reads only channelId, imgUrl,
 * bannerImgUrl, owner and subscriberCount. title, description and publishedAt therefore keep their
 * "" defaults and videoCount keeps 0. Unlike the sibling data classes, getJSONObject writes all
 * nine fields with no checks, so defaults appear in the output.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

public class Channel {
	public String channelId = "";
	public String title = "";
	public String imgUrl = "";
	public String bannerImgUrl = "";
	public String owner = "";
	public int subscriberCount = 0;
	public String description = "";
	public String publishedAt = "";
	public int videoCount = 0;
	
	public Channel() {
	}
	
	public Channel(JSONObject jsonObject) {
		this.channelId = ResponseParser.readString(jsonObject,"channelId");
		this.imgUrl = ResponseParser.readString(jsonObject,"imgUrl");
		this.bannerImgUrl = ResponseParser.readString(jsonObject,"bannerImgUrl");
		this.owner = ResponseParser.readString(jsonObject,"owner");
		this.subscriberCount = ResponseParser.readInt(jsonObject,"subscriberCount");
	}
	
	public String toString() {
		JSONObject json = getJSONObject();
		return ((json != null) ? json.toString() : "");
	}
	
	/**
	 * There is no unset-value check, so an empty string or a 0 count is written as is. The method
	 * returns null only if a put throws.
	 */
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("channelId", channelId);

			json.put("title", title);

			json.put("imgUrl", imgUrl);

			json.put("bannerImgUrl", bannerImgUrl);

			json.put("owner", owner);

			json.put("subscriberCount", subscriberCount);

			json.put("description", description);

			json.put("publishedAt", publishedAt);

			json.put("videoCount", videoCount);
		
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
	
		return json;
	}


}
