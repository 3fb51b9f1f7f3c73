/*
 * Callbacks StreamPlayer uses to report playback and remote-device events, and to ask its owner
 * for the resume position, display mode and sizes it needs to lay out the video.
 */
package com.fenrotix.ufiselect.mediaplayer;

interface StreamPlayerListener {
    void onPlayComplete();
    void onSeekComplete();
    void onUpdatePausePlayButton();
    void onNeedUpdateProgress();
    /**
     * Resume point in milliseconds; it is the seek target after a local prepare and the start
     * position for remote playback.
     */
    int onGetCurrentVideoBreakPoint();
    int onGetCurrentDisplayMode();

    void onLoad();
    void onLoaded();
    void onRemoteConnect(long curPos);
    void onRemoteConnected();
    void onRemoteStarted();
    void onRemotePlaying();
    void onRemoteDeviceUpdate(int count);
    void onRemoteDisconnect(long curPos);

    /**
     * Receives the box to fit into and the video's own size, which is 0 by 0 until a prepare has
     * reported one.
     */
    void onUpdateVideoSize(float nMeasureWidth, float nMeasureHeight, float fVideoWidth, float fVideoHeight);
    void onHidePlayer();
    int onGetFullWidth();
    int onGetFullHeight();
    int onGetNormalWidth();
    int onGetNormalHeight();
}
