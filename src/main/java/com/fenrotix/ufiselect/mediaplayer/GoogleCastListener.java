/*
 * Callbacks GoogleCast sends its owner about device discovery, connecting, loading, playback
 * state, and disconnection with a resume position.
 */
package com.fenrotix.ufiselect.mediaplayer;

interface GoogleCastListener {
	public void onDeviceUpdate(int n);
	public void onLoad();
	public void onLoaded();
	public void onUpdatePausePlayButton();
	public void onPlaying();
	public void onPlayComplete();
	public void onDisconnect(long position);
	public void onStarted();
	public void onConnected();
	public int onGetCurrentVideoBreakPoint();
	public void onConnect();
}
