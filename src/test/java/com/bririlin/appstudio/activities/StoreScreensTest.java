/*
 * Robolectric tests that drive the store, the library, the preview and the left menu through their
 * real views, against the three sample issues the content server returns. Most tests begin with
 * openLoadedStore, which builds the store and waits until its adapter holds all three issues,
 * because the store loads them asynchronously. card finds an issue's card among the rows the
 * adapter renders, itemTitled finds its FeaturedItem among a copy of the adapter's items, and
 * openFromMenu clicks a left-menu entry and returns the class of the activity that the click
 * started. AppTestRule.waitFor polls until a condition holds.
 */
package com.bririlin.appstudio.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.view.DownloadedManagerAdapter;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bririlin.stubs.AppTestRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Store, library, preview and left menu against the content stand-in server (stubs/content):
 * riva-issue-1 "Spring" and riva-issue-2 "Summer" are free, riva-issue-3 "Autumn" is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreScreensTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void storeListsSampleIssuesWithCoverTitleAndAction() throws Exception {
        StoreActivity store = openLoadedStore();

        View free = card(store, "Riva Jewellery - Spring");
        // A free issue offers its download button and hides the other action.
        assertEquals(View.VISIBLE, free.findViewById(R.id.download_action).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.featured_action).getVisibility());

        // A paid issue is the reverse: no download button, and a visible buy action.
        View paid = card(store, "Riva Jewellery - Autumn");
        TextView buy = (TextView) paid.findViewById(R.id.featured_action);
        assertEquals(View.GONE, paid.findViewById(R.id.download_action).getVisibility());
        assertEquals(View.VISIBLE, buy.getVisibility());
        String price = itemTitled(store, "Riva Jewellery - Autumn").getPrice();
        // The buy label is the item's price when it has one, otherwise the generic buy string, so
        // the check holds whether or not a price reached the item.
        assertEquals(price != null ? price : store.getString(R.string.issue_grid_buy), buy.getText().toString());

        final ImageView cover = (ImageView) card(store, "Riva Jewellery - Summer").findViewById(R.id.featured_cover);
        // The cover arrives asynchronously, so the test waits until the ImageView holds a decoded
        // BitmapDrawable.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pullToRefreshReadsTheConfigAgain() throws Exception {
        final StoreActivity store = openLoadedStore();
        final AtomicInteger ready = new AtomicInteger();
        // The listener is registered after the store has loaded, so only CONFIGS_READY events from
        // this refresh are counted.
        AppStudioCore.getEventCentre().registerEventListener(e -> ready.incrementAndGet(), "CONFIGS_READY");

        // SwipeRefreshLayout keeps its listener in the private field mListener, so reflection
        // reads it and calls onRefresh as a pull gesture would; if that field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(store.mRefreshLayout)).onRefresh();
        // The spinner is on as soon as onRefresh returns, before the config has been read again.
        assertTrue(store.mRefreshLayout.isRefreshing());

        waitFor(() -> ready.get() == 1);
        assertFalse(store.mRefreshLayout.isRefreshing());
        // When the refresh is done the spinner is off and the store still holds three items, so
        // reading the config again does not add duplicates.
        assertEquals(3, store.mFeaturedAdapter.copyOfObjects().size());
    }

    @Test
    public void aPausedStoreNoLongerListensForConfigUpdates() throws Exception {
        Intent updated = new Intent(ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED);
        ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class).setup();
        // After setup the store is resumed, so this count includes its receiver for config
        // updates.
        int resumed = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(updated).size();
        // The sequence ends paused after a second resume; one fewer receiver means each pause
        // unregisters the receiver that the previous resume registered, with no copies left over.
        store.pause().resume().pause();
        assertEquals(resumed - 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(updated).size());
    }

    @Test
    public void leftMenuOpensStoreBookmarksNotesLibraryAndSettings() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertEquals(DownloadedActivity.class.getName(), openFromMenu(store, R.id.library_section));
        assertEquals(AppStudioCore.getInstance().getBookmarkActivityClass().getName(), openFromMenu(store, R.id.bookmark_section));
        assertEquals(TabletNoteActivity.class.getName(), openFromMenu(store, R.id.note_section));
        assertEquals(AppStudioSettingsActivity.class.getName(), openFromMenu(store, R.id.setting_section));

        // The library's menu leads back to the store.
        DownloadedActivity library = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        assertEquals(StoreActivity.class.getName(), openFromMenu(library, R.id.store_section));
    }

    @Test
    public void coverOfNotDownloadedIssueOpensPreview() throws Exception {
        StoreActivity store = openLoadedStore();
        card(store, "Riva Jewellery - Spring").findViewById(R.id.featured_cover).performClick();

        // A cover whose issue is not downloaded starts PreviewActivity rather than the reader.
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is fed into a new PreviewActivity to check that it carries the
        // issue's title, description and size.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        assertEquals("Riva Jewellery - Spring", text(preview, R.id.featured_title));
        assertEquals("Rings and pearls of the spring collection.", text(preview, R.id.featured_description));
        assertEquals("20 KB", text(preview, R.id.issue_size_text));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.issue_size_text).getVisibility());
    }

    @Test
    public void libraryListsDownloadedIssuesAndDeletesTheSelectedOnes() throws Exception {
        openLoadedStore();
        // Setting a downloaded date and saving makes the two free issues count as downloaded
        // without running any download.
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        for (String id : new String[]{"riva-issue-1", "riva-issue-2"}) {
            Issue issue = Issue.issueForIdentifier(db, id, true);
            issue.setDownloadedDate(new Date());
            issue.save(db);
        }

        DownloadedActivity library = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        GridView grid = (GridView) library.findViewById(R.id.downloaded_list);
        final DownloadedManagerAdapter adapter = (DownloadedManagerAdapter) grid.getAdapter();
        assertEquals(2, adapter.getCount());
        // The adapter's order is not fixed, so the test finds the index of the summer issue.
        int summer = "Riva Jewellery - Summer".equals(adapter.getItem(0).getTitle()) ? 0 : 1;

        // The long click selects the cover, and the positive button of the confirmation dialog
        // deletes the selected issues.
        adapter.getView(summer, null, grid).findViewById(R.id.featured_cover).performLongClick();
        adapter.showDeleteConfirmDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Deletion finishes asynchronously: the adapter drops to one item, then the database marks
        // only the deleted issue as no longer downloaded.
        waitFor(() -> adapter.getCount() == 1);
        assertEquals("Riva Jewellery - Spring", adapter.getItem(0).getTitle());
        waitFor(() -> !Issue.issueForIdentifier(db, "riva-issue-2", true).isDownloaded());
        assertTrue(Issue.issueForIdentifier(db, "riva-issue-1", true).isDownloaded());
    }

    @Test
    public void storeWithNoIssuesShowsTheEmptyMessage() throws Exception {
        // The seeded config points at a file the content server does not have, so the store ends
        // up with no issues.
        ApplicationConfig.seedInitialRecord(AppStudioCore.getInstance().getWritableDatabase(),
                ContentServer.BASE_URL + "no-such-config.json");
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();

        // The test waits for the refresh to end, then runs a second of main-looper tasks so any
        // posted update of the empty view has run before it is checked.
        waitFor(() -> !store.mRefreshLayout.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, store.mFeaturedAdapter.copyOfObjects().size());
        assertEquals(View.VISIBLE, store.mEmptyTextView.getVisibility());
        assertEquals(store.getString(R.string.no_issues_available), store.mEmptyTextView.getText().toString());
    }

    private StoreActivity openLoadedStore() throws Exception {
        final StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // The adapter is null until the store first sets up its list, so the null check comes
        // first.
        waitFor(() -> store.mFeaturedAdapter != null && store.mFeaturedAdapter.copyOfObjects().size() == 3);
        return store;
    }

    /** The card of the issue with this title, as the grid makes it. */
    private static View card(StoreActivity store, String title) {
        ListAdapter rows = store.mFeaturedAdapter;
        for (int row = 0; row < rows.getCount(); row++) {
            // Each adapter row is a ViewGroup that holds several cards, so the search walks each
            // row's children; passing null for convertView makes fresh views.
            ViewGroup rowView = (ViewGroup) rows.getView(row, null, store.mListView);
            for (int i = 0; i < rowView.getChildCount(); i++) {
                View card = rowView.getChildAt(i);
                if (title.equals(((TextView) card.findViewById(R.id.featured_title)).getText().toString())) {
                    return card;
                }
            }
        }
        // Failing here reports the missing title instead of a NullPointerException later on.
        throw new AssertionError("no card titled " + title);
    }

    /**
     * Used for values that the card does not expose, such as the price.
     */
    private static FeaturedItem itemTitled(StoreActivity store, String title) {
        for (FeaturedItem item : store.mFeaturedAdapter.copyOfObjects()) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError("no item titled " + title);
    }

    private static String openFromMenu(android.app.Activity host, int section) {
        host.findViewById(R.id.left_menu).findViewById(section).performClick();
        // Running 600 ms of the main looper's delayed tasks lets the activity start that follows
        // the click happen before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // getNextStartedActivity consumes the intent it returns, so consecutive calls each see a
        // new start.
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
