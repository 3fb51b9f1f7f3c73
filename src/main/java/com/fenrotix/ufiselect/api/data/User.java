/*
 * Holds one user profile, filled from a JSON object through the ResponseParser read helpers and
 * written back out as a JSON object or its text. The JSON constructor and getJSONObject do not use
 * the same keys. owner is read but never written. followStatus is read from "followStatus" but
 * written under "follow". So the output of getJSONObject fed back into the constructor does not
 * set the same fields.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

public class User {
    public String fbId = "";
    public String fbName = "";
    public int exp = 0;
    public int bookmarkAmount = 0;
    public int followAmount = 0;
    public int followByAmount = 0;
    public String totalUseTime = "";
    public int friendAmount = 0;
    public int rank = 0;
    public String imgUrl = "";
    public String coverImgUrl = "";
    public int likeCount = 0;
    public int likeStatus = 0;
    public int followStatus = 0;
    public int bookmarkViewAmount = 0;
    /**
     * A long, but the JSON constructor fills it through readInt, and getJSONObject leaves it out.
     */
    public long owner;

    /**
     * Leaves every field at its declared default: empty strings, zero counts, and owner at 0.
     */
    public User() {

    }

    /**
     * Each field is read by its JSON key; what a missing or mistyped key yields is decided inside
     * ResponseParser, not here.
     */
    public User(JSONObject jsonObj) {
        fbId = ResponseParser.readString(jsonObj, "fbId");
        fbName = ResponseParser.readString(jsonObj, "fbName");
        exp = ResponseParser.readInt(jsonObj, "exp");
        bookmarkAmount = ResponseParser.readInt(jsonObj, "bookmarkAmount");
        bookmarkViewAmount = ResponseParser.readInt(jsonObj, "bookmarkViewAmount");
        followAmount = ResponseParser.readInt(jsonObj, "followAmount");
        followByAmount = ResponseParser.readInt(jsonObj, "followByAmount");
        totalUseTime = ResponseParser.readString(jsonObj, "totalUseTime");
        friendAmount = ResponseParser.readInt(jsonObj, "friendAmount");
        rank = ResponseParser.readInt(jsonObj, "rank");
        owner = ResponseParser.readInt(jsonObj, "owner");
        imgUrl = ResponseParser.readString(jsonObj, "imgUrl");
        coverImgUrl = ResponseParser.readString(jsonObj, "coverImgUrl");
        likeCount = ResponseParser.readInt(jsonObj, "likeCount");
        followStatus = ResponseParser.readInt(jsonObj, "followStatus");
        likeStatus = ResponseParser.readInt(jsonObj, "likeStatus");
    }

    /**
     * Returns the JSON text from getJSONObject, or an empty string when that method failed and
     * returned null.
     */
    @Override
    public String toString() {

        JSONObject jsonObj = this.getJSONObject();
        if(jsonObj != null){
            return jsonObj.toString();
        }else{
            return "";
        }
    }

    /**
     * Builds a new JSONObject on each call. Any exception during the puts is printed, and the
     * method then returns null instead of a half-filled object.
     */
    public JSONObject getJSONObject() {

        JSONObject jsonObj = new JSONObject();
        try{
            jsonObj.put("fbId", fbId);
            jsonObj.put("fbName", fbName);
            jsonObj.put("exp", exp);
            jsonObj.put("bookmarkAmount", bookmarkAmount);
            jsonObj.put("bookmarkViewAmount", bookmarkViewAmount);
            jsonObj.put("followAmount", followAmount);
            jsonObj.put("followByAmount", followByAmount);
            jsonObj.put("totalUseTime", totalUseTime);
            jsonObj.put("friendAmount", friendAmount);
            jsonObj.put("rank", rank);
            jsonObj.put("imgUrl", imgUrl);
            jsonObj.put("coverImgUrl", coverImgUrl);
            jsonObj.put("likeCount", likeCount);
            // This key is "follow", not the "followStatus" key the constructor reads.
            jsonObj.put("follow", followStatus);
            jsonObj.put("likeStatus", likeStatus);
        }catch(Exception e){
            e.printStackTrace();
            jsonObj = null;
        }

        return jsonObj;
    }
}
