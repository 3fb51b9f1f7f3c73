/*
 * Drives an on-screen controller for a VideoView: play/pause, a seek bar, and current and total
 * time. Once playback starts, a handler message with what 1 polls the video each second and
 * resends itself. Pausing or stopping removes that message. A Timer hides the controller layout
 * about three seconds after it is shown, unless the user moved the seek bar within that time.
 * Previous and next buttons are hidden.
 */
package com.fenrotix.ufiselect.popup;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.fenrotix.common.Converter;
import com.fenrotix.ufiselect.R;

import java.util.Timer;
import java.util.TimerTask;

class VideoControllerView implements OnClickListener, OnSeekBarChangeListener, OnPreparedListener
{
	/**
	 * Used both as the hide delay and as the idle time, in milliseconds, that a user seek must
	 * exceed before hiding.
	 */
	private final int DEAFULT_AUTO_DISSMISS_DURATION = 3000;
	
	private SeekBar m_seekBar;
	private TextView m_txtCurPosition, m_txtMediaDuration;
	private ImageButton m_btnPausePlay;
	private Timer m_timer;
	/**
	 * Time of the last user seek-bar change, read by the hide timer's thread.
	 */
	private long m_lTimestamp;
	private LinearLayout m_layout;
	private VideoView m_videoView;
	private RelativeLayout m_seekbarLayout;
	/**
	 * Position chosen by a user drag, or -1 when no drag is pending.
	 */
	private int m_UserTrackingProgress;
	/**
	 * Polling loop that runs on the thread that created this object. Each message updates or hides
	 * the seek area and schedules the next one after 1000 ms.
	 */
	private Handler mVideoProgressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch(msg.what)
			{
	            case 1:
	            	int duration = m_videoView.getDuration();
	            	int progress = m_videoView.getCurrentPosition();
	            	
					// A duration of 0 or less means the length is not known yet, so the seek area
					// is hidden until it is.
					if (duration > 0)
					{
						updateSeekProgress(duration, progress);
					}
					else
					{
						hideSeekProgress();
					}
	            	mVideoProgressHandler.removeMessages(1);	//To reject queued messages
            		mVideoProgressHandler.sendEmptyMessageDelayed(1, 1000);
                 	break;
	            default:
	            	break;
			}
        }
    };
	
	public VideoControllerView(LinearLayout layout, VideoView videoView)
	{
		m_layout = layout;
		m_videoView = videoView;
		m_videoView.setOnPreparedListener(this);
		// Until the first poll, the seek bar uses a placeholder range of 100, and time texts show
		// "00:00".
		m_UserTrackingProgress = -1;
		
		ImageButton btnPrev = (ImageButton)m_layout.findViewById(R.id.prev);
		ImageButton btnNext = (ImageButton)m_layout.findViewById(R.id.next);
		
		btnPrev.setClickable(false);
		btnNext.setClickable(false);
		btnPrev.setVisibility(View.GONE);
		btnNext.setVisibility(View.GONE);
		
		m_btnPausePlay = (ImageButton)m_layout.findViewById(R.id.pause);
		m_btnPausePlay.setOnClickListener(this);
    	
		m_seekbarLayout = (RelativeLayout) m_layout.findViewById(R.id.media_player_seekbar_layout);
		m_seekBar = (SeekBar)m_layout.findViewById(R.id.mediacontroller_progress);
		m_seekBar.setMax(100);
		m_seekBar.setOnSeekBarChangeListener(this);
		
		m_txtCurPosition = (TextView)m_layout.findViewById(R.id.time_current);
		m_txtCurPosition.setText("00:00");
		m_txtMediaDuration = (TextView)m_layout.findViewById(R.id.time);
		m_txtMediaDuration.setText("00:00");
	}
		
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
			case R.id.pause:
				// Pausing stops the polling loop; resuming restarts it one second later.
				if (m_videoView.isPlaying())
				{
					m_videoView.pause();
					updatePausePlayButtonImage(false);
					mVideoProgressHandler.removeMessages(1);
				}
				else
				{
					m_videoView.start();
					updatePausePlayButtonImage(true);

					mVideoProgressHandler.removeMessages(1);	//To reject queued messages
		            mVideoProgressHandler.sendEmptyMessageDelayed(1, 1000);
				}
			break;
		}
		
	}
	
	/**
	 * Only user changes are recorded; the seek itself happens when the touch ends.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		if(true == fromUser)
		{
			m_lTimestamp = System.currentTimeMillis();
			m_UserTrackingProgress = progress;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * The seek bar's max is the duration in ms, so the progress value is passed to seekTo as
	 * milliseconds.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (m_UserTrackingProgress >= 0)
			m_videoView.seekTo(m_UserTrackingProgress);
		m_UserTrackingProgress = -1;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) 
	{
	}
	
	/**
	 * Ignored for a null or empty URL, or while a video is already playing.
	 */
	public void playVideo(String m_currentMediaUrl)
	{
		if (null != m_currentMediaUrl && !m_currentMediaUrl.isEmpty())
		{
			if (false == m_videoView.isPlaying())
			{
				m_videoView.setVideoPath(m_currentMediaUrl);
				
				m_videoView.requestFocus();
				m_videoView.start();
			    updatePausePlayButtonImage(true);
			    
			    // The polling restart is posted to the handler's thread rather than started in
			    // this call.
			    mVideoProgressHandler.post(new Runnable() 
			    {
				    public void run() 
				    {
				    	mVideoProgressHandler.removeMessages(1);	//To reject queued messages
	            		mVideoProgressHandler.sendEmptyMessageDelayed(1, 1000);
				    }
			    });
			}
		}
	}
	
	public void stopVideo()
	{
		// A paused or finished video is stopped too, and its polling loop ends.
		m_videoView.stopPlayback();
	
		updatePausePlayButtonImage(false);
		hideControllView();
		mVideoProgressHandler.removeMessages(1);
	}
	
	/**
	 * Each call restarts the hide timer.
	 */
	public void displayControllView() 
	{
		m_layout.setVisibility(View.VISIBLE);
		hideControllViewDelayed();
	}

	public void hideControllView() 
	{
		if (m_layout.getVisibility() == View.VISIBLE)
		{
			// Posted to the layout because the hide timer calls this from its own thread.
			m_layout.post(new Runnable()
			{
				public void run() 
				{
					m_layout.setVisibility(View.GONE);
				}
			});
		}
	}
	
	/**
	 * Replaces any pending timer with one that fires once after 3000 ms. Example: with a seek at
	 * 2500 ms and the check at 3000 ms, the gap is 500 ms, so the layout stays visible and this
	 * timer does not reschedule itself.
	 */
	public void hideControllViewDelayed()
	{
		synchronized (this) 
		{
			try 
			{
				if (m_timer != null)
				{
					m_timer.cancel();
				}
			}
			catch (Exception e)
			{
				
			}
				
			final Timer timer = new Timer();
			m_timer = timer;
			m_timer.schedule(new TimerTask()
			{
				public void run() 
				{
					long lCurTimestamp = System.currentTimeMillis();
					if (lCurTimestamp - m_lTimestamp >= DEAFULT_AUTO_DISSMISS_DURATION)
						hideControllView();
					
					// Only this task's own timer is let go; a newer one scheduled meanwhile stays.
					timer.cancel();
					synchronized (VideoControllerView.this)
					{
						if (m_timer == timer)
							m_timer = null;
					}
				}
			}, DEAFULT_AUTO_DISSMISS_DURATION);
		}
	}
	
	private void updatePausePlayButtonImage(boolean bIsVideoPlaying)
	{
		if (bIsVideoPlaying)
			m_btnPausePlay.setImageResource(R.drawable.btn_player_pause);
		else
			m_btnPausePlay.setImageResource(R.drawable.btn_player_play);
	}
	
	/**
	 * Times are shown in whole seconds; for example, 65432 ms is passed as 65.
	 */
	private void updateSeekProgress(int nDuration, int nProgress)
	{
		if (nDuration > 0)
		{
			m_seekBar.setMax(nDuration);
			m_seekBar.setProgress(nProgress);
			m_txtCurPosition.setText(Converter.convertDurationtoString(nProgress/1000));
			m_txtMediaDuration.setText(Converter.convertDurationtoString(nDuration/1000));
			m_seekbarLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideSeekProgress()
	{
		m_seekbarLayout.setVisibility(View.GONE);
	}
}
