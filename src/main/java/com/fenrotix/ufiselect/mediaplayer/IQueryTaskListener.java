/*
 * Receives the outcome of a video-URL query: a VideoURL result, a failure or a cancellation.
 */
package com.fenrotix.ufiselect.mediaplayer;

import com.fenrotix.player.VideoURL;

public interface IQueryTaskListener {
    void onQueryResponse(VideoURL result);
    void onQueryFail();
    void onQueryCancel();
}
