/*
 * Runs a video player inside a system overlay window owned by a Service, so playback and its
 * floating view persist while the user moves between activities. Commands arrive as events on
 * MediaPlayerEventBus and EventManager through onEventMainThread. They are dispatched to the
 * StreamPlayer or to the window-layout methods, and the resulting state (preparing, stopped,
 * paused, display mode, cast status, video detail) is posted back on the bus. The playlist is held
 * as two parallel lists, ListItem and VideoInfo, indexed by m_nCurPlaybackIndex; a video without a
 * resolved URL is first resolved by QueryUrlTask and plays only if it is still current when the
 * answer arrives. Display mode is static state combined with the lock-screen type, orientation
 * changes and touch gestures, while a main-thread Handler drives the one-second progress refresh
 * and the auto-hide of the control bar.
 */
package com.fenrotix.ufiselect.mediaplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.fenrotix.common.Debug;
import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.player.VideoURL;
import com.fenrotix.ufiselect.CategoryActivity;
import com.fenrotix.ufiselect.R;
import com.fenrotix.ufiselect.SettingActivity;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.api.data.VideoDetail;
import com.fenrotix.ufiselect.api.response.VideoDetailResponse;
import com.fenrotix.ufiselect.eventbus.EventManager;
import com.fenrotix.ufiselect.eventbus.MessageEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the controller's listener, so the controller can ask this service to refresh the
 * notification through updateNotificationBar.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaPlayerService extends Service implements MediaPlayerController.MediaPlayerControllerListener {

    private static final String TAG = "MediaPlayerService";
    /**
     * Gate checked first in updateNotificationBar; while true, the notification depends only on
     * the API level and manufacturer checks there.
     */
    private static final boolean PLAYER_ENABLE_NOTIFICATION = true;
    /**
     * NONE lets the display mode follow requests and orientation; FULL and MINI pin the player to
     * that layout whenever it is not hidden, overriding requested modes in
     * MP_EVENT_SET_DISPLAY_MODE and in the configuration receiver.
     */
    public static final int PLAYER_LOCK_SCREEN_TYPE_NONE = 0;   // 手動
    public static final int PLAYER_LOCK_SCREEN_TYPE_FULL = 1;   // 自動全螢幕
    public static final int PLAYER_LOCK_SCREEN_TYPE_MINI = 2;   // 自動小螢幕
    /**
     * HIDE means the overlay window is removed; NORMAL uses bounds supplied by the UI, FULL covers
     * the screen and MINI is a fixed-size box in one screen corner.
     */
    public static final int PLAYER_DISPLAY_MODE_HIDE = 0;
    public static final int PLAYER_DISPLAY_MODE_NORMAL = 1;
    public static final int PLAYER_DISPLAY_MODE_FULL = 2;
    public static final int PLAYER_DISPLAY_MODE_MINI = 3;
    /**
     * Corner positions for the mini player; swipe gestures in the touch listener move the box
     * between these four values.
     */
    public static final int MINI_SCREEN_LOCATION_LEFT_TOP = 0;
    public static final int MINI_SCREEN_LOCATION_RIGHT_TOP = 1;
    public static final int MINI_SCREEN_LOCATION_LEFT_BOTTOM = 2;
    public static final int MINI_SCREEN_LOCATION_RIGHT_BOTTOM = 3;
    /**
     * Milliseconds the control bar stays visible before MSG_HIDE_MEDIACONTROLLER hides it.
     */
    private static final int DEAFULT_AUTO_DISSMISS_DURATION = 3000;
    /**
     * Shared id for notify and cancel, so each update replaces the same notification and
     * hidePlayer or MP_EVENT_REMOVE_NOTIFICATION removes it.
     */
    private static final int MEDIA_PLAYER_NOTIFICATION_ID = 548853;


    /**
     * Created in onCreate around the floating SurfaceView and closed last in onDestroy; every
     * playback call goes through it.
     */
    private StreamPlayer m_StreamPlayer = null;
    private MediaPlayerController m_MediaPlayerController;

    /**
     * Message codes for mMediaPlayerHandler; each is removed before being re-sent, so at most one
     * of each kind is pending.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_HIDE_MEDIACONTROLLER = 2;

    /**
     * Touch coordinates recorded on ACTION_DOWN and compared with the ACTION_UP position to
     * classify a swipe or tap.
     */
    private float m_downX;

    private float m_upX;

    private float m_downY;

    private float m_upY;
    /**
     * Set on completion in single-play mode and cleared by startPlayVideo; while true, the next
     * play/pause toggle restarts the video instead of resuming it.
     */
    private boolean PLAY_MODE_ONE_COMPLETE = false;
    /**
     * Mini-player corner, which defaults to bottom-right and is updated by every showSmallPlayer
     * call.
     */
    private int mCurrentMiniScreenLocation = MINI_SCREEN_LOCATION_RIGHT_BOTTOM;
    /**
     * Stays -1 until a playlist is started; onStartPlaybackVideo and startPlayVideo keep it inside
     * the list bounds afterwards.
     */
    private int m_nCurPlaybackIndex = -1;
    /**
     * Parallel lists built together in onStartPlaybackVideo in the same order, so one index names
     * the same video in both; the ListItems also carry the watch point written back by
     * addWatchHistory.
     */
    private ArrayList<ListItem> m_vPlaybackList = new ArrayList<ListItem>();
    private ArrayList<VideoInfo> m_vVideoList = new ArrayList<VideoInfo>();
    /**
     * Partial wake lock taken when a playlist starts and released on hide and destroy.
     */
    private PowerManager.WakeLock m_wakeLock;
    private IntentFilter m_mediaPlayerNeedStopFilter;
    private final MediaPlayerNeedStopReceiver m_mediaPlayerNeedStopReceiver = new MediaPlayerNeedStopReceiver();
    /**
     * Inflated once in onCreate and attached to or detached from the WindowManager as the mode
     * changes; mIsWindowShow records whether it is currently attached.
     */
    private RelativeLayout mFloatingView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mFloatingViewParams;
    private boolean mIsWindowShow = false;
    private SurfaceView m_SurfaceView;
    private ProgressBar m_Loading;
    private ImageView m_ChromecastImage;
    /**
     * Normal-mode window bounds supplied by MP_EVENT_SET_WINDOW_SIZE; while width or height is 0,
     * showNormalPlayer ends up removing the window.
     */
    private int mWindowX = 0;
    private int mWindowY = 0;
    private int mWindowW = 0;
    private int mWindowH = 0;
    /**
     * Screen size used for full and mini layouts, filled lazily from the display and refreshed on
     * each configuration change.
     */
    private int mFullWindowW = 0;
    private int mFullWindowH = 0;
    /**
     * URL query in flight, if any; the QueryListener callbacks clear it, and MP_EVENT_STOP_SERVICE
     * cancels it.
     */
    private QueryUrlTask m_QueryTask;
    /**
     * Last video dimensions reported by the player; they stay 0 until the first report, and
     * setVideoSize ignores zeros, so mode changes before then keep the surface's current layout.
     */
    private float m_fVideoWidth = 0.0f;
    private float m_fVideoHeight = 0.0f;
    /**
     * Tracks whether the control bar was last shown, so completed loads and seeks only restart the
     * auto-hide timer when the bar is up.
     */
    private boolean m_bIsShowController = true;
    private TextView m_VideoSourceTextView;
    private int mLockScreen = PLAYER_LOCK_SCREEN_TYPE_NONE;
    /**
     * When false, addPlayerWindow refuses to attach the overlay, so mode changes keep their state
     * without showing anything until MP_EVENT_SET_VISIABLE turns it back on.
     */
    private boolean mIsVisiable = true;
    /**
     * Bundle received with the playlist; it is handed back to the UI when the mini player is
     * tapped so the UI can restore the matching list.
     */
    private Bundle m_playBundle;
    /**
     * Last detail fetched successfully; it is re-sent when the UI asks with
     * MP_EVENT_GET_VIDEO_DETAIL.
     */
    private VideoDetail m_videoDetail;

    /**
     * Static, so the display mode, cast flag and UI-connected flag belong to the class rather than
     * one service instance; isChromeCastEnabled reads the cast flag without a reference to the
     * service.
     */
    private static int mLastDisplayMode = PLAYER_DISPLAY_MODE_HIDE;
    private static int mCurrentDisplayMode = PLAYER_DISPLAY_MODE_HIDE;
    private static boolean m_isChromeCastEnabled = false;
    private static boolean m_PlayerUIConnected = false;

    @Override
    public IBinder onBind(Intent it) {
        // Returns null, so the service cannot be bound; all control goes through the event buses.
        Debug.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Debug.d(TAG, "onCreate");

        // Registering on both buses routes their events to onEventMainThread.
        MediaPlayerEventBus.register(this);
        EventManager.register(this);

        m_NotificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        // Inflated with no parent because the view is added straight to the WindowManager as its
        // own window.
        mFloatingView = (RelativeLayout) inflater.inflate(R.layout.layout_floating_player, null);
        mFloatingView.setOnTouchListener(m_OnTouchListener);
        m_SurfaceView = (SurfaceView) mFloatingView.findViewById(R.id.videoSurface);
        // The listener passed here is a field initializer, so it already exists when onCreate
        // runs; player callbacks land in m_StreamPlayerListener.
        m_StreamPlayer = new StreamPlayer(this, m_SurfaceView, m_StreamPlayerListener);
        m_MediaPlayerController = new MediaPlayerController(m_StreamPlayer, mFloatingView.findViewById(R.id.media_player_controller), this);
        // The controller starts hidden; showMediaController makes it visible when a video starts
        // in normal or full-lock mode.
        m_MediaPlayerController.setVisibility(View.GONE);
        m_Loading = (ProgressBar) mFloatingView.findViewById(R.id.playerProgressBar);
        m_ChromecastImage = (ImageView) mFloatingView.findViewById(R.id.chromecast_img);
        m_ChromecastImage.setVisibility(View.INVISIBLE);


        // TYPE_PHONE makes an overlay above other apps. FLAG_NOT_FOCUSABLE leaves key focus with
        // the window below, and FLAG_NOT_TOUCH_MODAL lets touches outside the player reach it.
        // Width and height are overwritten by updatePlayerWindow before the view is attached.
        mFloatingViewParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
        );


        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left corner, which is
        // how every show method computes positions.
        mFloatingViewParams.gravity = Gravity.LEFT | Gravity.TOP;
        mFloatingViewParams.x = 0;
        mFloatingViewParams.y = 0;


        m_mediaPlayerNeedStopFilter = new IntentFilter();
        // MediaPlayerNeedStopReceiver is registered for headset plug and unplug broadcasts.
        m_mediaPlayerNeedStopFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(m_mediaPlayerNeedStopReceiver, m_mediaPlayerNeedStopFilter);

        IntentFilter filter = new IntentFilter();
        // Configuration changes go to mBroadcastReceiver, which re-reads the screen size and
        // re-lays out the player.
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);

        m_VideoSourceTextView = (TextView) mFloatingView.findViewById(R.id.video_source_title);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Debug.d(TAG, "onDestroy");

        // Undoes what onCreate registered: both receivers and both buses, so no event reaches the
        // service after destruction.
        unregisterReceiver(mBroadcastReceiver);
        EventManager.unregister(this);
        MediaPlayerEventBus.unregister(this);
        MediaPlayerEventBus.clearSkipMethodVerifications();
        powerWakeLockRelease();
        unregisterReceiver(m_mediaPlayerNeedStopReceiver);
        // Detaches the overlay so no window stays on screen after the service is gone.
        removePlayerWindow();
        // The player is closed last because the wake-lock release above still calls into it; the
        // handler's pending work, which calls into it too, is dropped first.
        mMediaPlayerHandler.removeCallbacksAndMessages(null);
        m_StreamPlayer.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Returns the default start mode; playback is driven by bus events, not by start intents.
        Debug.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only sets the flag, and only in single-play mode; startPlayVideo is what clears it.
     */
    private void settingPlayCompleteState() {

        int nOptionSetting = SettingActivity.getSettingPlayModeValue(this);

        if (SettingActivity.PLAY_MODE_ONE == nOptionSetting) {
            PLAY_MODE_ONE_COMPLETE = true;
        }
    }

    /**
     * Marks the finished video as fully watched, then picks what follows from the play-mode
     * setting. Nothing happens for an empty list.
     */
    private void playNextVideo() {
        addWatchHistory(true);

        if (!m_vVideoList.isEmpty()) {
            int nOptionSetting = SettingActivity.getSettingPlayModeValue(this);

            switch (nOptionSetting) {
                // Unrecognised setting values share case 0 and stop playback.
                default:
                case 0:
                    stopPlayback();
                    break;
                case SettingActivity.PLAY_MODE_ONE:
                    // Single-play mode pauses rather than stops; together with
                    // PLAY_MODE_ONE_COMPLETE, the next play/pause press restarts the same video.
                    pausePlayback();
                    break;
                case SettingActivity.PLAY_MODE_ONE_LOOP:
                    startPlayVideo(m_nCurPlaybackIndex);
                    break;
                case SettingActivity.PLAY_MODE_CONTINUE: {

                    // With 3 videos at index 2, tempIndex is 3 and is not below the size, so
                    // playback stops instead of advancing.
                    int tempIndex = m_nCurPlaybackIndex + 1;

                    if (tempIndex >= m_vVideoList.size())
                        stopPlayback();
                    else {
                        m_nCurPlaybackIndex++;

                        startPlayVideo(m_nCurPlaybackIndex);
                    }
                }
                break;
                case SettingActivity.PLAY_MODE_CONTINUE_LOOP:
                    // Wraps around, so with 3 videos index 2 becomes 3 % 3 = 0 and the list starts
                    // over.
                    m_nCurPlaybackIndex++;

                    m_nCurPlaybackIndex %= m_vVideoList.size();

                    startPlayVideo(m_nCurPlaybackIndex);
                    break;
                case SettingActivity.PLAY_MODE_RANDOM:
                    // Math.random() is in [0,1), so with 3 videos the index is 0, 1 or 2; the
                    // current video can be picked again.
                    m_nCurPlaybackIndex = (int) (Math.random() * m_vVideoList.size());
                    startPlayVideo(m_nCurPlaybackIndex);
                    break;
            }
        }
    }

    private int getCurrentPlaybackIndex() {


        return m_nCurPlaybackIndex;
    }

    /**
     * Reads the ListItem list with the VideoInfo index; this relies on the two lists being
     * parallel.
     */
    private ListItem getCurrentVideoItem() {
        return m_vPlaybackList.get(getCurrentPlaybackIndex());
    }

    /**
     * Returns the resume position in milliseconds, or 0. Both point and duration are in seconds. A
     * position is used only when the continue-playing setting is on and the saved point is more
     * than 2 s before the end: point 120 with duration 300 gives 120000 ms, while point 299 gives
     * 0 because 301 is not below 300.
     */
    private int getCurrentVideoBreakPoint() {
        int position = 0;

        if (SettingActivity.getSettingVideoPlayContinue(this)) {
            ListItem curVideoItem = getCurrentVideoItem();

            if (curVideoItem != null) {
                int point = curVideoItem.point;
                int duration = curVideoItem.duration;

                if ((point + 2) < duration) {
                    position = point * 1000;
                }
            }
        }

        return position;
    }

    private void showLoading() {
        m_Loading.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        m_Loading.setVisibility(View.INVISIBLE);
    }

    /**
     * Single entry point for both buses; it dispatches by runtime type and ignores any other event
     * type.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof MediaPlayerEventBus.MediaPlayerEvent) {
            onReceiveMediaPlayerEvent((MediaPlayerEventBus.MediaPlayerEvent) event);
        } else if (event instanceof MessageEvent) {
            onReceiveMessageEvent((MessageEvent) event);
        }
    }

    /**
     * Replaces the playlist with the one in the event. A null bundle, a missing list or an
     * out-of-range index drops the whole request, leaving the current playlist and playback as
     * they are.
     */
    private void onStartPlaybackVideo(Bundle data) {

        if (data != null) {

            m_playBundle = data.getBundle("playBundle");
            int playIndex = data.getInt("index", 0);
            ArrayList<ListItem> vPlaybackVideo = data.getParcelableArrayList("vListItem");

            if (vPlaybackVideo != null && playIndex >= 0 && playIndex < vPlaybackVideo.size()) {

                // History is recorded before the lists are cleared, because addWatchHistory reads
                // the old current item.
                powerWakeLock();
                addWatchHistory(false);

                m_vPlaybackList.clear();
                m_vVideoList.clear();

                m_nCurPlaybackIndex = playIndex;
                for (ListItem item : vPlaybackVideo) {

                    m_vPlaybackList.add(item);
                    VideoInfo video = new VideoInfo(item);
                    m_vVideoList.add(video);
                }

                startPlayVideo(playIndex);
            }
        }
    }

    private VideoInfo getCurrentVideoInfo() {
        return m_vVideoList.get(m_nCurPlaybackIndex);
    }

    /**
     * Switches playback to one playlist entry. It stops the current stream, shows the right
     * placeholder, plays or resolves the URL, and fetches the detail in parallel.
     */
    private void startPlayVideo(int nVideoIndex) {

        PLAY_MODE_ONE_COMPLETE = false;
        MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_MEDIA_PREPARING); // video started
        m_MediaPlayerController.updatePausePlayButton(true);

        // The control bar appears with auto-hide only where it is usable, in normal mode or when
        // locked to full screen.
        if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_NORMAL || mLockScreen == PLAYER_LOCK_SCREEN_TYPE_FULL)
            showMediaController(false);

        // While casting, the local surface is hidden and a static cast image stands in for the
        // video.
        if (m_StreamPlayer.isRemote()) {  // if chromecast connected
            m_SurfaceView.setVisibility(View.INVISIBLE);
            m_Loading.setVisibility(View.INVISIBLE);
            m_ChromecastImage.setVisibility(View.VISIBLE);
        } else {
            m_Loading.setVisibility(View.VISIBLE);
            m_SurfaceView.setVisibility(View.VISIBLE);
            m_ChromecastImage.setVisibility(View.INVISIBLE);
        }

        // Stopping first also drops pending progress messages from the previous video.
        stopPlayback();

        // An index outside the list falls back to the first video; for example, index 5 in a
        // 3-item list plays index 0.
        if (nVideoIndex < m_vVideoList.size() && nVideoIndex >= 0)
            m_nCurPlaybackIndex = nVideoIndex;
        else
            m_nCurPlaybackIndex = 0;

        VideoInfo info = m_vVideoList.get(m_nCurPlaybackIndex);
        Debug.d(TAG, "info.title:" + info.getListItem().title);
        Debug.d(TAG, "info.type:" + info.getListItem().type);
        Debug.d(TAG, "info.vid:" + info.getVideoId());
        Debug.d(TAG, "info.type2:" + info.getVideoSourceType());
        Debug.d(TAG, "m_nCurPlaybackIndex:" + m_nCurPlaybackIndex);

        Debug.d(TAG, "VideoUrl:");
        if (info.getVideoUrl() != null)
            info.getVideoUrl().dump();

        // video source type decides the copyright caption
        switch (info.getVideoSourceType()) {
            case VideoInfo.VIDEO_YOUTUBE:
                m_VideoSourceTextView.setVisibility(View.VISIBLE);
                m_VideoSourceTextView.setText(getString(R.string.copyright_youtube));
                break;
            case VideoInfo.VIDEO_DAILYMOTION:
                m_VideoSourceTextView.setVisibility(View.VISIBLE);
                m_VideoSourceTextView.setText(getString(R.string.copyright_dailymotion));
                break;
            case VideoInfo.VIDEO_YOUKU:
                m_VideoSourceTextView.setVisibility(View.VISIBLE);
                m_VideoSourceTextView.setText(getString(R.string.copyright_youtube));
                break;
        }

        // With no URL yet, the seek bar stays hidden and a query resolves the URL; QueryListener
        // starts playback only if this entry is still current then.
        if (info.getVideoUrl() == null) {

            m_MediaPlayerController.hideSeekProgress();

            m_QueryTask = new QueryUrlTask(MediaPlayerService.this, new QueryListener(info));
            m_QueryTask.startQuery(info.getVideoId(), info.getVideoSourceType());
        } else {
            startPlayback(info);
        }

        ListItem videoItem = info.getListItem();

        if (videoItem != null) {
            // The detail request runs regardless of the URL path. Its reply is posted as
            // MP_EVENT_SET_VIDEO_DETAIL, carrying either the detail or the result code and
            // message. Only a success replaces m_videoDetail, so a failure keeps the previous
            // video's detail cached.
            ShareMuchClient.get_video_detail(videoItem.uid, videoItem.type, new IHttpPostListener() {
                @Override
                public void onResponse(String response) {
                    VideoDetailResponse res = ResponseParser.parseVideoDetailResponse(response);
                    Bundle bundle = new Bundle();
                    MediaPlayerEventBus.MediaPlayerEvent event = new MediaPlayerEventBus.MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_SET_VIDEO_DETAIL);

                    if (res.isSuccess()) {
                        m_videoDetail = res.videoDetail;
                        bundle.putParcelable("videoDetail", m_videoDetail);
                    } else {
                        bundle.putInt("result", res.result);
                        bundle.putString("message", res.message);
                    }

                    event.setExtras(bundle);
                    MediaPlayerEventBus.postEvent(event);
                }
            });
        }
    }

    private void pausePlayback() {
        m_StreamPlayer.pause();
    }

    /**
     * Stops the stream, announces it, and ends the progress refresh loop by removing its pending
     * message.
     */
    private void stopPlayback() {
        Debug.d(TAG, "stopPlayback");
        m_StreamPlayer.stop();
        MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_MEDIA_STOP); // video stopped

        m_MediaPlayerController.updatePausePlayButton(false);
        mMediaPlayerHandler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    @SuppressLint("NewApi")
    private void startPlayback(VideoInfo info) {

        VideoURL url = info.getVideoUrl();

        // update seek progress bar
        if (url.getVideoType() == VideoURL.TYPE_NORMAL) {
            m_MediaPlayerController.resetSeekProgress();
            m_MediaPlayerController.showSeekProgress();
        } else {
            m_MediaPlayerController.hideSeekProgress();
        }

        m_StreamPlayer.play(info);

        // The notification is refreshed with the pause icon, since playback has just started.
        updateNotificationBar(true);
    }

    /**
     * Stores a player position in milliseconds as whole seconds, truncating: 125750 ms becomes
     * 125.
     */
    private void setCurrentWatchPoint(long position) {
        ListItem item = getCurrentVideoItem();
        item.point = (int) (position / 1000);
    }

    /**
     * Writes the watch point into the current ListItem and reports it. bIsEnd marks the video as
     * fully watched by setting point to its duration. A point of 0 is not reported, so pausing at
     * 900 ms (900/1000 = 0) sends nothing. An empty playlist is skipped.
     */
    private void addWatchHistory(boolean bIsEnd) {

        if (!m_vPlaybackList.isEmpty()) {
            ListItem item = getCurrentVideoItem();

            if (bIsEnd)
                item.point = item.duration;
            else
                item.point = (int) (m_StreamPlayer.getCurrentPosition() / 1000);

            item.lastWatchedAt = getDateTime();

            if (item.point > 0) {

                // A stored duration of 0 or less is replaced by the player's duration converted to
                // seconds.
                int duration = item.duration <= 0 ? (int) (m_StreamPlayer.getDuration() / 1000) : item.duration;
                EventManager.postUpdateVideoPlaybackCompleteInfoEvent(item.uid, item.point, duration);

                // The record notes whether casting is active, as "1" or "0"; the server's reply is
                // ignored.
                String useChromecast = "0";

                if (isChromeCastEnabled()) {
                    useChromecast = "1";
                }

                ShareMuchClient.add_watch_record(item, useChromecast, new IHttpPostListener() {
                    @Override
                    public void onResponse(String response) {
                        return;
                    }
                });
            }
        }
    }

    private String getDateTime() {
        // Local time in a fixed pattern; Locale.US keeps the digits ASCII whatever the device
        // locale. A new formatter per call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

    private void updatePausePlayButton() {
        m_MediaPlayerController.updatePausePlayButton(true);
    }

    /**
     * Releases any held lock before creating a new one, so repeated playlist starts do not stack
     * acquisitions. A partial lock keeps the CPU running, and the player is asked to keep the
     * screen on while playing.
     */
    private void powerWakeLock() {
        PowerManager pManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (m_wakeLock != null && m_wakeLock.isHeld())
            m_wakeLock.release();
        m_wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
                .getName());
        m_wakeLock.acquire();
        m_StreamPlayer.setScreenOnWhilePlaying(true);
    }

    private void powerWakeLockRelease() {
        if (m_wakeLock != null && m_wakeLock.isHeld())
            m_wakeLock.release();

        m_StreamPlayer.setScreenOnWhilePlaying(false);
    }

    /**
     * Attaches the overlay only if it is not already attached and the player is visible. If
     * addView throws, mIsWindowShow stays false, so a later call tries again.
     */
    private void addPlayerWindow() {

        if (!mIsWindowShow && mIsVisiable) {
            try {
                if (mWindowManager != null && mFloatingView != null && mFloatingViewParams != null) {
                    mWindowManager.addView(mFloatingView, mFloatingViewParams);
                }
                mIsWindowShow = true;
            } catch (Exception e) {
            }
        }
    }

    private void hideSurfaceView() {
        m_SurfaceView.setVisibility(View.INVISIBLE);
    }

    private void showChromecastImage() {
        m_ChromecastImage.setVisibility(View.VISIBLE);
    }

    private void hideChromecastImage() {
        m_ChromecastImage.setVisibility(View.GONE);

    }

    /**
     * The flag is cleared even if removeView throws, so the next addPlayerWindow will try to
     * attach again.
     */
    private void removePlayerWindow() {
        if (mIsWindowShow) {
            try {
                if (mFloatingView != null) {
                    mWindowManager.removeView(mFloatingView);
                }
            } catch (Exception e) {
            }
        }
        mIsWindowShow = false;
    }

    /**
     * A zero width or height means hide, which is how hidePlayer and an unset normal size remove
     * the window. MATCH_PARENT is -1, not zero, so full screen passes. The params are filled
     * before addPlayerWindow because addView uses them.
     */
    private void updatePlayerWindow(int x, int y, int w, int h) {
        if (w != 0 && h != 0) {
            mFloatingViewParams.x = x;
            mFloatingViewParams.y = y;
            mFloatingViewParams.width = w;
            mFloatingViewParams.height = h;
            addPlayerWindow();
            Debug.d(TAG, "updatePlayerWindow:" + x + "," + y);
            try {
                mWindowManager.updateViewLayout(mFloatingView, mFloatingViewParams);
            } catch (Exception e) {
            }
        } else {
            removePlayerWindow();
        }
    }

    /**
     * Fits the video into the given box while keeping its aspect ratio, and remembers the video
     * size so later mode changes can re-fit it. Zero video dimensions are ignored.
     */
    private void setVideoSize(float surfaceWidth, float surfaceHeight, float videoWidth, float videoHeight) {

        if (videoWidth > 0.0f && videoHeight > 0.0f) {

            m_fVideoWidth = videoWidth;
            m_fVideoHeight = videoHeight;

            float ratio_width = surfaceWidth / videoWidth;
            float ratio_height = surfaceHeight / videoHeight;
            float aspectratio = videoWidth / videoHeight;

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_SurfaceView.getLayoutParams();

            // The smaller ratio decides which side fills the box. For a 400x228 box and 1280x720
            // video, ratio_width is 0.3125 and ratio_height is 0.3167, so the width fills: 400
            // wide and 400/1.778 = 225 high.
            if (ratio_width > ratio_height) {
                layoutParams.width = (int) (surfaceHeight * aspectratio);
                layoutParams.height = (int) surfaceHeight;
            } else {
                layoutParams.width = (int) surfaceWidth;
                layoutParams.height = (int) (surfaceWidth / aspectratio);
            }
            Debug.d(TAG, "layoutParams.surfaceChanged " + layoutParams.width + "," + layoutParams.height);
            m_SurfaceView.setLayoutParams(layoutParams);
        }
    }

    private void hideMediaController() {
        Debug.d(TAG, "hideMediaController");

        // Posted rather than run inline, so it runs on the handler's thread after the current
        // work, in order with any show request posted before it.
        mMediaPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                m_MediaPlayerController.setVisibility(View.GONE);
                m_bIsShowController = false;
            }
        });

    }

    private void hideMediaControllerDelayed() {
        Debug.d(TAG, "hideMediaControllerDelayed");

        // Restarts the 3 s timer by replacing any pending hide; while casting, no timer is set, so
        // the controls stay up.
        if (!m_StreamPlayer.isRemote()) {
            mMediaPlayerHandler.removeMessages(MSG_HIDE_MEDIACONTROLLER);
            mMediaPlayerHandler.sendEmptyMessageDelayed(MSG_HIDE_MEDIACONTROLLER, DEAFULT_AUTO_DISSMISS_DURATION);
        }
    }

    /**
     * bForceVisible cancels any pending hide; seeking and remote connection use it so the bar
     * stays up.
     */
    private void showMediaController(final boolean bForceVisible) {
        Debug.d(TAG, "showMediaController");


        mMediaPlayerHandler.post(new Runnable() {
            @Override
            public void run() {
                m_bIsShowController = true;
                m_VideoSourceTextView.setVisibility(View.VISIBLE);
                m_MediaPlayerController.setVisibility(View.VISIBLE);
                m_MediaPlayerController.updateMediaControlStartDisplayTimestamp();
                if (!bForceVisible)
                    hideMediaControllerDelayed();
                else
                    mMediaPlayerHandler.removeMessages(MSG_HIDE_MEDIACONTROLLER);
            }
        });

    }

    /**
     * Restarts the current video locally, resuming through the break point, unless the player is
     * hidden; the cast controls are removed either way.
     */
    private void switchLocalVideo() {
        if (mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE)
            startPlayVideo(m_nCurPlaybackIndex);

        m_MediaPlayerController.hideChromeCastUi();
    }

    public static boolean isChromeCastEnabled() {
        return m_isChromeCastEnabled;
    }

    //=============================Media Player Handles================================//

    private StreamPlayerListener m_StreamPlayerListener = new StreamPlayerListener() {
        @Override
        public void onNeedUpdateProgress() {
            mMediaPlayerHandler.removeMessages(MSG_UPDATE_PROGRESS);
            mMediaPlayerHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
        }

        @Override
        public void onPlayComplete() {
            settingPlayCompleteState();
            addWatchHistory(true);
            MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_MEDIA_STOP); // video stopped
            playNextVideo();
        }

        @Override
        public void onHidePlayer() {
            m_Loading.setVisibility(View.GONE);
            m_ChromecastImage.setVisibility(View.GONE);
            mMediaPlayerHandler.removeMessages(MSG_UPDATE_PROGRESS);
        }

        // The player reads the current mode and the full and normal sizes through these callbacks
        // to lay out its own views.
        @Override
        public int onGetCurrentDisplayMode() {
            return mCurrentDisplayMode;
        }

        @Override
        public int onGetFullWidth() {
            return mFullWindowW;
        }

        @Override
        public int onGetFullHeight() {
            return mFullWindowH;
        }

        @Override
        public int onGetNormalWidth() {
            return mWindowW;
        }

        @Override
        public int onGetNormalHeight() {
            return mWindowH;
        }

        @Override
        public void onUpdateVideoSize(float w, float h, float vw, float vh) {
            setVideoSize(w, h, vw, vh);
        }

        @Override
        public void onUpdatePausePlayButton() {
            updatePausePlayButton();
        }

        @Override
        public int onGetCurrentVideoBreakPoint() {
            return getCurrentVideoBreakPoint();
        }

        @Override
        public void onSeekComplete() {
            if (!m_StreamPlayer.isRemote()) {
                if (m_StreamPlayer.isPlaying() && m_bIsShowController)
                    hideMediaControllerDelayed();

                m_Loading.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRemoteDeviceUpdate(int count) {
            if (count > 0)
                m_MediaPlayerController.showChromeCastIcon();
            else
                m_MediaPlayerController.hideChromeCastIcon();
        }

        @Override
        public void onRemoteConnect(long position) {
            setCurrentWatchPoint(position);
            showLoading();
            hideSurfaceView();
        }

        @Override
        public void onRemoteConnected() {
            showMediaController(true);

            m_isChromeCastEnabled = true;
            if (m_PlayerUIConnected)
                MediaPlayerEventBus.updateChromeCastStatus(m_isChromeCastEnabled);

            m_MediaPlayerController.showChromeCastUi();
        }

        @Override
        public void onRemoteDisconnect(long position) {
            setCurrentWatchPoint(position);
            hideChromecastImage();
            m_isChromeCastEnabled = false;
            if (m_PlayerUIConnected)
                MediaPlayerEventBus.updateChromeCastStatus(m_isChromeCastEnabled);

            MediaPlayerEventBus.updateDisplayMode(mCurrentDisplayMode);
            switchLocalVideo();
        }

        @Override
        public void onRemotePlaying() {
            hideLoading();
        }

        @Override
        public void onLoad() {
            showLoading();
        }

        @Override
        public void onLoaded() {
            // Reveals the surface only if the window is attached and playback is local, then
            // restarts auto-hide if the bar is up.
            hideLoading();
            if (mIsWindowShow && !m_StreamPlayer.isRemote()) {
                m_SurfaceView.setVisibility(View.VISIBLE);
                m_ChromecastImage.setVisibility(View.GONE);
                if (m_bIsShowController)
                    hideMediaControllerDelayed();
            }
        }

        @Override
        public void onRemoteStarted() {
            // Starts the current video on the remote device once its session is running.
            showChromecastImage();
            startPlayback(getCurrentVideoInfo());
            hideLoading();
            Debug.d(TAG, "launchApplication CurrentPosition=" + getCurrentVideoBreakPoint());
        }
    };

    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * service fields, the main thread; view updates from messages therefore run there.
     */
    private Handler mMediaPlayerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    // Reschedules only while playing, so a pause ends the loop until
                    // onNeedUpdateProgress or the next start revives it.
                    if (m_StreamPlayer.isPlaying()) {
                        VideoInfo info = m_vVideoList.get(m_nCurPlaybackIndex);
                        VideoURL urls = info.getVideoUrl();
                        int position = (int) m_StreamPlayer.getCurrentPosition();
                        int duration = (int) m_StreamPlayer.getDuration();

                        Debug.d(TAG, "MSG_UPDATE_PROGRESS duration=" + duration + ", position=" + position + ", m_Cast.isConnected=" + m_StreamPlayer.isRemote());

                        // Live streams, an unresolved URL or an unknown duration hide the seek bar
                        // instead of updating it.
                        if (duration > 0 && urls != null && urls.getVideoType() != VideoURL.TYPE_LIVE) {
                            m_MediaPlayerController.updateSeekProgress(duration, position);
                        } else {
                            m_MediaPlayerController.hideSeekProgress();
                        }

                        mMediaPlayerHandler.removeMessages(MSG_UPDATE_PROGRESS);
                        mMediaPlayerHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);
                    }
                    break;
                case MSG_HIDE_MEDIACONTROLLER:
                    // Hides the control bar and the source caption together.
                    mMediaPlayerHandler.removeMessages(MSG_HIDE_MEDIACONTROLLER);
                    if (m_MediaPlayerController != null) {
                        hideMediaController();
                        m_VideoSourceTextView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Synchronized on the service instance, so bus events are handled one at a time with respect
     * to each other.
     */
    private synchronized void onReceiveMediaPlayerEvent(MediaPlayerEventBus.MediaPlayerEvent event) {
        Debug.d(TAG, "onReceiveMediaPlayerEvent: " + event.getEventId());

        switch (event.getEventId()) {
            case MediaPlayerEventBus.MP_EVENT_STOP_MEDIA: // stop
                stopPlayback();
                break;
            case MediaPlayerEventBus.MP_EVENT_STOP_SERVICE: { // stop service
                // The pending URL query is cancelled and dropped before the service asks to stop.
                if (m_QueryTask != null) {
                    m_QueryTask.cancel(true);
                    m_QueryTask = null;
                }
                stopSelf();
            }
            break;
            case MediaPlayerEventBus.MP_EVENT_PAUSE_MEDIA: { // pause
                // The position is recorded before pausing, while the player still reports it.
                addWatchHistory(false);

                m_StreamPlayer.pause();
                Debug.d(TAG, "pause 1");
                MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_MEDIA_PAUSED); // video paused
                m_MediaPlayerController.updatePausePlayButton(true);
            }
            break;
            // Wraps backwards: with 3 videos, index 0 becomes 2.
            case MediaPlayerEventBus.MP_EVENT_PREVIOS_MEDIA: // previous video
                if (!m_vVideoList.isEmpty()) {

                    addWatchHistory(false);

                    m_nCurPlaybackIndex--;

                    if (m_nCurPlaybackIndex < 0)
                        m_nCurPlaybackIndex = m_vVideoList.size() - 1;

                    startPlayVideo(m_nCurPlaybackIndex);
                }
                break;
            // Wraps forwards: with 3 videos, index 2 becomes 0.
            case MediaPlayerEventBus.MP_EVENT_NEXT_MEDIA: // next video
                if (!m_vVideoList.isEmpty()) {
                    addWatchHistory(false);

                    m_nCurPlaybackIndex++;

                    if (m_nCurPlaybackIndex >= m_vVideoList.size())
                        m_nCurPlaybackIndex = 0;

                    startPlayVideo(m_nCurPlaybackIndex);
                }
                break;
            case MediaPlayerEventBus.MP_EVENT_PLAY_PAUSE_MEDIA: { // play / pause toggle

                addWatchHistory(false);

                int nOptionSetting = SettingActivity.getSettingPlayModeValue(this);

                // After a single-play completion, the toggle restarts the video. Otherwise PAUSED
                // is posted only when the stream was playing, before the toggle flips it.
                if (SettingActivity.PLAY_MODE_ONE == nOptionSetting && PLAY_MODE_ONE_COMPLETE) {
                    startPlayVideo(m_nCurPlaybackIndex);
                } else {
                    if (m_StreamPlayer.isPlaying())
                        MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_MEDIA_PAUSED); // video paused

                    m_StreamPlayer.playPause();
                    m_MediaPlayerController.updatePausePlayButton(true);

                }
            }
            break;
            case MediaPlayerEventBus.MP_EVENT_SEEK_MEDIA: { // seek
                addWatchHistory(false);

                m_Loading.setVisibility(View.VISIBLE);
                // The target is in milliseconds. For local playback, the progress loop and
                // auto-hide are suspended until onSeekComplete.
                int msec = event.getExtras().getInt("msec");
                m_StreamPlayer.seek(msec);
                if (!m_StreamPlayer.isRemote()) {
                    mMediaPlayerHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    showMediaController(true);
                }
            }
            break;
            case MediaPlayerEventBus.MP_EVENT_CLOSE_MEDIA: // close player
                hidePlayer();
                break;
            // The bounds are stored in any mode and applied immediately only in normal mode;
            // otherwise showNormalPlayer uses them later.
            case MediaPlayerEventBus.MP_EVENT_SET_WINDOW_SIZE: // normal player window bounds
                int x = event.getExtras().getInt("x");
                int y = event.getExtras().getInt("y");
                int w = event.getExtras().getInt("w");
                int h = event.getExtras().getInt("h");
                Debug.d(TAG, String.format("%d,%d  %dx%d", x, y, w, h));

                mWindowX = x;
                mWindowY = y;
                mWindowW = w;
                mWindowH = h;

                if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_NORMAL)
                    showNormalPlayer();
                break;
            case MediaPlayerEventBus.MP_EVENT_SET_DISPLAY_MODE: { // change display mode

                int mode = event.getExtras().getInt("mode");
                Debug.d(TAG, "mode:" + mode + " , mCurrentDisplayMode=" + mCurrentDisplayMode + ",m_StreamPlayer.isPlaying()=" + m_StreamPlayer.isPlaying());

                // Precedence: HIDE always wins; then a FULL or MINI lock overrides the requested
                // mode while the player is visible; MINI is honoured only while playing. For
                // example, with a FULL lock, a NORMAL request while mini goes to full screen.
                if (mode == PLAYER_DISPLAY_MODE_HIDE) {
                    hidePlayer();
                } else if (mLockScreen == PLAYER_LOCK_SCREEN_TYPE_FULL && mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE) {
                    showFullPlayer();
                } else if (mLockScreen == PLAYER_LOCK_SCREEN_TYPE_MINI && mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE) {
                    showSmallPlayer(mCurrentMiniScreenLocation);
                } else if (mode == PLAYER_DISPLAY_MODE_NORMAL) {
                    showNormalPlayer();
                } else if (mode == PLAYER_DISPLAY_MODE_MINI && m_StreamPlayer.isPlaying()) {
                    showSmallPlayer(mCurrentMiniScreenLocation);
                }
            }
            break;
            case MediaPlayerEventBus.MP_EVENT_SET_VISIABLE: { // player visibility
                mIsVisiable = event.getExtras().getBoolean("visiable", true);
                // Becoming visible re-applies the current mode's window; an unknown mode is
                // normalised to HIDE and announced. Becoming invisible only detaches the window
                // and keeps the mode for later.
                if (mIsVisiable) {
                    if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_MINI) {
                        showSmallPlayer(mCurrentMiniScreenLocation);
                    } else if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_NORMAL) {
                        showNormalPlayer();
                    } else if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_FULL) {
                        showFullPlayer();
                    } else {
                        mCurrentDisplayMode = PLAYER_DISPLAY_MODE_HIDE;
                        MediaPlayerEventBus.updateDisplayMode(mCurrentDisplayMode);
                    }
                } else {
                    removePlayerWindow();
                }
            }
            break;
            case MediaPlayerEventBus.MP_EVENT_LOCK_SCREEN: { // lock screen type
                int lock = event.getExtras().getInt("lock");
                Debug.d(TAG, "mLockScreen:" + mLockScreen);

                // The zoom button is reset first and set again only for a FULL lock.
                m_MediaPlayerController.updateZoomButton(false);

                // Unlocking restores the last non-full mode, falling back to normal. mLockScreen
                // is assigned only at the end, so the show methods called here still see the
                // previous lock.
                if (lock == PLAYER_LOCK_SCREEN_TYPE_NONE) {
                    Debug.d(TAG, "mLastDisplayMode:" + mLastDisplayMode);
                    if (mLastDisplayMode == PLAYER_DISPLAY_MODE_HIDE)
                        hidePlayer();
                    else if (mLastDisplayMode == PLAYER_DISPLAY_MODE_MINI)
                        showSmallPlayer(mCurrentMiniScreenLocation);
                    else if (mLastDisplayMode == PLAYER_DISPLAY_MODE_NORMAL)
                        showNormalPlayer();
                    else
                        showNormalPlayer();
                } else if (lock == PLAYER_LOCK_SCREEN_TYPE_FULL && mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE) {
                    m_MediaPlayerController.updateZoomButton(true);
                    showFullPlayer();
                } else if (lock == PLAYER_LOCK_SCREEN_TYPE_MINI && mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE) {
                    m_MediaPlayerController.updateZoomButton(false);
                    showSmallPlayer(mCurrentMiniScreenLocation);
                }

                mLockScreen = lock;
            }
            break;

            case MediaPlayerEventBus.MP_EVENT_KEYCODE_VOLUME_UP: // volume up
                m_StreamPlayer.setVolumeUp();
                break;
            case MediaPlayerEventBus.MP_EVENT_KEYCODE_VOLUME_DOWN: // volume down
                m_StreamPlayer.setVolumeDown();
                break;
            case MediaPlayerEventBus.MP_EVENT_GET_VIDEO_DETAIL: // request video detail
                // Answers only when a detail is cached; otherwise no reply is posted.
                if (m_videoDetail != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("videoDetail", m_videoDetail);
                    MediaPlayerEventBus.MediaPlayerEvent detailEvent = new MediaPlayerEventBus.MediaPlayerEvent(MediaPlayerEventBus.MP_EVENT_SET_VIDEO_DETAIL);
                    detailEvent.setExtras(bundle);
                    MediaPlayerEventBus.postEvent(detailEvent);
                }
                break;

            case MediaPlayerEventBus.MP_EVENT_PLAYERUI_CONNECTED: // player UI connected
                // When a UI connects, it is sent the current cast status so it starts in sync.
                m_PlayerUIConnected = event.getExtras().getBoolean("connect", false);
                if (m_PlayerUIConnected)
                    MediaPlayerEventBus.updateChromeCastStatus(m_isChromeCastEnabled);
                break;

            case MediaPlayerEventBus.MP_EVENT_REMOVE_NOTIFICATION: // remove notification
                cancelNotificationBar();
                break;
        }
    }

    /**
     * Places a fixed-size box in one corner. Top corners sit 4 paddings below the top; bottom and
     * right corners sit one padding in from the edge. For example, with width 400, padding 32 and
     * a 1920-wide screen, a right corner's x is 1920 - 400 - 32 = 1488.
     */
    private void showSmallPlayer(int location) {
        Debug.d(TAG, "showSmallPlayer");

        mCurrentDisplayMode = PLAYER_DISPLAY_MODE_MINI;
        mLastDisplayMode = mCurrentDisplayMode;
        mCurrentMiniScreenLocation = location;

        int width = (int) getResources().getDimension(R.dimen.dp_pixel_400);
        int height = (int) getResources().getDimension(R.dimen.dp_pixel_228);
        int padding = (int) getResources().getDimension(R.dimen.dp_pixel_32);

        // The screen size is read lazily if no full size has been recorded yet.
        if (mFullWindowW <= 0 && mFullWindowH <= 0) {
            Point mScreenSize = new Point();
            mWindowManager.getDefaultDisplay().getSize(mScreenSize);
            Debug.d(TAG, "window size:" + mScreenSize.x + "x" + mScreenSize.y);

            mFullWindowW = mScreenSize.x;
            mFullWindowH = mScreenSize.y;
        }

        // A 1 px padding leaves a thin ring where the mini background drawable shows around the
        // video.
        mFloatingView.setPadding(1, 1, 1, 1);
        mFloatingView.setBackgroundResource(R.drawable.player_mini);
        mFloatingView.invalidate();

        hideMediaController();

        switch (mCurrentMiniScreenLocation) {
            case MINI_SCREEN_LOCATION_LEFT_TOP:
                updatePlayerWindow(padding, padding * 4, width + 1, height + 1);
                break;
            case MINI_SCREEN_LOCATION_RIGHT_TOP:
                updatePlayerWindow((mFullWindowW - width - padding), padding * 4, width, height + 1);
                break;
            case MINI_SCREEN_LOCATION_LEFT_BOTTOM:
                updatePlayerWindow(padding, mFullWindowH - height - padding, width + 1, height);
                break;
            default:
                updatePlayerWindow((mFullWindowW - width - padding), mFullWindowH - height - padding, width, height);
                break;
        }
        // Re-fits the last known video size into the mini box.
        setVideoSize(width, height, m_fVideoWidth, m_fVideoHeight);

        MediaPlayerEventBus.updateDisplayMode(mCurrentDisplayMode);
    }

    private void showFullPlayer() {
        Debug.d(TAG, "showFullPlayer");
        // mLastDisplayMode is not overwritten when already full, so it always holds the mode to
        // return to; as a result it never holds FULL.
        if (mCurrentDisplayMode != PLAYER_DISPLAY_MODE_FULL) {
            mLastDisplayMode = mCurrentDisplayMode;
        }
        mCurrentDisplayMode = PLAYER_DISPLAY_MODE_FULL;
        showMediaController(false);
        mFloatingView.setPadding(0, 0, 0, 0);
        mFloatingView.setBackgroundResource(R.drawable.player_normal);
        mFloatingView.invalidate();
        // MATCH_PARENT is -1, so updatePlayerWindow treats it as a real size and the window fills
        // the screen.
        updatePlayerWindow(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (mFullWindowW <= 0 && mFullWindowH <= 0) {
            Point mScreenSize = new Point();
            mWindowManager.getDefaultDisplay().getSize(mScreenSize);
            Debug.d(TAG, "window size:" + mScreenSize.x + "x" + mScreenSize.y);

            mFullWindowW = mScreenSize.x;
            mFullWindowH = mScreenSize.y;
        }
        setVideoSize(mFullWindowW, mFullWindowH, m_fVideoWidth, m_fVideoHeight);

        MediaPlayerEventBus.updateDisplayMode(mCurrentDisplayMode);
    }

    private void showNormalPlayer() {
        Debug.d(TAG, "showNormalPlayer");
        mCurrentDisplayMode = PLAYER_DISPLAY_MODE_NORMAL;
        mLastDisplayMode = mCurrentDisplayMode;

        // If no bounds have been set yet (width or height 0), updatePlayerWindow removes the
        // window instead of showing it.
        showMediaController(false);
        mFloatingView.setPadding(0, 0, 0, 0);
        mFloatingView.setBackgroundResource(R.drawable.player_normal);
        mFloatingView.invalidate();
        updatePlayerWindow(mWindowX, mWindowY, mWindowW, mWindowH);
        setVideoSize(mWindowW, mWindowH, m_fVideoWidth, m_fVideoHeight);

        MediaPlayerEventBus.updateDisplayMode(mCurrentDisplayMode);
    }

    private void hidePlayer() {
        Debug.d(TAG, "hidePlayer");
        // History is recorded first, while the player still reports the position.
        addWatchHistory(false);

        mLockScreen = PLAYER_LOCK_SCREEN_TYPE_NONE;
        mLastDisplayMode = PLAYER_DISPLAY_MODE_HIDE;
        mCurrentDisplayMode = PLAYER_DISPLAY_MODE_HIDE;
        updatePlayerWindow(0, 0, 0, 0);
        // The surface is reset to fill its parent, so the next mode starts from a full-size
        // surface until setVideoSize re-fits it.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_SurfaceView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        m_SurfaceView.setLayoutParams(layoutParams);

        MediaPlayerEventBus.updateDisplayMode(mCurrentDisplayMode);

        // While casting, the remote device is disconnected; otherwise the bus-level stop is
        // issued.
        if (m_isChromeCastEnabled && m_StreamPlayer != null) {
            m_StreamPlayer.disconnectRemoteDevice();
        } else {
            MediaPlayerEventBus.stop();
        }

        powerWakeLockRelease();
        m_NotificationManager.cancel(MEDIA_PLAYER_NOTIFICATION_ID);
    }

    /**
     * Re-lays out the player when the screen orientation changes.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                Debug.d(TAG, "received->" + intent.getAction());

                Point mScreenSize = new Point();
                mWindowManager.getDefaultDisplay().getSize(mScreenSize);
                Debug.d(TAG, "window size:" + mScreenSize.x + "x" + mScreenSize.y);

                mFullWindowW = mScreenSize.x;
                mFullWindowH = mScreenSize.y;


                // Landscape disables zoom and, unless locked to mini, goes full screen whenever
                // the player is visible.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Debug.d(TAG, "LANDSCAPE");
                    m_MediaPlayerController.disableZoomButton();
                    if (mLockScreen == PLAYER_LOCK_SCREEN_TYPE_NONE) {
                        if (mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE)
                            showFullPlayer();
                    } else if (mLockScreen == PLAYER_LOCK_SCREEN_TYPE_FULL && mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE) {
                        showFullPlayer();
                    } else if (mLockScreen == PLAYER_LOCK_SCREEN_TYPE_MINI && mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE) {
                        showSmallPlayer(mCurrentMiniScreenLocation);
                    }


                } else {
                    Debug.d(TAG, "PORTRAIT");
                    m_MediaPlayerController.enableZoomButton();
                    // Portrait restores mLastDisplayMode when unlocked; since that field never
                    // holds FULL, these three branches cover it.
                    if (mLockScreen == PLAYER_LOCK_SCREEN_TYPE_NONE) {
                        if (mLastDisplayMode == PLAYER_DISPLAY_MODE_HIDE)
                            hidePlayer();
                        else if (mLastDisplayMode == PLAYER_DISPLAY_MODE_MINI)
                            showSmallPlayer(mCurrentMiniScreenLocation);
                        else if (mLastDisplayMode == PLAYER_DISPLAY_MODE_NORMAL)
                            showNormalPlayer();
                    } else if (mLockScreen == PLAYER_LOCK_SCREEN_TYPE_FULL && mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE) {
                        showFullPlayer();
                    } else if (mLockScreen == PLAYER_LOCK_SCREEN_TYPE_MINI && mCurrentDisplayMode != PLAYER_DISPLAY_MODE_HIDE) {
                        showSmallPlayer(mCurrentMiniScreenLocation);
                    }
                }

            }
        }
    };

    /**
     * Classifies gestures on ACTION_UP by the down-to-up vector in view coordinates, with
     * thresholds scaled by the normal window width.
     */
    private View.OnTouchListener m_OnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            Debug.d(TAG, "onTouch:" + event.getAction());

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {

                    Debug.d("onTouchEvent-ACTION_UP", "UP");

                    m_upX = event.getX();
                    m_upY = event.getY();

                    float x = Math.abs(m_upX - m_downX);
                    float y = Math.abs(m_upY - m_downY);
                    double dist = Math.sqrt(x * x + y * y);

                    Debug.d(TAG, "dist:" + dist);

                    // The angle from horizontal in degrees: above 60 counts as vertical, 30 or
                    // less as horizontal, and anything between is ignored. A zero-length touch
                    // gives 0/0 = NaN, and Math.round(NaN) is 0, so it is treated as horizontal
                    // with zero distance and can reach only the tap branch.
                    int jiaodu = Math.round((float) (Math.asin(y / dist) / Math.PI * 180));

                    // Vertical swipes must exceed a fifth of the normal width: with mWindowW =
                    // 1000, more than 200 px. Horizontal swipes need a tenth (100 px), and a tap
                    // must stay under a twentieth (50 px); all use integer division.
                    if (m_upY < m_downY
                            && jiaodu > 60
                            && dist > (mWindowW / 5)) {
                        Debug.d("onTouchEvent-ACTION_UP", "角度:" + jiaodu + ", 動作:上");
                        // An upward swipe moves a bottom mini box to the top corner on the same
                        // side.
                        if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_MINI) {
                            if (mCurrentMiniScreenLocation == MINI_SCREEN_LOCATION_RIGHT_BOTTOM) {
                                showSmallPlayer(MINI_SCREEN_LOCATION_RIGHT_TOP);
                            } else if (mCurrentMiniScreenLocation == MINI_SCREEN_LOCATION_LEFT_BOTTOM) {
                                showSmallPlayer(MINI_SCREEN_LOCATION_LEFT_TOP);
                            }
                        }
                    } else if (m_upY > m_downY
                            && jiaodu > 60
                            && dist > (mWindowW / 5)) {
                        Debug.d("onTouchEvent-ACTION_UP", "角度:" + jiaodu + ", 動作:下");
                        // A downward swipe shrinks the normal player to the bottom-right mini box,
                        // or moves a top mini box down.
                        if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_NORMAL) {
                            showSmallPlayer(MINI_SCREEN_LOCATION_RIGHT_BOTTOM);
                        } else if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_MINI) {
                            if (mCurrentMiniScreenLocation == MINI_SCREEN_LOCATION_RIGHT_TOP) {
                                showSmallPlayer(MINI_SCREEN_LOCATION_RIGHT_BOTTOM);
                            } else if (mCurrentMiniScreenLocation == MINI_SCREEN_LOCATION_LEFT_TOP) {
                                showSmallPlayer(MINI_SCREEN_LOCATION_LEFT_BOTTOM);
                            }
                        }
                    } else if (m_upX < m_downX
                            && jiaodu <= 30
                            && dist > (mWindowW / 10)) {
                        Debug.d("onTouchEvent-ACTION_UP", "角度:" + jiaodu + ", 動作:左");
                        // A left swipe moves a right-side mini box left; on a box already at the
                        // left, it hides the player.
                        if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_MINI) {
                            if (mCurrentMiniScreenLocation == MINI_SCREEN_LOCATION_RIGHT_BOTTOM) {
                                showSmallPlayer(MINI_SCREEN_LOCATION_LEFT_BOTTOM);
                            } else if (mCurrentMiniScreenLocation == MINI_SCREEN_LOCATION_RIGHT_TOP) {
                                showSmallPlayer(MINI_SCREEN_LOCATION_LEFT_TOP);
                            } else {
                                hidePlayer();
                            }
                        }
                    } else if (m_upX > m_downX
                            && jiaodu <= 30
                            && dist > (mWindowW / 10)) {
                        Debug.d("onTouchEvent-ACTION_UP", "角度:" + jiaodu + ", 動作:右");
                        // A right swipe mirrors the left swipe: it moves a left-side box right, or
                        // hides a box already at the right.
                        if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_MINI) {
                            if (mCurrentMiniScreenLocation == MINI_SCREEN_LOCATION_LEFT_BOTTOM) {
                                showSmallPlayer(MINI_SCREEN_LOCATION_RIGHT_BOTTOM);
                            } else if (mCurrentMiniScreenLocation == MINI_SCREEN_LOCATION_LEFT_TOP) {
                                showSmallPlayer(MINI_SCREEN_LOCATION_RIGHT_TOP);
                            } else {
                                hidePlayer();
                            }
                        }
                    } else if (mCurrentDisplayMode == PLAYER_DISPLAY_MODE_MINI && dist < (mWindowW / 20)) {

                        // A tap on the mini player expands it and keeps the controls up. If this
                        // app is in the foreground, the UI is asked to restore the playlist.
                        // Otherwise the category screen is launched, with NEW_TASK because a
                        // service has no task of its own.
                        showNormalPlayer();
                        mMediaPlayerHandler.removeMessages(MSG_HIDE_MEDIACONTROLLER);

                        if (getTopApp().equals(getPackageName()))
                            MediaPlayerEventBus.revertVideoPlayList(m_playBundle);
                        else {
                            mMediaPlayerHandler.postAtFrontOfQueue(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MediaPlayerService.this, CategoryActivity.class);
                                    intent.putExtra("playBundle", m_playBundle);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    return true;
                }
                case MotionEvent.ACTION_DOWN:
                    // A press toggles the control bar in normal, full or full-lock mode; mini mode
                    // has no control bar.
                    if (mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL ||
                            mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_FULL ||
                            mLockScreen == MediaPlayerService.PLAYER_LOCK_SCREEN_TYPE_FULL) {

                        if (m_MediaPlayerController.isVisible())
                            hideMediaController();
                        else
                            showMediaController(false);
                    }

                    m_downX = event.getX();
                    m_downY = event.getY();
                    // Returning true on ACTION_DOWN is what makes the view receive the later move
                    // and up events.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    return true;
            }
            return false;
        }
    };

    private void onReceiveMessageEvent(MessageEvent event) {
        switch (event.getMessage()) {
            case MessageEvent.MSG_ID_START_PLAY_VIDEO: // start playback
                onStartPlaybackVideo(event.getData());
                break;
            case MessageEvent.MSG_ID_CLOSE_POPUP_WINDOW: // hide popup windows
                if (m_StreamPlayer != null) {
                    m_StreamPlayer.hidePopupWindows();
                }
                break;
        }
    }

    /**
     * Bound to the VideoInfo it was created for, so a late answer is matched against the current
     * playlist position rather than the video current at request time.
     */
    private class QueryListener implements IQueryTaskListener {
        private VideoInfo m_VideoInfo;

        public QueryListener(VideoInfo info) {
            m_VideoInfo = info;
        }

        @Override
        public void onQueryResponse(VideoURL pResult) {

            m_QueryTask = null;

            if (pResult != null) {

                // The URL is stored on the VideoInfo, so replaying this entry later skips the
                // query. If the user has moved on, or the list was replaced and indexOf returns
                // -1, nothing plays.
                m_VideoInfo.setVideoUrl(pResult);

                int nIndex = m_vVideoList.indexOf(m_VideoInfo);

                if (m_nCurPlaybackIndex == nIndex) {
                    startPlayback(m_VideoInfo);
                }
            }
        }

        @Override
        public void onQueryFail() {
            m_QueryTask = null;
        }

        @Override
        public void onQueryCancel() {
            m_QueryTask = null;
        }
    }

    /**
     * Returns the package of the foreground app, or "" when it cannot be found. Above KitKat it
     * takes the first process marked foreground; otherwise it takes the top task's package.
     */
    private String getTopApp() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String topAppName = "";

        if(activityManager == null)
            return topAppName;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
            if (processInfos == null) {
                return topAppName;
            }
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return processInfo.processName;
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);

            if (taskList != null && !taskList.isEmpty()) {

                ComponentName topComponentName = taskList.get(0).topActivity;
                topAppName = topComponentName.getPackageName();

            } else {
                return topAppName;
            }
        }

        return topAppName;
    }


    /**
     * Fetched in onCreate; used by the notification methods and by hidePlayer.
     */
    private NotificationManager m_NotificationManager;

    @Override
    public void updateNotificationBar(boolean isPlaying) {
        if (PLAYER_ENABLE_NOTIFICATION
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && !Build.MANUFACTURER.equals("samsung")) {

            Intent resultIntent = new Intent(this, CategoryActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack
            stackBuilder.addParentStack(CategoryActivity.class);
            // Adds the Intent to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


            final RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.remote_media_controller);

            if (isPlaying)
                expandedView.setImageViewResource(R.id.pause_media, R.drawable.btn_player_pause);
            else
                expandedView.setImageViewResource(R.id.pause_media, R.drawable.btn_player_play);


            final VideoInfo info = getCurrentVideoInfo();
            if (info.getListItem().title != null)
                expandedView.setTextViewText(R.id.media_title, info.getListItem().title);

            setRemoteViewListeners(expandedView);

            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(false)
                    .setContentIntent(resultPendingIntent)
                    .setContentTitle("Sharemuch")
                    .build();

            // FLAG_NO_CLEAR keeps the notification from being dismissed by clear-all; it is
            // removed only by cancel.
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;

            notification.bigContentView = expandedView;
            notification.priority = Notification.PRIORITY_MAX;

            if (m_NotificationManager != null) {
                m_NotificationManager.notify(MEDIA_PLAYER_NOTIFICATION_ID, notification);
            }
        }
    }

    private void cancelNotificationBar() {
        m_NotificationManager.cancel(MEDIA_PLAYER_NOTIFICATION_ID);
    }

    private void setRemoteViewListeners(RemoteViews view) {
        /* Previous section */
        Intent previous = new Intent(this, NotificationHelpReceiver.class);
        previous.putExtra("do", "previous_media");
        PendingIntent pPrevius = PendingIntent.getBroadcast(this, 0,
                previous, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.prev_media, pPrevius);

        /* Pause section */
        Intent pausePaly = new Intent(this, NotificationHelpReceiver.class);
        pausePaly.putExtra("do", "pause_play_media");
        PendingIntent pPausePaly = PendingIntent.getBroadcast(this, 1,
                pausePaly, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.pause_media, pPausePaly);

        /* Next section */
        Intent next = new Intent(this, NotificationHelpReceiver.class);
        next.putExtra("do", "next_media");
        PendingIntent pNext = PendingIntent.getBroadcast(this, 2,
                next, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.next_media, pNext);

        /* Close section */
        Intent close = new Intent(this, NotificationHelpReceiver.class);
        close.putExtra("do", "close_media");
        PendingIntent pClose = PendingIntent.getBroadcast(this, 3,
                close, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.close_media, pClose);
    }
}
