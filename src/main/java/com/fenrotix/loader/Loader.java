/*
 * Subclasses implement load(). run, called by LoadManager, invokes it and hands the result to
 * loaderEvent, either directly on the worker thread or through a Handler on the main looper.
 */
package com.fenrotix.loader;

import android.os.Handler;
import android.os.Looper;

/**
 * One load job for LoadManager. load() runs on a LoadManager thread; its result reaches
 * loaderEvent.onComplete as param, on the main thread when isCallbackOnUIThread is set.
 */
public abstract class Loader {
	public Object userDataObject;
	public LoaderEvent loaderEvent;
	public boolean isCallbackOnUIThread;

	protected abstract Object load();

	void run() {
		final Object result = load();
		if (isCallbackOnUIThread) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The second argument is always false from this method.
					loaderEvent.onComplete(Loader.this, false, result);
				}
			});
		}
		else {
			loaderEvent.onComplete(this, false, result);
		}
	}
}
