/*
 * Runs issue download, install, update and delete end to end against ContentServer, with
 * ShadowHttpDownloadManager doing the downloads. setUp listens for the install events, opens the
 * writable database and obtains the install manager. Each test calls refreshConfig to load the
 * sample publication, then requests an install or sends an event through the event centre. The
 * work runs in the background, so tests either waitFor a condition polled on database rows, files
 * and the install manager, or call finishBackgroundWork and then assert. tearDown restores the
 * static auto-download flag and calls reset, because both are shared across tests.
 */
package com.bririlin.appstudio.install;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.services.AutoDownloadService;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.ContentServer;
import com.bririlin.stubs.ShadowHttpDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static com.bririlin.stubs.AppTestRule.finishBackgroundWork;
import static com.bririlin.stubs.AppTestRule.loadSamplePublication;
import static com.bririlin.stubs.AppTestRule.waitFor;
import static com.bririlin.stubs.CommerceTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download, install, update and delete of the sample issues (stubs/content/issues) served by the
 * content stand-in, with the host's download service supplied by ShadowHttpDownloadManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHttpDownloadManager.class)
public class IssueInstallTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Registers for these event types; heard and waitForEvent then answer questions about
        // them.
        listen("ISSUE_INSTALL_START", "DOWNLOAD_COMPLETE",
                "UZIP_PROGRESS", "UZIP_COMPLETE", "ISSUE_INSTALL_COMPLETE", "ISSUE_INSTALL_ENDED");
        db = AppStudioCore.getInstance().getWritableDatabase();
        // Called only to obtain the install manager before any install is requested; the result is
        // not used.
        AppStudioCore.getInstance().getInstallManager();
    }

    @After
    public void tearDown() {
        // The flag is static and one test turns it on, so it is switched off again here to keep
        // other tests from auto-downloading.
        Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = false;
        reset();
    }

    @Test
    public void freeIssueIsDownloadedUnzippedParsedAndIndexed() throws Exception {
        refreshConfig();
        AppStudioCore.getInstance().requestInstall("riva-issue-1");
        Issue issue = waitUntilInstalled("riva-issue-1");

        // Event types are compared in the order they first appeared, and distinct collapses
        // repeats such as several UZIP_PROGRESS events. ISSUE_INSTALL_ENDED is not in the list;
        // the cancel and failure tests expect it instead.
        assertEquals(Arrays.asList("ISSUE_INSTALL_START", "DOWNLOAD_COMPLETE", "UZIP_PROGRESS", "UZIP_COMPLETE",
                "ISSUE_INSTALL_COMPLETE"), heard.stream().map(Event::getType).distinct().collect(Collectors.toList()));
        assertNotNull(issue.getDownloadedDate());
        assertTrue(new File(issue.issueJsonPath(context)).isFile());
        // The zip next to the issue directory is gone once the issue is unpacked.
        assertFalse(zipOf(issue).exists());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Issue", "identifier=?", new String[]{"riva-issue-1"}));
        // Four Page rows: the TOC page and the three reader pages.
        assertEquals(4, DatabaseUtils.queryNumEntries(db, "Page", "issue=?", new String[]{"" + issue._id}));
        Page second = Page.pageForIdentifier(db, "riva-issue-1-pearls-2");
        // The previous link of pearls-2 points to the pearls-1 row.
        assertEquals(Page.pageForIdentifier(db, "riva-issue-1-pearls-1")._id, second.getPrevious()._id);
        assertEquals("Pearl Stories", second.getFirstContentTitle(db));
        // Indexing finishes after the install, so the test polls until the word is found once in
        // riva-issue-1.
        waitFor(searchFinds("moonstone", "riva-issue-1", 1));
        // No receiver is left registered for ACTION_DOWNLOAD_COMPLETE once the install is over.
        assertTrue(shadowOf((Application) context).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void cancelledDownloadEndsTheInstall() throws Exception {
        refreshConfig();
        AppStudioCore.getInstance().requestInstall("riva-issue-2");
        // The cancel is sent straight after the request, before the background work has run.
        sendIssueEvent("ISSUE_INSTALL_CANCEL_REQUEST", "riva-issue-2");
        finishBackgroundWork();

        Issue issue = Issue.issueForIdentifier(db, "riva-issue-2", true);
        assertTrue(heard("ISSUE_INSTALL_ENDED"));
        assertFalse(heard("ISSUE_INSTALL_COMPLETE"));
        // A cancelled install returns the issue to downloadable, with no downloaded date and no
        // zip left behind.
        assertEquals(Issue.STATE_DOWNLOADABLE, issue.getIssueState());
        assertNull(issue.getDownloadedDate());
        assertFalse(zipOf(issue).exists());
    }

    @Test
    public void failedDownloadEndsTheInstallAndCanBeRequestedAgain() throws Exception {
        refreshConfig();
        Issue issue = Issue.issueForIdentifier(db, "riva-issue-2", true);
        String url = issue.getUrl();
        // ContentServer has no file at this path, so the download fails.
        issue.setUrl(ContentServer.BASE_URL + "issues/no-such-issue.zip");
        issue.save(db);

        AppStudioCore.getInstance().requestInstall("riva-issue-2");
        waitForEvent("ISSUE_INSTALL_ENDED");
        assertEquals(Issue.STATE_DOWNLOADABLE, Issue.issueForIdentifier(db, "riva-issue-2", true).getIssueState());

        // Restoring the URL and asking again checks that the failed install leaves nothing that
        // blocks a retry.
        issue.setUrl(url);
        issue.save(db);
        AppStudioCore.getInstance().requestInstall("riva-issue-2");
        waitUntilInstalled("riva-issue-2");
    }

    @Test
    public void issueWhoseConfigSaysItChangedIsUpdated() throws Exception {
        refreshConfig();
        AppStudioCore.getInstance().requestInstall("riva-issue-1");
        Issue issue = waitUntilInstalled("riva-issue-1");
        final Date firstInstall = issue.getDownloadedDate();

        // what the config parser stores when an issue's lastPublishedDate moves on
        issue.setModified(true);
        // The new modified time is one second after the first install; for example, 1000 ms
        // becomes 2000 ms.
        issue.setLastModified(new Date(firstInstall.getTime() + 1000));
        issue.save(db);
        sendIssueEvent("ISSUE_UPDATE_REQUEST", "riva-issue-1");
        // Polls until a later downloaded date appears and the issue is installed again.
        waitFor(() -> {
            Issue updated = Issue.issueForIdentifier(db, "riva-issue-1", true);
            return updated.getDownloadedDate() != null && updated.getDownloadedDate().after(firstInstall)
                    && updated.getIssueState() == Issue.STATE_INSTALLED;
        });

        Issue updated = Issue.issueForIdentifier(db, "riva-issue-1", true);
        assertFalse(updated.isModified());
        // The same row id shows the issue was updated in place, and four Page rows show its pages
        // were not added twice.
        assertEquals(issue._id, updated._id);
        assertEquals(4, DatabaseUtils.queryNumEntries(db, "Page", "issue=?", new String[]{"" + issue._id}));
    }

    @Test
    public void contentDeleteRemovesFilesRowsAndSearchDataButKeepsBookmarksAndNotes() throws Exception {
        refreshConfig();
        AppStudioCore.getInstance().requestInstall("riva-issue-1");
        final Issue issue = waitUntilInstalled("riva-issue-1");
        // Waiting for the index first gives the search-data check after the delete something to
        // remove.
        waitFor(searchFinds("baroque", "riva-issue-1", 1));
        Page page = Page.pageForIdentifier(db, "riva-issue-1-rings");
        UserBookmark.addBookmark(db, page, "Rings");
        UserNote.addUserNote(db, page, "Rings", "Ask about moonstone sizes");

        new DeleteIssueTask(false).execute(issue);
        // The delete runs in the background; it is done when the issue directory is gone and no
        // DeleteIssueJob row is left.
        waitFor(() -> !new File(issue.baseIssuePath(context)).exists()
                && DatabaseUtils.queryNumEntries(db, "DeleteIssueJob") == 0);

        String[] issueId = {"" + issue._id};
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Page", "issue=?", issueId));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Content", "issue=?", issueId));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "ContentsInfo", "issue=?", issueId));
        // Called once without waiting, because the delete has already finished.
        assertTrue(searchFinds("moonstone", "riva-issue-1", 0).call());
        // Bookmark and note rows still reference the old issue id after its content is gone.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "UserBookmark", "issue=?", issueId));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "UserNote", "issue=?", issueId));
        assertEquals(Issue.STATE_DOWNLOADABLE, Issue.issueForIdentifier(db, "riva-issue-1", true).getIssueState());
    }

    @Test
    public void latestIssueIsAutoDownloadedWhenTheSettingIsOnAndOnlyOnceEntitled() throws Exception {
        // Turned on before initializeApplication runs; tearDown switches it off again.
        Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = true;
        AppStudioCore.getInstance().initializeApplication();
        refreshConfig();
        // the latest issue is the paid riva-issue-3: not downloaded while unpaid
        finishBackgroundWork();
        Issue latest = Issue.issueForIdentifier(db, "riva-issue-3", true);
        assertEquals(Issue.STATE_PURCHASABLE, latest.getIssueState());

        // Marking the issue purchased is what makes it eligible for download.
        latest.markAsPurchased(db, new Date(), PurchaseMethods.GOOGLE);
        // the server's config has changed since the last refresh
        ApplicationConfig config = ApplicationConfig.getRecord(context, db);
        config.setConfigJson(null);
        config.setLastModified(null);
        config.save(db);
        // create().handleIntent() runs the service's intent handling on the test thread. The
        // download it starts completes in the background, hence waitUntilInstalled.
        Robolectric.buildIntentService(AutoDownloadService.class, new Intent(context, AutoDownloadService.class))
                .create().handleIntent();

        Issue installed = waitUntilInstalled("riva-issue-3");
        // The auto-download flag on the issue shows the service installed it, not a user request.
        assertTrue(installed.isAutoDownload());
    }

    @Test
    public void paidIssueIsNotDownloadedWhileUnpaid() throws Exception {
        refreshConfig();
        Issue paid = Issue.issueForIdentifier(db, "riva-issue-3", true);
        assertEquals(Issue.STATE_PURCHASABLE, paid.getIssueState());

        // Even an explicit request must not start an install of an unpaid issue.
        AppStudioCore.getInstance().requestInstall("riva-issue-3");
        finishBackgroundWork();
        assertFalse(heard("ISSUE_INSTALL_START"));
        assertNull(Issue.issueForIdentifier(db, "riva-issue-3", true).getDownloadedDate());
        assertFalse(zipOf(paid).exists());
    }

    /**
     * Loads the sample publication, then calls reset.
     */
    private void refreshConfig() throws Exception {
        loadSamplePublication();
        reset();
    }

    private Issue waitUntilInstalled(final String identifier) throws Exception {
        // Installed means all three hold: the state is INSTALLED, the zip is gone, and the install
        // manager holds no task state for the issue.
        waitFor(() -> {
            Issue issue = Issue.issueForIdentifier(db, identifier, true);
            return issue.getIssueState() == Issue.STATE_INSTALLED && !zipOf(issue).exists()
                    && AppStudioCore.getInstance().getInstallManager().getIssueTaskState(identifier) == null;
        });
        return Issue.issueForIdentifier(db, identifier, true);
    }

    private File zipOf(Issue issue) {
        // The download zip sits next to the issue directory, at its path plus ".zip".
        return new File(issue.baseIssuePath(context) + ".zip");
    }

    private void sendIssueEvent(String type, String identifier) {
        Bundle bundle = new Bundle();
        // Issue events carry the identifier under the key "ISSUE_ID".
        bundle.putString("ISSUE_ID", identifier);
        AppStudioCore.getEventCentre().send(type, bundle);
    }

    /**
     * Returned as a Callable so it can be polled by waitFor or called once. It counts matches of
     * the word in the given issue with "PORTRAIT" as the orientation; a null cursor counts as
     * zero, and the cursor is always closed.
     */
    private Callable<Boolean> searchFinds(final String word, final String identifier, final int count) {
        return () -> {
            Cursor cursor = AppStudioCore.getInstance().getSearchDatabaseHelper()
                    .getRecordMatchesCurrentIssue(word, "PORTRAIT", identifier);
            try {
                return (cursor == null ? 0 : cursor.getCount()) == count;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        };
    }
}
