/*
 * Keeps typed listeners in a copy-on-write array. add and remove run under the object's lock and
 * swap in a fresh array, while getListenerList hands out the current array so callers can step
 * through it in pairs without locking.
 */
package com.fenrotix.signal;

import java.util.EventListener;

/**
 * Holds (listener class, listener) pairs in one array: the class at even indexes and the listener
 * right after it. add and remove build a new array instead of changing the old one, so an array
 * from getListenerList is unaffected by them.
 */
public class SignalStateEventListenerList {

	/*
	 * An array of listener class and listener pairs
	 */
	private Object[] listenerList;

	public SignalStateEventListenerList() {
		
		// Starts empty rather than null, so loops and copies need no null check.
		listenerList = new Object[0];
		
	}

	/**
	 * Add a listener of the given class to this list.
	 * Adding a pair that is already in the list does not change the list.
	 * 
	 * A null listener leaves the list unchanged.
	 * @param t the listener class
	 * @param listener the listener to add
	 */
	public synchronized <T extends EventListener> void add(Class<T> t, T listener) {
		
		if (listener == null)
			return;

		// The class is matched by identity and the listener by equals, so one listener registered
		// under two classes makes two pairs.
		for (int i = 0; i < listenerList.length; i += 2) {
			if (listenerList[i] == t && listener.equals(listenerList[i + 1])) {
				return;
			}
		}
		Object[] oldList = listenerList;
		listenerList = new Object[oldList.length + 2];
		System.arraycopy(oldList, 0, listenerList, 0, oldList.length);
		// Example: two pairs (length 4) become length 6, with the new class at index 4 and its
		// listener at index 5.
		listenerList[oldList.length] = t;
		listenerList[oldList.length + 1] = listener;

	}

	/**
	 * Remove a listener of the given class from this list.
	 * If the pair is not in the list nothing happens.
	 * 
	 * A null listener leaves the list unchanged.
	 * @param t the listener class
	 * @param listener the listener to remove
	 */
	public synchronized <T extends EventListener> void remove(Class<T> t, T listener) {
		
		if (listener == null)
			return;

		int index = -1;
		// Searches from the end and removes only the first match found.
		for (int i = listenerList.length - 2; i >= 0; i -= 2) {
			if (listenerList[i] == t && listener.equals(listenerList[i + 1])) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			Object[] oldList = listenerList;
			listenerList = new Object[oldList.length - 2];
			// Example: removing the pair at index 2 from an array of length 6 copies indexes 0–1,
			// then copies 4–5 into 2–3, giving length 4.
			System.arraycopy(oldList, 0, listenerList, 0, index);
			System.arraycopy(oldList, index + 2, listenerList, index,
					oldList.length - index - 2);
		}

	}

	/**
	 * Remove all listeners from this list
	 */
	public synchronized void removeAll() {
		
		for (int i = 0; i < listenerList.length; i++) {
			
			// Also nulls the entries of the old array, which callers may still be iterating.
			listenerList[i] = null;
			
		}
		
		// A fresh empty array, so later adds never write into the nulled one.
		listenerList = new Object[0];
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public Object[] getListenerList() {
		
		return listenerList;
		
	}
}
