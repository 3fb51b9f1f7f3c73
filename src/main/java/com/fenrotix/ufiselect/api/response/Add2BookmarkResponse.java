/*
 * Extends BaseResponse with a bookmarkId string and a videoCount.
 */
package com.fenrotix.ufiselect.api.response;

public class Add2BookmarkResponse extends BaseResponse {

    public String bookmarkId;
    public int videoCount;
}
