/*
 * Tests the config refresh: loadSamplePublication asks ApplicationConfigManager to refresh from
 * the content server, and the tests then read the stored ApplicationConfig, Issue, MarketingTags
 * and Subscription rows. setUp collects into the shared list heard the action of each updated,
 * refreshed or failed broadcast, plus the type of each CONFIGS_READY event. assertHeard can then
 * compare everything one refresh announced. Constants is static and outlives a test, so the test
 * that switches on ENABLE_MULTI_PUB relies on tearDown to switch it off again.
 */
package com.bririlin.appstudio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.bririlin.stubs.AppTestRule.loadSamplePublication;
import static com.bririlin.stubs.AppTestRule.waitFor;
import static org.junit.Assert.*;

/**
 * Config refresh against the content stand-in server (stubs/content).
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationConfigManagerTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * Aliases for the three broadcast actions the manager sends; they are used both to register
     * the receiver and in the expected lists given to assertHeard.
     */
    private final String UPDATED = ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED;
    private final String REFRESHED = ApplicationConfigManager.ACTION_APPLICATION_CONFIG_REFRESHED;
    private final String FAILED = ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATE_FAILED;

    private Context context;
    /**
     * Filled from both broadcasts and event-centre events, so one assertion covers both channels;
     * a test clears it to ignore an earlier refresh.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        // One receiver is registered once per action, and each delivery adds only the action
        // string.
        for (String action : new String[]{UPDATED, REFRESHED, FAILED}) {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
        // CONFIGS_READY arrives through the app's event centre rather than as a broadcast, so it
        // needs its own listener writing into the same list.
        AppStudioCore.getEventCentre().registerEventListener(e -> heard.add(e.getType()), ApplicationConfigManager.CONFIGS_READY);
    }

    @After
    public void tearDown() {
        // Reset here so that the multi-publication mode cannot change the next test's refresh.
        Constants.ENABLE_MULTI_PUB = false;
    }

    @Test
    public void firstRefreshStoresConfigIssuesTagsAndSubscriptions() throws Exception {
        loadSamplePublication();
        // A first load announces an update plus the ready event, not a plain refresh.
        assertHeard(UPDATED, ApplicationConfigManager.CONFIGS_READY);

        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        ApplicationConfig config = ApplicationConfig.getRecord(context, db);
        assertEquals("RIVA", config.publicationCode);
        assertNotNull(config.getConfigJson());
        // The sample publication served by the content server holds three issues.
        assertEquals(3, Issue.allIssuesForPublication(db, config).size());
        Issue paid = Issue.issueForIdentifier(db, "riva-issue-3", true);
        // The paid issue keeps its store product id, and its archive and cover URLs point at the
        // local content server.
        assertEquals("riva.issue.3", paid.getPurchaseId());
        assertEquals("http://localhost:8765/issues/riva-issue-3.zip", paid.getUrl());
        assertEquals("http://localhost:8765/covers/riva-issue-3.png", paid.getPortraitThumbnailImageUrl());
        // riva-issue-1 is stored as free, unlike riva-issue-3 with its purchase id.
        assertTrue(Issue.issueForIdentifier(db, "riva-issue-1", true).isFree());
        // Two marketing tags are stored in their own table.
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(db, "MarketingTags"));
        Subscription subscription = Subscription.subscriptionForIdentifier("riva.subscription.yearly", false);
        // The yearly subscription is linked to the same config row through its _id.
        assertEquals(config._id, subscription.config._id);
    }

    @Test
    public void refreshWhileSignedInReportsTheConfigUpdated() throws Exception {
        // A stored subscription account must not change what a first refresh announces.
        SubscriptionManager.saveSubscriptionAccount("reader@example.com", "pearl");
        loadSamplePublication();
        assertHeard(UPDATED, ApplicationConfigManager.CONFIGS_READY);
    }

    @Test
    public void secondRefreshOfUnchangedConfigOnlyReportsRefreshed() throws Exception {
        loadSamplePublication();
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        ApplicationConfig before = ApplicationConfig.getRecord(context, db);
        // Cleared so only the second load's broadcasts and event are compared.
        heard.clear();

        loadSamplePublication();
        assertHeard(REFRESHED, ApplicationConfigManager.CONFIGS_READY);
        ApplicationConfig after = ApplicationConfig.getRecord(context, db);
        // An unchanged config keeps its last-modified value, and the issue count stays at three,
        // so the second pass added no duplicate issues.
        assertEquals(before.getLastModified(), after.getLastModified());
        assertEquals(3, Issue.allIssuesForPublication(db, after).size());
    }

    @Test
    public void issueDroppedFromConfigIsPurged() throws Exception {
        final SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        // An issue saved against the current config but missing from the served config.
        Issue dropped = new Issue();
        dropped.setIdentifier("riva-issue-0");
        dropped.config = ApplicationConfig.getRecord(context, db);
        dropped.save(db);

        loadSamplePublication();
        // The purge runs as a DeleteIssueJob, so the wait also requires the job list to be empty
        // before the test ends.
        waitFor(() -> Issue.issueForIdentifier(db, "riva-issue-0", false) == null && DeleteIssueJob.getAll().isEmpty());
        // Only the dropped issue goes; issues still listed in the config survive.
        assertNotNull(Issue.issueForIdentifier(db, "riva-issue-1", false));
    }

    @Test
    public void failingServerBroadcastsUpdateFailed() throws Exception {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        // Seeds the config record with a URL the server has no file for, so the fetch fails.
        ApplicationConfig.seedInitialRecord(db, ContentServer.BASE_URL + "no-such-config.json");

        loadSamplePublication();
        // A failed fetch still broadcasts REFRESHED and sends CONFIGS_READY, which releases the
        // waiting loader, and it writes no Issue rows.
        assertHeard(FAILED, REFRESHED, ApplicationConfigManager.CONFIGS_READY);
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "Issue"));
    }

    @Test
    public void multiPubRefreshStoresAndRefreshesEachPublication() throws Exception {
        // Switches the manager to multi-publication mode; tearDown switches it back.
        Constants.ENABLE_MULTI_PUB = true;
        loadSamplePublication();

        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<ApplicationConfig> configs = ApplicationConfig.allConfigs(db);
        // Two publication configs are expected, each with its own fetched JSON; the identifier
        // serves as the assertion message.
        assertEquals(2, configs.size());
        for (ApplicationConfig config : configs) {
            assertNotNull(config.identifier, config.getConfigJson());
        }
        assertEquals("riva/jewellery", configs.get(0).identifier);
        assertEquals("Riva", configs.get(0).organizationName);
        assertEquals(3, Issue.allIssuesForPublication(db, configs.get(0)).size());
        assertEquals("riva/watches", configs.get(1).identifier);
        // The subscription covering all publications is not tied to any single config.
        assertNull(Subscription.subscriptionForIdentifier("riva.subscription.all", false).config);
        // One UPDATED broadcast per publication, but only a single CONFIGS_READY for the whole
        // refresh.
        assertHeard(UPDATED, UPDATED, ApplicationConfigManager.CONFIGS_READY);
    }

    /** The broadcasts and the event heard, in any order (delivery order is the looper's). */
    private void assertHeard(String... expected) {
        // Sorting copies of both lists makes the comparison ignore order but still count repeats:
        // UPDATED expected twice only matches UPDATED heard twice.
        List<String> want = new ArrayList<String>(Arrays.asList(expected));
        List<String> got = new ArrayList<String>(heard);
        Collections.sort(want);
        Collections.sort(got);
        assertEquals(want, got);
    }
}
