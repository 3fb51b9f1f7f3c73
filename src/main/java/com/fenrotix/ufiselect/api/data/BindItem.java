/*
 * Fills six string fields of a bound-device record from a json-smart object through
 * ResponseParser.readString. The value a field gets when its key is missing is decided by
 * readString.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

public class BindItem {
	public String deviceId;
	public String moduleType;
	public String deviceName;
	public String osType;
	public String lastLoginTime;
	public String type;

	public BindItem(JSONObject jsonObject) {
		this.deviceId = ResponseParser.readString(jsonObject, "deviceId");
		this.moduleType = ResponseParser.readString(jsonObject, "moduleType");
		this.deviceName = ResponseParser.readString(jsonObject, "deviceName");
		this.osType = ResponseParser.readString(jsonObject,"osType");
		this.lastLoginTime = ResponseParser.readString(jsonObject,"lastLoginTime");
		this.type = ResponseParser.readString(jsonObject, "type");
	}
}
