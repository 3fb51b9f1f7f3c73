// Stand-in for Google Play services (common.api): PendingResult. The stand-in calls finish at
// once, so it holds its result and hands it to the callback on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private final R m_Result;

	/**
	 * Holds a ready result; the real PendingResult is abstract.
	 */
	public PendingResult(R result) {
		m_Result = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(m_Result);
			}
		});
	}
}
