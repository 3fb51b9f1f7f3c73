/*
 * Holds a comment and its reply as text, built either empty or from a JSON object's "comment" and
 * "reply" keys.
 */
package com.fenrotix.ufiselect.api.data;

import com.fenrotix.ufiselect.api.ResponseParser;

import net.minidev.json.JSONObject;

public class QaComment {
    public String comment;
    public String reply;

    /**
     * Starts both strings as "" rather than null.
     */
    public QaComment() {
        comment = "";
        reply = "";
    }

    public QaComment(JSONObject json) {
        comment = ResponseParser.readString(json, "comment");
        reply = ResponseParser.readString(json, "reply");
    }
}
