/*
 * Builds one SoundPool from the constructor's stream limit, stream type and quality; getSoundPool
 * returns that same pool on every call.
 */
package com.fenrotix.recorder;

import android.media.SoundPool;

public class SoundAdapter implements android.media.SoundPool.OnLoadCompleteListener {

	private SoundPool _soundPool = null;
	
	public SoundAdapter(int maxStream, int streamType, int srcQuality){
		_soundPool = new SoundPool(maxStream, streamType, srcQuality);
	}
	
	/**
	 * Does nothing with finished loads or their status.
	 */
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		
	}

	public SoundPool getSoundPool(){
		return _soundPool;
	}
}
