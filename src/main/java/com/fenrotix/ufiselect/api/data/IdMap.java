/*
 * Holds an id, its type and a user id. Each is either an empty string or read from a json-smart
 * object through ResponseParser.readString.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

public class IdMap {
	public String id;
	public String type;
	public String userId;
	
	public IdMap() {
		this.id = "";
		this.type = "";
		this.userId = "";
	}
	public IdMap(JSONObject jsonObject) {
		this.id = ResponseParser.readString(jsonObject, "id");
		this.type = ResponseParser.readString(jsonObject, "type");
		this.userId = ResponseParser.readString(jsonObject, "userId");
	}
}
