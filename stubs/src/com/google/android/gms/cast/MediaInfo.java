// Stand-in for Google Play services Cast: MediaInfo, the media a RemoteMediaPlayer loads.
package com.google.android.gms.cast;

public final class MediaInfo {
	public static final int STREAM_TYPE_BUFFERED = 1;

	private final String m_ContentId;
	private String m_ContentType;
	private int m_StreamType;
	private MediaMetadata m_Metadata;

	private MediaInfo(String contentId) {
		m_ContentId = contentId;
	}

	public String getContentId() {
		return m_ContentId;
	}

	public String getContentType() {
		return m_ContentType;
	}

	public int getStreamType() {
		return m_StreamType;
	}

	public MediaMetadata getMetadata() {
		return m_Metadata;
	}

	public static class Builder {
		private final MediaInfo m_Info;

		public Builder(String contentId) {
			m_Info = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType) {
			m_Info.m_ContentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType) {
			m_Info.m_StreamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata) {
			m_Info.m_Metadata = metadata;
			return this;
		}

		public MediaInfo build() {
			// Nothing is checked here; the library throws when the content type is missing.
			return m_Info;
		}
	}
}
