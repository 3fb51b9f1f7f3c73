/*
 * Drives the in-activity video player along one of two paths, chosen by
 * SmartDeviceEx.getBackgroundPlayStatus(): a media-player service reached through
 * MediaPlayerEventBus, or an embedded YouTubePlayerView. In the service path, display-mode changes
 * are requested on the bus, and the resulting MP_EVENT_UPDATE_DISPLAY_MODE events arrive in
 * onEventMainThread. That method then sets view visibility, orientation and the window's
 * fullscreen flags. In the YouTube path, play() stores the list and index, and playback starts
 * once initialization hands over the player; end, pause and seek callbacks record watch history
 * and pick the next item. close() undoes the bus registration made by the constructor.
 */
package com.fenrotix.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.ActivityCommon;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.SettingActivity;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.VideoDetail;
import com.fenrotix.ufiselect.api.response.BaseResponse;
import com.fenrotix.ufiselect.api.response.VideoDetailResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus.MediaPlayerEvent;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UfiPlayer {
	private final static String TAG = "UfiPlayer";

	private Activity m_activity = null;
	private Point m_originscreen;
	/**
	 * Static, so one detail is shared by every instance. It is filled from get_video_detail
	 * responses and cleared whenever the player is hidden.
	 */
	private static VideoDetail m_VideoDetail;
	private View m_vVideoInfo;
	private View mMediaPlayerView;

	// Display modes: 0 = hidden, 1 = normal, 2 = fullscreen, 3 = small
	private int mCurrentDisplayMode = MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL;
	/**
	 * Holds the mode in force before the latest change; cancelFullscreen uses it to choose between
	 * normal and mini.
	 */
	private int mLastDisplayMode = mCurrentDisplayMode;
	/**
	 * While true, updateNormalPlayer leaves the orientation locked instead of switching it to
	 * sensor.
	 */
	private boolean mIsChromeCastEnable = false;

	// Youtube
	private YouTubePlayerView mYouTubePlayerView = null;
	/**
	 * Stays null until onInitializationSuccess, and it is never set in the service path.
	 */
	private YouTubePlayer mYouTubePlayer = null;
	/**
	 * The caller's list object itself is kept, and watch-history updates write their position and
	 * time into its items.
	 */
	private ArrayList<ListItem> mPlaybackList = null;
	/**
	 * Stays -1 until play() stores an index it has checked against the list bounds.
	 */
	private int mCurrentPlayIndex = -1;

	/**
	 * The activity's layout must hold all three views, since setVisibility is called on each
	 * lookup result without a null check.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public UfiPlayer(Activity activity) {
		m_activity = activity;

		// Youtube
		mYouTubePlayerView = (YouTubePlayerView) m_activity.findViewById(R.id.youtube_view);
		mMediaPlayerView = m_activity.findViewById(R.id.media_player_view);
		m_vVideoInfo = m_activity.findViewById(R.id.video_info_layout);

		// All three views start hidden and are shown only by play() or a display-mode update.
		mYouTubePlayerView.setVisibility(View.GONE);
		mMediaPlayerView.setVisibility(View.GONE);
		m_vVideoInfo.setVisibility(View.GONE);


		m_originscreen = new Point();
		m_activity.getWindowManager().getDefaultDisplay().getSize(m_originscreen);

		if(SmartDeviceEx.getBackgroundPlayStatus()) {
			// Registration comes before connecting the UI, so events the service sends on connect
			// can reach onEventMainThread.
			MediaPlayerEventBus.register(this);
			MediaPlayerEventBus.connectPlayerUI(true);

			MediaPlayerEventBus.lockScreen(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_NONE);

			// The service lays its normal window over this view.
			mMediaPlayerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					// Reports the view's screen position and its size, e.g. right 1080, left 0,
					// bottom 608, top 0 gives a 1080 by 608 window.
					MediaPlayerEventBus.setWindowSize(location[0], location[1], right - left, bottom - top);
				}
			});

		} else {
			// Only the YouTube path initializes the view. mYouTubePlayer stays null until
			// onInitializationSuccess, and until then startPlayVideo does nothing; the success
			// then starts the video that play() asked for.
			mYouTubePlayerView.initialize(m_activity.getString(R.string.youtube_key), mOnInitializedListener);
		}

	}
	/**
	 * Does nothing in the YouTube path, where the constructor registered nothing.
	 */
	public void close() {
		if(SmartDeviceEx.getBackgroundPlayStatus()) {
			MediaPlayerEventBus.connectPlayerUI(false);
			MediaPlayerEventBus.unregister(this);
		}
	}


	/**
	 * Only the service path acts. A visible player forwards the lock type, while a hidden one just
	 * reapplies the hidden state (views gone, portrait).
	 */
	public void lockPlayer(int lockstatus) {
		if(SmartDeviceEx.getBackgroundPlayStatus()) {
			if(mCurrentDisplayMode!=MediaPlayerService.PLAYER_DISPLAY_MODE_HIDE ) {
				MediaPlayerEventBus.lockScreen(lockstatus);
			} else {
				updateHidePlayer();
			}
		}
	}

	public void onEventMainThread(MediaPlayerEvent event) {
		Debug.d(TAG, "onEventMainThread:"+ event.getEventId());
		Bundle bundle;

		switch(event.getEventId()) {
		case MediaPlayerEventBus.MP_EVENT_UPDATE_DISPLAY_MODE: // display mode changed
			// The old mode is saved before the new one replaces it, so a later cancelFullscreen
			// can go back to it.
			int mode = event.getExtras().getInt("mode");
			mLastDisplayMode = mCurrentDisplayMode;
			mCurrentDisplayMode = mode;
			// The fullscreen mode matches none of these branches, so for it only
			// updateFullscreenStatus below takes effect.
			if(mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL)
				updateNormalPlayer();
			else if(mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_MINI)
				updateSmallPlayer();
			else if(mCurrentDisplayMode== MediaPlayerService.PLAYER_DISPLAY_MODE_HIDE)
				updateHidePlayer();

			// Runs for every mode, so leaving fullscreen by any route clears the fullscreen window
			// flag.
			updateFullscreenStatus();
			break;
		// getVideoDetailInfo posts this event when a detail request fails; a toast is shown only
		// when both the result and message keys are present.
		case MediaPlayerEventBus.MP_EVENT_SET_VIDEO_DETAIL: // player error info
			bundle = event.getExtras();
			if(bundle.containsKey("result") && bundle.containsKey("message"))	{
				BaseResponse res = new BaseResponse();
				res.result = bundle.getInt("result");
				res.message = bundle.getString("message");
				ActivityCommon.ShowErrorToast(m_activity, res);
			}

			break;
		case MediaPlayerEventBus.MP_EVENT_CHROMECAST_ENABLED: // Chromecast state changed
			mIsChromeCastEnable = event.getExtras().getBoolean("enabled", false);

			// Turning casting off does not restore sensor rotation here; that happens at the next
			// normal-mode update.
			if(mIsChromeCastEnable) {
				m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			break;
		}
	}

	public void play(final int playIndex, ArrayList<ListItem> vPlaybackList, Bundle playlistInfo) {

		// Bad input returns silently, e.g. index 3 with a list of 3 items.
		if(vPlaybackList == null || vPlaybackList.size() == 0 || playIndex<0 || playIndex>=vPlaybackList.size())
			return;

		Debug.d(TAG, "play:"+playIndex+" list size:"+vPlaybackList.size());

		if(SmartDeviceEx.getBackgroundPlayStatus()) {
			mMediaPlayerView.setVisibility(View.VISIBLE);
			mYouTubePlayerView.setVisibility(View.GONE);
			mCurrentDisplayMode = MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL;
			// The last mode is set to normal first, so the cancelFullscreen reached through
			// setFullscreen(false) requests normal mode and not mini.
			mLastDisplayMode = mCurrentDisplayMode;
			setFullscreen(false);
			EventManager.postStartPlaybackEvent(playIndex, vPlaybackList, playlistInfo);
			mPlaybackList = vPlaybackList;
			mCurrentPlayIndex = playIndex;
			// Starts the asynchronous detail request for the chosen item; the result reaches the
			// UI through updateVideoDetail.
			getVideoDetailInfo(mPlaybackList.get(mCurrentPlayIndex));

		} else {
			mMediaPlayerView.setVisibility(View.VISIBLE);
			mYouTubePlayerView.setVisibility(View.VISIBLE);

			mCurrentDisplayMode = MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL;
			mLastDisplayMode = mCurrentDisplayMode;

			mPlaybackList = vPlaybackList;
			mCurrentPlayIndex = playIndex;
			startPlayVideo(mCurrentPlayIndex);
		}
	}

	/**
	 * Writes the static detail and republishes it, so any instance's update reaches every listener
	 * of EventManager.
	 */
	public void updateVideoDetail(VideoDetail video_detail)
	{
		m_VideoDetail = video_detail;
		notifyVideoInfoUpdated();
	}

	public void notifyVideoInfoUpdated()
	{
		// Nothing is posted once hiding has cleared the detail.
		if(m_VideoDetail!=null) {
			EventManager.postUpdateVideoDetailEvent(m_VideoDetail);
		}
	}

	/**
	 * True for normal, mini and fullscreen. The value reflects the last mode taken from play() or
	 * a bus event.
	 */
	public boolean isVisiable() {
		return (mCurrentDisplayMode!=MediaPlayerService.PLAYER_DISPLAY_MODE_HIDE);
	}

	public boolean isFullscreen() {
		 return (mCurrentDisplayMode==MediaPlayerService.PLAYER_DISPLAY_MODE_FULL);
	}

	public boolean isNormalscreen() {
		 return (mCurrentDisplayMode==MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL);
	}

	/**
	 * Entering fullscreen only requests the full lock, while leaving it also restores the previous
	 * display mode.
	 */
	public void setFullscreen(boolean bFullscreen) {
		if (true==bFullscreen)
		{
			shwoFullScreen();
		}else
		{
			cancelFullscreen();
		}		
	}

	/**
	 * The info view hides at once, but the media view hides only when the resulting hide-mode
	 * event reaches updateHidePlayer.
	 */
	public void hidePlayer() {
		m_VideoDetail = null;
		if(m_vVideoInfo!=null)
			m_vVideoInfo.setVisibility(View.GONE);

		MediaPlayerEventBus.setDisplayMode(MediaPlayerService.PLAYER_DISPLAY_MODE_HIDE);
	}

	private void updateHidePlayer() {
		Debug.d(TAG, "updateHidePlayer");
		m_VideoDetail = null;
		if(m_vVideoInfo!=null)
			m_vVideoInfo.setVisibility(View.GONE);
		if(mMediaPlayerView != null)
			mMediaPlayerView.setVisibility(View.GONE);
		m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Only a request; the views change when the normal-mode event comes back to onEventMainThread.
	 */
	public void showNormalPlayer() {
		Debug.d(TAG, "showNormalPlayer");
		MediaPlayerEventBus.setDisplayMode(MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL);
	}

	private void updateNormalPlayer() {
		Debug.d(TAG, "updateNormalPlayer");
		if(m_vVideoInfo!=null)
			m_vVideoInfo.setVisibility(View.VISIBLE);

		if(mMediaPlayerView != null)
			mMediaPlayerView.setVisibility(View.VISIBLE);

		// Asks the service to resend the video detail so the info panel is refreshed when it
		// reappears.
		MediaPlayerEventBus.postEvent(new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_GET_VIDEO_DETAIL));

		if(! mIsChromeCastEnable)
			m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

	}

	public void showSmallPlayer() {
		Debug.d(TAG, "showSmallPlayer");
		MediaPlayerEventBus.setDisplayMode(MediaPlayerService.PLAYER_DISPLAY_MODE_MINI);
	}

	/**
	 * In mini mode both in-layout views are hidden and the screen is held in portrait.
	 */
	private void updateSmallPlayer() {
		Debug.d(TAG, "updateSmallPlayer");
		if(m_vVideoInfo!=null)
			m_vVideoInfo.setVisibility(View.GONE);
		if(mMediaPlayerView != null)
			mMediaPlayerView.setVisibility(View.GONE);
		m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Only sends the full lock; the fullscreen window flags are set later, by the display-mode
	 * event.
	 */
	public void shwoFullScreen() {
		Debug.d(TAG, "shwoFullScreen");
		MediaPlayerEventBus.lockScreen(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_FULL);
	}
	
	private void cancelFullscreen(){
		MediaPlayerEventBus.lockScreen(MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_NONE);
		
		// Any earlier mode other than normal, including hide or fullscreen, leads to a mini-player
		// request.
		if(mLastDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL)
			showNormalPlayer();
		else
			showSmallPlayer();
	}
	
	private void updateFullscreenStatus() {
		// One flag is added and the opposite one cleared each time, so the two flags never stay
		// set together.
		if(mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_FULL) {
			m_activity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			m_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			m_activity.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		MediaPlayerEventBus.postEvent(new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_GET_VIDEO_DETAIL));

		View contentView = m_activity.findViewById(android.R.id.content);
		if(contentView != null) {
			// The content view is laid out again so the change of status-bar space shows at once.
			contentView.requestLayout();
			contentView.invalidate();	
		}
	}

	/**
	 * Chooses the next index by the play-mode setting, e.g. with 5 items and index 4: continue
	 * pauses, continue-loop wraps to (4+1)%5 = 0, and random picks 0 to 4. Any unknown setting
	 * does nothing.
	 */
	private void youtubePlayNextVideo() {

		int nOptionSetting = SettingActivity.getSettingPlayModeValue(m_activity);

		switch (nOptionSetting) {
		case SettingActivity.PLAY_MODE_ONE_LOOP:
			// Repeat current video
			startPlayVideo(mCurrentPlayIndex);

			break;

		case SettingActivity.PLAY_MODE_CONTINUE:
			// Play completed and stop play next
			int tempIndex = mCurrentPlayIndex+1;
			if (tempIndex >= mPlaybackList.size()) {
				mYouTubePlayer.pause();
			} else {
				mCurrentPlayIndex += 1;
				startPlayVideo(mCurrentPlayIndex);
			}
			break;

		case SettingActivity.PLAY_MODE_CONTINUE_LOOP:
			// Repeat all
			mCurrentPlayIndex += 1;
			mCurrentPlayIndex %= mPlaybackList.size();
			startPlayVideo(mCurrentPlayIndex);

			break;

		case SettingActivity.PLAY_MODE_RANDOM:
			// Random play
			mCurrentPlayIndex = (int)(Math.random()*mPlaybackList.size());
			startPlayVideo(mCurrentPlayIndex);

			break;
		default:
			break;
		}
	}
	
	/**
	 * A null item sends no request. A failure is turned into a bus event that onEventMainThread
	 * shows as an error toast.
	 */
	private void getVideoDetailInfo(ListItem item)
	{
		if (item!=null)
		{
			ShareMuchClient.get_video_detail(item.uid, item.type, new IHttpPostListener() {
				
				@Override
				public void onResponse(String response) {
					Debug.d(TAG,"get_video_detail response:"+response);
					
					VideoDetailResponse res = ResponseParser.parseVideoDetailResponse(response);
					
					if (res.isSuccess()) {
						m_VideoDetail = res.videoDetail;
						updateVideoDetail(m_VideoDetail);
					
					} else {
						Bundle bundle = new Bundle();
						MediaPlayerEvent event = new MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_SET_VIDEO_DETAIL);
						bundle.putInt("result", res.result);
						bundle.putString("message", res.message);
						event.setExtras(bundle);
						MediaPlayerEventBus.postEvent(event);
					}
				}
			});
		}
	}

	/**
	 * Reads the item at mCurrentPlayIndex, so callers set that index before calling. Nothing
	 * happens until the YouTube player exists, and items that are not YouTube videos only produce
	 * an error toast.
	 */
	private void startPlayVideo(int nVideoIndex) {
		if (mYouTubePlayer != null) {
			ListItem item = mPlaybackList.get(mCurrentPlayIndex);
			if(item !=null && item.type==ListItem.ITEM_TYPE_VIDEO_YOUTUBE) {
				Debug.d(TAG, "uid:"+item.uid);
				mYouTubePlayer.loadVideo(item.uid);
				m_vVideoInfo.setVisibility(View.VISIBLE);
				getVideoDetailInfo(item);

			} else {
				ActivityCommon.ShowErrorToast(m_activity, m_activity.getString(R.string.error_code_support_type));
			}
		}
	}

	private YouTubePlayer.PlayerStateChangeListener mPlayerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {

		@Override 
		public void onAdStarted() {
			Debug.d(TAG, "PlayerStateChangeListener onAdStarted");
		}

		@Override 
		public void onError(YouTubePlayer.ErrorReason errorReason) {
			Debug.d(TAG, "PlayerStateChangeListener onError");
		}

		@Override 
		public void onLoaded(String videoId) {
			Debug.d(TAG, "PlayerStateChangeListener onLoaded: " + videoId);
		}

		@Override 
		public void onLoading() {
			Debug.d(TAG, "PlayerStateChangeListener onLoading");	
		}

		@Override 
		public void onVideoEnded() {

			// History is written before the next index is chosen, because it records the item at
			// mCurrentPlayIndex; reversing the order would mark the next item as watched.
			addYoutubePlayerWatchHistory(true);

			youtubePlayNextVideo();
			Debug.d(TAG, "PlayerStateChangeListener onVideoEnded");
		}

		@Override 
		public void onVideoStarted() {
			Debug.d(TAG, "PlayerStateChangeListener onVideoStarted ");
			// Resumes at the saved break point; 0 means start from the beginning.
			int position = getCurrentVideoBreakPoint();
			Debug.d(TAG, "PlayerStateChangeListener onVideoStarted getCurrentVideoBreakPoint:"+position);
			if (position>0)
			{
				mYouTubePlayer.seekToMillis(position);
			}
		}
	};

	private YouTubePlayer.PlaybackEventListener mPlaybackEventListener = new YouTubePlayer.PlaybackEventListener() {

		@Override 
		public void onBuffering(boolean isBuffering) {
			Debug.d(TAG, "PlaybackEventListener onBuffering");
		}

		@Override 
		public void onPaused() {

			// Pausing and seeking store the current position so a later start can resume from it.
			addYoutubePlayerWatchHistory(false);

			Debug.d(TAG, "PlaybackEventListener onPaused");
		}

		@Override 
		public void onPlaying() {
			Debug.d(TAG, "PlaybackEventListener onPlaying");
		}

		@Override 
		public void onSeekTo(int newPositionMillis) {

			addYoutubePlayerWatchHistory(false);

			Debug.d(TAG, "PlaybackEventListener onSeekTo");
		}

		@Override 
		public void onStopped() {

			Debug.d(TAG, "PlaybackEventListener onStopped");
		}
	};

	private YouTubePlayer.OnInitializedListener mOnInitializedListener = new YouTubePlayer.OnInitializedListener() {
		@Override
		public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
			// On failure the player stays null, so the YouTube path never starts any video.
			Debug.d(TAG, "onInitializationFailure:"+errorReason.toString());
		}

		@Override
		public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
			Debug.d(TAG, "onInitializationSuccess wasRestored:"+wasRestored);
			mYouTubePlayer = player;

			// Listeners are attached before any video loads, so the first video's start and end
			// events are caught.
			mYouTubePlayer.setPlayerStateChangeListener(mPlayerStateChangeListener);
			mYouTubePlayer.setPlaybackEventListener(mPlaybackEventListener);

			// Starts the video that play() asked for before initialization finished.
			if (mPlaybackList != null)
				startPlayVideo(mCurrentPlayIndex);
		}
	};

	private String getDateTime() {
		// Locale.US keeps the digits in this fixed pattern the same on every device locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Date date = new Date();

		return dateFormat.format(date);
	}


	/**
	 * Positions are stored in seconds. At the end the point is the full duration; otherwise it is
	 * the player time, e.g. 95500 ms gives 95.
	 */
	private void addYoutubePlayerWatchHistory(boolean bIsEnd) {
		if (mYouTubePlayer!=null && mPlaybackList!=null && mPlaybackList.size()!=0 && !mPlaybackList.isEmpty() )
		{
			ListItem item = mPlaybackList.get(mCurrentPlayIndex);
			
			// Let ListItem data be the same as watch history			
			if(bIsEnd) {
				item.point = item.duration ;
			} else {
				item.point = mYouTubePlayer.getCurrentTimeMillis() / 1000;
			}

			item.lastWatchedAt = getDateTime();
			
			// A point of 0 sends nothing, e.g. a pause within the first second.
			if (item.point>0 )
			{
				// When the item has no duration, the current position stands in for it.
				int duration = item.duration<=0 ? mYouTubePlayer.getCurrentTimeMillis()/1000 : item.duration;
				
				// Notify finish watching to update UI
				EventManager.postUpdateVideoPlaybackCompleteInfoEvent(item.uid, item.point, duration); 
				
				String useChromecast = "0";

				
				ShareMuchClient.add_watch_record(item, useChromecast,
						new IHttpPostListener() {

							@Override
							public void onResponse(String response) {
							}
						});
			}			
		}
	}

	/**
	 * Returns the resume position in milliseconds, or 0 when resume is off or fewer than 3 seconds
	 * remain, e.g. point 117 and duration 120 give 117000, while point 118 gives 0. A duration of
	 * 0 also gives 0.
	 */
	private int getCurrentVideoBreakPoint() {	
		
		boolean isPlayContinueEnable = SettingActivity.getSettingVideoPlayContinue(m_activity);

		if (isPlayContinueEnable) {

			ListItem curVideoItem = mPlaybackList.get(mCurrentPlayIndex);

			if (curVideoItem != null) {
				int point = curVideoItem.point;
				int duration = curVideoItem.duration;

				if ((point + 2) < duration) {
					return point * 1000;
				}
			}
		}
		
		return 0;
	}
}
