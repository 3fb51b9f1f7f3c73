/*
 * Hands each Loader to one shared worker thread, so a slow load delays every loader queued after
 * it.
 */
package com.fenrotix.loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the loaders added to it one after another, in the order added, on its own thread.
 */
public class LoadManager {
	private ExecutorService m_Executor = Executors.newSingleThreadExecutor();

	public void add(final Loader loader) {
		m_Executor.execute(new Runnable() {
			@Override
			public void run() {
				loader.run();
			}
		});
	}
}
