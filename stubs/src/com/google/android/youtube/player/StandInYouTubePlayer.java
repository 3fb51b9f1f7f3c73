// Stand-in for the YouTube Android Player API: the player YouTubePlayerView hands over. Every video
// it loads is VIDEO_DURATION_MS long; its time runs on SystemClock while it plays, and the end is
// reported from the main looper.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class StandInYouTubePlayer implements YouTubePlayer {
	/**
	 * Every loaded video gets this one fixed length; the real player goes by each video's own
	 * duration.
	 */
	private static final int VIDEO_DURATION_MS = 3 * 60 * 1000;

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private PlayerStateChangeListener m_StateListener;
	private PlaybackEventListener m_PlaybackListener;
	private String m_VideoId;
	/** The position in ms when playback last started, seeked or stopped. */
	private int m_Position;
	/** The uptime when playback last started or seeked, -1 while not playing. */
	private long m_PlayingSince = -1;

	/**
	 * Never reports onBuffering, onAdStarted or onError, which the real player can.
	 */
	private final Runnable m_StartRunnable = new Runnable() {
		@Override
		public void run() {
			if (m_StateListener != null)
				m_StateListener.onLoaded(m_VideoId);
			startClock();
			if (m_PlaybackListener != null)
				m_PlaybackListener.onPlaying();
			if (m_StateListener != null)
				m_StateListener.onVideoStarted();
		}
	};

	private final Runnable m_EndRunnable = new Runnable() {
		@Override
		public void run() {
			m_Position = VIDEO_DURATION_MS;
			m_PlayingSince = -1;
			if (m_PlaybackListener != null)
				m_PlaybackListener.onStopped();
			if (m_StateListener != null)
				m_StateListener.onVideoEnded();
		}
	};

	@Override
	public void loadVideo(String videoId) {
		m_Handler.removeCallbacks(m_StartRunnable);
		m_Handler.removeCallbacks(m_EndRunnable);
		m_PlayingSince = -1;
		m_Position = 0;
		m_VideoId = videoId;
		if (m_StateListener != null)
			m_StateListener.onLoading();
		m_Handler.post(m_StartRunnable);
	}

	@Override
	public void seekToMillis(int milliSeconds) {
		m_Position = Math.max(0, Math.min(milliSeconds, VIDEO_DURATION_MS));
		if (m_PlayingSince >= 0)
			startClock();
		if (m_PlaybackListener != null)
			m_PlaybackListener.onSeekTo(m_Position);
	}

	@Override
	public void pause() {
		if (m_PlayingSince < 0)
			return;
		m_Position = getCurrentTimeMillis();
		m_PlayingSince = -1;
		m_Handler.removeCallbacks(m_EndRunnable);
		if (m_PlaybackListener != null)
			m_PlaybackListener.onPaused();
	}

	@Override
	public int getCurrentTimeMillis() {
		if (m_PlayingSince < 0)
			return m_Position;
		return (int) Math.min(m_Position + SystemClock.uptimeMillis() - m_PlayingSince, VIDEO_DURATION_MS);
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		m_StateListener = listener;
	}

	@Override
	public void setPlaybackEventListener(PlaybackEventListener listener) {
		m_PlaybackListener = listener;
	}

	private void startClock() {
		m_PlayingSince = SystemClock.uptimeMillis();
		m_Handler.removeCallbacks(m_EndRunnable);
		m_Handler.postDelayed(m_EndRunnable, VIDEO_DURATION_MS - m_Position);
	}
}
