/*
 * Drives the add-bookmark screen through its widgets and then checks what the server holds
 * afterwards. Each test reaches AddBookmarkActivity in one of two ways: from home's keep button,
 * or from the edit option on a My Bookmarks row. It fills in or changes the fields with pick and
 * text, confirms, and waits for the screen to finish before reading the bookmark back with listed
 * or MyBookmarksTest.stored. setUp hosts the app before every test. tearDown clears the Facebook
 * user info because one test signs in, and that sign-in is static state that would otherwise carry
 * over into later tests.
 */
package com.fenrotix.ufiselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenrotix.common.SmartDeviceEx;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J-07 adding and editing a bookmark. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkEditTest {
    @Before
    public void setUp() throws Exception {
        AppRun.host();
    }

    @After
    public void tearDown() {
        // the Facebook id is a static of the app: signed out again for the tests after this one
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "", "", "");
    }

    /** The server's listing of this user's bookmark with that title, or null. */
    static JSONObject listed(String title) throws Exception {
        // Fetches the whole listing and returns the first entry whose title matches. Titles come
        // from MyBookmarksTest.unique, so the first match is the one this test made. When nothing
        // matches it returns null, and the caller's next get then fails with a
        // NullPointerException rather than an assertion message.
        for (Object o : (JSONArray) MyBookmarksTest.server("get_bookmark_list2").get("listItem"))
            if (title.equals(((JSONObject) o).get("title")))
                return (JSONObject) o;
        return null;
    }

    static void pick(Spinner spinner, String title) {
        // Selects every index whose item equals the title, so with duplicate entries the last one
        // wins. When nothing matches, the selection stays as it was and only a later assertion
        // notices. The comparison is String.equals, so the adapter's items must be Strings to
        // match.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (title.equals(spinner.getAdapter().getItem(i)))
                spinner.setSelection(i);
    }

    static String text(AddBookmarkActivity screen, int id) {
        // Returns the current text of the EditText with that id; any other kind of view there
        // throws ClassCastException.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** The action bar's "keep" adds a bookmark with the name, category, privacy and keyword chosen. */
    @Test
    public void keepAddsABookmarkWithItsNameCategoryPrivacyAndKeyword() throws Exception {
        final String title = MyBookmarksTest.unique("Trailers to see");
        CategoryActivity home = AppRun.home();
        // Signs in with a Facebook id derived from the owner id before keep is pressed; tearDown
        // signs out again afterwards.
        SmartDeviceEx.updateFbUserInfo(RuntimeEnvironment.getApplication(), "fb-" + SmartDeviceEx.getOwnerId(), "Me", "");
        home.getActionBar().getCustomView().findViewById(R.id.btn_keep).performClick();
        final AddBookmarkActivity add = AppRun.open(home, AddBookmarkActivity.class);
        ((EditText) add.findViewById(R.id.bookmark_name)).setText(title);
        pick((Spinner) add.findViewById(R.id.category_spinner), "Film");
        add.findViewById(R.id.privacy_public).performClick();
        ((EditText) add.findViewById(R.id.keyword)).setText("trailer");
        add.getActionBar().getCustomView().findViewById(R.id.btn_confirm).performClick();
        // The screen finishes only once the save is done, so reading the server before this wait
        // would race the save.
        AppRun.waitFor("the save", add::isFinishing);

        JSONObject saved = listed(title);
        assertEquals("Film", saved.get("folder"));
        // The listing reports the category both by name, in folder, and by number, in categoryId.
        assertEquals(3, saved.get("categoryId"));
        assertEquals(2, saved.get("privacy"));
        assertEquals("trailer", ((JSONObject) saved.get("filter")).get("keyword"));
    }

    /** The option menu's edit fills in the bookmark; "save and search" saves the changes and searches the keyword. */
    @Test
    public void editSavesTheChangesAndSaveAndSearchSearchesTheKeyword() throws Exception {
        String title = MyBookmarksTest.unique("Quiet keys");
        final String renamed = MyBookmarksTest.unique("Loud keys");
        // Creates the bookmark directly on the server with folder Music and keyword piano, and
        // keeps the returned id so stored can read it back later.
        final String id = MyBookmarksTest.bookmark(title, "{\"folder\":\"Music\",\"category\":1,\"filter\":{\"keyword\":\"piano\"}}");
        final CategoryItemListFragmentActivity screen = MyBookmarksTest.myBookmarks(AppRun.home());
        // My Bookmarks loads its rows in the background, so the long press has to wait until the
        // row exists.
        MyBookmarksTest.waitForRow(screen, title);
        MyBookmarksTest.row(screen, title).performLongClick();
        OptionWindowTest.choose(R.string.option_edit);
        final AddBookmarkActivity edit = AppRun.open(screen, AddBookmarkActivity.class);
        assertEquals(title, text(edit, R.id.bookmark_name));
        assertEquals("piano", text(edit, R.id.keyword));
        assertEquals("Music", ((Spinner) edit.findViewById(R.id.category_spinner)).getSelectedItem());

        ((EditText) edit.findViewById(R.id.bookmark_name)).setText(renamed);
        pick((Spinner) edit.findViewById(R.id.category_spinner), "Comedy");
        ((EditText) edit.findViewById(R.id.keyword)).setText("sonata");
        // The search button both saves and starts SearchActivity; the started intent is read only
        // after the screen finishes, so the save happened first.
        edit.findViewById(R.id.bookmark_search_button).performClick();
        AppRun.waitFor("the save", edit::isFinishing);
        Intent search = shadowOf(edit).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("sonata", search.getStringExtra("keyword"));

        JSONObject saved = MyBookmarksTest.stored(id);
        assertEquals(renamed, saved.get("title"));
        // The stored record names the field category, while the listing used in the first test
        // names it categoryId.
        assertEquals(2, saved.get("category"));
        assertEquals("sonata", ((JSONObject) saved.get("filter")).get("keyword"));
        AppRun.waitFor("my bookmarks reloaded", () -> MyBookmarksTest.row(screen, renamed) != null);
    }

    /** A save without a name is refused with add_bookmark_name_err; a save the server refuses shows its message. */
    @Test
    public void saveWithoutANameIsRefusedAndARefusedSaveShowsTheError() throws Exception {
        CategoryActivity home = AppRun.home();
        // Counts the listing first, so the unchanged count at the end shows that the refused save
        // never reached the server.
        int before = ((JSONArray) MyBookmarksTest.server("get_bookmark_list2").get("listItem")).size();
        home.getActionBar().getCustomView().findViewById(R.id.btn_keep).performClick();
        AddBookmarkActivity add = AppRun.open(home, AddBookmarkActivity.class);
        add.getActionBar().getCustomView().findViewById(R.id.btn_confirm).performClick();
        // Lets the main looper run so the toast is posted before it is read.
        AppRun.settle();
        assertEquals(add.getString(R.string.add_bookmark_name_err), CategoryContentsTest.toast());
        // The screen stays open so the user can enter a name and try again.
        assertFalse(add.isFinishing());
        assertEquals(before, ((JSONArray) MyBookmarksTest.server("get_bookmark_list2").get("listItem")).size());

        // edited while another device of the account deleted it
        String title = MyBookmarksTest.unique("Gone soon");
        String id = MyBookmarksTest.bookmark(title, "{}");
        CategoryItemListFragmentActivity screen = MyBookmarksTest.myBookmarks(AppRun.home());
        MyBookmarksTest.waitForRow(screen, title);
        MyBookmarksTest.row(screen, title).performLongClick();
        OptionWindowTest.choose(R.string.option_edit);
        final AddBookmarkActivity edit = AppRun.open(screen, AddBookmarkActivity.class);
        // Deletes the bookmark after the edit screen has opened, so confirm saves against an id
        // that no longer exists.
        MyBookmarksTest.server("delete_bookmark", "bookmarkId", id);
        edit.getActionBar().getCustomView().findViewById(R.id.btn_confirm).performClick();
        // The server's refusal text is shown unchanged as a toast, and it includes the missing id.
        AppRun.waitFor("the refusal", () -> ("no such bookmark: " + id).equals(CategoryContentsTest.toast()));
        assertFalse(edit.isFinishing());
    }
}
