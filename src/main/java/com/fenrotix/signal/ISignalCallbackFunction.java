package com.fenrotix.signal;

/**
 * Single-method callback that Signal.notifyCallback invokes with the supplied object.
 */
public interface ISignalCallbackFunction {
	
	/**
	 * call back event
	 * @param object 
	 */
	public void callBackFunction(Object object);
}
