/*
 * Holds one usage event and writes it as an org.json object, leaving out each field still at its
 * unset value so only meaningful keys are sent. toString returns that JSON text, or an empty
 * string if building it failed. The BID_ constants are the values for the bid field, and
 * getCurrentTimeStamp produces a string for the timestamp field.
 */
package com.fenrotix.ufiselect.api.data;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Behavior {
    public int type;
    public int categoryId;
    public String uid;
    public String timestamp;
    public int bid;
    /**
     * The -1 default never survives construction, because the only constructor always assigns
     * useTime.
     */
    public int useTime = -1;

    public Behavior(int type, int categoryId, String uid, String timestamp, int useTime, int bid) {
        this.type = type;
        this.categoryId = categoryId;
        this.uid = uid;
        this.timestamp = timestamp;
        this.bid = bid;
        this.useTime = useTime;
    }

    public String toString() {
        JSONObject json = getJSONObject();
        return ((json != null) ? json.toString() : "");
    }

    /**
     * The unset values are: type 0, a negative categoryId, a null or empty uid or timestamp, and a
     * useTime of zero or less. bid has no such check, so it is always written. For example, new
     * Behavior(0, -1, "", null, 0, 2401) yields {"bid":2401}. A JSONException from put is caught,
     * and the method then returns null.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();

        try {
            if (type != 0) {
                json.put("type", type);
            }
            if (categoryId >= 0) {
                json.put("categoryId", categoryId);
            }
            if (null != uid && !uid.isEmpty()) {
                json.put("uid", uid);
            }
            if (null != timestamp && !timestamp.isEmpty()) {
                json.put("timestamp", timestamp);
            }
            if (useTime > 0) {
                json.put("useTime", useTime);
            }
            json.put("bid", bid);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json;
    }

    /**
     * 802 + 4 evaluates to 806.
     */
    public static int BID_SHARE_BOOKMARK =   802 + 4;
    public static int BID_INVITE_FRIEND  =   902;
    public static int BID_SHARE_PLAYLIST =  1003;
    public static int BID_SHARE_OWNER    =  1103;
    public static int BID_SHARE_CHANNEL  =  1203;
    public static int BID_RATING         =  1801;  //Bookmark Rating
    public static int BID_LAUNCH_APP     =  2401;  //Launch App
    public static int BID_EXIT_APP       =  2402;  //Exit App
    public static int BID_SHARE_VIDEO    =  2501;  //Video Share
    public static int BID_USE_TIME       =  2601;


    /**
     * Returns the current moment in the device's default time zone, to the second, on a 24-hour
     * clock. A new formatter is made on each call because SimpleDateFormat instances are not
     * thread-safe.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTimeStamp() {
        String format = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }
}
