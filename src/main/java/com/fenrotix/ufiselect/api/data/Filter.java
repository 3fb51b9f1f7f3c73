/*
 * Holds search filter values: keyword, sort, definition, publish-date bounds and duration. A
 * Filter can be read from JSON, copied, written back as JSON with empty fields left out, or built
 * from device search settings. For that last case, the context constructor asks SmartDeviceEx for
 * each setting of the given config type. It turns the upload-time setting code into a yyyy-MM-dd
 * publishedAfter date counted back from today, using the three static helpers.
 */
package com.fenrotix.ufiselect.api.data;

import android.annotation.SuppressLint;
import android.content.Context;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ResponseParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.minidev.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class Filter {
	public static final String FILTER_SORT_RELEVANCE = "relevance";
	public static final String FILTER_SORT_DATE = "date";
	public static final String FILTER_SORT_RATING = "rating";
	public static final String FILTER_SORT_TITLE = "title";
	public static final String FILTER_SORT_VIEW_COUNT = "viewCount";
	public static final String FILTER_SORT_VIDEO_COUNT = "videoCount";
	
	public static final String FILTER_DURATION_ANY = "any";
	public static final String FILTER_DURATION_SHORT = "short";
	public static final String FILTER_DURATION_MEDIUM = "medium";
	public static final String FILTER_DURATION_LONG = "long";
	
	public static final String FILTER_DEFINITION_ANY = "any";
	public static final String FILTER_DEFINITION_STANDARD = "standard";
	public static final String FILTER_DEFINITION_HIGH = "high";
	
	/**
	 * These codes are compared with equals against the string that getSearchUploadTimeConfig
	 * returns. The trailing comments name the period each code stands for.
	 */
	public static final String FILTER_UPLOAD_TIME_ANY = "0";//"any"
	public static final String FILTER_UPLOAD_TIME_WEEK = "1";//"week"
	public static final String FILTER_UPLOAD_TIME_MONTH = "2";//"month"
	public static final String FILTER_UPLOAD_TIME_YEAR = "3";//"year"
	
	/**
	 * These values are the type passed to the context constructor and on to the SmartDeviceEx
	 * getters. Only PLAYLIST_CHANNEL_FILTER and VIDEO_FILTER get a publishedAfter date.
	 */
	public static final int CONFIG_TAG = 0;
	public static final int CONFIG_PLAYLIST_CHANNEL_FILTER = 1;
	public static final int CONFIG_VIDEO_FILTER = 2;
	public static final int CONFIG_API_ORDER = 3;
	
	public String keyword;
	public String sort;
	public String definition;
	public String publishedBefore;
	public String publishedAfter;
	public String duration;

	public Filter() {
		this.keyword = "";
		this.sort = "";
		this.definition = "";
		this.publishedBefore = "";
		this.publishedAfter = "";
		this.duration = "";
	}
	
	public Filter(JSONObject jsonObject) {
		this.keyword = ResponseParser.readString(jsonObject,"keyword");
		this.sort = ResponseParser.readString(jsonObject,"sort");
		this.definition = ResponseParser.readString(jsonObject,"definition");
		this.publishedBefore = ResponseParser.readString(jsonObject,"publishedBefore");
		this.publishedAfter = ResponseParser.readString(jsonObject,"publishedAfter");
		this.duration = ResponseParser.readString(jsonObject,"duration");
	}

	/**
	 * publishedBefore is always empty here. For types 1 and 2, code "0" gives "", "1" gives the
	 * date seven days before today, "2" one month before, and "3" one year before. Any other code
	 * matches no branch, so publishedAfter stays null, and getJSONObject's null check then omits
	 * it. equals is called on the returned setting, so that setting must be non-null.
	 */
	public Filter(Context context, int type, String keyword) {
		this.keyword = keyword;

		this.sort = SmartDeviceEx.getSearchSortConfig(context, type);
		this.definition = SmartDeviceEx.getSearchVideoDefinitionConfig(context, type);
		this.publishedBefore = "";

		if(type == CONFIG_PLAYLIST_CHANNEL_FILTER || type == CONFIG_VIDEO_FILTER) {
			String UploadTimeCfg = SmartDeviceEx.getSearchUploadTimeConfig(context,type);
			if (UploadTimeCfg.equals(FILTER_UPLOAD_TIME_ANY)) {
				this.publishedAfter ="";
			} else {
				if (UploadTimeCfg.equals(FILTER_UPLOAD_TIME_WEEK)) {
					this.publishedAfter = getOneWeekBeforeTimeStamp();
				} else if (UploadTimeCfg.equals(FILTER_UPLOAD_TIME_MONTH)){
					this.publishedAfter = getOneMonthBeforeTimeStamp();
				} else if (UploadTimeCfg.equals(FILTER_UPLOAD_TIME_YEAR)) {
					this.publishedAfter = getOneYearBeforeTimeStamp();
				}
			}
		} else {
			this.publishedAfter = "";
		}
		this.duration = SmartDeviceEx.getSearchVideoLengthConfig(context, type);
	}

	public String toString() {
		JSONObject json = getJSONObject();
		return ((json != null) ? json.toString() : "");
	}
	
	/**
	 * keyword is written even when it is empty. Every other field is written only when it is
	 * non-null and non-empty. An exception makes the method return null, so toString gives "".
	 */
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			//Mandatory
			json.put("keyword", keyword);
			
			if (null != sort && !sort.isEmpty()) { 
				json.put("sort",sort);
			}
			
			if (null != definition && !definition.isEmpty()) {	
				json.put("definition", definition);
			}
			
			if (null != publishedBefore && !publishedBefore.isEmpty()) {
				json.put("publishedBefore", publishedBefore);
			}
			
			if (null != publishedAfter && !publishedAfter.isEmpty()) {
				json.put("publishedAfter", publishedAfter);
			}
			
			if (null != duration && !duration.isEmpty()) {
				json.put("duration", duration);
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	/**
	 * A field-by-field copy is enough to give an independent Filter, because every field is an
	 * immutable String.
	 */
	public Filter clone() {
		Filter cloned = new Filter();
		cloned.keyword = this.keyword;
		cloned.sort = this.sort;
		cloned.definition = this.definition;
		cloned.publishedBefore = this.publishedBefore;
		cloned.publishedAfter = this.publishedAfter;
		cloned.duration = this.duration;
		return cloned;
	}

	/**
	 * Uses the default time zone and keeps the date only. For example, a call made on the 10th of
	 * a month returns the 3rd.
	 */
	public static String getOneWeekBeforeTimeStamp() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -7);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(c.getTime());
	}
	/**
	 * Calendar clamps the day when the previous month is shorter, so the 31st of a month following
	 * a 30-day month becomes the 30th.
	 */
	public static String getOneMonthBeforeTimeStamp() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(c.getTime());
	}
	/**
	 * Calendar clamps a leap day to the 28th when it moves into a non-leap year.
	 */
	public static String getOneYearBeforeTimeStamp() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -1);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(c.getTime());
	}
	
}
