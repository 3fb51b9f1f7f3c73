/*
 * Holds one message and its reply, read from a JSON object under keys named like the fields.
 * Unlike the int reply in ListItem and MailItem, reply here is text with its own creation time.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

public class Msg {
    public int msgId;
    public String message;
    public int msgOwnerId;
    public String msgOwnerName;
    public String msgOwnerImg;
    public String msgCreateTime;
    public String reply;
    public String replyCreateTime;
    public int hideStatus;

    /**
     * There is no no-arg constructor, so each Msg is built from a JSON object.
     */
    public Msg(JSONObject json) {
        msgId = ResponseParser.readInt(json, "msgId");
        message = ResponseParser.readString(json, "message");
        msgOwnerId = ResponseParser.readInt(json, "msgOwnerId");
        msgOwnerName = ResponseParser.readString(json, "msgOwnerName");
        msgOwnerImg = ResponseParser.readString(json, "msgOwnerImg");
        msgCreateTime = ResponseParser.readString(json, "msgCreateTime");
        reply = ResponseParser.readString(json, "reply");
        replyCreateTime = ResponseParser.readString(json, "replyCreateTime");
        hideStatus = ResponseParser.readInt(json, "hideStatus");
    }
}
