package com.fenrotix.signal;

import java.util.EventObject;

/**
 * The source object doubles as the event type; its toString() is compared to the constants below.
 */
public class SignalStateEvent extends EventObject{
	
	/**
	 * To identify a specific state event
	 * use the static constants defined below
	 */
	public static final String STATE_START = "SignalStateStart";
	public static final String STATE_COMPLETED= "SignalStateCompleted";
	public static final String STATE_EXCEPTION= "SignalStateException";
	
	private static final long serialVersionUID = -3805210790127203695L;
	
	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public SignalStateEvent(Object source) {
		super(source);
	}
	

}
