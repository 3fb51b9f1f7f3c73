/*
 * Checks what the inbox's mail preview button does with a recommended video, for both settings of
 * the server's background play flag. previewRecommendation brings the app home, has
 * ShareMuchClient recommend TRAILER to the device owner and waits for the reply. It then opens
 * InboxActivity, waits for the mail list to fill, opens row 0 and presses the preview button. The
 * flag must be set before that helper runs, because registration copies it into SmartDeviceEx.
 * tearDown takes down every controller collected in m_Screens and resets the flag on both sides,
 * so the next test starts with it off.
 */
package com.fenrotix.ufiselect;

import static com.fenrotix.ufiselect.BackgroundPlayerTest.stream;
import static com.fenrotix.ufiselect.BackgroundPlayerTest.tap;
import static com.fenrotix.ufiselect.InAppPlayerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.fenrotix.common.IHttpPostListener;
import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.stubserver.ShareMuchServer;
import com.fenrotix.ufiselect.api.ShareMuchClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * J-23: the preview of a video recommended in the inbox plays in the inbox's video window when
 * background play is on, and asks the YouTube app to play it when it is off.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxPreviewTest {
    /**
     * Video id sent in the recommendation; it must reappear both in the VideoView's path and in
     * the "video_id" extra of the started intent.
     */
    private static final String TRAILER = "Fh2jK6vNp9S";

    /**
     * Passed to open in previewRecommendation; tearDown pauses, stops and destroys every
     * controller it holds.
     */
    private final List<ActivityController<?>> m_Screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : m_Screens)
            screen.pause().stop().destroy();
        // Both the server value and the device's copy are cleared: previewRecommendation asserts
        // they agree, and a leftover 1 would send the next test down the in-app player branch.
        ShareMuchServer.backgroundPlayStatus = 0;
        SmartDeviceEx.setBackgroundPlayStatus(false);
    }

    @Test
    public void previewsTheRecommendedVideoInTheVideoWindow() throws Exception {
        // Set before previewRecommendation because the flag is only picked up when the app
        // registers during AppRun.home().
        ShareMuchServer.backgroundPlayStatus = 1;
        InboxActivity inbox = previewRecommendation();
        View window = inbox.findViewById(R.id.dialog_video_layout);
        VideoView video = (VideoView) inbox.findViewById(R.id.dialog_video_view);
        ShadowVideoView player = Shadow.extract(video);
        assertEquals(View.VISIBLE, window.getVisibility());
        // The expected path is whatever BackgroundPlayerTest.stream builds for this id, so the two
        // tests agree on one stream format.
        assertEquals(stream(TRAILER, 1), player.getVideoPath());
        assertTrue(video.isPlaying());

        // the controller's button pauses and plays; a tap beside the video closes the window and stops it
        View pause = inbox.findViewById(R.id.media_player_controller).findViewById(R.id.pause);
        pause.performClick();
        assertFalse(video.isPlaying());
        pause.performClick();
        assertTrue(video.isPlaying());
        tap(window);
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());

        // a paused video is stopped too
        inbox.findViewById(R.id.dialog_mail_preview).performClick();
        // Pressing preview again on the same inbox reopens the window and restarts playback in the
        // same VideoView, so the second round starts from a playing state and pauses it before the
        // tap.
        AppRun.settle();
        assertTrue(video.isPlaying());
        pause.performClick();
        tap(window);
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
    }

    @Test
    public void asksTheYouTubeAppWhenBackgroundPlayIsOff() throws Exception {
        // without the YouTube app, the player's "service missing" message
        InboxActivity inbox = previewRecommendation();
        // No ResolveInfo has been registered yet, so the preview cannot hand off; a showing dialog
        // and no queued started activity show the app stopped there.
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(missing != null && missing.isShowing());
        assertEquals(null, shadowOf(inbox).getNextStartedActivity());

        // with it, the YouTube app's standalone player gets the video
        Intent standalone = new Intent("com.google.android.youtube.api.StandalonePlayerActivity.START");
        ResolveInfo youTube = new ResolveInfo();
        youTube.activityInfo = new ActivityInfo();
        youTube.activityInfo.packageName = "com.google.android.youtube";
        youTube.activityInfo.name = "com.google.android.youtube.api.StandalonePlayerActivity";
        // Registering this ResolveInfo makes the package manager resolve the standalone player
        // action, which is what turns the next press into a started intent instead of the dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(standalone, youTube);
        // The same inbox is reused, so its preview button is pressed again without reopening the
        // mail.
        inbox.findViewById(R.id.dialog_mail_preview).performClick();
        Intent started = shadowOf(inbox).getNextStartedActivity();
        assertEquals(standalone.getAction(), started.getAction());
        assertEquals(TRAILER, started.getStringExtra("video_id"));
    }

    /**
     * Starts the app (the server's background play flag applies at registration), receives a
     * recommendation of the trailer, opens it in the inbox and presses its preview button.
     */
    private InboxActivity previewRecommendation() throws Exception {
        AppRun.home();
        // Confirms that registration copied the server flag (1 means on) into SmartDeviceEx before
        // any preview is attempted.
        assertEquals(ShareMuchServer.backgroundPlayStatus == 1, SmartDeviceEx.getBackgroundPlayStatus());
        // A one-element array lets the anonymous listener set the flag that waitFor polls.
        final boolean[] done = {false};
        ShareMuchClient.add_recommended2(SmartDeviceEx.getOwnerId(), TRAILER, "A trailer for you", new IHttpPostListener() {
            @Override public void onResponse(String response) { done[0] = true; }
        });
        AppRun.waitFor("the recommendation", () -> done[0]);
        InboxActivity inbox = open(m_Screens, new Intent(RuntimeEnvironment.getApplication(), InboxActivity.class), InboxActivity.class);
        final ListView mails = (ListView) inbox.findViewById(R.id.inbox_list);
        // The list fills asynchronously from the server; clicking row 0 before the adapter has a
        // row would open nothing.
        AppRun.waitFor("the mail", () -> mails.getAdapter().getCount() > 0);
        shadowOf(mails).performItemClick(0);
        AppRun.settle();
        inbox.findViewById(R.id.dialog_mail_preview).performClick();
        AppRun.settle();
        return inbox;
    }

}
