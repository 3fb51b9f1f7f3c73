package com.fenrotix.signal;

import java.util.EventListener;

/**
 * Signal.dispatchStateEvent calls just one of these, chosen by matching the event source's
 * toString() against a SignalStateEvent constant.
 */
public interface ISignalStateEventListener extends EventListener {

	/**
	 * called when the state starts
	 * @param event
	 * @param object
	 */
	public void onStateEventStart(SignalStateEvent event, Object object);
	
	/**
	 * called when the state is completed
	 * @param event
	 * @param object
	 */
	public void onStateEventCompleted(SignalStateEvent event, Object object);
		
	/**
	 * the event state exception error
	 * @param event
	 * @param object
	 */
	public void onStateExceptionError(SignalStateEvent event, Object object);

	
}
