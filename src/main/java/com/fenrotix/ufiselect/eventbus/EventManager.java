/*
 * Shares one lazily created greenrobot EventBus through static methods, so any component can
 * subscribe to and post MessageEvent objects that carry an int id and a Bundle. The shared bus
 * exists only after the first register call. Until then every post method drops its event without
 * error. The typed post helpers place their payload under fixed Bundle keys, and subscribers read
 * those keys back.
 */
package com.fenrotix.ufiselect.eventbus;

import android.os.Bundle;

import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.VideoDetail;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class EventManager
{
	////////////////////////////////////////////////////////////////////// static method
	private static EventManager m_MessageEventBus = null;

	/**
	 * The first registration creates the shared instance, and posting works only from that point
	 * on. Later calls reuse the same bus.
	 */
	public static void register(Object subscriber)
	{
		if ( m_MessageEventBus == null )
			m_MessageEventBus = new EventManager();
		
		m_MessageEventBus.m_EventBuss.register(subscriber);
	}	

	/**
	 * Does nothing if no subscriber has ever registered, because no bus exists yet.
	 */
	public static void unregister(Object subscriber)
	{
		if( m_MessageEventBus != null )
			m_MessageEventBus.m_EventBuss.unregister(subscriber);
	}
	
	/**
	 * Passes straight through to the library's static method, so the setting applies to every
	 * EventBus in the process, not only the shared one.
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
	 * Sends a payload-free event: the MessageEvent constructor gives it an empty Bundle.
	 */
	public static void postMsgEvent(int nMSgId)
	{
		if( m_MessageEventBus != null )
			m_MessageEventBus.m_EventBuss.post(new MessageEvent(nMSgId));
	}
	
	/**
	 * Unlike the int overload, this also ignores a null event.
	 */
	public static void postMsgEvent(MessageEvent event)
	{
		if( m_MessageEventBus != null && event != null )
			m_MessageEventBus.m_EventBuss.post(event);
	}
	

	/**
	 * Stores the index under "index" and the list under "vListItem". It stores params under
	 * "playBundle" only when params is non-null. setData replaces the event's own empty Bundle.
	 */
	public static void postStartPlaybackEvent(int playIndex, ArrayList<ListItem> vPlaybackListItem, Bundle params)
	{
		if( m_MessageEventBus != null )
		{
			MessageEvent event = new MessageEvent(MessageEvent.MSG_ID_START_PLAY_VIDEO);
			
			Bundle data = new Bundle();
			data.putInt("index", playIndex);
			data.putParcelableArrayList("vListItem", vPlaybackListItem);
			if( params != null )
				data.putBundle("playBundle", params);
			event.setData(data);
			
			m_MessageEventBus.m_EventBuss.post(event);
		}
	}
	
	/**
	 * Stores the item under "VideoDetail" in a fresh Bundle that replaces the event's default one.
	 */
	public static void postUpdateVideoDetailEvent(VideoDetail item)
	{
		if( m_MessageEventBus != null )
		{
			MessageEvent event = new MessageEvent(MessageEvent.MSG_ID_UPDATE_VIDEO_INFO);
			
			Bundle data = new Bundle();
			data.putParcelable("VideoDetail", item);
			event.setData(data);
			
			m_MessageEventBus.m_EventBuss.post(event);
		}
	}
	
	/**
	 * Unlike the other helpers, this writes into the event's own Bundle through the put*Extra
	 * methods and does not replace it.
	 */
	public static void postUpdateVideoPlaybackCompleteInfoEvent(String vid, int point, int duration)
	{
		if( m_MessageEventBus != null )
		{
			MessageEvent event = new MessageEvent(MessageEvent.MSG_ID_UPDATE_VIDEO_POINT_INFO);
			
			event.putStringExtra("vid", vid);
			event.putIntExtra("point", point);
			event.putIntExtra("duration", duration);
			
			m_MessageEventBus.m_EventBuss.post(event);
		}
	}	
	

	////////////////////////////////////////////////////////////////////// member variable
	private EventBus m_EventBuss;
	
	////////////////////////////////////////////////////////////////////// Constructor
	private EventManager()
	{
		if ( m_EventBuss == null )
			m_EventBuss = new EventBus();
	}
}
