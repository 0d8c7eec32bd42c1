/*
 * Exercises SearchActivity in the default, non-tablet configuration with two sample issues
 * installed. Each search starts the way the reader's search request would: an ACTION_SEARCH intent
 * carrying the query and an APP_DATA bundle that names the current issue. Hits are located by page
 * identifier through positionOf, and clicking one finishes the search. The tests then pause and
 * resume the reader so it opens the chosen page, switching issue for a hit in a past issue.
 * SampleIssues.pageAndWord supplies a page id and a word found on it, so no content is hard-coded
 * here.
 */
package com.bririlin.appstudio.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.SampleIssues;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.view.TabletSearchResultView;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.CommerceTestHost;
import com.bririlin.stubs.ShadowHttpDownloadManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

/**
 * Full-text search on the phone: the reader's system search opens SearchActivity, whose hits go
 * back to the reader. Two sample issues are installed (and indexed) from the content stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHttpDownloadManager.class)
public class SearchActivityTest {

    private static final String CURRENT = "riva-issue-1";
    private static final String PAST = "riva-issue-2";

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Before
    public void setUp() throws Exception {
        // Both issues are installed, so the past-issues tab has hits from an issue other than the
        // current one.
        SampleIssues.install(CURRENT, PAST);
    }

    @Test
    public void wordOnAPageOfTheCurrentIssueListsThatPageAndOpensIt() throws Exception {
        // hit[0] is a page identifier and hit[1] is a word on that page.
        String[] hit = SampleIssues.pageAndWord(CURRENT);
        // The reader is opened before the search, so it is there to take up the chosen hit when it
        // resumes.
        ActivityController<? extends PageViewActivity> reader = openReader();
        SearchActivity search = search(hit[1]);

        ListView list = resultList(search);
        // The adapter's items are page identifiers, which positionOf compares with equals.
        int position = positionOf(list, hit[0]);
        View row = list.getAdapter().getView(position, null, list);
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        // A row's title is the first content title of the page it found.
        assertEquals(Page.pageForIdentifier(db, hit[0]).getFirstContentTitle(db), text(row, R.id.search_result_title));
        assertTrue(text(row, R.id.search_result_snippet).contains(hit[1]));
        // The page label is "Page " followed by digits, for example "Page 2".
        assertTrue(text(row, R.id.search_result_page_number).matches("Page \\d+"));

        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        assertTrue(search.isFinishing());
        // The reader only takes up the hit on resume, so it is paused and resumed; settle lets the
        // page switch finish.
        reader.pause().resume();
        AppTestRule.settle();
        assertEquals(hit[0], ReaderTestHost.currentPageId(reader.get()));
    }

    @Test
    public void hitInAPastIssueOpensThatIssueAtThePage() throws Exception {
        String[] hit = SampleIssues.pageAndWord(PAST);
        ActivityController<? extends PageViewActivity> reader = openReader();
        SearchActivity search = search(hit[1]);

        // The past-issues tab lists hits from issues other than the one named in the app data.
        search.findViewById(R.id.past_issues).performClick();
        ListView list = resultList(search);
        int position = positionOf(list, hit[0]);
        View row = list.getAdapter().getView(position, null, list);
        // Rows in this tab also show which issue the hit is in.
        assertEquals(CommerceTestHost.issue(PAST).getTitle(), text(row, R.id.search_result_issue_title));

        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        assertTrue(search.isFinishing());
        // Done before the resume, because the resume opens riva-issue-2; this stores the
        // measurement the reader would otherwise take with a page script.
        ReaderTestHost.measuredWithoutAcceleration(PAST);
        reader.pause().resume();
        AppTestRule.settle();
        assertEquals(PAST, reader.get().getCurrentIssue().getIdentifier());
        assertEquals(hit[0], ReaderTestHost.currentPageId(reader.get()));
    }

    @Test
    public void wordThatIsNowhereGivesNoHits() {
        SearchActivity search = search("zzqxjvwk");

        assertEquals(0, resultList(search).getAdapter().getCount());
        // A search that ran and found nothing shows the empty label.
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_result_empty).getVisibility());
    }

    @Test
    public void emptyQueryShowsNoResults() {
        SearchActivity search = search("  ");

        assertEquals(0, resultList(search).getAdapter().getCount());
        // Unlike a search with no hits, a blank query leaves the empty label GONE, because no
        // search ran.
        assertEquals(View.GONE, search.findViewById(R.id.search_result_empty).getVisibility());
    }

    @Test
    public void queryInSearchSyntaxIsTakenAsPlainWords() {
        // Quotes, OR, *, - and parentheses are search syntax; taken as plain words they match
        // nothing, so no hits come back and no error is raised.
        SearchActivity search = search("\"OR* -(zzqxjvwk:");

        assertEquals(0, resultList(search).getAdapter().getCount());
    }

    @Test
    public void switchingTabsWithAnEmptyFieldSearchesNothing() {
        // Opened with app data only, with no search action and no query, so the field starts
        // empty.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra(SearchManager.APP_DATA, appData())).setup().get();

        search.findViewById(R.id.past_issues).performClick();
        search.findViewById(R.id.current_issue).performClick();

        // The current-issue result view has no adapter and the shared searchQuery stays null, so
        // switching tabs ran no search.
        assertNull(((TabletSearchResultView) search.findViewById(R.id.current_issue_result)).getListAdapter());
        assertNull(AppStudioCore.searchQuery);
    }

    private ActivityController<? extends PageViewActivity> openReader() throws Exception {
        // The reader class comes from AppStudioCore, so the reader variant the app configures is
        // the one under test.
        return ReaderTestHost.open(AppStudioCore.getInstance().getPageViewActivityClass(), null);
    }

    /** The search the reader's onSearchRequested starts: the query, and the issue in the app data. */
    private SearchActivity search(String query) {
        Intent intent = new Intent(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, query)
                .putExtra(SearchManager.APP_DATA, appData());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static Bundle appData() {
        Bundle appData = new Bundle();
        appData.putString(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, CURRENT);
        return appData;
    }

    private static ListView resultList(SearchActivity search) {
        return (ListView) search.findViewById(R.id.search_result_list);
    }

    /**
     * A linear scan over the adapter. It throws AssertionError naming the page, so a missing hit
     * fails with a readable message instead of returning a bad position.
     */
    private static int positionOf(ListView list, String pageId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (pageId.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(pageId + " is not among the hits");
    }

    private static String text(View row, int id) {
        // Assumes the view with this id is a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
