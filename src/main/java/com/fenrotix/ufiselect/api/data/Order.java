/*
 * String constants naming sort orders: a hot list, plus update time, title and video count, each
 * in descending and ascending form.
 */
package com.fenrotix.ufiselect.api.data;

public class Order {
    public static final String ORDER_HOT_LIST = "hotList";
    public static final String ORDER_UPDATE_TIME_DESC = "updateTimeDesc";
    public static final String ORDER_UPDATE_TIME_ASC = "updateTimeAsc";
    public static final String ORDER_TITLE_DESC = "titleDesc";
    public static final String ORDER_TITLE_ASC = "titleAsc";
    public static final String ORDER_VIDEO_COUNT_DESC = "videoCountDesc";
    public static final String ORDER_VIDEO_COUNT_ASC = "videoCountAsc";
}
