// Stand-in for Google Play services Cast (v2 sender API): Cast, its options, listener, results and
// CastApi. CastApi drives the stand-in CastDevice the client was built with: it launches and stops
// the receiver app, keeps the device volume and the message channels.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
	public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";
	public static final Api<CastOptions> API = new Api<CastOptions>();
	public static final CastApi CastApi = new CastApi();

	private Cast() {
	}

	public static final class CastApi {

		private CastApi() {
		}

		public double getVolume(GoogleApiClient client) {
			return client.getOptions(API).m_Device.m_Volume;
		}

		public void setVolume(GoogleApiClient client, double volume) throws IOException {
			final CastOptions options = client.getOptions(API);
			options.m_Device.m_Volume = volume;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					options.m_Listener.onVolumeChanged();
				}
			});
		}

		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
				String applicationId, boolean relaunchIfRunning) {
			client.getOptions(API).m_Device.m_ApplicationId = applicationId;
			// relaunchIfRunning is ignored and the status is always 0, success; the library
			// reports what the receiver answers.
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				@Override
				public Status getStatus() {
					return new Status(0);
				}
			});
		}

		public PendingResult<Status> stopApplication(GoogleApiClient client) {
			client.getOptions(API).m_Device.m_ApplicationId = null;
			return new PendingResult<Status>(new Status(0));
		}

		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
				MessageReceivedCallback callbacks) throws IOException {
			client.getOptions(API).m_Device.m_Channels.put(namespace, callbacks);
		}

		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
			client.getOptions(API).m_Device.m_Channels.remove(namespace);
		}
	}

	public static class Listener {
		public void onApplicationStatusChanged() {
		}

		public void onVolumeChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public static final class CastOptions {
		final CastDevice m_Device;
		final Listener m_Listener;

		private CastOptions(CastDevice castDevice, Listener castListener) {
			m_Device = castDevice;
			m_Listener = castListener;
		}

		public static Builder builder(CastDevice castDevice, Listener castListener) {
			return new Builder(castDevice, castListener);
		}

		public static final class Builder {
			private final CastDevice m_Device;
			private final Listener m_Listener;

			private Builder(CastDevice castDevice, Listener castListener) {
				m_Device = castDevice;
				m_Listener = castListener;
			}

			public CastOptions build() {
				return new CastOptions(m_Device, m_Listener);
			}
		}
	}

	public interface ApplicationConnectionResult extends Result {
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}
}
