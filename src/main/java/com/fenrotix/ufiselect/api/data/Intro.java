/*
 * Holds an image URL, a title and text content. Each starts as an empty string or is copied from a
 * json-smart object through ResponseParser.readString.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

public class Intro {
	public String imgUrl;
	public String title;
	public String content;
	
	public Intro() {
		this.imgUrl = "";
		this.title = "";
		this.content = "";
	}
	
	public Intro(JSONObject jsonObject) {
		this.imgUrl = ResponseParser.readString(jsonObject,"imgUrl");
		this.title = ResponseParser.readString(jsonObject,"title");
		this.content = ResponseParser.readString(jsonObject,"content");
	}

}
