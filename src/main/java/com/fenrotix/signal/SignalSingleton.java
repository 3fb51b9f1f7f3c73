package com.fenrotix.signal;

/**
 * Process-wide Signal; only this class can create the private Singleton token.
 */
public class SignalSingleton extends Signal{

	private static SignalSingleton _signalSingleton = null;

	/**
	 * get instance
	 * @return instance
	 */
	public static SignalSingleton getInstance()
	{
		if (_signalSingleton == null)
		{
			// only getInstance can create the private Singleton token
			_signalSingleton = new SignalSingleton(new Singleton());
		}
		
		return _signalSingleton;
	}
	
	
	public SignalSingleton(Singleton mSingleton)
	{
		
	}
	
	public void onDestroy()
	{
		// Both lists are cleared, so code still holding the old instance notifies nobody.
		removeAllStateEventListener();
		removeAllCallbackFunction();
		
		// The next getInstance call creates a new signal with empty lists.
		_signalSingleton = null;
		
	}
	
	/*
	 * private use
	 */
	private static class Singleton{

	}
}
