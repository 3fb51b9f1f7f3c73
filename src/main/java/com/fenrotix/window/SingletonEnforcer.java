/*
 * Empty type that TopWindow's private constructor takes as a parameter.
 */
package com.fenrotix.window;

class SingletonEnforcer {
	
}
