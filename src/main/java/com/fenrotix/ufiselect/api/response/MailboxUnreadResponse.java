/*
 * Adds an int count to BaseResponse, 0 until a parser sets it.
 */
package com.fenrotix.ufiselect.api.response;

public class MailboxUnreadResponse extends BaseResponse {
    public int count;
}
