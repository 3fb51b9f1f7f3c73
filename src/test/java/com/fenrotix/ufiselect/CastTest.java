/*
 * Plays a video in the background player, moves it to a cast device through the floating
 * controller's cast button, and brings it back to local play. The test checks that play resumes
 * from the same point at every hand-over, that pause and seeking reach the device, and that the
 * volume keys set the device volume. It relies on helpers from BackgroundPlayerTest and
 * InAppPlayerTest, where idle moves time forward. setUp hosts the app and its streams and turns
 * background play on. tearDown closes the player service and tears down every activity kept in
 * m_Screens, then turns background play off again.
 */
package com.fenrotix.ufiselect;

import static com.fenrotix.ufiselect.BackgroundPlayerTest.closePlayer;
import static com.fenrotix.ufiselect.BackgroundPlayerTest.dragSeekBar;
import static com.fenrotix.ufiselect.BackgroundPlayerTest.floatingWindow;
import static com.fenrotix.ufiselect.BackgroundPlayerTest.hostStreams;
import static com.fenrotix.ufiselect.BackgroundPlayerTest.playing;
import static com.fenrotix.ufiselect.BackgroundPlayerTest.s_Player;
import static com.fenrotix.ufiselect.BackgroundPlayerTest.startService;
import static com.fenrotix.ufiselect.BackgroundPlayerTest.tap;
import static com.fenrotix.ufiselect.InAppPlayerTest.SONATA;
import static com.fenrotix.ufiselect.InAppPlayerTest.idle;
import static com.fenrotix.ufiselect.InAppPlayerTest.open;
import static com.fenrotix.ufiselect.InAppPlayerTest.tapVideo;
import static com.fenrotix.ufiselect.InAppPlayerTest.videoListIntent;
import static com.fenrotix.ufiselect.InAppPlayerTest.watchPoint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.mediaplayer.MediaPlayerService;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J-22: from the background player's controller, the video goes to the stand-in cast device (Cast
 * and MediaRouter stand-ins: one device, which plays whatever it loads) and back to local play.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Filled with each activity controller that open creates, so tearDown can take each one
     * through pause, stop and destroy in lifecycle order.
     */
    private final List<ActivityController<?>> m_Screens = new ArrayList<ActivityController<?>>();
    private ServiceController<MediaPlayerService> m_Service;

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        hostStreams();
        SmartDeviceEx.setBackgroundPlayStatus(true);
    }

    @After
    public void tearDown() throws Exception {
        closePlayer(m_Service);
        for (ActivityController<?> screen : m_Screens)
            screen.pause().stop().destroy();
        SmartDeviceEx.setBackgroundPlayStatus(false);
    }

    @Test
    public void castsTheVideoAndComesBackToLocalPlay() throws Exception {
        VideoListActivity list = open(m_Screens, videoListIntent("501"), VideoListActivity.class);
        m_Service = startService();
        tapVideo(list, 0);
        // Waits for local play to start; the 20 seconds of idle after it put the playhead
        // somewhere other than the beginning.
        AppRun.waitFor("the stream", () -> SONATA.equals(playing()));
        idle(20000);
        View window = floatingWindow();
        TextView time = (TextView) window.findViewById(R.id.time_current);

        // the controller's cast button lists the devices; picking one plays the video there, from the same point
        tap(window);
        window.findViewById(R.id.chromecast).performClick();
        AppRun.settle();
        Dialog devices = ShadowDialog.getLatestDialog();
        ListView routes = (ListView) devices.findViewById(R.id.google_cast_list);
        View row = routes.getAdapter().getView(0, null, routes);
        assertEquals("Stand-in cast device", ((TextView) row.findViewById(R.id.report_type_text)).getText().toString());
        // Keeps the device taken from the route's extras so volume can later connect to that same
        // device.
        CastDevice device = CastDevice.getFromBundle(((MediaRouter.RouteInfo) routes.getAdapter().getItem(0)).getExtras());
        // Whole seconds at the moment of the switch; after 10 seconds of idle the label must read
        // this plus 10 within one second, for example 20 becomes 0:30 or 0:29 to 0:31.
        int at = s_Player.getCurrentPositionRaw() / 1000;
        shadowOf(routes).performItemClick(0);
        AppRun.settle();
        assertFalse(devices.isShowing());
        assertTrue(MediaPlayerService.isChromeCastEnabled());
        assertNull("local play stops", playing());
        assertEquals(View.VISIBLE, window.findViewById(R.id.chromecast_img).getVisibility());
        idle(10000);
        assertTrue(time.getText().toString(), Math.abs(seconds(time) - (at + 10)) <= 1);

        // pause on the controller pauses the device and records the point
        window.findViewById(R.id.pause).performClick();
        AppRun.settle();
        int paused = seconds(time);
        // The pause also records the watch point for this stream, and it must agree with the label
        // within a second.
        assertTrue(Math.abs(watchPoint(SONATA) - paused) <= 1);
        idle(10000);
        // An unchanged label after 10 seconds of idle proves the device really paused.
        assertEquals(paused, seconds(time));

        // the seek bar moves the device's playback, and play goes on from there
        dragSeekBar(100000);
        window.findViewById(R.id.pause).performClick();
        idle(5000);
        assertTrue(time.getText().toString(), Math.abs(seconds(time) - 105) <= 1);

        // while casting, the volume keys set the device's volume
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        AppRun.settle();
        // The two key presses move the device volume one step each way: up reads 0.65 and down
        // reads 0.6.
        assertEquals(0.65, volume(device), 1e-9);
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        AppRun.settle();
        assertEquals(0.6, volume(device), 1e-9);

        // the cast button again (tapped twice) disconnects, and the video goes on locally from where the device was
        window.findViewById(R.id.chromecast).performClick();
        // The first tap and the second tap together disconnect, and the local player resumes at
        // the device's position, about 105 seconds.
        window.findViewById(R.id.chromecast).performClick();
        AppRun.waitFor("local play", () -> SONATA.equals(playing()));
        assertFalse(MediaPlayerService.isChromeCastEnabled());
        assertTrue(Math.abs(s_Player.getCurrentPositionRaw() / 1000 - 105) <= 1);
    }

    /** The controller's time label, in seconds. */
    private static int seconds(TextView time) {
        // Expects the label to be exactly m:ss; for example 1:45 gives 1 times 60 plus 45, which
        // is 105. Any part after the second colon is ignored.
        String[] parts = time.getText().toString().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** The device's volume, as another sender connected to it reads it. */
    private static double volume(CastDevice device) {
        // Builds a separate client on every call, so the value comes from the device itself rather
        // than from the app's own player state.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Cast.API, Cast.CastOptions.builder(device, new Cast.Listener()).build()).build();
        return Cast.CastApi.getVolume(client);
    }
}
