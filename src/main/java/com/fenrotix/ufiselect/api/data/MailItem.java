/*
 * Parses one mailbox message from a JSON object: the constructor reads the keys every message has,
 * then the extra keys for its type code. Fields not read for a type keep Java defaults, null or 0,
 * because the JSON constructor does not run the no-arg one that sets "" and 0.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

public class MailItem {
    /**
     * ListItem's TYPE_MAIL_ codes equal 8000 plus codes 1 to 3 here.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_REPROT = 1;
    public static final int TYPE_CUSTOM_SERVICE = 2;
    public static final int TYPE_RECOMMENDED = 3;
    public static final int TYPE_FOLLOW_UPDATE = 4;
    public static final int TYPE_SYSTEM = 7;
    public String id;
    public int type;
    public String message;
    public int reply;
    public String uid;
    public String fbId;
    public String videoId;
    public int uidType;
    public int lockStatus;
    public int readFlag;
    public String createTime;
    public String imgUrl;
    public String importUid;
    public int importType;
    public int reportUserId;

    public MailItem() {
        id = "";
        type = TYPE_UNKNOWN;
        message = "";
        reply = 0;
        uid = "";
        fbId = "";
        videoId = "";
        uidType = 0;
        lockStatus = 0;
        readFlag = 0;
        createTime = "";
        imgUrl = "";
        importUid = "";
        importType = 0;
        reportUserId = 0;
    }

    /**
     * A report (1) adds uid, uidType and reportUserId; custom service (2) adds reply; recommended
     * (3) adds video, fbId, uid and import keys; follow update (4) adds uid and uidType. Codes 0
     * and 7, and any code with no case such as 5, keep only the common fields.
     */
    public MailItem(JSONObject json) {
        id = ResponseParser.readString(json, "id");
        type = ResponseParser.readInt(json, "type");
        message = ResponseParser.readString(json, "message");
        lockStatus = ResponseParser.readInt(json, "lockStatus");
        readFlag = ResponseParser.readInt(json, "readFlag");
        createTime = ResponseParser.readString(json, "createTime");
        imgUrl = ResponseParser.readString(json, "imgUrl");

        switch (type) {
            case TYPE_REPROT:
                uid = ResponseParser.readString(json, "uid");
                uidType = ResponseParser.readInt(json, "uidType");
                reportUserId = ResponseParser.readInt(json, "reportUserId");
                break;

            case TYPE_CUSTOM_SERVICE:
                reply = ResponseParser.readInt(json, "reply");
                break;

            case TYPE_RECOMMENDED:
                videoId = ResponseParser.readString(json, "videoId");
                fbId = ResponseParser.readString(json, "fbId");
                uid = ResponseParser.readString(json, "uid");
                uidType = ResponseParser.readInt(json, "uidType");
                importUid = ResponseParser.readString(json, "importUid");
                importType = ResponseParser.readInt(json, "importType");
                break;

            case TYPE_FOLLOW_UPDATE:
                uid = ResponseParser.readString(json, "uid");
                uidType = ResponseParser.readInt(json, "uidType");
                break;

            case TYPE_UNKNOWN:
                break;

            case TYPE_SYSTEM:
                break;
        }
    }
}
