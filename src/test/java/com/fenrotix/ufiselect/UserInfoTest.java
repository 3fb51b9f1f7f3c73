/*
 * Robolectric tests of UserInfoActivity covering a visitor's follow, like and comment, the owner's
 * replies, hiding and deleting, and the empty-message guard. Each test registers this device as
 * m_Me and makes further users with fresh device ids. AppRun.device calls a server method as
 * another device, taking name-value pairs, and the tests read fields from its reply. The tests
 * then drive the page's buttons and the InputTextWindow and check both the rows the list draws and
 * what the server returns to a third viewer. The static helpers here are shared with
 * UserListsTest.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotix.common.SmartDeviceEx;
import com.fenrotix.ufiselect.api.ShareMuchClient;

import java.util.UUID;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J-12: a user's page (profile, follow and like, message board, links). */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
    /**
     * The user id this device got in setUp; it is the page owner in the owner tests.
     */
    private String m_Me;

    @Before
    public void setUp() throws Exception {
        AppRun.host();
        m_Me = AppRun.register();
    }

    @After
    public void tearDown() {
        // the app keeps the Facebook id in a static: sign out again for the tests after this one
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "", "", "");
    }

    /** Another device registers: a user of its own. Returns {deviceId, userId}. */
    static String[] otherUser() throws Exception {
        // A random device id gives a new user on every call, so no two tests or users share one.
        String device = "device-" + UUID.randomUUID();
        return new String[] {device, (String) AppRun.device(device, "sd_register2").get("userId")};
    }

    static UserInfoActivity page(String userId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
        intent.putExtra("user_id", userId);
        // Built through setup and then settled, so the profile and the board have loaded before
        // any assertion runs.
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
        AppRun.settle();
        return page;
    }

    /** The board's row of the message with this text (as the list draws it, scrolled into view), or null. */
    static View row(UserInfoActivity page, String message) {
        ListView list = (ListView) page.findViewById(R.id.user_info_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Draws a fresh view for each adapter position instead of reading the ListView's
            // children, so rows outside the visible area are found too. The first match wins, so
            // duplicate texts return the earliest row.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_user_msg_text)).getText().toString().equals(message))
                return row;
        }
        return null;
    }

    static String text(UserInfoActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Types into the open InputTextWindow and taps OK. */
    static void write(String text) throws Exception {
        ((EditText) AppRun.window(R.id.dialog_msg_text)).setText(text);
        // The text is set before OK is tapped, because OK is enabled only while the text holds a
        // visible character.
        AppRun.window(R.id.dialog_msg_btn_ok).performClick();
        AppRun.settle();
    }

    static JSONArray board(String[] viewer, String userId) throws Exception {
        // Type 1 reads userId's board as the viewer's device sees it. Messages the owner hid are
        // left out for other viewers, as the hide checks below show.
        return (JSONArray) AppRun.device(viewer[0], "user_msg_board", "type", "1", "userId", userId).get("msgItem");
    }

    @Test
    public void visitorFollowsLikesAndPostsOnTheBoard() throws Exception {
        // b[0] is the other device's id and b[1] its user id.
        String[] b = otherUser();
        // the comment button is there for a user signed in with Facebook
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "fb-" + m_Me, "Me", "");
        UserInfoActivity page = page(b[1]);
        // The expected name is the fixed prefix joined to the user id; the inbox button is gone on
        // someone else's page.
        assertEquals("ShareMuch user " + b[1], text(page, R.id.user_info_name));
        assertEquals(View.GONE, page.findViewById(R.id.user_info_btn_inbox).getVisibility());

        // Each button toggles: the first follow and like raise both counts from 0 to 1, and the
        // second pair brings them back to 0. A settle after every tap lets the server's reply
        // update the counts.
        page.findViewById(R.id.user_info_btn_follow).performClick();
        AppRun.settle();
        page.findViewById(R.id.user_info_btn_like).performClick();
        AppRun.settle();
        assertEquals("Followers\n1", text(page, R.id.user_info_follows));
        assertEquals("Likes\n1", text(page, R.id.user_info_likes));
        page.findViewById(R.id.user_info_btn_follow).performClick();
        AppRun.settle();
        page.findViewById(R.id.user_info_btn_like).performClick();
        AppRun.settle();
        assertEquals("Followers\n0", text(page, R.id.user_info_follows));
        assertEquals("Likes\n0", text(page, R.id.user_info_likes));

        // The comment button lives in the action bar's custom view, not in the page layout.
        View comment = page.getActionBar().getCustomView().findViewById(R.id.btn_comment);
        assertEquals(View.VISIBLE, comment.getVisibility());
        comment.performClick();
        write("Hello from me");
        assertTrue(row(page, "Hello from me") != null);
        // The server holds the new message as the first item of B's board as B sees it.
        assertEquals("Hello from me", ((JSONObject) board(b, b[1]).get(0)).get("message"));

        // Each link passes the page owner's id as user_id to the screen it opens.
        page.findViewById(R.id.user_info_follows).performClick();
        assertEquals(b[1], AppRun.next(page, UserFriendsActivity.class).getIntent().getStringExtra("user_id"));
        page.findViewById(R.id.user_info_bookmarks).performClick();
        assertEquals(b[1], AppRun.next(page, UserBookmarkActivity.class).getIntent().getStringExtra("user_id"));
        withText(page.getWindow().getDecorView(), page.getString(R.string.layout2_user_info_follow_list)).performClick();
        assertEquals(b[1], AppRun.next(page, UserFollowActivity.class).getIntent().getStringExtra("user_id"));
    }

    @Test
    public void onlyTheOwnerRepliesHidesAndDeletesReplies() throws Exception {
        String[] b = otherUser();
        String[] c = otherUser();
        // Type 2 posts a message from B's device onto my board.
        AppRun.device(b[0], "user_msg_board", "type", "2", "userId", m_Me, "message", "Hi from B");
        UserInfoActivity mine = page(m_Me);
        row(mine, "Hi from B").findViewById(R.id.item_btn_msg_reply).performClick();
        write("Thanks B");
        View row = row(mine, "Hi from B");
        assertEquals("Thanks B", ((TextView) row.findViewById(R.id.item_user_msg_reply_text)).getText().toString());
        // Once a reply exists, the owner's row offers to delete it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_btn_reply_delete).getVisibility());
        // Hide is a toggle: hidden, the message drops out of C's view of my board (0 items); shown
        // again, it returns (1 item).
        row.findViewById(R.id.item_btn_msg_hide).performClick();
        AppRun.settle();
        assertEquals(0, board(c, m_Me).size());
        row(mine, "Hi from B").findViewById(R.id.item_btn_msg_hide).performClick();
        AppRun.settle();
        assertEquals(1, board(c, m_Me).size());
        row(mine, "Hi from B").findViewById(R.id.item_btn_reply_delete).performClick();
        // The confirm window's right button carries out the delete; afterwards the reply section
        // is gone and the server's reply field is the empty string.
        AppRun.window(R.id.dialog_select_right).performClick();
        AppRun.settle();
        assertEquals(View.GONE, row(mine, "Hi from B").findViewById(R.id.item_user_msg_reply).getVisibility());
        assertEquals("", ((JSONObject) board(c, m_Me).get(0)).get("reply"));
        row(mine, "Hi from B").findViewById(R.id.item_btn_msg_delete).performClick();
        AppRun.window(R.id.dialog_select_right).performClick();
        AppRun.settle();
        assertNull(row(mine, "Hi from B"));
        assertEquals(0, board(c, m_Me).size());

        // on B's board a visitor may only delete the message he wrote himself
        AppRun.device(b[0], "user_msg_board", "type", "2", "userId", b[1], "message", "B's own note");
        // msgId arrives as a JSON number, and reading it through Number works whatever numeric
        // type the parser chose.
        int id = ((Number) ((JSONObject) board(b, b[1]).get(0)).get("msgId")).intValue();
        // Type 3 writes the owner's reply onto the message with that id.
        AppRun.device(b[0], "user_msg_board", "type", "3", "msgId", String.valueOf(id), "reply", "B replies");
        AppRun.device(c[0], "user_msg_board", "type", "2", "userId", b[1], "message", "From C");
        // My message goes through the app's own client, so the server records it as written by
        // this device.
        AppRun.reply(l -> ShareMuchClient.user_msg_board_add(b[1], "From me", l));
        UserInfoActivity theirs = page(b[1]);
        // Every row is checked, including the one B replied to, so a reply by the owner never
        // brings back reply-delete for a visitor.
        for (String message : new String[] {"B's own note", "From C", "From me"}) {
            row = row(theirs, message);
            assertEquals(message, View.GONE, row.findViewById(R.id.item_btn_msg_hide).getVisibility());
            assertEquals(message, View.GONE, row.findViewById(R.id.item_btn_msg_reply).getVisibility());
            assertEquals(message, View.GONE, row.findViewById(R.id.item_btn_reply_delete).getVisibility());
            assertEquals(message, message.equals("From me") ? View.VISIBLE : View.GONE,
                    row.findViewById(R.id.item_btn_msg_delete).getVisibility());
        }
        row(theirs, "From me").findViewById(R.id.item_btn_msg_delete).performClick();
        AppRun.window(R.id.dialog_select_right).performClick();
        AppRun.settle();
        assertEquals(2, board(c, b[1]).size());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        String[] b = otherUser();
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "fb-" + m_Me, "Me", "");
        UserInfoActivity page = page(b[1]);
        page.getActionBar().getCustomView().findViewById(R.id.btn_comment).performClick();
        AppRun.settle();
        View ok = AppRun.window(R.id.dialog_msg_btn_ok);
        // OK starts disabled for empty text, stays disabled for spaces only, and turns on for a
        // single visible character.
        assertFalse(ok.isEnabled());
        ((EditText) AppRun.window(R.id.dialog_msg_text)).setText("   ");
        assertFalse(ok.isEnabled());
        ((EditText) AppRun.window(R.id.dialog_msg_text)).setText("x");
        assertTrue(ok.isEnabled());
        // write clears the text and taps OK, which must send nothing: the board stays empty both
        // on the server and in the list.
        write("");
        assertEquals(0, board(b, b[1]).size());
        assertEquals(0, ((ListView) page.findViewById(R.id.user_info_list)).getAdapter().getCount());
    }

    static View withText(View view, String text) {
        // Depth-first search in child order; returns the first TextView whose whole text equals
        // the string, or null when none does.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
