/*
 * Wraps one private greenrobot EventBus instance, separate from the library's default bus, behind
 * static methods that turn player commands and state changes into posted events. The instance is
 * created by the first register call. Until then every post helper and unregister does nothing, so
 * events sent before any subscriber registers are dropped. Most traffic is a MediaPlayerEvent
 * carrying one of the MP_EVENT ids and, for some ids, a Bundle whose keys subscribers must read
 * under the same names. Views and SurfaceHolders are posted as themselves, so subscribers receive
 * them by their own type.
 */
package com.fenrotix.ufiselect.mediaplayer;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;

import com.fenrotix.common.Debug;

import de.greenrobot.event.EventBus;

public class MediaPlayerEventBus
{
	/**
	 * Event ids carried in MediaPlayerEvent; subscribers tell events apart by these values, so
	 * each must stay distinct.
	 */
	public static final int MP_EVENT_PAUSE_MEDIA = 3;
	public static final int MP_EVENT_PLAY_PAUSE_MEDIA = 4;
	public static final int MP_EVENT_STOP_MEDIA = 5;	
	public static final int MP_EVENT_SEEK_MEDIA = 6;
	public static final int MP_EVENT_PREVIOS_MEDIA = 7;
	public static final int MP_EVENT_NEXT_MEDIA = 8;
	public static final int MP_EVENT_CLOSE_MEDIA = 9;	
	public static final int MP_EVENT_MEDIA_PREPARING = 10;
	public static final int MP_EVENT_MEDIA_PREPARED = 11;
	public static final int MP_EVENT_MEDIA_PAUSED = 12;
	public static final int MP_EVENT_MEDIA_STOP = 13;
	public static final int MP_EVENT_PLAYER_PROGRESS = 14;
	public static final int MP_EVENT_FIRE_ERROR_EVENT = 15;
	public static final int MP_EVENT_STOP_SERVICE = 18;
	public static final int MP_EVENT_SET_WINDOW_SIZE = 19;
	public static final int MP_EVENT_SET_DISPLAY_MODE = 20;
	public static final int MP_EVENT_UPDATE_DISPLAY_MODE = 21;
	public static final int MP_EVENT_LOCK_SCREEN = 22;
	public static final int MP_EVENT_SET_VIDEO_DETAIL = 23;
	public static final int MP_EVENT_GET_VIDEO_DETAIL = 24;
	public static final int MP_EVENT_SET_VISIABLE = 25;
	public static final int MP_EVENT_CHROMECAST_DEVICES = 26;
	public static final int MP_EVENT_KEYCODE_VOLUME_UP = 27;
	public static final int MP_EVENT_KEYCODE_VOLUME_DOWN = 28;
	public static final int MP_EVENT_REVERT_VIDEOLIST = 29;
	public static final int MP_EVENT_PLAYERUI_CONNECTED = 30;
	public static final int MP_EVENT_CHROMECAST_ENABLED = 31;
	public static final int MP_EVENT_REMOVE_NOTIFICATION= 32;
	private EventBus m_EventBuss;
	private static final String TAG = "MediaPlayerEventBus";
	/**
	 * The single shared instance, null until register first runs.
	 */
	private static MediaPlayerEventBus m_MediaPlayerEventBus = null;
	
	/**
	 * An event id plus optional extras; getExtras returns null for events built by postEvent(int),
	 * which never sets them.
	 */
	public static class MediaPlayerEvent
	{
		private int m_nEventId;
		private Bundle m_Bundle;
		
		public MediaPlayerEvent(int nEventId)
		{
			m_nEventId = nEventId;
		}
		
		public int getEventId()
		{
			return m_nEventId;
		}
		
		public void setExtras(Bundle data)
		{
			m_Bundle = data;
		}
		
		public Bundle getExtras()
		{
			return m_Bundle;
		}
	}
	
	private MediaPlayerEventBus()
	{
		this.m_EventBuss = new EventBus();
	}
	
	/**
	 * Creates the shared bus on first use, so a subscriber must register before any post can reach
	 * anyone.
	 */
	public static void register(Object subscriber)
	{
		if ( null == m_MediaPlayerEventBus)
		{
			m_MediaPlayerEventBus = new MediaPlayerEventBus();
		}
		
		m_MediaPlayerEventBus.m_EventBuss.register(subscriber);
	}
	
	public static void unregister(Object subscriber)
	{
		if ( null != m_MediaPlayerEventBus)
		{
			m_MediaPlayerEventBus.m_EventBuss.unregister(subscriber);
		}
	}
	
	/**
	 * These are static on the library class, so they are not tied to the private instance held
	 * here.
	 */
	public static void skipMethodVerificationFor(Class<?> clazz)
	{
		EventBus.skipMethodVerificationFor(clazz);
	}
	
	public static void clearSkipMethodVerifications()
	{
		EventBus.clearSkipMethodNameVerifications();
	}
	
	/**
	 * Posted as a plain View rather than a MediaPlayerEvent, so subscribers handle it by type
	 * instead of by event id.
	 */
	public static void postMediaCtrlAnchorView(View anchorview)
	{
		if ( null != m_MediaPlayerEventBus)
		{
			m_MediaPlayerEventBus.m_EventBuss.post(anchorview);
		}
	}
	
