/*
 * Plays a VideoInfo either on a local MediaPlayer drawn into the given SurfaceView or, while
 * m_Cast reports a connection, through m_Cast, with isRemote() choosing the target on each call.
 * The constructor registers the surface callback, starts discovery on m_Cast and registers this
 * object for all seven MediaPlayer events it implements. play() therefore only resets the player
 * and calls prepareAsync; onPrepared then sizes the view, starts playback and seeks to the
 * listener's break point. Events from m_Cast and from the surface are forwarded to the
 * StreamPlayerListener, which also supplies the display mode, target sizes and resume position.
 * close() releases the MediaPlayer, so it must be the last call.
 */
package com.fenrotix.ufiselect.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenrotix.common.Debug;
import com.fenrotix.player.VideoURL;
import com.fenrotix.ufiselect.R;

import java.io.IOException;

public class StreamPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "StreamPlayer";

    private Context m_Context;
    private StreamPlayerListener m_StreamPlayerListener;
    private GoogleCast m_Cast;
    private MediaPlayer m_MediaPlayer;
    private SurfaceView m_SurfaceView;
    private SurfaceHolder m_SurfaceHolder;
    /**
     * Last error code seen by onError; onCompletion reads it to skip the completion that follows
     * error -38, and play() clears it to 0 before each local start.
     */
    private int m_PlayerOnErrorWhat = 0;
    /**
     * Set to true by surfaceCreated and back to false by surfaceDestroyed.
     */
    private boolean m_bIsSurfaceCreated = false;
    /**
     * Video size from the last prepare that reported both sides above zero; both stay 0 until then
     * and are sent with every onUpdateVideoSize call.
     */
    private float m_fVideoWidth = 0;
    private float m_fVideoHeight = 0;
    /**
     * Local resume position in milliseconds: set after each seek completes and on pause, used as
     * the seek target when playPause resumes, and reset to 0 when a playing video is stopped.
     */
    private int m_nCurPosition = 0;

    /**
     * A Handler created without a Looper binds to the thread that builds this object;
     * showRemoteDevice posts through it so the device list is shown on that thread.
     */
    private Handler m_PlayerHandler = new Handler();

    StreamPlayer(Context context, SurfaceView surface, StreamPlayerListener listener) {

        m_Context = context;
        m_SurfaceView = surface;
        m_StreamPlayerListener = listener;

        m_SurfaceHolder = m_SurfaceView.getHolder();
        // m_SurfaceHolderCallback and m_GoogleCastListener are field initializers, which run
        // before the constructor body, so both already exist when they are passed here.
        m_SurfaceHolder.addCallback(m_SurfaceHolderCallback);

        m_Cast = new GoogleCast(m_Context, m_GoogleCastListener);
        m_Cast.start();
        m_Cast.discovery();

        // One MediaPlayer serves the whole lifetime of this object; play() and stop() reset it
        // rather than create a new one.
        m_MediaPlayer = new MediaPlayer();
        m_MediaPlayer.setOnBufferingUpdateListener(this);
        m_MediaPlayer.setOnCompletionListener(this);
        m_MediaPlayer.setOnErrorListener(this);
        m_MediaPlayer.setOnInfoListener(this);
        m_MediaPlayer.setOnPreparedListener(this);
        m_MediaPlayer.setOnSeekCompleteListener(this);
        m_MediaPlayer.setOnVideoSizeChangedListener(this);
    }

    /**
     * After release() the MediaPlayer can't be used again, so no other method that touches
     * m_MediaPlayer may be called after this one.
     */
    public void close() {
        m_Cast.close();
        m_SurfaceHolder.removeCallback(m_SurfaceHolderCallback);
        m_MediaPlayer.release();
    }

    public void hidePopupWindows() {
        m_Cast.hidePopupWindows();
    }

    /**
     * Relays m_Cast events to the StreamPlayerListener and, on connection, also shuts down local
     * playback.
     */
    private GoogleCastListener m_GoogleCastListener = new GoogleCastListener() {

        @Override
        public void onConnect() {
            // getCurrentPosition() reads from m_Cast or from the local player, depending on
            // isRemote() at this moment, and that value is handed to the listener.
            long position = getCurrentPosition();
            m_StreamPlayerListener.onRemoteConnect(position);
        }

        @Override
        public void onConnected() {
            // Once the remote device is connected, the local player is stopped and reset so only
            // one target plays. The saved position is cleared only if local playback was running.
            if(m_MediaPlayer.isPlaying()) {
                m_MediaPlayer.stop();
                m_nCurPosition = 0;
            }
            m_MediaPlayer.reset();
            m_StreamPlayerListener.onRemoteConnected();
        }

        @Override
        public void onDeviceUpdate(int count) {
            m_StreamPlayerListener.onRemoteDeviceUpdate(count);
        }

        @Override
        public void onDisconnect(long position) {
            m_StreamPlayerListener.onRemoteDisconnect(position);
        }

        @Override
        public void onUpdatePausePlayButton() {
            m_StreamPlayerListener.onUpdatePausePlayButton();
        }

        @Override
        public int onGetCurrentVideoBreakPoint() {
            return m_StreamPlayerListener.onGetCurrentVideoBreakPoint();
        }

        @Override
        public void onPlaying() {
            m_StreamPlayerListener.onRemotePlaying();
            m_StreamPlayerListener.onNeedUpdateProgress();
        }

        @Override
        public void onPlayComplete() {
            m_StreamPlayerListener.onPlayComplete();
        }

        @Override
        public void onLoad() {
            m_StreamPlayerListener.onLoad();
        }

        @Override
        public void onLoaded() {
            m_StreamPlayerListener.onLoaded();
        }

        @Override
        public void onStarted() {
            m_StreamPlayerListener.onRemoteStarted();
        }
    };

    /**
     * Attaches the player to the surface while the surface exists and reports sizes so the
     * listener can lay out the view.
     */
    private SurfaceHolder.Callback m_SurfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Debug.d(TAG, "surfaceChanged "+width+","+height);
            // Sends the new surface size together with the last known video size, which is 0 by 0
            // before the first successful prepare.
            m_StreamPlayerListener.onUpdateVideoSize(width, height, m_fVideoWidth, m_fVideoHeight);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Debug.d(TAG, "surfaceCreated");
            m_bIsSurfaceCreated = true;
            // The player renders into the holder as soon as it exists; surfaceDestroyed passes
            // null so nothing is drawn into a surface that is gone.
            setDisplay(holder);
            // Uses the listener's normal size, not the created surface's own size.
            m_StreamPlayerListener.onUpdateVideoSize(m_StreamPlayerListener.onGetNormalWidth(),
                    m_StreamPlayerListener.onGetNormalHeight(), m_fVideoWidth, m_fVideoHeight);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Debug.d(TAG, "surfaceDestroyed");
            m_bIsSurfaceCreated = false;
            setDisplay(null);
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Debug.d(TAG, "onBufferingUpdate:" + percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Debug.d(TAG, "onCompletion");

        // A completion that follows error -38 is not a real end of playback
        if (m_PlayerOnErrorWhat == -38) {
            // Clearing the code lets the next real completion be reported.
            m_PlayerOnErrorWhat = 0;
        } else {
            m_StreamPlayerListener.onPlayComplete();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Debug.d(TAG, "onError: " + what + " extra" + extra);

        MediaPlayerEventBus.firePlayerError(what, extra);
        m_PlayerOnErrorWhat = what;
        // Both codes go to the event bus, and the code is kept for onCompletion. Error -38 is left
        // unhandled, so the completion that onCompletion skips follows it; returning true marks
        // any other error as handled, and no completion follows.
        return what != -38;
    }

    /**
     * Only logs; returning true marks every info event as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Debug.d(TAG, "onInfo: " + what + " extra: " + extra);
        return true;
    }

    /**
     * Runs once prepareAsync from play() finishes. In hide mode it only calls onHidePlayer and
     * does not start playback; in every other mode it clears the surface, sizes the view, starts,
     * seeks and notifies.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onPrepared(MediaPlayer mp) {
        Debug.d(TAG, "onPrepared");

        int mCurrentDisplayMode = m_StreamPlayerListener.onGetCurrentDisplayMode();
        if(mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_HIDE) {
            m_StreamPlayerListener.onHidePlayer();
        } else {
            // lockCanvas returns null when the surface can't be locked, for example before it is
            // created, so the black fill is then skipped.
            Canvas canvas = m_SurfaceHolder.lockCanvas();
            if (canvas != null) {
                Debug.d(TAG, "lockCanvas");

                canvas.drawColor(Color.BLACK);
                m_SurfaceHolder.unlockCanvasAndPost(canvas);
            }

            float fVideoWidth = mp.getVideoWidth();
            float fVideoHeight = mp.getVideoHeight();
            // The size is kept and applied only when both sides are above zero; otherwise the
            // previous values stay and no resize is requested.
            if(fVideoWidth > 0 && fVideoHeight > 0) {
                m_fVideoWidth = fVideoWidth;
                m_fVideoHeight = fVideoHeight;
                // The target box depends on the display mode: normal and full sizes come from the
                // listener, mini uses two dimension resources, and any other mode sends no resize.
                if(mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_NORMAL) {
                    m_StreamPlayerListener.onUpdateVideoSize(m_StreamPlayerListener.onGetNormalWidth(),
                            m_StreamPlayerListener.onGetNormalHeight(), m_fVideoWidth, m_fVideoHeight);
                } else if(mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_FULL) {
                    m_StreamPlayerListener.onUpdateVideoSize(m_StreamPlayerListener.onGetFullWidth(),
                            m_StreamPlayerListener.onGetFullHeight(), m_fVideoWidth, m_fVideoHeight);
                } else if(mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_MINI) {
                    int width = (int)m_Context.getResources().getDimension(R.dimen.dp_pixel_400);
                    int height = (int)m_Context.getResources().getDimension(R.dimen.dp_pixel_228);
                    m_StreamPlayerListener.onUpdateVideoSize(width, height, m_fVideoWidth, m_fVideoHeight);
                }
            }
            // Playback starts before the seek. m_nCurPosition holds the requested break point, for
            // example 0 for a fresh video, until onSeekComplete replaces it with the player's
            // actual position.
            m_MediaPlayer.start();

            m_nCurPosition = m_StreamPlayerListener.onGetCurrentVideoBreakPoint();
            m_MediaPlayer.seekTo(m_nCurPosition);

            MediaPlayerEventBus.postEvent(MediaPlayerEventBus.MP_EVENT_MEDIA_PREPARED);
            m_StreamPlayerListener.onUpdatePausePlayButton();
            m_StreamPlayerListener.onLoaded();
            m_StreamPlayerListener.onNeedUpdateProgress();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Debug.d(TAG, "onVideoSizeChanged");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Debug.d(TAG, "onSeekComplete");
        // Acts only while no remote device is connected; remote seeks are reported through m_Cast
        // instead.
        if(!m_Cast.isConnected()) {
            // Stores the position the player actually reached, which playPause later seeks back to
            // on resume.
            m_nCurPosition = m_MediaPlayer.getCurrentPosition();
            m_StreamPlayerListener.onUpdatePausePlayButton();

            int mCurrentDisplayMode = m_StreamPlayerListener.onGetCurrentDisplayMode();
            if(mCurrentDisplayMode == MediaPlayerService.PLAYER_DISPLAY_MODE_HIDE) {
                m_StreamPlayerListener.onHidePlayer();
            } else {
                m_StreamPlayerListener.onSeekComplete();
                m_StreamPlayerListener.onNeedUpdateProgress();
            }
        }
    }

    private void setDisplay(SurfaceHolder holder) {
        Debug.d(TAG, "setDisplay");
        // The null check lets a surface callback reach this method without failing if
        // m_MediaPlayer is unset.
        if (m_MediaPlayer != null) {
            m_MediaPlayer.setDisplay(holder);
        }
    }

    /**
     * Returns 720 when Wi-Fi is enabled with connection info whose IP address isn't 0, or when
     * mobile data is connected with a network type constant not below NETWORK_TYPE_LTE; otherwise
     * it returns 480. Example: Wi-Fi enabled but with IP 0, and a connected UMTS network, falls
     * through to 480.
     */
    private int getSuggestVideoQuality() {
        int nQuality = VideoURL.QUALITY_480;
        WifiManager lWifiManager = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
        TelephonyManager lTelephonyManager = (TelephonyManager) m_Context.getSystemService(Context.TELEPHONY_SERVICE);

        // Check wifi or lte
        if ((lWifiManager.isWifiEnabled() && (lWifiManager.getConnectionInfo() != null) && (lWifiManager
                .getConnectionInfo().getIpAddress() != 0))
                || ((lTelephonyManager.getNetworkType() >= TelephonyManager.NETWORK_TYPE_LTE)
                && (lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED))) {
            nQuality = VideoURL.QUALITY_720;
        }

        // Or, 3G
        else if ((lTelephonyManager.getNetworkType() >= TelephonyManager.NETWORK_TYPE_UMTS)
                && (lTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED)) {
            nQuality = VideoURL.QUALITY_480;
        }

        return nQuality;
    }

    public boolean isRemote() {
        return m_Cast.isConnected();
    }

    /**
     * Position in milliseconds from whichever target isRemote() currently selects; getDuration
     * picks its source the same way.
     */
    public long getCurrentPosition() {
        long position = 0;
        if (isRemote()) {
            position = m_Cast.getCurrentPosition();
        } else {
            position = m_MediaPlayer.getCurrentPosition();
        }
        return position;
    }

    public long getDuration() {
        long duration = 0;
        if (isRemote()) {
            duration = m_Cast.getDuration();
        } else {
            duration = m_MediaPlayer.getDuration();
        }
        return duration;
    }

    /**
     * Local playback needs info's VideoURL, set earlier through setVideoUrl, because the URL is
     * read before the branch. Remote playback is given the whole VideoInfo and the listener's
     * break point instead of the URL.
     */
    public void play(VideoInfo info) {
        VideoURL url = info.getVideoUrl();
        String strUrl = url.getVideoURL(getSuggestVideoQuality());
        Debug.d(TAG, "startPlayback:" + strUrl);
        if (isRemote()) {
            m_Cast.startVideo(info, m_StreamPlayerListener.onGetCurrentVideoBreakPoint());
            m_StreamPlayerListener.onNeedUpdateProgress();
            Debug.d(TAG, "chromecast start video");
        } else {
            try {
                // Clears the stored error so a completion left over from an earlier error -38 is
                // not skipped for this video.
                m_PlayerOnErrorWhat = 0;
                m_MediaPlayer.reset();
                m_MediaPlayer.setDataSource(strUrl);
                // Playback does not start here; it starts in onPrepared. Exceptions from reset,
                // setDataSource or prepareAsync are only logged, and no listener callback is made
                // from this path.
                m_MediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                Debug.d(TAG, "IllegalArgumentException:", e);
            } catch (SecurityException e) {
                Debug.d(TAG, "SecurityException:", e);
            } catch (IllegalStateException e) {
                Debug.d(TAG, "IllegalStateException:", e);
            } catch (IOException e) {
                Debug.d(TAG, "IOException:", e);
            }
        }
    }

    /**
     * Remotely, stops only a video that is playing. Locally, reset always runs, which returns the
     * player to its idle state so the next play() can set a new data source.
     */
    public void stop() {
        if (isRemote()) {
            if (m_Cast.isPlaying()) {
                m_Cast.stopVideo();
            }
        } else {
            if (m_MediaPlayer.isPlaying()) {
                m_MediaPlayer.stop();
                m_nCurPosition = 0;
            }
            m_MediaPlayer.reset();
        }
    }

    public void pause() {
        if(isRemote()) {
            m_Cast.pause();
        } else {
            m_MediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return isRemote() ? m_Cast.isPlaying() : m_MediaPlayer.isPlaying();
    }

    public void seek(int msec) {
        if (isRemote()) {
            m_Cast.seek(msec);
        } else {
            // A local seek ends in onSeekComplete, which updates the position and the buttons.
            m_MediaPlayer.seekTo(msec);
        }
    }

    /**
     * Toggles the current target. A local pause saves the position, and a local resume calls start
     * and then seeks back to that position, so onSeekComplete refreshes the UI; both resume paths
     * also request a progress update.
     */
    public void playPause() {
        if (isPlaying()) {
            Debug.d(TAG, "pause 2");
            pause();
            m_nCurPosition = m_MediaPlayer.getCurrentPosition();
        } else {
            if (isRemote()) {
                m_Cast.play();
            } else {
                m_MediaPlayer.start();
                m_MediaPlayer.seekTo(m_nCurPosition);
            }
            m_StreamPlayerListener.onNeedUpdateProgress();
        }
    }

    public void setVolumeUp() {
        m_Cast.setVolumeUp();
    }

    public void setVolumeDown() {
        m_Cast.setVolumeDown();
    }

    public void showRemoteDevice() {
        m_PlayerHandler.post(new Runnable() {

            public void run() {
                m_Cast.showDevicesList();
            }

        });
    }

    public void setScreenOnWhilePlaying(boolean enable) {
        m_MediaPlayer.setScreenOnWhilePlaying(enable);
    }

    /**
     * Starts discovery again before showing the device list, so the list is requested after a new
     * search has begun.
     */
    public void connectRemoteDevice() {
        m_Cast.discovery();
        showRemoteDevice();
    }

    public void disconnectRemoteDevice() {
        m_Cast.disconnect();
    }
}
