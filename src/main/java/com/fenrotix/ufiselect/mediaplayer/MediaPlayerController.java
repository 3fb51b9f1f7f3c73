/*
 * Binds the player control strip in a given root view to a StreamPlayer and the static
 * MediaPlayerEventBus. Previous, play/pause, next, zoom and seek input is turned into bus
 * requests, while the Chromecast button calls the player directly to connect or disconnect a
 * remote device. Other code pushes state back in through updateSeekProgress,
 * updatePausePlayButton, updateZoomButton and the show/hide methods, so the view reflects only
 * what it was last told. When a listener is given, it hears the play state each time the
 * pause/play icon is refreshed with its notify flag set.
 */
package com.fenrotix.ufiselect.mediaplayer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrotix.common.Converter;
import com.fenrotix.ufiselect.R;

public class MediaPlayerController implements View.OnClickListener
{
	/**
	 * The whole control strip; its visibility is what setVisibility changes and isVisible reports.
	 */
	private View m_Root;
	private RelativeLayout m_seekbarLayout;
	private ImageButton m_btnPausePlay;
	private ImageButton m_btnZoom;
	private ImageButton m_btnChromecast;
	private TextView m_txtCurPosition;
	private TextView m_txtMediaDuration;
	private SeekBar m_SeekBar;
	private StreamPlayer m_Player;
	/**
	 * Mirrors the zoom icon last set by updateZoomButton and decides which lock-screen type the
	 * zoom click asks for.
	 */
	private boolean m_iszoomin = false;
	/**
	 * Wall-clock time in ms from the last updateMediaControlStartDisplayTimestamp call, which each
	 * user drag of the seek bar makes; zero before the first call.
	 */
	private long m_lTimestamp;
	/**
	 * May be null; every use checks for that first.
	 */
	private MediaPlayerControllerListener m_NotificationBarListener;
	

	interface MediaPlayerControllerListener
	{
		public void updateNotificationBar(boolean isplay);
	}
	
	public MediaPlayerController(StreamPlayer player, View root,MediaPlayerControllerListener NotificationBarListener)
	{
		m_NotificationBarListener = NotificationBarListener;
		m_Player = player;
		m_Root = root;
		
		m_seekbarLayout = (RelativeLayout)root.findViewById(R.id.media_player_seekbar_layout);
		
		// init seek bar text 
		m_txtCurPosition = (TextView) root.findViewById(R.id.time_current);
		// Placeholder text until updateSeekProgress supplies real times.
		m_txtCurPosition.setText("00:00");
		m_txtMediaDuration = (TextView) root.findViewById(R.id.time);
		m_txtMediaDuration.setText("00:00");
				
		// init seek bar
		m_SeekBar = (SeekBar)root.findViewById(R.id.mediacontroller_progress);
		SeekBar.OnSeekBarChangeListener onseekbarchangelistener = new SeekBar.OnSeekBarChangeListener()
		{
			// Holds the last position the user dragged to, in milliseconds like the rest of the
			// seek bar. It is -1 until a drag and once that position has been sent.
			private int m_UserTrackingProgress = -1;
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
              // setProgress from updateSeekProgress also fires this callback with fromUser false;
              // ignoring those keeps playback updates from turning into seeks.
              if ( true == fromUser)
              {
        	     MediaPlayerController.this.updateMediaControlStartDisplayTimestamp();
        	     m_UserTrackingProgress = progress;
              }
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Only the last dragged position is sent, once per drag; a touch that never moves
				// the thumb leaves -1 and sends nothing.
				if ( m_UserTrackingProgress >= 0)
				{
					MediaPlayerEventBus.seek(m_UserTrackingProgress);
				}
				m_UserTrackingProgress = -1;
			}		
		};
		m_SeekBar.setOnSeekBarChangeListener(onseekbarchangelistener);
		
		// init button prev
		ImageButton imgbtn = (ImageButton)root.findViewById(R.id.prev);
		imgbtn.setOnClickListener(this);
		
		// init button play/pause 
		m_btnPausePlay = (ImageButton)root.findViewById(R.id.pause);
		m_btnPausePlay.setOnClickListener(this);
		// false keeps the listener from being notified while the view is still being set up.
		updatePausePlayButton(false);
		
		// init button next
		imgbtn = (ImageButton)root.findViewById(R.id.next);
		imgbtn.setOnClickListener(this);
		
		// init button zoom
		m_btnZoom = (ImageButton)root.findViewById(R.id.zoom);
		m_btnZoom.setOnClickListener(this);
		
