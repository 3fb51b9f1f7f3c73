// Stand-in for Google Play services Cast: MediaStatus, the state RemoteMediaPlayer reports.
package com.google.android.gms.cast;

/**
 * Holds a player state and idle reason fixed by its package-private constructor.
 */
public final class MediaStatus {
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int IDLE_REASON_NONE = 0;
	public static final int IDLE_REASON_FINISHED = 1;
	public static final int IDLE_REASON_CANCELED = 2;

	private final int m_PlayerState;
	private final int m_IdleReason;

	MediaStatus(int playerState, int idleReason) {
		m_PlayerState = playerState;
		m_IdleReason = idleReason;
	}

	public int getPlayerState() {
		return m_PlayerState;
	}

	public int getIdleReason() {
		return m_IdleReason;
	}
}
