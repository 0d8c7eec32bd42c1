/*
 * Robolectric tests for the JavaScript bridges of the store's sponsorship banner. setUp turns the
 * banner on and then builds the store, whose onCreate creates the login, subscription and
 * issue-access handlers only when the banner is enabled; each test fetches a handler from the
 * banner's shadow by its interface name. Because no script runs, a test calls a handler's Java
 * method directly, then reads the last JavaScript the banner evaluated to check which callback the
 * handler sent back and with what arguments. tearDown switches the banner off, removes any saved
 * account, clears the billing service's state and resets the event listener.
 */
package com.bririlin.appstudio.view.sponsorship;

import android.app.AlertDialog;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.PlayBillingService;
import com.bririlin.stubs.ShadowHttpDownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.bririlin.stubs.AppTestRule.waitFor;
import static com.bririlin.stubs.AppTestRule.loadSamplePublication;
import static com.bririlin.stubs.CommerceTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The JavaScript bridges of the store's sponsorship banner, as the store adds them to it when the
 * banner is on. Robolectric runs no script, so each test calls what the banner page would call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHttpDownloadManager.class)
public class BannerBridgeTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private ActivityController<StoreActivity> controller;
    private StoreActivity store;
    private SponsorshipBannerView banner;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // The flag is set before the store is built, because the handlers are made only in
        // onCreate.
        Constants.ENABLE_SPONSORSHIP_BANNER = true;
        loadSamplePublication();
        // The listener is registered before the store is built, so the CONFIGS_READY event from
        // its first resume is heard.
        listen("CONFIGS_READY", "ISSUE_INSTALL_START", "PURCHASE_REQUEST_FAILED");
        controller = Robolectric.buildActivity(StoreActivity.class).setup();
        store = controller.get();
        banner = (SponsorshipBannerView) store.findViewById(R.id.sponsorship_banner);
        // The store refreshes the config when it resumes.
        waitForEvent("CONFIGS_READY");
    }

    @After
    public void tearDown() {
        Constants.ENABLE_SPONSORSHIP_BANNER = false;
        SubscriptionManager.removeSubscriptionAccount();
        PlayBillingService.clear();
        reset();
    }

    private Object handler(String name) {
        return shadowOf(banner).getJavascriptInterface(name);
    }

    private String lastJs() throws Exception {
        // Evaluation can come later than the call, so this waits until some script has run; it
        // returns only the latest one, so tests expecting a later callback wait for the exact
        // string instead.
        waitFor(() -> shadowOf(banner).getLastEvaluatedJavascript() != null);
        return shadowOf(banner).getLastEvaluatedJavascript();
    }

    @Test
    public void loginHandlerOpensTheLoginDialogAndAnswersTheLoginState() throws Exception {
        LoginRequestHandler handler = (LoginRequestHandler) handler("loginHandler");
        // login opens the sign-in dialog, which the test finds by its email field.
        handler.login();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.email_address));

        // What a sign-in leaves behind.
        SubscriptionManager.saveSubscriptionAccount("reader@example.com", "emerald");
        AppStudioCore.getEventCentre().send("ACTION_LOGIN_SUCCESS", null);
        assertEquals("loginStateChangedCallback()", lastJs());
        // After login success the handler calls loginStateChangedCallback and its login JSON
        // carries the saved email as userName.
        assertEquals("reader@example.com", new JSONObject(handler.getLoginJson()).getString("userName"));
    }

    @Test
    public void aDestroyedStoresLoginHandlerNoLongerFollowsTheLoginState() throws Exception {
        // The handler is fetched before the store is destroyed, since onDestroy cleans up all
        // three handlers.
        LoginRequestHandler handler = (LoginRequestHandler) handler("loginHandler");
        controller.destroy();

        SubscriptionManager.saveSubscriptionAccount("reader@example.com", "emerald");
        AppStudioCore.getEventCentre().send("ACTION_LOGIN_SUCCESS", null);
        // A null login JSON after the event shows the cleaned-up handler no longer follows the
        // login state.
        assertNull(handler.getLoginJson());
    }

    @Test
    public void subscriptionsHandlerListsTheStoresSubscriptionsAndSubscribingAnswersUnpaid() throws Exception {
        SubscriptionRequestHandler handler = (SubscriptionRequestHandler) handler("subscriptionsHandler");

        // getSubscriptions answers through subscriptionsCallback, and the JSON lists the yearly
        // subscription as not subscribed.
        handler.getSubscriptions();
        assertEquals("subscriptionsCallback()", lastJs());
        JSONObject subscription = new JSONArray(handler.getSubscriptionsJson()).getJSONObject(0);
        assertEquals("riva.subscription.yearly", subscription.getString("identifier"));
        assertFalse(subscription.getBoolean("subscribed"));

        // The billing service refuses the purchase, so subscribeCallback carries the identifier,
        // the error code and null.
        handler.subscribe("riva.subscription.yearly");
        waitForEvent("PURCHASE_REQUEST_FAILED");
        assertEquals("subscribeCallback(\"riva.subscription.yearly\",102,null)", lastJs());
    }

    @Test
    public void accessIssuesHandlerDownloadsAFreeIssueAndSendsAPaidOneToBilling() throws Exception {
        AccessIssuesRequestHandler handler = (AccessIssuesRequestHandler) handler("accessIssuesHandler");

        // A free issue is downloaded and installed, then the handler answers with the view action.
        handler.accessIssue("riva-issue-1");
        waitForEvent("ISSUE_INSTALL_START");
        waitFor(() -> issue("riva-issue-1").getIssueState() == Issue.STATE_INSTALLED);
        waitFor(() -> "accessIssueCallback(\"view\",null,null)".equals(lastJs()));

        // The purchase request goes through the store to the billing stand-in, which answers unpaid.
        handler.accessIssue("riva-issue-3");
        // The paid issue goes to billing, which refuses it, and the handler answers
        // purchaseFailed.
        waitForEvent("PURCHASE_REQUEST_FAILED");
        waitFor(() -> "accessIssueCallback(\"purchaseFailed\",null,null)".equals(lastJs()));
    }
}
