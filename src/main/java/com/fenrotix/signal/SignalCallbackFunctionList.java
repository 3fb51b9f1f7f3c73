package com.fenrotix.signal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * add and remove build a new array instead of changing the old one, so an array from
 * getCallbackList is unaffected by them.
 */
public class SignalCallbackFunctionList implements Parcelable {

	/*
	 * An array of the callback functions
	 */
	private Object[] callBackList;

	public SignalCallbackFunctionList(Parcel source) {
		
		// Elements must be of types that Parcel.writeValue supports, or writing this list fails.
		callBackList = source.readArray(SignalCallbackFunctionList.class.getClassLoader());
		
	}
	
	public SignalCallbackFunctionList() {
		
		callBackList = new Object[0];
		
	}
	
	@Override
	public int describeContents() {
		
		return 0;
		
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Writes a copy of the array.
		dest.writeArray(callBackList.clone());
		
	}

	/*
	 * The following are some helper functions to facilitate
	 * manipulation of the CallbackFunctionList
	 */

	/**
	 * Add a callback function to this CallbackFunctionList
	 * Calling this function if there is already a function
	 * in the table does not change the table.
	 * 
	 * A null input leaves the list unchanged.
	 * @param <T> 
	 * @param function callback function
	 */
	public synchronized <T> void add(T function) {
		
		if (function == null)
			return;

		for (int i = 0; i < callBackList.length; i++) {
			// Duplicates are judged by equals; add(a) twice leaves one entry.
			if (function.equals(callBackList[i])) {
				// If the function is already there we simply
				// return without doing anything
				return;
			}

		}
		Object[] oldList = callBackList;
		// Grows by exactly one; every add copies the whole array.
		callBackList = new Object[oldList.length + 1];
		System.arraycopy(oldList, 0, callBackList, 0, oldList.length);
		callBackList[oldList.length] = function;

	}

	/**
	 * Remove a callback function from the CallbackFunctionList
	 * If the function is not in the list nothing happens
	 * 
	 * A null input will result in the list remaining unchanged
	 * @param <T> callback function type
	 * @param function the callback function to remove
	 */

	public synchronized <T> void remove(T function) {
		
		if (function == null)
			return;

		boolean delete = false;
		int index = -1;
		// Searches from the end and removes only the first match found.
		for (int i = callBackList.length - 1; i >= 0; i--) {
			if (function.equals(callBackList[i])) {
				delete = true;
				index = i;
				break;
			}

		}
		if (delete && index >= 0) {
			Object[] oldList = callBackList;
			callBackList = new Object[oldList.length - 1];
			// For example, with length 4 and index 1, entry 0 is copied, then entries 2 and 3 move
			// to positions 1 and 2, giving length 3.
			System.arraycopy(oldList, 0, callBackList, 0, index);
			System.arraycopy(oldList, index + 1, callBackList, index,
					oldList.length - index - 1);
		}

	}

	/**
	 * Remove all callback function from the CallbackFunctionList
	 */
	public synchronized void removeAll() {
		
		for (int i = 0; i < callBackList.length; i++) {
			
			// Also nulls the entries of the old array, which callers may still be iterating.
			callBackList[i] = null;
			
		}
		
		callBackList = new Object[0];
	}

	public String toString() {
		
		String str = new String("CallbackFunctionList: ");
		str += getFunctionCount() + " functions:";
		for (int i = 0; i < callBackList.length; i++) {
			// Entries are never null here because add rejects null.
			str += " type " + callBackList[i].getClass().getName()
					+ " function " + callBackList[i].toString();
		}
		return str;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public Object[] getCallbackList() {
		
		return callBackList;
		
	}

	public int getFunctionCount() {
		
		return callBackList.length;
		
	}
	
	public static final Parcelable.Creator<SignalCallbackFunctionList> CREATOR = new Parcelable.Creator<SignalCallbackFunctionList>() {
		
        @Override
        public SignalCallbackFunctionList createFromParcel(Parcel in) {
        	
        	return new SignalCallbackFunctionList(in);
            
        }
 
        @Override
        public SignalCallbackFunctionList[] newArray(int size) {
        	
            return new SignalCallbackFunctionList[size];
            
        }
        
    };

}
