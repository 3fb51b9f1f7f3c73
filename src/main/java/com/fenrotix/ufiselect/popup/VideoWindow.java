/*
 * Shows a video overlay inside a supplied RelativeLayout and drives playback through a
 * VideoControllerView. show pauses other media through the event bus, makes the layout visible,
 * allows sensor rotation and starts an asynchronous URL query for YouTube-type items. When the
 * query answers, QueryListener picks a quality from the current network state and hands the URL to
 * the controller to play. Tapping the video view reveals the controller, while tapping elsewhere
 * in the layout calls hide, which stops playback and locks portrait. setFullScreen switches window
 * flags and the video view's layout params between full screen and a fixed height.
 */
package com.fenrotix.ufiselect.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.VideoView;

import com.fenrotix.player.VideoURL;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.MailItem;
import com.fenrotix.ufiselect.mediaplayer.IQueryTaskListener;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.mediaplayer.QueryUrlTask;
import com.fenrotix.ufiselect.mediaplayer.VideoInfo;

public class VideoWindow implements View.OnTouchListener, MediaPlayer.OnSeekCompleteListener {
	private RelativeLayout	m_videoLayout ;
	private VideoView		m_videoView ;
	private VideoControllerView m_controller ;
	private Activity m_activity ;
	/**
	 * Cleared to an empty string at the start of each query and set only when a query result
	 * arrives.
	 */
	private String m_videoUrl ;
	
	public VideoWindow(Activity activity, RelativeLayout videoLayout) {
		m_activity = activity ;
		m_videoLayout = videoLayout ;		
		// The layout and the video view share this listener, and onTouch tells them apart by view
		// id.
		m_videoLayout.setOnTouchListener(this) ;
		m_videoView = (VideoView) m_videoLayout.findViewById(R.id.dialog_video_view) ;				
		m_videoView.setOnTouchListener(this) ;
		LinearLayout llController = (LinearLayout) m_videoLayout.findViewById(R.id.media_player_controller) ;
		m_controller = new VideoControllerView(llController, m_videoView) ;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP acts, but true is returned for every event, because a view that does not
		// consume ACTION_DOWN never receives the ACTION_UP that follows.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			switch(v.getId()) {
			case R.id.dialog_video_view:	
				m_controller.displayControllView() ;
				break ;
			default:
				// Any touched view other than the video view, which here is the surrounding
				// layout, closes the overlay.
				hide() ;
				break ;
			}
		}
		return true ;
	}
	
	public void show(MailItem content) {
		MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_PAUSE_MEDIA) ;
		m_videoLayout.setVisibility(View.VISIBLE) ;
		// Playback starts later from QueryListener, so an item that is not a YouTube type makes
		// the overlay visible with nothing played.
		queryVideoFromYoutube(content) ;
		// Rotation stays free while the overlay is visible, and hide sets portrait back.
		m_activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR) ;		
	}
	
	public void hide() {
		m_videoLayout.setVisibility(View.GONE) ;
		m_controller.stopVideo() ;
		m_activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ;
	}
	
	public void setFullScreen(boolean isFull) {
		// The window flags are switched first, and then the video view's existing LayoutParams
		// object is changed in place.
		updateFullScreenStatus(isFull) ;		
		if(isFull)
			showFullScreen();
		else
			showNormalSize();
	}

	private void showFullScreen() {
		LayoutParams layoutParams = (LayoutParams) m_videoView.getLayoutParams();
		layoutParams.height = LayoutParams.MATCH_PARENT ;
		layoutParams.width  = LayoutParams.MATCH_PARENT ;
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	private void showNormalSize() {	
		// The dimension resource is in pixels, and the int cast drops any fractional part.
		int originalHeight = (int) m_activity.getResources().getDimension(R.dimen.dp_pixel_608);
		LayoutParams layoutParams = (LayoutParams) m_videoView.getLayoutParams();
		layoutParams.height = originalHeight ;
		layoutParams.width = LayoutParams.MATCH_PARENT ;
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	private void updateFullScreenStatus(boolean isFull) {
		if (isFull) {
			// Each branch adds one flag and clears the opposite one, so the two flags are never
			// both left set.
			m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// A layout pass is requested on the content root so the new window flags take effect.
		View v = m_activity.findViewById(android.R.id.content);
		if (v != null) {
			v.requestLayout();
		}
	}

		
	private void queryVideoFromYoutube(MailItem content) {
		m_videoUrl = "" ;	
		// m_videoUrl was cleared on the line above, so the isEmpty test always passes and only the
		// item type decides whether a query starts.
		if(content.importType == ListItem.ITEM_TYPE_VIDEO_YOUTUBE && m_videoUrl.isEmpty()) {
			QueryUrlTask queryTask = new QueryUrlTask(m_activity, new QueryListener()) ;
			queryTask.startQuery(content.importUid, VideoInfo.VIDEO_YOUTUBE) ;
		}
	}
	
	/**
	 * Starts at 480. It returns 720 when Wi-Fi is on with a non-zero IP, or when the network type
	 * code is at or above LTE's with data connected. Network type constants are compared
	 * numerically, so for example Wi-Fi with IP 0 and connected UMTS ends in the else-if branch
	 * and yields 480, the same as the default.
	 */
	public int getSuggestVideoQuality() {
		int videoQuality = VideoURL.QUALITY_480 ;
		WifiManager wifiManager = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
		TelephonyManager telephony = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		if((wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0) || //wifi
			(telephony.getNetworkType() >= TelephonyManager.NETWORK_TYPE_LTE  && telephony.getDataState() == TelephonyManager.DATA_CONNECTED)) { //4G LTE
			videoQuality = VideoURL.QUALITY_720 ;
		} 
		else if(telephony.getNetworkType() >= TelephonyManager.NETWORK_TYPE_UMTS  && telephony.getDataState() == TelephonyManager.DATA_CONNECTED) {
			videoQuality = VideoURL.QUALITY_480 ;
		}		
		return videoQuality ;
	}
	
	/**
	 * Called back by QueryUrlTask. Failure and cancellation do nothing, so the overlay stays open
	 * without playback until it is hidden.
	 */
	private class QueryListener implements IQueryTaskListener {
		public QueryListener() {
		}
		@Override
		public void onQueryResponse(final VideoURL pResult) {
			if (pResult != null) {
					// Quality is chosen at response time, so it reflects the network state when
					// the answer arrives, not when show was called.
					m_videoUrl = pResult.getVideoURL(getSuggestVideoQuality()) ;
					m_controller.displayControllView() ;
					m_controller.playVideo(m_videoUrl) ;
			}
		}
		@Override
		public void onQueryFail() {	
		}
		@Override
		public void onQueryCancel() {
		}
	}
}
