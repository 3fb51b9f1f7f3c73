/*
 * Plays videos in the in-app YouTube player from VideoListActivity and HistoryActivity with
 * background play off. The main looper clock is advanced to move playback forward. Screens built
 * through open() are collected in m_Screens and destroyed after each test. Reflection reads the
 * screen's private m_ufiPlayer and that player's mYouTubePlayer, so the tests can read the
 * playback time and press pause. Watch records are written and read on the server through watched
 * and watchPoint, and play modes are picked by clicking on a freshly built settings screen.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.player.UfiPlayer;
import com.fenrotix.ufiselect.api.ResponseParser;
import com.fenrotix.ufiselect.api.ShareMuchClient;
import com.fenrotix.ufiselect.api.data.ListItem;
import com.google.android.youtube.player.YouTubePlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J-20: with background play off, the screens play the tapped video in the YouTube player view
 * (its stand-in plays every video for 3 minutes).
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPlayerTest {
    // seed bookmark 501 holds these two videos (905 s and 612 s long in the catalogue)
    static final String SONATA = "Vd3kQ9xLm2A";
    /**
     * The titles the video details show for the two uids.
     */
    static final String SONATA_TITLE = "Moonlight Sonata on a grand piano";
    static final String LESSON = "Tn7pR4sWb8E";
    static final String LESSON_TITLE = "Piano basics lesson 1";
    /** How long the stand-in YouTube player plays every video. */
    private static final int VIDEO_MS = 3 * 60 * 1000;

    /**
     * Every controller open() builds, destroyed in tearDown so no screen outlives its test.
     */
    private final List<ActivityController<?>> m_Screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        // Background play off for every test, so taps play in the in-app view and not through the
        // service.
        SmartDeviceEx.setBackgroundPlayStatus(false);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : m_Screens)
            screen.pause().stop().destroy();
    }

    @Test
    public void playsTheTappedVideoInTheYouTubePlayer() throws Exception {
        final VideoListActivity list = open(m_Screens, videoListIntent("501"), VideoListActivity.class);
        tapVideo(list, 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.youtube_view).getVisibility());
        AppRun.waitFor("the video's details", () -> SONATA_TITLE.equals(infoTitle(list)));

        // a pause in the player sends the point reached to the watch history
        YouTubePlayer player = youTubePlayer(list);
        // After 30 s of clock, the point is taken in whole seconds: 30 250 ms gives 30.
        idle(30000);
        final int left = player.getCurrentTimeMillis() / 1000;
        player.pause();
        // The pause posts the point; the test waits until the server holds exactly that value.
        AppRun.waitFor("the watch record", () -> watchPoint(SONATA) == left);
    }

    @Test
    public void playsAVideoAskedForBeforeTheYouTubePlayerIsReady() throws Exception {
        VideoListActivity list = open(m_Screens, videoListIntent("501"), VideoListActivity.class);
        ListItem video = new ListItem();
        video.uid = SONATA;
        video.type = 5;
        ArrayList<ListItem> videos = new ArrayList<ListItem>();
        videos.add(video);
        // a player asked to play at once, before its YouTube view has handed it the YouTube player
        UfiPlayer ufiPlayer = new UfiPlayer(list);
        // play is called at once on a new UfiPlayer, with one video at index 0 and an empty
        // bundle.
        ufiPlayer.play(0, videos, new Bundle());
        idle(5000);
        Field player = UfiPlayer.class.getDeclaredField("mYouTubePlayer");
        player.setAccessible(true);
        // After 5 s the YouTube player in the private field has moved past 0 ms, so the request
        // made before it was ready got played.
        assertTrue(((YouTubePlayer) player.get(ufiPlayer)).getCurrentTimeMillis() > 0);
    }

    @Test
    public void followsThePlayModeAtTheEndOfAVideo() throws Exception {
        final VideoListActivity list = open(m_Screens, videoListIntent("501"), VideoListActivity.class);
        tapVideo(list, 0);
        YouTubePlayer player = youTubePlayer(list);

        playMode(R.id.play_mode_2);    // repeat
        toTheEnd(player);
        idle(10000);
        assertEquals(SONATA_TITLE, infoTitle(list));
        // Repeat restarts the same video: same title, and the time is back under 30 s.
        assertTrue("plays again from the start", player.getCurrentTimeMillis() < 30000);

        playMode(R.id.play_mode_3);    // the next one, then stop after the last
        toTheEnd(player);
        AppRun.waitFor("the next video", () -> LESSON_TITLE.equals(infoTitle(list)));
        toTheEnd(player);
        idle(10000);
        assertEquals(LESSON_TITLE, infoTitle(list));
        // After the last video the time stays at the full length, 180 000 ms, so nothing else
        // starts.
        assertEquals(VIDEO_MS, player.getCurrentTimeMillis());

        playMode(R.id.play_mode_4);    // loop: after the last comes the first
        // Tapping the second, and last, video, so the end of it must wrap to the first.
        tapVideo(list, 1);
        toTheEnd(player);
        AppRun.waitFor("the first video", () -> SONATA_TITLE.equals(infoTitle(list)));

        playMode(R.id.play_mode_5);    // random: one of the list goes on playing
        toTheEnd(player);
        idle(10000);
        // Some video of the list started again, shown by the time dropping under 30 s.
        assertTrue(player.getCurrentTimeMillis() < 30000);

        playMode(R.id.play_mode_1);    // stop
        toTheEnd(player);
        idle(10000);
        // Stop leaves the time at the full length.
        assertEquals(VIDEO_MS, player.getCurrentTimeMillis());
    }

    @Test
    public void resumesTheSavedPointFromTheWatchHistory() throws Exception {
        watched(LESSON, 611);          // one second before the end of the 612 s video
        watched(SONATA, 100);
        final HistoryActivity history = open(m_Screens, new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("type", 2), HistoryActivity.class);
        final ListView rows = (ListView) history.findViewById(R.id.searchHistoryListView);
        // Both records must be listed before the rows are clicked.
        AppRun.waitFor("the watch history", () -> rows.getAdapter().getCount() >= 2);

        // the newest record first: the sonata starts where it was left, and a pause records the new point
        shadowOf(rows).performItemClick(0);
        idle(1000);
        YouTubePlayer player = youTubePlayer(history);
        int at = player.getCurrentTimeMillis();
        // The saved point is 100 s. Playback starts there and the 1 s idle adds little, so the
        // time must fall in [100 000, 110 000) ms.
        assertTrue(String.valueOf(at), at >= 100000 && at < 110000);
        idle(20000);
        final int left = player.getCurrentTimeMillis() / 1000;
        player.pause();
        AppRun.waitFor("the new record", () -> watchPoint(SONATA) == left);

        // within 2 s of its end a video starts from the beginning
        shadowOf(rows).performItemClick(1);
        idle(1000);
        // Row 1 is the lesson, saved at 611 s of 612, within 2 s of its end, so it starts near 0.
        assertTrue(player.getCurrentTimeMillis() < 2000);

        // with "continue playing" switched off in the settings, every video starts from the beginning
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // The click toggles the setting; the check below expects continue playing to end up off.
        settings.get().findViewById(R.id.enable_video_continue).performClick();
        settings.pause().stop().destroy();
        shadowOf(rows).performItemClick(0);
        idle(1000);
        // The sonata has a saved point, yet it now starts from the beginning.
        assertTrue(player.getCurrentTimeMillis() < 2000);
    }

    /** The intent a list of bookmarks (hot bookmarks, home) opens a bookmark's videos with. */
    static Intent videoListIntent(String bookmarkUid) {
        ListItem bookmark = new ListItem();
        bookmark.uid = bookmarkUid;
        // Type 1 marks the item as a bookmark for VideoListActivity, opened in "normal" list mode.
        bookmark.type = 1;
        return new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class)
                .putExtra("ListMode", "normal").putExtra("ListItem", bookmark);
    }

    static <T extends Activity> T open(List<ActivityController<?>> screens, Intent intent, Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        // Settles pending work so the screen's first loads have run before it is returned.
        AppRun.settle();
        return controller.get();
    }

    /** Taps a video row of the video list, once the list has it. */
    static void tapVideo(final VideoListActivity list, final int index) throws Exception {
        final ExpandableListView rows = (ExpandableListView) list.findViewById(R.id.content_list);
        // Waits until group 0 has a child at index, then settles so its row view exists.
        AppRun.waitFor("the videos", () -> rows.getExpandableListAdapter().getChildrenCount(0) > index);
        AppRun.settle();
        // The child's packed position becomes a flat list position and then an index among the
        // visible children.
        int flat = rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, index));
        rows.getChildAt(flat - rows.getFirstVisiblePosition()).performClick();
        AppRun.settle();
    }

    static String infoTitle(Activity screen) {
        return ((TextView) screen.findViewById(R.id.video_info_title_txt)).getText().toString();
    }

    /** Picks a play mode on the settings screen. */
    static void playMode(int button) {
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        settings.get().findViewById(button).performClick();
        settings.pause().stop().destroy();
    }

    static void idle(long ms) throws Exception {
        // Advances the main looper's clock by ms, then settles any work that was posted.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        AppRun.settle();
    }

    /** Runs the clock past the end of the video the YouTube player plays. */
    static void toTheEnd(YouTubePlayer player) throws Exception {
        // Idles the rest of the video plus 500 ms. At 30 000 ms, for example, that is 180 000 - 30
        // 000 + 500 = 150 500 ms.
        idle(VIDEO_MS - player.getCurrentTimeMillis() + 500);
    }

    /**
     * The player the YouTube view handed to the screen's UfiPlayer. The stand-in has no controls of
     * its own, so a test presses pause on it as the user would in the YouTube player.
     */
    static YouTubePlayer youTubePlayer(Activity screen) throws Exception {
        // getDeclaredField only sees fields declared by the screen's own class, so the screen must
        // declare m_ufiPlayer itself.
        Field ufiPlayer = screen.getClass().getDeclaredField("m_ufiPlayer");
        ufiPlayer.setAccessible(true);
        Field player = UfiPlayer.class.getDeclaredField("mYouTubePlayer");
        player.setAccessible(true);
        return (YouTubePlayer) player.get(ufiPlayer.get(screen));
    }

    /** A watch record of a video, as the players post it. */
    static void watched(String uid, int point) throws Exception {
        ListItem video = new ListItem();
        video.type = 5;
        video.uid = uid;
        video.point = point;
        // A one-element flag the listener sets when the server answers; waitFor holds until it
        // does.
        final boolean[] done = {false};
        ShareMuchClient.add_watch_record(video, "0", new IHttpPostListener() {
            @Override public void onResponse(String response) { done[0] = true; }
        });
        AppRun.waitFor("the watch record", () -> done[0]);
    }

    /** The point (s) the server holds for a video in this device's watch history, -1 without a record. */
    static int watchPoint(String uid) throws Exception {
        final String[] answer = {null};
        ShareMuchClient.get_watch_record(null, new IHttpPostListener() {
            @Override public void onResponse(String response) { answer[0] = response; }
        });
        AppRun.waitFor("the watch history", () -> answer[0] != null);
        // Returns the point of the first record with this uid, or -1 when the history has none.
        for (ListItem item : ResponseParser.parseListItemResponse(answer[0]).listItem)
            if (uid.equals(item.uid))
                return item.point;
        return -1;
    }
}
