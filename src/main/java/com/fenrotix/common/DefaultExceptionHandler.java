/*
 * Wraps the uncaught-exception handler that was installed before it. On a crash it saves the stack
 * trace to a file under ExceptionHandler's files path, then passes the crash on to the wrapped
 * handler.
 */
package com.fenrotix.common;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Random;

public class DefaultExceptionHandler implements UncaughtExceptionHandler {
	private final static String TAG = "DefaultExceptionHandler";
	private UncaughtExceptionHandler defaultExceptionHandler;

	// constructor
	public DefaultExceptionHandler(UncaughtExceptionHandler pDefaultExceptionHandler) {
		defaultExceptionHandler = pDefaultExceptionHandler;
	}

	/**
	 * if any thread has an UncaughtException it jumps into this Method
	 * 
	 * @param t
	 *            thread
	 * @param e
	 *            uncaught throwable
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);

		try {
			Random rnd = new Random();
			// File names run from crash-0 to crash-99998.
			int randomNum = rnd.nextInt(99999);
			String filename = "crash-" + Integer.toString(randomNum);
			Debug.d(TAG, "Writing unhandled exception to: " + ExceptionHandler.mFilesPath + "/" + filename + ".stacktrace");
			BufferedWriter bos = new BufferedWriter(new FileWriter(ExceptionHandler.mFilesPath + "/" + filename + ".stacktrace"));
			// The header order is fixed, because ExceptionHandler.submitStackTraces reads the
			// first three lines back as Android version, model and app version and treats the rest
			// as the trace.
			bos.write(ExceptionHandler.mAndroidVersion + "\n");
			bos.write(ExceptionHandler.mModel + "\n");
			bos.write(ExceptionHandler.mAppVersion + "\n");
			bos.write(result.toString());
			bos.flush();
			bos.close();
		} catch (Exception ex) {
			// A failed write is only logged, so the crash still reaches the wrapped handler below.
			Debug.e(TAG, "Exception:", ex);
		}

		Debug.d(TAG, result.toString());

		defaultExceptionHandler.uncaughtException(t, e);
	}

}
