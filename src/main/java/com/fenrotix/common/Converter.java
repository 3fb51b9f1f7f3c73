/*
 * Formats a second count as a clock string and turns a position within a total into a percentage
 * rounded up.
 */
package com.fenrotix.common;

import java.util.Locale;

public class Converter {
	private static final String TAG 				= "HistoryActivity";
	
	/* duration in seconds transform to String */
	public static String convertDurationtoString(int durationInSec) {
		String formatDuration = null;
	    int hour 	= durationInSec / 3600;
	    int min 	= (durationInSec % 3600) / 60;
	    int sec 	= durationInSec % 60;

	    // For example 125 gives "02:05" and 3725 gives "1:02:05", with the hour left unpadded.
	    if (hour == 0) {
	    	formatDuration = String.format(Locale.getDefault(),"%02d:%02d", min, sec);
	    }
	    else {
	    	formatDuration = String.format(Locale.getDefault(),"%d:%02d:%02d", hour, min, sec);
	    }

	    return formatDuration;
	}

	public static int convertPlayProgressPercent(int point, int duration) {
		double 	temp 	= ((double)point / (double)duration) * 100;
		// Rounds up, so a point of 1 in a duration of 3 gives 34.
		return (int) Math.ceil(temp);
	}
}
