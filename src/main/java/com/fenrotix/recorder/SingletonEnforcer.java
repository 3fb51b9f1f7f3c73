package com.fenrotix.recorder;

/**
 * Token type for the SoundRecorder constructor; package-private, so only this package can create
 * one.
 */
class SingletonEnforcer{

	/*
	 * Package access level: can only be instantiated
	 * from a class in the same package
	 */

}
