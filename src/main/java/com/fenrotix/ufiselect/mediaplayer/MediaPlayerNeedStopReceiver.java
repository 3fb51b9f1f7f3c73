/*
 * Reads the state extra, logs it, and pauses only on an unplug that happens while registered;
 * plugging in does nothing.
 */
package com.fenrotix.ufiselect.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenrotix.common.Debug;

/**
 * Registered by MediaPlayerService for ACTION_HEADSET_PLUG. Unplugging the headset (state 0)
 * pauses playback through the bus, as the player's own pause does. The sticky broadcast delivered
 * at registration only reports the current state, so it is skipped.
 */
public class MediaPlayerNeedStopReceiver extends BroadcastReceiver
{
	private final static String TAG = "MediaPlayerNeedStopReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// -1 when the extra is missing, which matches neither state and does nothing.
		int state = intent.getIntExtra("state", -1);
		Debug.d(TAG, "headset state:" + state);
		if (!isInitialStickyBroadcast() && state == 0)
		{
			MediaPlayerEventBus.pause();
		}
	}
}
