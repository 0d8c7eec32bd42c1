/*
 * Drives GoogleBillingManager purchases and restores against PlayBillingService and checks,
 * through events and issue states, whether the paid issue unlocks. Each test records any
 * store-side purchase in PlayBillingService first. It then calls requestPurchase or
 * restoreTransactions on the manager taken from AppStudioCore and blocks on one of the events
 * named to listen in setUp. tearDown clears PlayBillingService and calls reset, so one test's
 * purchases and events do not carry into the next.
 */
package com.bririlin.appstudio.market;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.PlayBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bririlin.stubs.AppTestRule.finishBackgroundWork;
import static com.bririlin.stubs.AppTestRule.loadSamplePublication;
import static com.bririlin.stubs.CommerceTestHost.*;
import static org.junit.Assert.*;

/**
 * Purchases through GoogleBillingManager and V3BillingService, bound to the Play billing stand-in
 * (stubs/com/bririlin/stubs/PlayBillingService), which takes no payment.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingManagerTest {

    private static final String PAID_ISSUE = "riva-issue-3";
    private static final String PRODUCT = "riva.issue.3";

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Before
    public void setUp() throws Exception {
        // AppTestRule clears this property when each test ends, so every test sets it again here,
        // before the billing manager is first used.
        System.setProperty("robolectric.bindRealServices", "true");
        loadSamplePublication();
        // Registered before any request is made, so an event sent while the request is still
        // running is not lost to waitForEvent or heard.
        listen("PURCHASE_REQUEST_FAILED", "ISSUE_PURCHASED", "ACTION_RESTORE_TRANSACTIONS_COMPLETE");
    }

    @After
    public void tearDown() {
        PlayBillingService.clear();
        reset();
    }

    private BillingManager billing() {
        BillingManager manager = AppStudioCore.getInstance().getBillingManager();
        // Fails fast if the core chose another BillingManager, since every test here depends on
        // the Google path.
        assertTrue(manager instanceof GoogleBillingManager);
        return manager;
    }

    @Test
    public void buyingAPaidIssueAnswersUnpaidAndLeavesItLocked() throws Exception {
        assertEquals(Issue.STATE_PURCHASABLE, issue(PAID_ISSUE).getIssueState());

        billing().requestPurchase(PRODUCT);
        // With no purchase recorded for PRODUCT, the request is expected to end in this failure
        // event rather than in ISSUE_PURCHASED.
        waitForEvent("PURCHASE_REQUEST_FAILED");

        assertFalse(heard("ISSUE_PURCHASED"));
        assertEquals(Issue.STATE_PURCHASABLE, issue(PAID_ISSUE).getIssueState());
    }

    @Test
    public void aPurchaseRecordedAtTheStoreUnlocksTheIssue() throws Exception {
        // Records a purchase of PRODUCT as type inapp under this app's own package name, so the
        // following request finds it at the store.
        PlayBillingService.recordPurchase(RuntimeEnvironment.getApplication().getPackageName(), PRODUCT, "inapp", "inapp1");

        billing().requestPurchase(PRODUCT);
        waitForEvent("ISSUE_PURCHASED");

        // The recorded purchase moves the issue from STATE_PURCHASABLE to STATE_DOWNLOADABLE.
        assertEquals(Issue.STATE_DOWNLOADABLE, issue(PAID_ISSUE).getIssueState());
    }

    @Test
    public void restoredPurchaseSignedWithAnotherKeyIsRefused() throws Exception {
        PlayBillingService.recordPurchase(RuntimeEnvironment.getApplication().getPackageName(), PRODUCT, "inapp", "inapp1");

        billing().restoreTransactions();
        waitForEvent("ACTION_RESTORE_TRANSACTIONS_COMPLETE");
        // Anything the restore handed on runs out before this.
        finishBackgroundWork();

        // Checks the premise of the test: the key PlayBillingService reports differs from the
        // app's configured market key, which is why the restored purchase is expected to be
        // refused.
        assertNotEquals(PlayBillingService.publicKey(), Constants.MARKET_ENCODED_PUBLIC_KEY);
        assertFalse(heard("ISSUE_PURCHASED"));
        assertEquals(Issue.STATE_PURCHASABLE, issue(PAID_ISSUE).getIssueState());
    }
}
