package com.fenrotix.loader;

public interface LoaderEvent {
	/**
	 * Completion callback carrying the Loader, the toCancel flag and param.
	 */
	void onComplete(Loader loader, boolean toCancel, Object param);
}
