/*
 * Models a bookmark: its metadata, a search Filter and a list of ListItem. It can be built with
 * unset defaults, read from a json-smart object through ResponseParser, copied, or written back to
 * JSON. The no-argument constructor uses "" and -1 as unset markers. getJSONObject drops any field
 * still holding one of those markers, so an untouched default bookmark serializes to little more
 * than uid, filter and an empty listItem array.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class Bookmark {
	private static final String TAG = "Bookmark";

	/**
	 * Values for the privacy field. The default of -1 matches none of them, and getJSONObject
	 * omits it.
	 */
	public static final int PRIVACY_PERSONAL = 0;
	public static final int PRIVACY_FRIEND = 1;
	public static final int PRIVACY_PUBLIC = 2;
	
	public String uid;
	public String owner;
	public int position;
	public String creator;
	public String tags;
	public String description;
	public String title;
	public int category;
	public int privacy;
	public String imgUrl;
	public String publishedAt;
	public int subscriberCount;
	public int viewCount;
	public int videoCount;
	public Filter filter;
	public List<ListItem> listItem;
	public String folder;
	public String nextPage;

	public Bookmark() {
		this.uid = "";
		this.owner = "";
		this.position = -1;
		this.creator = "";
		this.tags = "";
		this.description = "";
		this.title = "";
		this.category = -1;
		this.privacy = -1;
		this.imgUrl = "";
		this.publishedAt = "";
		this.subscriberCount = -1;
		this.viewCount = -1;
		this.videoCount = -1;
		this.filter = new Filter();
		this.listItem = new ArrayList<ListItem>();
		this.folder = "";
		this.nextPage = "";
	}

	
	/**
	 * The argument is ignored. Only seven fields are set here. owner, creator, tags, imgUrl,
	 * publishedAt, listItem and nextPage stay null, while position and the three counts stay 0.
	 * Because 0 passes the >= 0 checks, getJSONObject writes position and the counts as 0.
	 * listItem is skipped because it is null.
	 */
	public Bookmark(boolean bAddBookmark) {
		this.uid = "";
		this.description = "";
		this.title = "";
		this.category = -1;
		this.privacy = -1;
		this.filter = new Filter();
		this.folder = "";
	}
	
	/**
	 * Neither tags nor folder is read here, so both stay null and are left out of getJSONObject.
	 * Whether the int fields count as unset later depends on what ResponseParser.readInt returns
	 * for a missing key.
	 */
	public Bookmark(JSONObject jsonObject) {
		this.uid = ResponseParser.readString(jsonObject, "uid");
		this.owner = ResponseParser.readString(jsonObject, "owner");
		this.position = ResponseParser.readInt(jsonObject, "position");
		this.title = ResponseParser.readString(jsonObject, "title");
		this.creator = ResponseParser.readString(jsonObject, "creator");
		this.privacy = ResponseParser.readInt(jsonObject, "privacy");
		this.subscriberCount = ResponseParser.readInt(jsonObject, "subscriberCount");
		this.viewCount = ResponseParser.readInt(jsonObject, "viewCount");
		this.description = ResponseParser.readString(jsonObject, "description");
		this.category = ResponseParser.readInt(jsonObject, "category");
		this.imgUrl = ResponseParser.readString(jsonObject, "imgUrl");
		this.filter = new Filter(ResponseParser.readObject(jsonObject, "filter"));
		this.videoCount = ResponseParser.readInt(jsonObject, "videoCount");
		this.publishedAt = ResponseParser.readString(jsonObject, "publishedAt");
		this.listItem = ResponseParser.parseListItems(ResponseParser.readArray(jsonObject, "listItem"));
		this.nextPage = ResponseParser.readString(jsonObject, "nextPage");
	}

	public String toString() {
		JSONObject json = getJSONObject();
		return ((json != null) ? json.toString() : "");
	}

	/**
	 * uid is written unconditionally, even when empty. The int fields are written only when they
	 * are >= 0, so 0 appears but -1 does not. For example, position 3 gives "position":3, while
	 * position -1 leaves the key out. Strings are written only when they are non-null and
	 * non-empty.
	 */
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();

		try {
			json.put("uid", uid);
			if (null != owner && !owner.isEmpty()) {
				json.put("owner", owner);
			}
			if (position >= 0) {
				json.put("position", position);
			}
			if (null != creator && !creator.isEmpty()) {
				json.put("creator", creator);
			}
			if (null != tags && !tags.isEmpty()) {
				json.put("tags", tags);
			}

			if (null != description && !description.isEmpty()) {
				json.put("description", description);
			}

			if (null != title && !title.isEmpty()) {
				json.put("title", title);
			}

			if (category >= 0) {
				json.put("category", category);
			}

			if (privacy >= 0) {
				json.put("privacy", privacy);
			}

			if (null != imgUrl && !imgUrl.isEmpty()) {
				json.put("imgUrl", imgUrl);
			}

			if (null != publishedAt && !publishedAt.isEmpty()) {
				json.put("publishedAt", publishedAt);
			}

			if (subscriberCount >= 0) {
				json.put("subscriberCount", subscriberCount);
			}

			if (viewCount >= 0) {
				json.put("viewCount", viewCount);
			}

			if (videoCount >= 0) {
				json.put("videoCount", videoCount);
			}

			if (null != folder && !folder.isEmpty()) {
				json.put("folder", folder);
			}

			if (null != filter) {
				json.put("filter", filter.getJSONObject());
			}

			// For a non-null list the size check always passes, so an empty list is still written
			// as "listItem":[].
			if (null != listItem && listItem.size() >= 0) {
				JSONArray array = new JSONArray();
				for (ListItem item : listItem) {
					array.add(item.getJSONObject());
				}
				array.toString();
				json.put("listItem", array);
			}
			if (null != nextPage && !nextPage.isEmpty()) {
				json.put("nextPage", nextPage);
			}


		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}

		return json;
	}

	@SuppressWarnings("unchecked")
	public Bookmark clone() {
		Bookmark cloned = new Bookmark();
		cloned.uid = this.uid;
		cloned.owner = this.owner;
		cloned.position = this.position;
		cloned.creator = this.creator;
		cloned.tags = this.tags;
		cloned.description = this.description;
		cloned.title = this.title;
		cloned.category = this.category;
		cloned.privacy = this.privacy;
		cloned.imgUrl = this.imgUrl;
		cloned.publishedAt = this.publishedAt;
		cloned.subscriberCount = this.subscriberCount;
		cloned.viewCount = this.viewCount;
		cloned.videoCount = this.videoCount;
		cloned.filter = this.filter.clone();
		if (this.listItem != null)
			cloned.listItem.addAll(this.listItem);
		cloned.folder = this.folder;
		cloned.nextPage = this.nextPage;

		return cloned;
	}
}
