// Stand-in for Google Play services Cast: RemoteMediaPlayer. The stand-in device plays whatever is
// loaded for MEDIA_DURATION_MS: the position runs on SystemClock while it plays, and at the end the
// state turns idle with IDLE_REASON_FINISHED. Status and metadata updates travel as messages on the
// media namespace, so the listeners hear them only while this player is registered on the device
// (Cast.CastApi.setMessageReceivedCallbacks).
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {
	private static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
	private static final String MESSAGE_STATUS = "MEDIA_STATUS";
	private static final String MESSAGE_METADATA = "METADATA";
	/**
	 * Every load plays for this fixed length, whatever the media; the library learns the duration
	 * from the receiver's status instead.
	 */
	private static final long MEDIA_DURATION_MS = 3 * 60 * 1000;
	/** CommonStatusCodes.ERROR: a command with no media loaded. */
	private static final int STATUS_ERROR = 13;

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private CastDevice m_Device;
	private MediaInfo m_MediaInfo;
	private MediaStatus m_MediaStatus;
	/** The position when playback last started, seeked or stopped. */
	private long m_Position;
	/** The uptime when playback last started or seeked, -1 while not playing. */
	private long m_PlayingSince = -1;
	private OnStatusUpdatedListener m_StatusListener;
	private OnMetadataUpdatedListener m_MetadataListener;

	private final Runnable m_EndRunnable = new Runnable() {
		@Override
		public void run() {
			update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, MEDIA_DURATION_MS);
		}
	};

	public String getNamespace() {
		return NAMESPACE;
	}

	public MediaStatus getMediaStatus() {
		return m_MediaStatus;
	}

	public long getApproximateStreamPosition() {
		if (m_PlayingSince < 0)
			return m_Position;
		return Math.min(m_Position + SystemClock.uptimeMillis() - m_PlayingSince, MEDIA_DURATION_MS);
	}

	public long getStreamDuration() {
		return m_MediaInfo == null ? 0 : MEDIA_DURATION_MS;
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay) {
		m_Device = client.getOptions(Cast.API).m_Device;
		m_MediaInfo = mediaInfo;
		send(MESSAGE_METADATA);
		return update(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
				MediaStatus.IDLE_REASON_NONE, 0);
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
		return update(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
		return update(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
	}

	public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
		return update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, getApproximateStreamPosition());
	}

	public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
		if (m_MediaStatus == null)
			return result(STATUS_ERROR);
		return update(m_MediaStatus.getPlayerState(), m_MediaStatus.getIdleReason(), position);
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
		m_StatusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
		m_MetadataListener = listener;
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
		if (MESSAGE_METADATA.equals(message)) {
			if (m_MetadataListener != null)
				m_MetadataListener.onMetadataUpdated();
		} else if (m_StatusListener != null) {
			m_StatusListener.onStatusUpdated();
		}
	}

	private PendingResult<MediaChannelResult> update(int playerState, int idleReason, long position) {
		if (m_MediaInfo == null)
			return result(STATUS_ERROR);
		m_Handler.removeCallbacks(m_EndRunnable);
		m_Position = Math.max(0, Math.min(position, MEDIA_DURATION_MS));
		m_PlayingSince = -1;
		if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
			m_PlayingSince = SystemClock.uptimeMillis();
			m_Handler.postDelayed(m_EndRunnable, MEDIA_DURATION_MS - m_Position);
		}
		m_MediaStatus = new MediaStatus(playerState, idleReason);
		send(MESSAGE_STATUS);
		// Once media is loaded the status code is always 0, success; the library's code comes from
		// the receiver's answer.
		return result(0);
	}

	/** The device answers on the media namespace, to whichever callback is registered there. */
	private void send(final String message) {
		final CastDevice device = m_Device;
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				Cast.MessageReceivedCallback channel = device.m_Channels.get(NAMESPACE);
				if (channel != null)
					channel.onMessageReceived(device, NAMESPACE, message);
			}
		});
	}

	private static PendingResult<MediaChannelResult> result(int statusCode) {
		final Status status = new Status(statusCode);
		return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
			@Override
			public Status getStatus() {
				return status;
			}
		});
	}

	public interface OnStatusUpdatedListener {
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener {
		void onMetadataUpdated();
	}

	public interface MediaChannelResult extends Result {
	}
}
