/*
 * Exercises MediaPlayerService's floating-window playback, and its notification, against the local
 * server. setUp starts the host and registers every stream's duration with ShadowMediaPlayer,
 * whose create listener keeps s_Player pointed at the newest player. Each test opens a screen,
 * then uses startService to take the service intent the app queued, which is why it runs after the
 * screen asks for the service. It then taps a video and drives the window, seek bar and
 * notification buttons, reading playback through playing(). m_Screens and m_Service hold what
 * tearDown closes, and the video, mode and history helpers come from InAppPlayerTest.
 */
package com.fenrotix.ufiselect;

import static com.fenrotix.ufiselect.InAppPlayerTest.LESSON;
import static com.fenrotix.ufiselect.InAppPlayerTest.LESSON_TITLE;
import static com.fenrotix.ufiselect.InAppPlayerTest.SONATA;
import static com.fenrotix.ufiselect.InAppPlayerTest.SONATA_TITLE;
import static com.fenrotix.ufiselect.InAppPlayerTest.idle;
import static com.fenrotix.ufiselect.InAppPlayerTest.open;
import static com.fenrotix.ufiselect.InAppPlayerTest.playMode;
import static com.fenrotix.ufiselect.InAppPlayerTest.tapVideo;
import static com.fenrotix.ufiselect.InAppPlayerTest.videoListIntent;
import static com.fenrotix.ufiselect.InAppPlayerTest.watched;
import static com.fenrotix.ufiselect.InAppPlayerTest.watchPoint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerEventBus;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * J-21: with background play on, MediaPlayerService resolves the tapped video's stream on the
 * stand-in server and plays it in its floating window. The test host stands in for the media
 * decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayerTest {
    /**
     * The notification id under which notification() looks up the player's notification.
     */
    private static final int NOTIFICATION_ID = 548853;
    /** The DailyMotion and the Youku video of the seed bookmark "Concert nights" (502). */
    static final String JAZZ = "x2f8kq7";
    static final String GUZHENG = "XMTg3NjU0MzIx";

    /** The media player of the running service. */
    static ShadowMediaPlayer s_Player;

    /**
     * Screens opened by a test and destroyed in tearDown. A test that destroys one itself removes
     * it first, so it is not destroyed twice.
     */
    private final List<ActivityController<?>> m_Screens = new ArrayList<ActivityController<?>>();
    private ServiceController<MediaPlayerService> m_Service;

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        hostStreams();
    }

    @After
    public void tearDown() throws Exception {
        // The player is closed before the screens are destroyed; closePlayer does nothing when no
        // service was started.
        closePlayer(m_Service);
        for (ActivityController<?> screen : m_Screens)
            screen.pause().stop().destroy();
        // Both the server's static flag and the stored preference are reset, since each outlives
        // the test.
        ShareMuchServer.backgroundPlayStatus = 0;
        SmartDeviceEx.setBackgroundPlayStatus(false);
    }

    @Test
    public void playsTheStreamInTheFloatingWindow() throws Exception {
        // Set before the app launches on the next line, so the launch already sees background play
        // on.
        ShareMuchServer.backgroundPlayStatus = 1;
        CategoryActivity home = AppRun.home();
        m_Service = startService();
        ActivityController<VideoListActivity> screen = Robolectric.buildActivity(VideoListActivity.class, videoListIntent("501")).setup();
        m_Screens.add(screen);
        VideoListActivity list = screen.get();
        tapVideo(list, 0);
        // playing() names SONATA only when the player is STARTED on one of SONATA's stream URLs.
        AppRun.waitFor("the stream", () -> SONATA.equals(playing()));
        View window = floatingWindow();
        // The window takes the height of the list's player view, so it covers the same place on
        // screen.
        assertEquals(list.findViewById(R.id.media_player_view).getHeight(), window.getLayoutParams().height);
        assertEquals(SONATA_TITLE, notificationTitle());

        // a tap on the window shows its controller; "next" plays the next video, keeping the point left
        idle(30000);
        tap(window);
        assertEquals(View.VISIBLE, window.findViewById(R.id.media_player_controller).getVisibility());
        // a touch on the seek bar that does not move it leaves the video where it is
        SeekBar bar = (SeekBar) window.findViewById(R.id.mediacontroller_progress);
        // A touch that starts and stops tracking without any onProgressChanged, so no seek target
        // is given.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppRun.settle();
        assertTrue(s_Player.getCurrentPositionRaw() >= 30000);
        // Whole seconds, the unit watchPoint stores.
        int left = s_Player.getCurrentPositionRaw() / 1000;
        window.findViewById(R.id.next).performClick();
        AppRun.waitFor("the next stream", () -> LESSON.equals(playing()));
        // Moving to the next video records the point left in SONATA.
        assertEquals(left, watchPoint(SONATA));
        assertEquals(LESSON_TITLE, notificationTitle());

        // the notification's play/pause button, then a headset unplug
        pressNotification(R.id.pause_media);
        assertEquals(ShadowMediaPlayer.State.PAUSED, s_Player.getState());
        pressNotification(R.id.pause_media);
        assertEquals(LESSON, playing());
        idle(20000);
        left = s_Player.getCurrentPositionRaw() / 1000;
        // ACTION_HEADSET_PLUG with state 0 is an unplug.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppRun.settle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, s_Player.getState());
        assertEquals(left, watchPoint(LESSON));

        // leaving the list keeps the video in a small window, and a tap on it brings the list back
        list.onBackPressed();
        // Destroyed here and dropped from m_Screens, so tearDown does not destroy it again.
        screen.pause().stop().destroy();
        m_Screens.remove(screen);
        // With its list gone, the window shrinks to the dp_pixel_400 width.
        assertEquals((int) list.getResources().getDimension(R.dimen.dp_pixel_400), window.getLayoutParams().width);
        tap(window);
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), back.getComponent().getClassName());
        // The list is reopened with the same ListItem, uid "501".
        assertEquals("501", ((ListItem) back.getParcelableExtra("ListItem")).uid);

        // the notification's close button takes the window and the notification away
        pressNotification(R.id.close_media);
        assertNull(floatingWindow());
        assertNull(notification());

        // the service's end lets go of its media player
        closePlayer(m_Service);
        // Nulled so tearDown does not close the player a second time.
        m_Service = null;
        assertEquals(ShadowMediaPlayer.State.END, s_Player.getState());
    }

    @Test
    public void followsThePlayModeAtTheEndOfAVideo() throws Exception {
        SmartDeviceEx.setBackgroundPlayStatus(true);
        VideoListActivity list = open(m_Screens, videoListIntent("501"), VideoListActivity.class);
        m_Service = startService();
        tapVideo(list, 0);
        AppRun.waitFor("the stream", () -> SONATA.equals(playing()));
        // Kept to show later that a new play request releases it.
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();

        // 1 (the default): pauses at the end; play then starts the video again
        toTheEnd();
        assertEquals(ShadowMediaPlayer.State.PAUSED, s_Player.getState());
        pressNotification(R.id.pause_media);
        // A position under 30 s shows the video started over rather than resuming near its end.
        AppRun.waitFor("the video again", () -> SONATA.equals(playing()) && s_Player.getCurrentPositionRaw() < 30000);

        playMode(R.id.play_mode_2);    // repeat
        toTheEnd();
        AppRun.waitFor("the video again", () -> SONATA.equals(playing()) && s_Player.getCurrentPositionRaw() < 30000);

        playMode(R.id.play_mode_3);    // the next one, then stop after the last
        toTheEnd();
        AppRun.waitFor("the next video", () -> LESSON.equals(playing()));
        toTheEnd();
        // After the last video of the list, mode 3 leaves nothing playing.
        assertNull(playing());

        playMode(R.id.play_mode_4);    // loop: after the last comes the first
        tapVideo(list, 1);
        AppRun.waitFor("the last video", () -> LESSON.equals(playing()));
        // Tapping another video is a new play request, which must release the earlier wake lock.
        assertFalse("a new play request lets go of the earlier wake lock", firstLock.isHeld());
        toTheEnd();
        AppRun.waitFor("the first video", () -> SONATA.equals(playing()));

        playMode(R.id.play_mode_5);    // random: again and again one of the list plays
        // Twenty ends in a row; each must start some video of the list from its start, and a stop
        // would time out waitFor.
        for (int i = 0; i < 20; i++) {
            toTheEnd();
            AppRun.waitFor("a video of the list", () -> playing() != null && s_Player.getCurrentPositionRaw() < 30000);
        }
    }

    @Test
    public void playsDailyMotionAndYoukuVideosThroughTheirResolvers() throws Exception {
        SmartDeviceEx.setBackgroundPlayStatus(true);
        VideoListActivity list = open(m_Screens, videoListIntent("502"), VideoListActivity.class);
        m_Service = startService();
        tapVideo(list, 1);
        AppRun.waitFor("the DailyMotion stream", () -> JAZZ.equals(playing()));
        assertEquals("Jazz festival night set", notificationTitle());
        pressNotification(R.id.next_media);
        AppRun.waitFor("the Youku stream", () -> GUZHENG.equals(playing()));
    }

    @Test
    public void aVideoWithNoStreamFailsCleanly() throws Exception {
        SmartDeviceEx.setBackgroundPlayStatus(true);
        // watched: a seed video, then a video the stand-in server has no stream for
        watched(SONATA, 1);
        watched("NoStream0001", 1);
        HistoryActivity history = open(m_Screens, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("type", 2), HistoryActivity.class);
        m_Service = startService();
        final ListView rows = (ListView) history.findViewById(R.id.searchHistoryListView);
        AppRun.waitFor("the watch history", () -> rows.getAdapter().getCount() >= 2);

        // nothing plays, and the player goes on with the next video
        shadowOf(rows).performItemClick(0);
        idle(1000);
        assertNull(playing());
        // The player stays IDLE: no stream was ever set on it.
        assertEquals(ShadowMediaPlayer.State.IDLE, s_Player.getState());
        // "next" moves past the failed video to SONATA, which does play.
        pressNotification(R.id.next_media);
        AppRun.waitFor("the stream", () -> SONATA.equals(playing()));
    }

    @Test
    public void leavingTheAppWithBackgroundPlayOffClosesThePlayer() throws Exception {
        SmartDeviceEx.setBackgroundPlayStatus(true);
        VideoListActivity list = open(m_Screens, videoListIntent("501"), VideoListActivity.class);
        m_Service = startService();
        tapVideo(list, 0);
        AppRun.waitFor("the stream", () -> SONATA.equals(playing()));
        playMode(R.id.enable_play_backgroud);    // the settings' background play switch, now off
        ActivityController<?> screen = m_Screens.remove(0);
        screen.pause().stop();    // the home key
        // Lets the service react to the screen stopping while background play is off.
        AppRun.settle();
        assertNull(floatingWindow());
        assertNull(playing());
        screen.destroy();
    }

    /** Tells the media player of the stand-in server's streams of the seed videos these tests play. */
    static void hostStreams() {
        // Records every new player's shadow, so s_Player always points at the newest one.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                s_Player = shadow;
            }
        });
        // as long as the catalogue says (905 s, 612 s, 2460 s and 1080 s)
        for (int quality = 0; quality < 4; quality++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream(SONATA, quality)), new ShadowMediaPlayer.MediaInfo(905000, 100));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream(LESSON, quality)), new ShadowMediaPlayer.MediaInfo(612000, 100));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream(JAZZ, quality)), new ShadowMediaPlayer.MediaInfo(2460000, 100));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream(GUZHENG, quality)), new ShadowMediaPlayer.MediaInfo(1080000, 100));
        }
    }

    static String stream(String uid, int quality) {
        // For example, a base URL plus "/stream/x2f8kq7/2.mp4" for JAZZ at quality 2.
        return AppRun.server.getBaseUrl() + "/stream/" + uid + "/" + quality + ".mp4";
    }

    /** Starts MediaPlayerService with the intent the app's screen started it with. */
    static ServiceController<MediaPlayerService> startService() {
        // Consumes the next started service intent and checks that it is MediaPlayerService's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and delivers the intent with flags 0 and start id 1.
        return Robolectric.buildService(MediaPlayerService.class, intent).create().startCommand(0, 1);
    }

    /** Closes the player as the notification's close button does, then stops the service. */
    static void closePlayer(ServiceController<MediaPlayerService> service) throws Exception {
        // Null-safe, for tests that never started the service or that closed it themselves.
        if (service != null) {
            MediaPlayerEventBus.close();
            AppRun.settle();
            service.destroy();
        }
    }

    /** The seed video whose stream the service's media player is playing, or null. */
    static String playing() {
        // Only a STARTED player counts, so a paused or stopped one gives null.
        if (s_Player == null || s_Player.getState() != ShadowMediaPlayer.State.STARTED)
            return null;
        // Compares the data source with all sixteen registered URLs, four qualities of each of
        // four videos.
        for (String uid : new String[] {SONATA, LESSON, JAZZ, GUZHENG})
            for (int quality = 0; quality < 4; quality++)
                if (DataSource.toDataSource(stream(uid, quality)).equals(s_Player.getDataSource()))
                    return uid;
        return null;
    }

    /** Drags the floating window's seek bar to a second before the end, and lets the video end. */
    static void toTheEnd() throws Exception {
        // For example, SONATA's 905000 ms gives a seek to 904000; the 1500 ms of play that follow
        // pass the end, so completion fires.
        dragSeekBar(s_Player.getDurationRaw() - 1000);
        idle(1500);
    }

    static void dragSeekBar(int ms) throws Exception {
        SeekBar bar = (SeekBar) floatingWindow().findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // fromUser is true, as in a real drag.
        listener.onProgressChanged(bar, ms, true);
        listener.onStopTrackingTouch(bar);
        AppRun.settle();
    }

    /** The service's floating window, or null while it is off the screen. */
    static View floatingWindow() {
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The floating window is the window-manager view that holds a videoSurface.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews())
            if (view.findViewById(R.id.videoSurface) != null)
                return view;
        return null;
    }

    static void tap(View window) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, not a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        AppRun.settle();
    }

    static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is posted.
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    /** The player's notification as the notification shade shows it. */
    static View notificationView() {
        Application app = RuntimeEnvironment.getApplication();
        // Inflates the notification's expanded RemoteViews into a throwaway parent, so its views
        // can be read and clicked.
        return notification().bigContentView.apply(app, new FrameLayout(app));
    }

    static String notificationTitle() {
        return ((TextView) notificationView().findViewById(R.id.media_title)).getText().toString();
    }

    static void pressNotification(int button) throws Exception {
        // Inflates a fresh view for every press and settles afterwards, so the service has acted
        // before the next check.
        notificationView().findViewById(button).performClick();
        AppRun.settle();
    }

}
