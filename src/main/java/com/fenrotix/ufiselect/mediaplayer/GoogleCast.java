/*
 * Drives casting of a video to a receiver device. start() sets up the media router and a route
 * selector, and discovery() registers a callback that keeps mRouteInfos and mRouteNames in step
 * with the devices found. Picking an entry in the device window builds the remote player, a Cast
 * listener and a GoogleApiClient. When the client connects, the receiver application is launched
 * and the player is registered on its message channel; startVideo then loads a video and seeks to
 * a given position. The disconnect paths (a lost route, a failed connection or launch, and the
 * receiver app disconnecting) go through teardown, which stops the receiver app and reports the
 * last position through GoogleCastListener.
 */
package com.fenrotix.ufiselect.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouter.RouteInfo;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.fenrotix.common.Debug;
import com.fenrotix.player.VideoURL;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;
import com.fenrotix.ufiselect.popup.CastDevicesWindow;

import java.io.IOException;
import java.util.ArrayList;

public class GoogleCast implements AdapterView.OnItemClickListener {
	private static final String TAG = "GoogleCast";

	private GoogleApiClient mApiClient;
	private Cast.Listener mCastClientListener;
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;
	private MediaRouter.Callback mMediaRouterCallback;
	private CastDevice mSelectedDevice;

	private RemoteMediaPlayer mRemoteMediaPlayer;
	/**
	 * Parallel to mRouteInfos: entry i is the display name of route i, and the router callback
	 * always changes both lists together.
	 */
	private ArrayList<String> mRouteNames = new ArrayList<String>();
	/**
	 * Routes in discovery order; onItemClick uses the window's row position as an index into this
	 * list.
	 */
	private final ArrayList<MediaRouter.RouteInfo> mRouteInfos =
			new ArrayList<MediaRouter.RouteInfo>();

	private Context m_Context;
	private GoogleCastListener m_GoogleCastListener;
	private CastDevicesWindow m_CastWindow;

	private static final double VOLUME_INCREMENT = 0.05;

	/**
	 * Set when the client connection is suspended, so the next onConnected re-attaches channels
	 * instead of launching the receiver app again.
	 */
	private boolean mWaitingForReconnect = false;
	private boolean mIsPlaying;
	/**
	 * Position captured in teardown before the player is dropped, then passed to onDisconnect when
	 * stopApplication completes.
	 */
	private int mCurrentRemotePlayerPosition=0;

	public GoogleCast(Context context, GoogleCastListener l){
		// The application context is stored rather than the caller's, so this object does not keep
		// a caller such as an activity alive.
		m_Context = context.getApplicationContext();
		m_GoogleCastListener = l;
	}

