/*
 * Turns the string extra "do" of a broadcast into the matching MediaPlayerEventBus command for
 * previous, play/pause, next or close; any other value is logged and ignored. Because the bus
 * drops posts before its first register call, these broadcasts do nothing until some subscriber
 * has registered.
 */
package com.fenrotix.ufiselect.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenrotix.common.Debug;

public class NotificationHelpReceiver extends BroadcastReceiver
{
	private final static String TAG = "NotificationHelpReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();
		String type = (String) bundle.get("do");
		Debug.d(TAG,type);
		if(type.equals("previous_media"))
		{
	        MediaPlayerEventBus.previos();
		}
		else if(type.equals("pause_play_media"))
		{
			MediaPlayerEventBus.pausePlay();	
		}
		else if(type.equals("next_media"))
		{
			MediaPlayerEventBus.next();	
		}
		else if(type.equals("close_media"))
		{
			MediaPlayerEventBus.close();	
		}
	}
}
