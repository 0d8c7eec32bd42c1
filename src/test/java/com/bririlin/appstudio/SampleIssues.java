package com.bririlin.appstudio;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.SearchHelper;
import com.bririlin.stubs.AppTestRule;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.bririlin.stubs.CommerceTestHost.issue;

/**
 * Test-side set-up: installs sample issues of the content stand-in the way the store does (config
 * refresh, then ISSUE_INSTALL_REQUEST) and waits until they are installed and in the search index.
 * Needs AppTestRule (which serves the content stand-in) and the ShadowHttpDownloadManager shadow.
 */
public final class SampleIssues {

    /**
     * Static helpers only.
     */
    private SampleIssues() {
    }

    public static void install(final String... identifiers) throws Exception {
        AppTestRule.loadSamplePublication();
        // The install manager listens for the requests once the app core has made it.
        AppStudioCore.getInstance().getInstallManager();
        for (String identifier : identifiers) {
            Bundle bundle = new Bundle();
            bundle.putString("ISSUE_ID", identifier);
            AppStudioCore.getEventCentre().send("ISSUE_INSTALL_REQUEST", bundle);
        }
        // Installed state alone is not enough. The wait also lasts until every indexable page of
        // each issue is in the search index.
        AppTestRule.waitFor(() -> {
            for (String identifier : identifiers) {
                Issue issue = issue(identifier);
                if (issue.getIssueState() != Issue.STATE_INSTALLED
                        || indexedPageCount(identifier) < indexablePages(issue).size()) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * The first portrait page of the issue that the index holds, and a word of five or more letters
     * on it: {page identifier, word}.
     */
    public static String[] pageAndWord(String identifier) {
        Issue issue = issue(identifier);
        Context context = RuntimeEnvironment.getApplication();
        for (Page page : indexablePages(issue)) {
            if (page.getOrientation() == PageOrientation.PORTRAIT) {
                // Takes the first run of five or more ASCII letters in the page text.
                Matcher word = Pattern.compile("[A-Za-z]{5,}").matcher(SearchHelper.getPageText(context, issue, page));
                if (word.find()) {
                    return new String[]{page.getIdentifier(), word.group()};
                }
            }
        }
        // Reached when no indexable portrait page has such a word.
        throw new AssertionError("No portrait page with text in " + identifier);
    }

    private static List<Page> indexablePages(Issue issue) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<Page> pages = new ArrayList<Page>();
        Cursor cursor = Page.pagesForIssue(db, issue);
        try {
            while (cursor.moveToNext()) {
                Page page = new Page();
                page.populateFromCursor(db, cursor);
                if (page.getFirstContent(db).getContentType() != ContentType.TOC) {
                    pages.add(page);
                }
            }
        } catch (Exception e) {
            // Rethrown unchecked so callers, including the waitFor condition, need no throws
            // clause.
            throw new AssertionError(e);
        } finally {
            cursor.close();
        }
        return pages;
    }

    private static long indexedPageCount(String identifier) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath(Constants.DATABASE_NAME + ".search.datas");
        // The index database does not exist before the first page is indexed. 0 keeps the wait
        // going.
        if (!file.exists()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, "page_metadata_index", "issue_identifier=?", new String[]{identifier});
        } catch (SQLiteException e) {
            return 0;
        } finally {
            db.close();
        }
    }
}