	/**
	 * Must run before discovery, close or onItemClick, since they use mMediaRouter, which stays
	 * null until here.
	 */
	public void start(){
		mMediaRouter = MediaRouter.getInstance(m_Context);
		// Matches only routes that support the Cast receiver app whose id is in the google_cast_id
		// resource.
		mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast(m_Context.getString(R.string.google_cast_id)))
				.build();
		mMediaRouterCallback = new MyMediaRouterCallback();
	}

	public void close(){
		mMediaRouter.removeCallback(mMediaRouterCallback);
	}

	public void discovery(){
		// The request-discovery flag asks the router to scan actively; routes that are found or
		// lost arrive in MyMediaRouterCallback.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback,
				MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}

	/**
	 * Returns false when there is no player or no status yet; otherwise it also refreshes
	 * mIsPlaying from the current player state.
	 */
	public boolean isPlaying(){

		if (mRemoteMediaPlayer == null) {
			return false;
		}
		MediaStatus mediaStatus= mRemoteMediaPlayer.getMediaStatus();

		if (mediaStatus == null) {
			return false;
		}

		mIsPlaying = (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
		return mIsPlaying;
	}

	public void setVolumeUp(){
		if (mRemoteMediaPlayer != null) {
			// Volume is a fraction from 0.0 to 1.0. From 0.5 the local value becomes 0.6 and the
			// request is min(0.65, 1.0) = 0.65; from 0.95 the request is min(1.1, 1.0) = 1.0.
			double currentVolume = Cast.CastApi.getVolume(mApiClient);
			Debug.e(TAG,"currentVolume="+currentVolume);
			if (currentVolume < 1.0) {
				currentVolume += 0.1;
				try {
					Cast.CastApi.setVolume(mApiClient, Math.min(currentVolume + VOLUME_INCREMENT, 1.0));
				} catch (Exception e) {
					Debug.d(TAG, "unable to set volume", e);
				}
			}
		} else {
			Debug.d(TAG, "dispatchKeyEvent - volume up");
		}
	}

	public void setVolumeDown(){
		if (mRemoteMediaPlayer != null) {
			double currentVolume = Cast.CastApi.getVolume(mApiClient);
			// Steps down by VOLUME_INCREMENT with a floor at 0.0: 0.03 becomes max(-0.02, 0.0) =
			// 0.0.
			if (currentVolume > 0.0) {
				try {
					Cast.CastApi.setVolume(mApiClient, Math.max(currentVolume - VOLUME_INCREMENT, 0.0));
				} catch (Exception e) {
					Debug.d(TAG, "unable to set volume", e);
				}
			}
		} else {
			Debug.d(TAG, "dispatchKeyEvent - volume down");
		}
	}

	public void disconnect(){
		teardown();
	}

	public void showDevicesList(){
		// Closes any other popup through the event bus before a new device window is shown with
		// the current route list.
		EventManager.postMsgEvent(MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW);
		m_CastWindow = new CastDevicesWindow(m_Context, this);
		m_CastWindow.show(mRouteInfos);
	}

	public void hidePopupWindows(){
		if(m_CastWindow != null)
			m_CastWindow.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id){

		Debug.d(TAG, "onItemClick position=" + position+", mApiClient="+mApiClient);
		// An existing client is only reconnected, whichever row was tapped; a new session is set
		// up only when no client exists.
		if (mApiClient != null) {
			mApiClient.reconnect();
		}else {
			mMediaRouter.selectRoute(mRouteInfos.get(position));
			// The listener and player must exist before launchReceiver, which passes
			// mCastClientListener to the Cast options, and before onConnected reaches
			// reconnectChannels, which uses the player's namespace.
			initCastClientListener();
			initRemoteMediaPlayer();
			// The device comes from the tapped route's extras, so position must index the same
			// list that showDevicesList gave the window.
			mSelectedDevice = CastDevice.getFromBundle(mRouteInfos.get(position).getExtras());
			launchReceiver();
		}

		m_CastWindow.dismiss();
	}

	public boolean isConnected(){
		return mApiClient != null && mApiClient.isConnected();
	}

	private void launchReceiver() {
			Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions
					.builder(mSelectedDevice, mCastClientListener);

			ConnectionCallbacks mConnectionCallbacks = new ConnectionCallbacks();
			ConnectionFailedListener mConnectionFailedListener =
					new ConnectionFailedListener();
			mApiClient = new GoogleApiClient.Builder(m_Context)
					.addApi(Cast.API, apiOptionsBuilder.build())
					.addConnectionCallbacks(mConnectionCallbacks)
					.addOnConnectionFailedListener(mConnectionFailedListener)
					.build();
			// onConnect fires before the connection attempt starts; the outcome arrives later in
			// ConnectionCallbacks or ConnectionFailedListener.
			m_GoogleCastListener.onConnect();
			mApiClient.connect();
	}

	private void initCastClientListener(){
		mCastClientListener = new Cast.Listener() {

			@Override
			public void onApplicationStatusChanged() {
				Debug.d("GoogleCast", "onApplicationStatusChanged: ");

				// A status change that arrives while the client is no longer connected is treated
				// as a disconnect.
				if (mApiClient != null) {
					if(!mApiClient.isConnected()) {
						disconnect();
					}
				}
			}

			@Override
			public void onVolumeChanged() {
			}

			@Override
			public void onApplicationDisconnected(int statusCode) {
				teardown();

				Debug.d("GoogleCast", "onApplicationDisconnected: ");
			}
		};
	}
	/**
	 * Player commands run only when both the player and the client exist; otherwise pause, play
	 * and seek do nothing.
	 */
	public void pause(){
		if( mRemoteMediaPlayer != null && mApiClient != null )
			mRemoteMediaPlayer.pause(mApiClient);
	}
	public void play(){
		if( mRemoteMediaPlayer != null  && mApiClient != null)
			mRemoteMediaPlayer.play(mApiClient);
	}
	public void seek(int pos){
		if( mRemoteMediaPlayer != null  && mApiClient != null)
			mRemoteMediaPlayer.seek(mApiClient, pos);
	}
	/**
	 * Both getters return 0 when no player exists, as is the case after teardown has cleared it.
	 */
	public long getCurrentPosition(){
		if( mRemoteMediaPlayer != null){
			return mRemoteMediaPlayer.getApproximateStreamPosition();
		}
		return 0;
	}
	public long getDuration(){
		if( mRemoteMediaPlayer != null){
			return mRemoteMediaPlayer.getStreamDuration();
		}
		return 0;
	}
	private void initRemoteMediaPlayer(){
		mRemoteMediaPlayer = new RemoteMediaPlayer();

		// Each status update refreshes mIsPlaying and the play/pause button, then reports
		// onPlaying while playing and onPlayComplete when the player went idle because the media
		// finished.
		mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() {
			@Override
			public void onStatusUpdated() {
				// As in isPlaying, an update while the player has no status changes nothing.
				MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
				if (mediaStatus == null)
					return;
				mIsPlaying = (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
				m_GoogleCastListener.onUpdatePausePlayButton();

				Debug.d(TAG, "onStatusUpdated getPlayerState=" + mediaStatus.getPlayerState());
				Debug.d(TAG, "onStatusUpdated getIdleReason=" + mediaStatus.getIdleReason());

				if (mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) // its real playing
					m_GoogleCastListener.onPlaying();

				if( mediaStatus.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED ) {
					Debug.d(TAG, "onStatusUpdated getIdleReason " + mediaStatus.getIdleReason());
					m_GoogleCastListener.onPlayComplete();
				}
			}
		});

		mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener() {
			@Override
			public void onMetadataUpdated() {
			}
		});
	}


	/**
	 * A hint marking the receiver app as no longer running ends the session; otherwise the player
	 * is registered to receive messages on its namespace. A null hint, as passed after a fresh
	 * launch, always takes the registering branch.
	 */
	private void reconnectChannels(Bundle hint) {
		if((hint != null)
				&& hint.getBoolean(Cast.EXTRA_APP_NO_LONGER_RUNNING)) {

			teardown();
		} else {
			try {
				Cast.CastApi.setMessageReceivedCallbacks(
						mApiClient,
						mRemoteMediaPlayer.getNamespace(),
						mRemoteMediaPlayer);

			} catch (IOException | NullPointerException e) {
			}
		}
	}

	/**
	 * Does nothing when there is no client, or when an earlier teardown already dropped the player
	 * and waits for stopApplication to report back. The client and device are cleared when it
	 * does; an exception clears them at once and reports position 0 instead.
	 */
	private void teardown() {
		if(mApiClient != null && mRemoteMediaPlayer != null) {
			try {
				mCurrentRemotePlayerPosition=0;
				if(mRemoteMediaPlayer != null) {
					mCurrentRemotePlayerPosition = (int)mRemoteMediaPlayer.getApproximateStreamPosition();

					// Callbacks are removed before the player reference is nulled, since the
					// namespace is read from the player.
					Cast.CastApi.removeMessageReceivedCallbacks(
							mApiClient,
							mRemoteMediaPlayer.getNamespace());
					mRemoteMediaPlayer = null;
				}

				Cast.CastApi.stopApplication(mApiClient).setResultCallback(new ResultCallback<Status>() {

					@Override
					public void onResult(Status status) {
						if (status.isSuccess()) {
							Debug.d(TAG, "!!!!!!!!!! stopApplication success");
						} else {
							Debug.w(TAG, "!!!!!!!!!! stopApplication failed");
						}
						// Runs once the receiver app has stopped, whether or not that succeeded;
						// the client is disconnected only if it is still connected, then cleared
						// so that onItemClick builds a new session next time.
						if(mApiClient.isConnected())
							mApiClient.disconnect();
						mApiClient = null;
						mSelectedDevice = null;

						m_GoogleCastListener.onDisconnect(mCurrentRemotePlayerPosition);
					}
				});
			} catch (IOException e) {
				Debug.e(TAG, "Exception while removing application " + e);
				mApiClient = null;
				mSelectedDevice = null;
				m_GoogleCastListener.onDisconnect(0);
			}catch (IllegalStateException e) {
				Debug.e(TAG, "Exception while removing application " + e);
				mApiClient = null;
				mSelectedDevice = null;
				m_GoogleCastListener.onDisconnect(0);
			}
		}
	}

	/**
	 * Keeps mRouteInfos and mRouteNames the same length and order, and reports the new route count
	 * after each add or removal.
	 */
	private class MyMediaRouterCallback extends MediaRouter.Callback {

		@Override
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
			Debug.d(TAG, "onRouteAdded: info=" + route);
			// Locks on this callback instance, so the adds and removals in this class run one at a
			// time.
			synchronized (this) {
				mRouteInfos.add(route);
				mRouteNames.add(route.getName() + " (" + route.getDescription() + ")");
				m_GoogleCastListener.onDeviceUpdate(mRouteInfos.size());
			}
		}

		@Override
		public void onRouteRemoved(MediaRouter router, RouteInfo route) {
			Debug.d(TAG, "onRouteRemoved: info=" + route);
			synchronized (this) {

				// Removes the first equal route from both lists at the same index; a route that is
				// not in the list leaves both lists as they are, but the count is still reported.
				for (int i = 0; i < mRouteInfos.size(); i++) {
					RouteInfo routeInfo = mRouteInfos.get(i);
					if (routeInfo.equals(route)) {
						mRouteInfos.remove(i);
						mRouteNames.remove(i);
						break;
					}
				}
				m_GoogleCastListener.onDeviceUpdate(mRouteInfos.size());
			}
		}

		@Override
		public void onRouteSelected(MediaRouter router, RouteInfo route) {
			Debug.d(TAG, "onRouteSelected: info=" + route);
		}

		@Override
		public void onRouteUnselected(MediaRouter router, RouteInfo route) {
			Debug.d(TAG, "onRouteUnselected: info name=" + route.getName());
			// Deselecting the route clears the device and ends the session through teardown.
			mSelectedDevice = null;
			teardown();
		}
	}

	private class ConnectionCallbacks implements
			GoogleApiClient.ConnectionCallbacks {
		@Override
		public void onConnectionSuspended(int cause) {
			// Only flags the suspension; when the client reconnects, onConnected takes the
			// reconnect branch.
			mWaitingForReconnect = true;
		}

		@Override
		public void onConnected(Bundle connectionHint) {
			if (mWaitingForReconnect) {
				mWaitingForReconnect = false;
				// Check if the receiver app is still running
				reconnectChannels(connectionHint);
			} else {
				try {
					m_GoogleCastListener.onConnected();
					
					// With relaunch set to false, a receiver app that is already running is joined
					// rather than restarted. On success the player's channel is attached and
					// onStarted is reported; on failure the session is torn down.
					Cast.CastApi.launchApplication(mApiClient,
							m_Context.getString(R.string.google_cast_id), false)
							.setResultCallback(
									new ResultCallback<Cast.ApplicationConnectionResult>() {
										@Override
										public void onResult(Cast.ApplicationConnectionResult result) {
											Status status = result.getStatus();
											if (status.isSuccess()) {
												reconnectChannels(null);
												m_GoogleCastListener.onStarted();

											} else {
												teardown();
											}
										}
									});
				} catch (Exception e) {
					teardown();
				}
			}
		}
	}

	private class ConnectionFailedListener implements
			GoogleApiClient.OnConnectionFailedListener {
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			// A failed connection is handled like the other disconnect paths, through teardown.
			teardown();
		}
	}

	/**
	 * Needs a session set up by onItemClick, since it loads through mRemoteMediaPlayer and
	 * mApiClient.
	 */
	public void startVideo(VideoInfo info, final int position){
		final VideoURL urls = info.getVideoUrl();

		m_GoogleCastListener.onLoad();

		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, info.getListItem().title);
		mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, info.getListItem().owner);
		mediaMetadata.addImage(new WebImage(Uri.parse(info.getListItem().imgUrl)));

		// Uses the 720 quality URL and sends it as buffered MP4, with the list item's title, owner
		// and image as metadata.
		MediaInfo mediaInfo = new MediaInfo.Builder(
				urls.getVideoURL(VideoURL.QUALITY_720))
				.setContentType("video/mp4")
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setMetadata(mediaMetadata)
				.build();

		try {
			// Loads with autoplay on, then seeks to position only after the load succeeds, so
			// playback continues from that point.
			mRemoteMediaPlayer.load(mApiClient, mediaInfo, true)
					.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() {
						@Override
						public void onResult(RemoteMediaPlayer.MediaChannelResult result) {
							if (result.getStatus().isSuccess()) {
								m_GoogleCastListener.onLoaded();
								mRemoteMediaPlayer.seek(mApiClient, position);
							}
						}
					});
		} catch (Exception e) {
		}
	}

	public void stopVideo(){

		try {
			// Stops remote playback only; the receiver app and the client connection are left as
			// they are.
			if(mRemoteMediaPlayer != null && mApiClient != null)
				mRemoteMediaPlayer.stop(mApiClient);
		}catch (Exception e){

		}
	}

}
