/*
 * Tests bookmarks, notes and tags on a tablet layout with the sample issue installed before each
 * test. Reader, bookmark and note screens are built by hand from the intents Robolectric records,
 * and results go back through receiveResult as the system would deliver them. The tests that pick
 * the bookmark screen change the global ENABLE_BOOKMARK_THUMBNAIL flag, so setUp saves it and
 * tearDown restores it. Dialog-driven actions go through clickPositive, which also idles the main
 * looper, and list rows are built straight from adapters so they reflect data even without layout.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.view.BookmarkListViewAdapter;
import com.bririlin.appstudio.view.BookmarkManagerViewAdapter;
import com.bririlin.appstudio.view.TabletNoteAdapter;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.ShadowHttpDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bririlin.appstudio.activities.ReaderTestHost.*;
import static com.bririlin.stubs.AppTestRule.settle;
import static com.bririlin.stubs.CommerceTestHost.issue;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookmarks, notes and tags (tablet) on the installed sample issue riva-issue-1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w600dp-h960dp", shadows = ShadowHttpDownloadManager.class)
public class BookmarkNoteTagTest {

    /**
     * Page identifiers within the installed issue.
     */
    private static final String RINGS = "riva-issue-1-rings";
    private static final String PEARLS_2 = "riva-issue-1-pearls-2";

    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * The flag's value before the test, restored in tearDown.
     */
    private boolean thumbnails;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The issue is installed before the database handle is taken and before any page lookup.
        installIssue();
        thumbnails = Constants.ENABLE_BOOKMARK_THUMBNAIL;
        db = AppStudioCore.getInstance().getWritableDatabase();
    }

    @After
    public void tearDown() {
        Constants.ENABLE_BOOKMARK_THUMBNAIL = thumbnails;
    }

    @Test
    public void aBookmarkWithANewTagShowsInTheGridOpensItsPageAndIsRemoved() throws Exception {
        PageViewActivity reader = open(PageViewActivity.class, PEARLS_2).get();
        shadowOf(reader).clickMenuItem(R.id.menu_add_bookmark);
        // The bookmark form is built from the very intent the reader started, so the form receives
        // its extras.
        IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        AddBookmarkActivity form = Robolectric.buildActivity(AddBookmarkActivity.class, started.intent).setup().get();
        ((EditText) form.findViewById(R.id.bookmark_title)).setText("Pearl strands");
        // Shows the tag entry, so createTag finds the add-tag field and button on the form.
        form.findViewById(R.id.show_tag).performClick();
        createTag(form, "Favourites");
        form.findViewById(R.id.save).performClick();
        // Delivers the form's result to the reader, which then confirms with the toast checked
        // next.
        shadowOf(reader).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(reader.getString(R.string.added_to_bookmarks), ShadowToast.getTextOfLatestToast());
        assertEquals("Favourites", UserBookmark.getAllBookmarks(db).get(0).getUserTags(db).get(0).name);

        // With thumbnails on, the app is expected to pick the grid screen; with them off, the list
        // screen. startBookmarks checks that choice.
        Constants.ENABLE_BOOKMARK_THUMBNAIL = true;
        Activity screen = startBookmarks(TabletBookmarkActivity.class);
        View cell = item(screen, R.id.bookmark_list, 0);
        assertEquals("Pearl strands", ((TextView) cell.findViewById(R.id.bookmark_name)).getText().toString());
        assertOpensPage(screen, cell, PEARLS_2);

        // The long click selects the cell, then the adapter's delete dialog is opened directly and
        // assertRemoved confirms it.
        cell.performLongClick();
        ((BookmarkManagerViewAdapter) list(screen, R.id.bookmark_list).getAdapter()).showDeleteConfirmDialog();
        assertRemoved(screen);
    }

    @Test
    public void theBookmarkListGroupsByIssueOpensThePageAndRemovesIt() throws Exception {
        // The bookmark is written straight to the database, with no form.
        UserBookmark.addBookmark(db, Page.pageForIdentifier(db, PEARLS_2), "Pearl strands");
        Constants.ENABLE_BOOKMARK_THUMBNAIL = false;
        Activity screen = startBookmarks(TabletBookmarkListActivity.class);
        // The first row is the issue's group; its bookmarks sit as rows inside bookmark_container.
        View group = item(screen, R.id.bookmark_list, 0);
        assertEquals(issue(ISSUE).getTitle(), ((TextView) group.findViewById(R.id.bookmark_name)).getText().toString());
        View row = ((ViewGroup) group.findViewById(R.id.bookmark_container)).getChildAt(0);
        assertEquals("Pearl strands", ((TextView) row.findViewById(R.id.bookmark_text)).getText().toString());
        assertOpensPage(screen, row.findViewById(R.id.view_action), PEARLS_2);

        row.performLongClick();
        ((BookmarkListViewAdapter) list(screen, R.id.bookmark_list).getAdapter()).showDeleteConfirmDialog();
        assertRemoved(screen);
    }

    @Test
    public void aNoteWithATagIsAddedAndThenEditedAmongTheEarlierNotesOfThePage() throws Exception {
        PageViewActivity reader = open(PageViewActivity.class, RINGS).get();
        // Before any note exists the pager is expected to have one page; once the page has a note
        // it should have two.
        AddNoteActivity form = startNotes(reader, 1);
        form.findViewById(R.id.add_note_text).performClick();
        ((EditText) form.findViewById(R.id.note_text)).setText("Ask for the moonstone sizes");
        form.findViewById(R.id.tag_image).performClick();
        createTag(form, "Rings");
        form.findViewById(R.id.save).performClick();
        // The form only sets its result; the result is never handed back to the reader here.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        UserNote note = UserNote.getAllNote().get(0);
        assertEquals("Rings", note.getUserTags(db).get(0).name);

        AddNoteActivity pager = startNotes(reader, 2);
        EditText earlier = (EditText) pager.findViewById(R.id.note_message);
        assertEquals("Ask for the moonstone sizes", earlier.getText().toString());
        earlier.setText("Ask for the moonstone sizes and prices");
        ((View) earlier.getParent()).findViewById(R.id.save).performClick();
        assertTrue(pager.isFinishing());
        assertEquals("Ask for the moonstone sizes and prices", UserNote.getNoteById(note._id).noteText);
    }

    @Test
    public void anEmptyNoteIsRefused() throws Exception {
        UserNote note = UserNote.addUserNote(db, Page.pageForIdentifier(db, RINGS), "Rings", "Moonstone");
        Intent intent = new Intent().putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, RINGS)
                .putExtra(AddNoteActivity.EXTRA_KEY_ORIENTATION_IS_LANDSCAPE, false);
        AddNoteActivity pager = Robolectric.buildActivity(AddNoteActivity.class, intent).setup().get();
        settle();
        EditText earlier = (EditText) pager.findViewById(R.id.note_message);
        // Whitespace-only text counts as empty: a toast appears, the screen stays open and the
        // stored text is unchanged.
        earlier.setText("  ");
        ((View) earlier.getParent()).findViewById(R.id.save).performClick();
        assertEquals(pager.getString(R.string.note_message_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(pager.isFinishing());
        assertEquals("Moonstone", UserNote.getNoteById(note._id).noteText);
    }

    @Test
    public void notesAreFilteredByTagEditedSharedAndDeleted() throws Exception {
        UserNote rings = UserNote.addUserNote(db, Page.pageForIdentifier(db, RINGS), "Rings", "Moonstone");
        UserNote pearls = UserNote.addUserNote(db, Page.pageForIdentifier(db, PEARLS_2), "Pearls", "Akoya");
        pearls.addTag(db, UserTag.getOrCreateTag(db, "Pearls"));
        TabletNoteActivity screen = Robolectric.buildActivity(TabletNoteActivity.class).setup().get();
        settle();
        ListView list = list(screen, R.id.note_list);
        // Both notes show before filtering; only the pearls note has a tag.
        assertEquals(2, list.getAdapter().getCount());

        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the note opens it in the edit field; moving the spinner back to position 0 is
        // expected to save the edit.
        note(list, 0, 0).performClick();
        ((EditText) screen.findViewById(R.id.tag_message_edit)).setText("Akoya, AAA lustre");
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(0);
        settle();
        assertEquals("Akoya, AAA lustre", UserNote.getNoteById(pearls._id).noteText);
        assertEquals("Pearls", UserNote.getNoteById(pearls._id).getUserTags(db).get(0).name);
        assertEquals(2, list.getAdapter().getCount());

        TabletNoteAdapter adapter = (TabletNoteAdapter) list.getAdapter();
        // The long click starts selection; selecting all notes and sharing puts both texts into
        // EXTRA_TEXT.
        note(list, 0, 0).performLongClick();
        adapter.selectAllNotes();
        adapter.handleShareNotes();
        String shared = shadowOf(screen).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(shared.contains("Moonstone") && shared.contains("Akoya, AAA lustre"));

        // After the edit, the second row is expected to hold the rings note.
        note(list, 1, 0).performLongClick();
        adapter.showDeleteConfirmDialog();
        clickPositive();
        assertNull(UserNote.getNoteById(rings._id));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void tagsAreCreatedRenamedAndDeletedInSettings() throws Exception {
        UserNote note = UserNote.addUserNote(db, Page.pageForIdentifier(db, RINGS), "Rings", "Moonstone");
        AppStudioSettingsTagsActivity tags = Robolectric.buildActivity(AppStudioSettingsTagsActivity.class).setup().get();
        createTag(tags, "Rings");
        ListView list = list(tags, R.id.tag_list_view);
        assertEquals(1, list.getAdapter().getCount());
        // The tag is attached after it is created, so the rename and delete that follow must reach
        // the note too.
        note.addTag(db, UserTag.getOrCreateTag(db, "Rings"));

        rename(tags, "Gold rings");
        assertEquals("Gold rings", note.getUserTags(db).get(0).name);

        // Deleting from the menu must remove the tag from the list, from the tag table and from
        // the note.
        list.setItemChecked(0, true);
        shadowOf(tags).clickMenuItem(R.id.menu_tag_delete);
        assertTrue(UserTag.getAllUserDefinedTags().isEmpty());
        assertTrue(note.getUserTags(db).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void anEmptyOrExistingTagNameIsRefused() throws Exception {
        AppStudioSettingsTagsActivity tags = Robolectric.buildActivity(AppStudioSettingsTagsActivity.class).setup().get();
        // A space-only name is refused as empty; a repeated "Rings" is refused as existing,
        // leaving two tags.
        createTag(tags, " ");
        assertEquals(tags.getString(R.string.tag_empty_toast), ShadowToast.getTextOfLatestToast());
        createTag(tags, "Rings");
        createTag(tags, "Pearls");
        createTag(tags, "Rings");
        assertEquals(tags.getString(R.string.tag_exist_toast), ShadowToast.getTextOfLatestToast());

        // The list is name-sorted as Pearls, Rings, so the first row is Pearls and renaming it to
        // "Rings" collides with the existing tag.
        rename(tags, "Rings");
        assertEquals(tags.getString(R.string.tag_exist_toast), ShadowToast.getTextOfLatestToast());
        rename(tags, "");
        assertEquals(tags.getString(R.string.tag_empty_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(2, UserTag.getAllUserDefinedTags().size());
    }

    /**
     * Works on any activity that has both the add-tag field and the create button: the note and
     * bookmark forms as well as the tag settings screen.
     */
    private static void createTag(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.add_tag)).setText(name);
        activity.findViewById(R.id.create_tag).performClick();
    }

    /** Renames the first tag of the (name-sorted) list through the rename dialog. */
    private static void rename(AppStudioSettingsTagsActivity tags, String name) {
        ListView list = list(tags, R.id.tag_list_view);
        // Clears checks left by earlier calls, so only the first row is checked when the menu
        // action runs.
        list.clearChoices();
        list.setItemChecked(0, true);
        shadowOf(tags).clickMenuItem(R.id.menu_tag_rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        clickPositive();
    }

    /** The dialog's button handler runs on the main looper. */
    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AddNoteActivity startNotes(PageViewActivity reader, int pages) throws Exception {
        shadowOf(reader).clickMenuItem(R.id.menu_current_note);
        IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        AddNoteActivity notes = Robolectric.buildActivity(AddNoteActivity.class, started.intent).setup().get();
        settle();
        // Checks the pager's page count before returning the screen.
        assertEquals(pages, ((android.support.v4.view.ViewPager) notes.findViewById(R.id.add_note_view_pager)).getAdapter().getCount());
        return notes;
    }

    private static Activity startBookmarks(Class<? extends Activity> expected) throws Exception {
        // Checks which screen the app itself would open before building that class, so a flag
        // mismatch fails here.
        Class<?> type = AppStudioCore.getInstance().getBookmarkActivityClass();
        assertEquals(expected, type);
        Activity screen = Robolectric.buildActivity(expected).setup().get();
        settle();
        return screen;
    }

    /** The reader starts once the issue's first page has been measured (see ReaderTestHost). */
    private static void assertOpensPage(Activity screen, View view, String pageId) throws Exception {
        measuredWithoutAcceleration(ISSUE);
        view.performClick();
        Intent intent;
        // Skips any other starts recorded for the screen until one targets the reader; if none is
        // found the intent ends null and the assertion fails.
        do {
            intent = shadowOf(screen).getNextStartedActivity();
        } while (intent != null && !new ComponentName(screen, PageViewActivity.class).equals(intent.getComponent()));
        assertNotNull(intent);
        // The last viewed page id shows which page the reader was sent to.
        assertEquals(pageId, issue(ISSUE).getLastViewedPageId());
    }

    private static void assertRemoved(Activity screen) {
        // Confirms the open delete dialog, then expects both the database and the list adapter to
        // be empty.
        clickPositive();
        assertTrue(UserBookmark.getAllBookmarks(AppStudioCore.getInstance().getReadableDatabase()).isEmpty());
        assertEquals(0, list(screen, R.id.bookmark_list).getAdapter().getCount());
    }

    private static <T extends AbsListView> T list(Activity activity, int id) {
        // An unchecked cast to the caller's type; a wrong type throws ClassCastException where the
        // result is used.
        return (T) activity.findViewById(id);
    }

    private static View item(Activity activity, int id, int position) {
        AbsListView list = list(activity, id);
        // Builds a fresh row view from the adapter with no reused view, so it works even though
        // the list was never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static View note(ListView list, int row, int index) {
        View view = list.getAdapter().getView(row, null, list);
        // row picks the list item; index picks the note within that item's note container.
        return ((ViewGroup) view.findViewById(R.id.note_container)).getChildAt(index);
    }
}
