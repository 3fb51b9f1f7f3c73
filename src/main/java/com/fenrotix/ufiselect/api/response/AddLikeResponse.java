package com.fenrotix.ufiselect.api.response;

/**
 * Extends BaseResponse with like data. type and likeStatus start at LS_UNKNOWN (0) and likeCount
 * starts at -1 until a parser sets them.
 */
public class AddLikeResponse extends BaseResponse {
    public String uid = "";
    public int type = LS_UNKNOWN;
    public int likeCount = -1;
    public int likeStatus = LS_UNKNOWN;

    public static final int LS_UNKNOWN = 0;
    public static final int LS_LIKE = 1;
    public static final int LS_UNLIKE = 2;
}
