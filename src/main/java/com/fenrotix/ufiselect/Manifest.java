/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.fenrotix.ufiselect;

public final class Manifest {
		
	public static final class permission {
		public static final String C2D_MESSAGE = "com.fenrotix.ufiselect.permission.C2D_MESSAGE";
	}
}
