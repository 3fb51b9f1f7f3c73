// Stand-in for the support-v7 mediarouter library: MediaRouter. Discovery finds one stand-in cast
// route, whose extras hold its CastDevice; callbacks hear of it and of its selection on the main
// looper.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;

public final class MediaRouter {
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
	/** The prefix of the categories CastMediaControlIntent.categoryForCast makes. */
	private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Callback> m_Callbacks = new ArrayList<Callback>();
	private final RouteInfo m_CastRoute;

	private MediaRouter() {
		CastDevice device = new CastDevice("Stand-in cast device");
		Bundle extras = new Bundle();
		device.putInBundle(extras);
		m_CastRoute = new RouteInfo(device.getFriendlyName(), "Plays on the stand-in cast device", extras);
	}

	public static MediaRouter getInstance(Context context) {
		// Each call builds a fresh router with its own callbacks and route; the library's routers
		// share one process-wide state.
		return new MediaRouter();
	}

	/**
	 * A callback already added keeps what it has heard. A new one that asks for discovery hears of
	 * the cast route when its selector names a cast category.
	 */
	public void addCallback(MediaRouteSelector selector, final Callback callback, int flags) {
		if (m_Callbacks.contains(callback))
			return;
		m_Callbacks.add(callback);
		boolean castSelector = false;
		for (String category : selector.getControlCategories())
			castSelector |= category.startsWith(CATEGORY_CAST);
		if (castSelector && (flags & CALLBACK_FLAG_REQUEST_DISCOVERY) != 0) {
			m_Handler.post(new Runnable() {
				@Override
				public void run() {
					if (m_Callbacks.contains(callback))
						callback.onRouteAdded(MediaRouter.this, m_CastRoute);
				}
			});
		}
	}

	public void removeCallback(Callback callback) {
		m_Callbacks.remove(callback);
	}

	public void selectRoute(final RouteInfo route) {
		// Only onRouteSelected is sent; the library also sends onRouteUnselected for the former
		// route.
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				for (Callback callback : new ArrayList<Callback>(m_Callbacks))
					callback.onRouteSelected(MediaRouter.this, route);
			}
		});
	}

	public static abstract class Callback {
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}

		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
		}
	}

	public static final class RouteInfo {
		private final String m_Name;
		private final String m_Description;
		private final Bundle m_Extras;

		RouteInfo(String name, String description, Bundle extras) {
			m_Name = name;
			m_Description = description;
			m_Extras = extras;
		}

		public String getName() {
			return m_Name;
		}

		public String getDescription() {
			return m_Description;
		}

		public Bundle getExtras() {
			return m_Extras;
		}

		@Override
		public String toString() {
			return "RouteInfo{ name=" + m_Name + ", description=" + m_Description + " }";
		}
	}
}