		// init button chromecast
		m_btnChromecast = (ImageButton)root.findViewById(R.id.chromecast);
		m_btnChromecast.setOnClickListener(this);
	}
	
	/**
	 * Any value but GONE, so VISIBLE or INVISIBLE, refreshes the icon and also notifies the
	 * listener; GONE refreshes the icon without notifying.
	 */
	public void setVisibility(int visible)
	{
		m_Root.setVisibility(visible);
		
		if ( View.GONE == visible)
		{
			updatePausePlayButton(false);
		}
		else
		{
			updatePausePlayButton(true);
		}
	}
	
	/**
	 * Picks the icon from the player's live state, so the pause image shows while playing and the
	 * play image otherwise; the listener gets the same state only when showNotificationBar is
	 * true.
	 */
	public void updatePausePlayButton(boolean showNotificationBar)
	{
    	if ( true == m_Player.isPlaying() )
		{
			m_btnPausePlay.setImageResource(R.drawable.btn_player_pause);
			
			if ( null != m_NotificationBarListener && showNotificationBar)
			{
			m_NotificationBarListener.updateNotificationBar(true); 
			} 
		}
		else
		{
			m_btnPausePlay.setImageResource(R.drawable.btn_player_play);
			
			if ( null != m_NotificationBarListener && showNotificationBar)
			{
			m_NotificationBarListener.updateNotificationBar(false);
			}
		}
	}
	
	/**
	 * Only records the state and swaps the icon; the next zoom click reads m_iszoomin to choose
	 * which lock request to post.
	 */
	public void updateZoomButton(boolean zoomin)
	{
		m_iszoomin = zoomin;
		if ( true == zoomin)
		{
			m_btnZoom.setImageResource(R.drawable.btn_player_zoomout);
		}
		else
		{
			m_btnZoom.setImageResource(R.drawable.btn_player_zoomin);
		}
	}
	
	public void disableZoomButton()
	{
		m_btnZoom.setVisibility(View.GONE);
	}
	
	public void enableZoomButton()
	{
		m_btnZoom.setVisibility(View.VISIBLE);
	}
	
	public boolean isVisible()
	{
		return (View.VISIBLE == m_Root.getVisibility());
	}
		
	/**
	 * Both values are in ms. With duration 125000 and progress 61000, the bar is set to 61000 of
	 * 125000 and the converter receives 61 and 125 whole seconds. A duration of 0 or less, or
	 * progress at or past the end, hides the seek layout instead and leaves the old values in
	 * place.
	 */
	public void updateSeekProgress(int nDuration,int nProgress)
	{		
		if (nDuration > 0 && nProgress < nDuration)
		{
			m_SeekBar.setMax(nDuration);
			m_SeekBar.setProgress(nProgress);
			m_txtCurPosition.setText(Converter.convertDurationtoString(nProgress / 1000));
			m_txtMediaDuration.setText(Converter.convertDurationtoString(nDuration / 1000));
			m_seekbarLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			m_seekbarLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears the bar and both texts but leaves the layout's visibility unchanged.
	 */
	public void resetSeekProgress()
	{
		m_SeekBar.setMax(0);
    	m_SeekBar.setProgress(0);
    	m_txtCurPosition.setText(Converter.convertDurationtoString(0));
    	m_txtMediaDuration.setText(Converter.convertDurationtoString(0));
	}
	
	public void showSeekProgress()
	{
		m_seekbarLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideSeekProgress()
	{
		m_seekbarLayout.setVisibility(View.GONE);
	}
	
	public long getMediaControlStartDisplayTimestamp()
	{
		return m_lTimestamp;
	}
	
	public void updateMediaControlStartDisplayTimestamp()
	{
		m_lTimestamp = System.currentTimeMillis();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		// When zoomed in the click asks for no lock, otherwise for a full lock; the icon is not
		// changed here, only through updateZoomButton.
		case R.id.zoom:
			if ( m_iszoomin)
			{
				MediaPlayerEventBus.lockScreen(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_NONE);
			}
			else
			{
				MediaPlayerEventBus.lockScreen(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_FULL);
			}
		    break;
		// Toggles the cast connection based on the player's current remote state.
		case R.id.chromecast:
				if ( m_Player.isRemote())
				{
					m_Player.disconnectRemoteDevice();
				}
				else
				{
					m_Player.connectRemoteDevice();
				}
				break;
		case R.id.prev:
			    MediaPlayerEventBus.previos();
				break;
		case R.id.pause:
			    MediaPlayerEventBus.pausePlay();
				break;
		case R.id.next:
			    MediaPlayerEventBus.next();
				break;
		default:
			break;
		}
	}
	
	/**
	 * INVISIBLE keeps the button's layout space, unlike disableZoomButton, which uses GONE.
	 */
	public void hideChromeCastIcon()
	{
		m_btnChromecast.setVisibility(View.INVISIBLE);		
	}
	
	public void showChromeCastIcon()
	{
		m_btnChromecast.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The zoom button is hidden while casting; hideChromeCastUi makes it visible again even after
	 * disableZoomButton.
	 */
	public void showChromeCastUi()
	{
		m_btnChromecast.setImageResource(R.drawable.crombecast_player_icon);
		m_btnZoom.setVisibility(View.INVISIBLE);
	}	
	
	public void hideChromeCastUi()
	{
		m_btnChromecast.setImageResource(R.drawable.btn_player_chromecast);
		m_btnZoom.setVisibility(View.VISIBLE);
	}
}
