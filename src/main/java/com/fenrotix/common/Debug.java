/*
 * Sends log messages through one Android log tag, with the caller's tag prefixed to each message.
 * Messages below a level kept in shared static state are dropped, and setDebugLevel changes that
 * level while the app runs. The class also renders a byte array as text, two characters per byte.
 */
package com.fenrotix.common;

import android.util.Log;

public class Debug {	
	private static final String TAG = "Sharemuch";
	public static final boolean VIDEO_OPTION = false;
	private final static byte[] HEX_CHAR = {0x30, 0x31, 0x32, 0x33,
		0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46};
	/**
	 * Each logging method writes only when this value is at or below its own level. It starts at
	 * VERBOSE, so everything passes until setDebugLevel raises it; WARN, for example, silences v,
	 * d and i.
	 */
	private static int mDebugLevel = Log.VERBOSE;
	
	public static final String dumpBytes(byte[] buffer, int size) {
	    String content = "";
		
	    // A null buffer gives an empty string, and size must not exceed buffer.length or the
	    // indexing throws.
	    if (buffer == null) {
	        return content;
	    }
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < size; i++) {
			// The high four bits index HEX_CHAR first, then the low four, so a byte 0x3C picks
			// entries 3 and 12.
			sb.append((char) HEX_CHAR[(buffer[i] & 0xf0) >> 4]).append(
					(char) HEX_CHAR[buffer[i] & 0x0f]);
		}
		content = sb.toString();
		return content;
	}
    public static void setDebugLevel(int level) {
        mDebugLevel = level;
    }

    public static void v(String tag, String msg) {
        if (mDebugLevel <= Log.VERBOSE) {
            Log.v(TAG, tag + ": " + msg);
        }
    }

    public static void v(String tag, String msg, Throwable e) {
        if (mDebugLevel <= Log.VERBOSE) {
            Log.v(TAG, tag + ": " + msg, e);
        }
    }

    public static void d(String tag, String msg) {
        if (mDebugLevel <= Log.DEBUG) {
            Log.d(TAG, tag + ": " + msg);
        }
    }

    public static void d(String tag, String msg, Throwable e) {
        if (mDebugLevel <= Log.DEBUG) {
            Log.d(TAG, tag + ": " + msg, e);
        }
    }

    public static void i(String tag, String msg) {
        if (mDebugLevel <= Log.INFO) {
            Log.i(TAG, tag + ": " + msg);
        }
    }

    public static void i(String tag, String msg, Throwable e) {
        if (mDebugLevel <= Log.INFO) {
            Log.i(TAG, tag + ": " + msg, e);
        }
    }

    public static void w(String tag, String msg) {
        if (mDebugLevel <= Log.WARN) {
            Log.w(TAG, tag + ": " + msg);
        }
    }

    public static void w(String tag, String msg, Throwable e) {
        if (mDebugLevel <= Log.WARN) {
            Log.w(TAG, tag + ": " + msg, e);
        }
    }

    public static void e(String tag, String msg) {
        if (mDebugLevel <= Log.ERROR) {
            Log.e(TAG, tag + ": " + msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (mDebugLevel <= Log.ERROR) {
            Log.e(TAG, tag + ": " + msg, e);
        }
    }
}
