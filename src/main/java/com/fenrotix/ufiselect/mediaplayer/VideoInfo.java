/*
 * Wraps a ListItem together with a source type taken from the item and a VideoURL that is set
 * later; StreamPlayer reads that URL to play the video.
 */
package com.fenrotix.ufiselect.mediaplayer;

import com.fenrotix.player.VideoURL;
import com.fenrotix.ufiselect.api.data.ListItem;

public class VideoInfo {

    public static final int VIDEO_DIRECT_URL = 0;
    public static final int VIDEO_YOUTUBE = 1;
    public static final int VIDEO_DAILYMOTION = 2;
    public static final int VIDEO_YOUKU = 3;

	protected ListItem m_ListItem;
	protected VideoURL m_VideoUrl;
	private int m_VideoSourceType;

    /**
     * The item's type is mapped to one of the VIDEO_ constants. A null item, or any other type,
     * keeps VIDEO_DIRECT_URL, and a null item also leaves getListItem() returning null.
     */
    public VideoInfo(ListItem item) {
        m_ListItem = null;
        m_VideoUrl = null;
        m_VideoSourceType = VIDEO_DIRECT_URL;
        if (item != null) {
            m_ListItem = item;
            if(m_ListItem.type == ListItem.ITEM_TYPE_VIDEO_YOUTUBE) {
				m_VideoSourceType = VIDEO_YOUTUBE;
			} else if(m_ListItem.type == ListItem.ITEM_TYPE_VIDEO_DAILYMOTION) {
				m_VideoSourceType = VIDEO_DAILYMOTION;
			} else if(m_ListItem.type == ListItem.ITEM_TYPE_VIDEO_YOUKU) {
                m_VideoSourceType = VIDEO_YOUKU;
            }
        }
    }

	public String getVideoId() {
		// Returns the item's uid only when the item exists and is a video; otherwise it returns an
		// empty string.
		return (m_ListItem != null && m_ListItem.isVideo()) ? m_ListItem.uid : "";
	}

    public ListItem getListItem() {
        return m_ListItem;
    }

	/**
	 * Must be set before StreamPlayer.play, which reads this URL to choose the stream address.
	 */
	public void setVideoUrl(VideoURL url) { m_VideoUrl = url; }
	public VideoURL getVideoUrl() {
		return m_VideoUrl;
	}
	
	public int getVideoSourceType() {
		return m_VideoSourceType;
	}

}
