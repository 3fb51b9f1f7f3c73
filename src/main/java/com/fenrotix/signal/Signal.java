package com.fenrotix.signal;

/**
 * Holds two separate lists: state listeners, reached by dispatchStateEvent, and plain callbacks,
 * reached by notifyCallback.
 */
public class Signal {
	/**
	 * The signal is an object which can contain listeners
	 * of various kinds. Listeners can be notified by sending
	 * the signal event and the supplied parameter.
	 */
	
	// List of listeners attached to this signal
	private SignalStateEventListenerList _stateEventListenerList = new SignalStateEventListenerList();
	private SignalCallbackFunctionList _callbackFunctionList = new SignalCallbackFunctionList();


	 /**
	 * Add a new state event listener to this object's list of listeners.
	 * This new listener will be notified every time a state event is dispatched.
	 * @param listener
	 */
	public void addStateEventListener(final ISignalStateEventListener listener) {
		
        _stateEventListenerList.add(ISignalStateEventListener.class, listener);
        
	}
	
	public void removeStateEventListener(final ISignalStateEventListener listener) {
		
        _stateEventListenerList.remove(ISignalStateEventListener.class, listener);
        
	}
	
	public void removeAllStateEventListener() {
		
        _stateEventListenerList.removeAll();
        
	}
	
	/**
	 * call listener
	 * @param event
	 * @param object
	 */
	 public void dispatchStateEvent(SignalStateEvent event, Object object) {
		 
		 Object[] listeners = _stateEventListenerList.getListenerList();
		 
		 Object eventObj = event.getSource();
		 
		 // Only the three STATE_ constants reach a listener; any other source string notifies no
		 // one.
		 String eventName = eventObj.toString();
		           
		 // The listener array is read as pairs, with the class at even indexes and the listener
		 // right after it.
		 for (int i = 0; i < listeners.length; i += 2) {
			 
           if (listeners[i] == ISignalStateEventListener.class) {
        	   
               ISignalStateEventListener listener = (ISignalStateEventListener) listeners[i + 1];

               if (listener != null) {
            	   
                   if ( eventName.equals(SignalStateEvent.STATE_START) )
                       listener.onStateEventStart(event, object);
                   else if ( eventName.equals(SignalStateEvent.STATE_COMPLETED) )
                       listener.onStateEventCompleted(event, object);
                   else if ( eventName.equals(SignalStateEvent.STATE_EXCEPTION) )
                       listener.onStateExceptionError(event, object);
                   
               }
           }
		 }
	 }
	 
	 /**
	  * add callback function
	  * @param callback
	  */
	 public void addCallbackFunction(ISignalCallbackFunction callback) {
			
	        // Adding a callback equal to one already present leaves the list unchanged.
	        _callbackFunctionList.add(callback);
	        
	 }
		
	 public void removeCallbackFunction(ISignalCallbackFunction callback) {
			
	        _callbackFunctionList.remove(callback);
	        
	 }
	
	 public void removeAllCallbackFunction() {
			
	        _callbackFunctionList.removeAll();
	        
	 }
	 
	 public void notifyCallback(Object object) {
		 
		 // This is the list's live array, and add or remove swap in a new array, so this loop
		 // keeps the old one.
		 Object[] listeners = _callbackFunctionList.getCallbackList();
		 
		 ISignalCallbackFunction callback;
		 
		 for (int i = 0; i < listeners.length; i++) {
			 
			 callback = (ISignalCallbackFunction) listeners[i];
           
			 // removeAll nulls the old array in place, so an entry can turn null during the loop.
			 if (callback != null)                	   
                 callback.callBackFunction(object);
            
		 }
		 
	 }
	 
}
