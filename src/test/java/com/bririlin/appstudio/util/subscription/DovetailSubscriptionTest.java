/*
 * Checks that sign-in through DovetailSubscription unlocks the newest paid issue only for an
 * account entitled to it. setUp starts DovetailServer, loads the publication, switches on
 * DOVETAIL_ENABLED, builds an activity for the sign-in and listens for login and purchase events.
 * tearDown resets the server, removes the stored account, turns the flag off and calls reset. The
 * server itself stops only once, after all tests.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.Activity;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.DovetailServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.bririlin.stubs.AppTestRule.loadSamplePublication;
import static com.bririlin.stubs.CommerceTestHost.*;
import static org.junit.Assert.*;

/**
 * Dovetail sign-in: the SOAP validation against the Dovetail stand-in
 * (stubs/com/bririlin/stubs/DovetailServer) grants the newest paid issue only to an entitled account.
 */
@RunWith(RobolectricTestRunner.class)
public class DovetailSubscriptionTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        DovetailServer.start();
        loadSamplePublication();
        Constants.DOVETAIL_ENABLED = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        listen("ACTION_LOGIN_SUCCESS", "ISSUE_PURCHASED");
    }

    @AfterClass
    public static void stopServer() {
        DovetailServer.stop();
    }

    @After
    public void tearDown() {
        DovetailServer.reset();
        SubscriptionManager.removeSubscriptionAccount();
        Constants.DOVETAIL_ENABLED = false;
        reset();
    }

    @Test
    public void validationGrantsTheIssueOnlyToAnEntitledAccount() throws Exception {
        DovetailServer.registerAccount("print@example.com", "pearl");
        DovetailServer.registerAccount("digital@example.com", "opal");
        // Only the second account is entitled, and its entitlement is keyed to the published date
        // of riva-issue-3.
        DovetailServer.entitle("digital@example.com", issue("riva-issue-3").getPublishedDate());

        new DovetailSubscription(activity).handleSignInAction("print@example.com", "pearl");
        waitForEvent("ACTION_LOGIN_SUCCESS");
        // The first account signs in successfully, yet without an entitlement it gets no purchase
        // and the issue stays locked.
        assertFalse(heard("ISSUE_PURCHASED"));
        assertEquals(Issue.STATE_PURCHASABLE, issue("riva-issue-3").getIssueState());

        new DovetailSubscription(activity).handleSignInAction("digital@example.com", "opal");
        // The entitled account's sign-in ends in ISSUE_PURCHASED, which unlocks the issue.
        waitForEvent("ISSUE_PURCHASED");
        assertEquals(Issue.STATE_DOWNLOADABLE, issue("riva-issue-3").getIssueState());
        // The last successful sign-in is kept as the stored subscription account.
        assertEquals("digital@example.com", SubscriptionManager.getSubscriptionEmail());
    }
}
