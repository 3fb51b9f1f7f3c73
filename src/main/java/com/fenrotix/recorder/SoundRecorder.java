package com.fenrotix.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Shared recorder that captures 44100 Hz stereo 16-bit PCM from the microphone and plays audio
 * back through a track in the same format.
 */
public class SoundRecorder {
	
	public static final int SOUND_FILE_PCM   = 1;
	public static final int SOUND_FILE_WAV   = 2;
	public static final int SOUND_FILE_ACC   = 3;
	public static final int SOUND_FILE_AMR   = 4;
	public static final int SOUND_FILE_3GP   = 5;
		
	//Instance of SoundRecorder
	private static SoundRecorder m_instance = null;
	
	//for recording
	private final int SOUND_SAMPLE_RATE      = 44100;                 //CD sample rate
	private PlayRecordingThread  m_playRecordingThread = null;        //Play recording thread
	private AudioRecord          m_audioRecord = null;                //Audio recorder
	private AudioTrack           m_audioTrack = null;                 //Audio Play
	private int                  m_bufferSizeInBytes = 0;             //buffer size
	private volatile boolean     m_isRecord = false;                  //recording mode
		
	public SoundRecorder(SingletonEnforcer enforcer){
		/*
		 * Only instantiated from class SoundRecorder (Singleton)
		 */
		
		m_bufferSizeInBytes = AudioRecord.getMinBufferSize(SOUND_SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		
		// Each read asks for exactly m_bufferSizeInBytes, the minimum buffer size reported for
		// this format.
		m_audioRecord = new AudioRecord(AudioSource.MIC,
			SOUND_SAMPLE_RATE,			                  //CD 44100 sample rate
			AudioFormat.CHANNEL_IN_STEREO,         //two channel
			AudioFormat.ENCODING_PCM_16BIT,        //16bits	
			m_bufferSizeInBytes);
		
		int playBufSize = AudioTrack.getMinBufferSize(SOUND_SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		
		m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				SOUND_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
		
		// start() builds a fresh Thread each time, as a Java Thread can be started only once.
		m_playRecordingThread = new PlayRecordingThread();
	}
	
	/**
	 * Built lazily on first call; onDestroy clears it so the next call builds a fresh recorder and
	 * track.
	 */
	public static SoundRecorder getInstance(){		
		if(m_instance == null){
			m_instance = new SoundRecorder(new SingletonEnforcer());
		}
		
		return m_instance;
	}
	
	public void onDestroy(){
		stopRecord();
		// Frees the native recorder and track; the next getInstance builds new ones.
		m_audioRecord.release();
		m_audioTrack.release();
		m_instance = null;
	}
	
	/**
	 * recording mode
	 * @return recording or not
	 */
	public boolean getIsRecording(){
		return m_isRecord;
	}
	
	/**
	 * set play volume
	 * @param vol volume value
	 */
	public void setPlayVolume(float vol)
	{
		m_audioTrack.setStereoVolume(vol, vol);
	}
	
	/**
	 * get PCM buffer
	 * @return PCM buffer
	 */
	public byte[] getRecordBuffer(){
		// One call reads one chunk of at most m_bufferSizeInBytes and returns it trimmed to the
		// bytes actually read.
		byte[] buffer = new byte[m_bufferSizeInBytes]; 
		int bufferReadResult = m_audioRecord.read(buffer, 0, m_bufferSizeInBytes);
		// A failed read gives a negative error code, and an empty chunk here.
		if (bufferReadResult < 0)
			bufferReadResult = 0;
		byte[] tmpBuf = new byte[bufferReadResult];
		System.arraycopy(buffer,0,tmpBuf,0,bufferReadResult);
		
		return tmpBuf;
	}
	
	/**
	 * get PCM deflater buffer
	 * @return deflater buffer
	 */
	public byte[] getRecordDeflaterBuffer(){
		// Each call compresses a fresh chunk into its own complete zlib stream, which
		// getRecordInflaterBuffer reverses.
		byte output[] = getRecordBuffer();
		Deflater def = new Deflater();   
        def.setLevel(Deflater.BEST_COMPRESSION);  
        
        def.setInput(output);
        // finish() must come before the loop, or deflate never flushes all output and finished()
        // never turns true.
        def.finish( );  
        ByteArrayOutputStream bos = new ByteArrayOutputStream(output.length);  
        byte buf[] = new byte[1024];  
        
        while (!def.finished()){  
            int count = def.deflate(buf);  
            bos.write(buf, 0, count);  
        }  
        
        try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Frees the native zlib memory held by the Deflater.
        def.end();
        
        return bos.toByteArray();
	}
	
	/**
	 * get PCM inflater buffer
	 * @param data deflater buffer
	 * @return inflater buffer
	 */
	public byte[] getRecordInflaterBuffer(byte[] data){
		
		// Expects one complete zlib stream, as produced by getRecordDeflaterBuffer.
		Inflater inf = new Inflater();
		inf.setInput(data);  
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);  
        byte buf[]=new byte[1024];  
        
        while(!inf.finished()){  
            try {
				int count = inf.inflate(buf);  
				 bos.write(buf, 0, count);  
				 // Data cut short: the inflater waits for input that never comes.
				 if (count == 0 && (inf.needsInput() || inf.needsDictionary()))
					 break;
			} catch (DataFormatException e) {
				e.printStackTrace();
				break;
			}          	
        }  
       
        try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        // Frees the native zlib memory held by the Inflater.
        inf.end();
        
        return bos.toByteArray();
	}
	
	/**
	 * stop recording thread
	 */
	public void stopRecord()
	{
		//recording mode: off
		m_isRecord = false;                               
		// The flag is cleared first so the play-through loop exits after its current read.
		m_audioRecord.stop();
		m_playRecordingThread.stop();		
	}
	
	/**
	 * start recording with no voice play
	 */

	public void startRecord()
	{
		// Guard so a running recording is not started again.
		if(!m_isRecord)
		{			
			recordToBuffer(false);    //recording without voice play
		}		
	}
	
	/**
	 * start recording with voice play
	 */
	public void startRecordAndPlay()
	{
		if(!m_isRecord)
		{			
			recordToBuffer(true);         //recording with voice play
		}		
	}
	
	/**
	 * play recording from buffer
	 */
	public void playRecordFromBuffer(byte[] buffer){
		
		// Empty buffers are skipped, and playback starts only on the first non-empty write.
		if(buffer.length > 0)
		{
			if(m_audioTrack.getPlayState()!= AudioTrack.PLAYSTATE_PLAYING){
				m_audioTrack.play();
			}
			m_audioTrack.write(buffer, 0, buffer.length);
		}
	}
	
	/**
	 * recording mode 
	 * recording and play
	 */
	class PlayRecordingThread implements Runnable
	{
		private Thread thread = new Thread(this);
		
		public PlayRecordingThread(){
			
		}
		
		public void start(){
			thread = new Thread(this);
			thread.start();
		}
		
		public void stop(){
			Thread running = thread;
			if(running != null) {
				running.interrupt();
				// Waits for the loop to end, so a new start or a release never meets it running.
				try {
					running.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void run()
		{
			 byte[] buffer = new byte[m_bufferSizeInBytes];               
			 // Playback starts before the loop so each written chunk is heard at once.
			 m_audioTrack.play();                                         //recording and play at the same time
			 
			 //save record format: PCM
			 while (m_isRecord)
			 {
				int bufferReadResult = m_audioRecord.read(buffer, 0, m_bufferSizeInBytes);	
				// A failed read (a negative error code) ends the play-through.
				if (bufferReadResult < 0)
					break;
				byte[] tmpBuf = new byte[bufferReadResult];
				System.arraycopy(buffer,0,tmpBuf,0,bufferReadResult);
				// In stream mode the write blocks until the track accepts the data, which paces
				// the loop.
				m_audioTrack.write(tmpBuf, 0, tmpBuf.length);
			 }
			 m_audioTrack.stop();
			 
			 // Once cleared, stop() no longer interrupts.
			 thread = null;
		}		
	}
	
	
	/**
	 * recording and send to buffer
	 * @param playNow play while recording
	 */
	private void recordToBuffer(boolean playNow)
	{		
		// The flag must be true before the thread starts, or its loop would end at once.
		m_audioRecord.startRecording();
		m_isRecord = true;
		
		if(playNow)
		{
			m_playRecordingThread.start();
		}
	}
	
}