	public  static void postSurfaceHolder2BackgroudMediaService(SurfaceHolder surfaceholder)
	{
		if ( null != m_MediaPlayerEventBus)
		{
			m_MediaPlayerEventBus.m_EventBuss.post(surfaceholder);
		}
	}
	
	
	/**
	 * Posts an event with no extras; the command helpers below use it for requests that carry no
	 * data.
	 */
	public static void postEvent(int nEventId)
	{
		if ( null != m_MediaPlayerEventBus)
		{
			m_MediaPlayerEventBus.m_EventBuss.post(new MediaPlayerEvent(nEventId));
		}
	}
	
	public static void postEvent(MediaPlayerEvent mpEvent)
	{
		if ( null != m_MediaPlayerEventBus)
		{
			m_MediaPlayerEventBus.m_EventBuss.post(mpEvent);
		}
	}
	
	public static void stopMediaPlayerService()
	{
		Debug.d(TAG,"stopMediaPlayerService");
		postEvent(MediaPlayerEventBus.MP_EVENT_STOP_SERVICE);
	}
	
	public static void pause()
	{
		Debug.d(TAG,"pause");
		postEvent(MediaPlayerEventBus.MP_EVENT_PAUSE_MEDIA);
	}
	
	public static void pausePlay()
	{
		Debug.d(TAG,"pausePlay");
		postEvent(MediaPlayerEventBus.MP_EVENT_PLAY_PAUSE_MEDIA);
	}
	
	public static void stop()
	{
		Debug.d(TAG,"stop");
		postEvent(MediaPlayerEventBus.MP_EVENT_STOP_MEDIA);
	}

	/**
	 * The position in ms goes under the key "msec", matching the ms range the seek bar in
	 * MediaPlayerController uses.
	 */
	public static void seek(int msec)
	{
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_SEEK_MEDIA);
			Bundle data = new Bundle();
			data.putInt("msec", msec);
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
	
	public static void previos()
	{
		Debug.d(TAG,"previos");
		postEvent(MediaPlayerEventBus.MP_EVENT_PREVIOS_MEDIA);
	}
	
	public static void next()
	{
		Debug.d(TAG,"next");
		postEvent(MediaPlayerEventBus.MP_EVENT_NEXT_MEDIA);
	}
	
	public static void close()
	{
		Debug.d(TAG,"close");
		postEvent(MediaPlayerEventBus.MP_EVENT_CLOSE_MEDIA);
	}
    
	/**
	 * Drops the request when width or height is 0 or negative; x and y pass through unchecked, so
	 * x = -10 with w = 320 and h = 240 is still posted.
	 */
	public static void setWindowSize(int x, int y, int w, int h)
	{
		Debug.d(TAG,"setWindowSize");
		if ( null != m_MediaPlayerEventBus && w > 0 && h > 0)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_SET_WINDOW_SIZE);
			Bundle data = new Bundle();
			data.putInt("x",x);
			data.putInt("y", y);
			data.putInt("w", w);
			data.putInt("h", h);
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
	
	/**
	 * setDisplayMode and updateDisplayMode both put the value under "mode" and differ only in the
	 * event id they post.
	 */
	public static void setDisplayMode(int mode)
	{
		Debug.d(TAG,"setDisplayMode");
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_SET_DISPLAY_MODE);
			Bundle data = new Bundle();
			data.putInt("mode", mode);
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
	
	public static void updateDisplayMode(int mode)
	{
		Debug.d(TAG,"updateDisplayMode");
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_UPDATE_DISPLAY_MODE);
			Bundle data = new Bundle();
			data.putInt("mode",mode);			
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
	
	/**
	 * The lock type goes under "lock"; MediaPlayerController passes MediaPlayerService lock-screen
	 * constants here.
	 */
	public static void lockScreen(int lock)
	{
		Debug.d(TAG,"lockScreen");
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_LOCK_SCREEN);
			Bundle data = new Bundle();
			data.putInt("lock",lock);			
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}

	/**
	 * The flag is stored under the key "visiable", and subscribers must read it under that exact
	 * spelling.
	 */
	public static void setVisiable(boolean visiable)
	{
		Debug.d(TAG,"setVisiable");
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_SET_VISIABLE);
			Bundle data = new Bundle();
			data.putBoolean("visiable", visiable);			
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
	
	public static void connectPlayerUI(boolean connected)
	{
		Debug.d(TAG,"setVisiable");
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_PLAYERUI_CONNECTED);
			Bundle data = new Bundle();
			data.putBoolean("connect", connected);			
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
	
	public static void updateChromeCastStatus(boolean enabled)
	{
		Debug.d(TAG,"setVisiable");
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_CHROMECAST_ENABLED);
			Bundle data = new Bundle();
			data.putBoolean("enabled", enabled);			
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
	
	/**
	 * Always attaches a Bundle, so the extras are never null; a null playbundle only leaves out
	 * the "playBundle" key.
	 */
	public static void revertVideoPlayList(Bundle playbundle)
	{
		Debug.d(TAG,"revertVideoPlayList");
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_REVERT_VIDEOLIST);
			Bundle data = new Bundle();
			if ( null != playbundle)
			{
				data.putBundle("playBundle", playbundle);
			}
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
	
	/**
	 * The error code and its extra value go under "what" and "extra".
	 */
	public static void firePlayerError(int nErroCode,int nExtra)
	{
		if ( null != m_MediaPlayerEventBus)
		{
			MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_FIRE_ERROR_EVENT);
			Bundle data = new Bundle();
			data.putInt("what", nErroCode);
			data.putInt("extra", nExtra);
			event.setExtras(data);
			m_MediaPlayerEventBus.m_EventBuss.post(event);
		}
	}
}
