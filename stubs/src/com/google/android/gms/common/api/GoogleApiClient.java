// Stand-in for Google Play services (common.api): GoogleApiClient. Connecting always succeeds and
// calls onConnected on the main looper. getOptions lets the stand-in Cast API find the options
// (device and listener) the client was built with.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleApiClient {
	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final HashMap<Api<?>, Object> m_Options;
	private final ArrayList<ConnectionCallbacks> m_Callbacks;
	private boolean m_Connected;

	private final Runnable m_ConnectRunnable = new Runnable() {
		@Override
		public void run() {
			m_Connected = true;
			for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(m_Callbacks))
				callbacks.onConnected(null);
		}
	};

	private GoogleApiClient(Builder builder) {
		m_Options = builder.m_Options;
		m_Callbacks = builder.m_Callbacks;
	}

	/**
	 * Every call posts another connect, so two calls before the looper runs give onConnected
	 * twice; the real client ignores connect while it is already connected or connecting.
	 */
	public void connect() {
		m_Handler.post(m_ConnectRunnable);
	}

	public void disconnect() {
		m_Handler.removeCallbacks(m_ConnectRunnable);
		m_Connected = false;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return m_Connected;
	}

	@SuppressWarnings("unchecked")
	public <O> O getOptions(Api<O> api) {
		return (O) m_Options.get(api);
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final HashMap<Api<?>, Object> m_Options = new HashMap<Api<?>, Object>();
		private final ArrayList<ConnectionCallbacks> m_Callbacks = new ArrayList<ConnectionCallbacks>();

		/**
		 * The context is ignored here; the real builder needs it to reach Google Play services.
		 */
		public Builder(Context context) {
		}

		public <O> Builder addApi(Api<O> api, O options) {
			m_Options.put(api, options);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			m_Callbacks.add(callbacks);
			return this;
		}

		/** The stand-in connection never fails, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
