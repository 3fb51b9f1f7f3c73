/*
 * Adds a channelInfo Channel, created at construction rather than left null.
 */
package com.fenrotix.ufiselect.api.response;

import com.fenrotix.ufiselect.api.data.Channel;

public class ChannelInfoResponse extends BaseResponse {

    public Channel channelInfo = new Channel();
}
