/*
 * Robolectric tests for signing in on LoginActivity with the standard subscription switched on and
 * its API URL aimed at the local SubscriptionApiServer. setUp starts the server, loads the sample
 * publication, sets the global flags, builds the login page and listens for login success, login
 * failure and the end of issue authorisation, which the tests await with waitForEvent. tearDown
 * resets the server's accounts, removes the saved account, switches the flag off and resets the
 * listener state, while the server itself stops once after the class. logIn fills both fields and
 * clicks the login button.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.LoginActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.SubscriptionApiServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.bririlin.stubs.AppTestRule.loadSamplePublication;
import static com.bririlin.stubs.CommerceTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in on the login page with the standard subscription on, against the subscription API
 * stand-in (stubs/com/bririlin/stubs/SubscriptionApiServer).
 */
@RunWith(RobolectricTestRunner.class)
public class StandardSubscriptionTest {

    private static final String EMAIL = "reader@example.com";
    private static final String PASSWORD = "emerald";

    @Rule
    public final AppTestRule app = new AppTestRule();

    private ActivityController<LoginActivity> controller;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        SubscriptionApiServer.start();
        loadSamplePublication();
        Constants.ENABLE_STANDARD_SUBSCRIPTION = true;
        // Boutique leaves the standard subscription off, with no API URL: the test points it at the stand-in.
        Constants.SUBSCRIPTION_API_URL = "http://localhost:8766/mobileauth";
        // The flags are set before the page is built, so the page starts with the subscription on.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = controller.get();
        // The listener is in place before any test clicks login, so none of these events can be
        // missed.
        listen("ACTION_LOGIN_SUCCESS", "SUBSCRIPTION_LOGIN_FAILURE", "AUTHORISE_ISSUES_END");
    }

    @AfterClass
    public static void stopServer() {
        SubscriptionApiServer.stop();
    }

    @After
    public void tearDown() {
        SubscriptionApiServer.reset();
        SubscriptionManager.removeSubscriptionAccount();
        Constants.ENABLE_STANDARD_SUBSCRIPTION = false;
        reset();
    }

    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.email_address)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    @Test
    public void knownCredentialsAuthoriseEntitledIssuesUntilLoggingOut() throws Exception {
        String userId = SubscriptionApiServer.registerAccount(EMAIL, PASSWORD);
        // The account is entitled to the paid issue, so a successful sign-in should unlock it.
        SubscriptionApiServer.entitle(EMAIL, "riva-issue-3");

        logIn(EMAIL, PASSWORD);
        // Waiting for the end of authorisation rather than for login success ensures the issue
        // states have been updated before they are read.
        waitForEvent("AUTHORISE_ISSUES_END");

        assertTrue(SubscriptionManager.isLogin());
        assertEquals(EMAIL, AppStudioCore.getInstance().getAccountManager().getAccountEmail());
        assertEquals(userId, SubscriptionManager.getObfuscatedUserId());
        // Downloadable, not purchasable, shows that the entitlement reached the paid issue.
        assertEquals(Issue.STATE_DOWNLOADABLE, issue("riva-issue-3").getIssueState());
        assertTrue(activity.isFinishing());

        // The login page has closed itself; the account is opened from the next screen.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // openAccount shows a dialog whose positive button signs the user out, and idling the main
        // looper runs the sign-out before the checks.
        AppStudioCore.getInstance().getAccountManager().openAccount(next);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SubscriptionManager.isLogin());
        // After signing out, the paid issue is purchasable again.
        assertEquals(Issue.STATE_PURCHASABLE, issue("riva-issue-3").getIssueState());
    }

    @Test
    public void aClosedLoginPageNoLongerOpensTheStoreOnALaterLogin() throws Exception {
        SubscriptionApiServer.registerAccount(EMAIL, PASSWORD);
        logIn(EMAIL, PASSWORD);
        waitForEvent("AUTHORISE_ISSUES_END");
        // The first sign-in makes the login page start another activity; reading it also consumes
        // it.
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        controller.destroy();
        // A login success sent after the page is destroyed starts nothing, so the page stops
        // listening when it is destroyed.
        AppStudioCore.getEventCentre().send("ACTION_LOGIN_SUCCESS", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongCredentialsShowTheServersMessage() throws Exception {
        SubscriptionApiServer.registerAccount(EMAIL, PASSWORD);

        logIn(EMAIL, "ruby");
        waitForEvent("SUBSCRIPTION_LOGIN_FAILURE");

        // The page shows the server's refusal message as it is, and the paid issue stays locked.
        assertEquals(SubscriptionApiServer.REFUSED_MESSAGE,
                ((TextView) activity.findViewById(R.id.error_text)).getText().toString());
        assertFalse(SubscriptionManager.isLogin());
        assertEquals(Issue.STATE_PURCHASABLE, issue("riva-issue-3").getIssueState());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        // An empty password is caught on the page itself.
        logIn(EMAIL, "");

        EditText password = (EditText) activity.findViewById(R.id.password);
        assertEquals(activity.getString(R.string.empty_fields), password.getError().toString());
        // None of the awaited events was heard, so the empty field stopped the sign-in before any
        // request.
        assertTrue(heard.isEmpty());
        assertFalse(SubscriptionManager.isLogin());
    }
}
