/*
 * Adds a VideoDetail, created with empty defaults at construction.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.VideoDetail;

public class VideoDetailResponse extends BaseResponse {

    public VideoDetail videoDetail = new VideoDetail();
}
