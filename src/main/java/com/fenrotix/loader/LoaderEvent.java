package com.fenrotix.loader;

public interface LoaderEvent {
	/**
	 * Completion callback carrying the Loader, the No flag and param.
	 */
	void onComplete(Loader loader, boolean No, Object param);
}
