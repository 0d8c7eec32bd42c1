package com.bririlin.appstudio.view.sponsorship;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.PlayBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.bririlin.stubs.AppTestRule.waitFor;
import static com.bririlin.stubs.AppTestRule.loadSamplePublication;
import static com.bririlin.stubs.CommerceTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The JavaScript bridges of the HTML banners, each added to a WebView as a banner page would use it.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerBridgeTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private WebView webView;
    private ApplicationConfig config;

    @Before
    public void setUp() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        loadSamplePublication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        config = ApplicationConfig.getRecord(activity, db);
    }

    @After
    public void tearDown() {
        SubscriptionManager.removeSubscriptionAccount();
        PlayBillingService.clear();
        reset();
    }

    private String lastJs() throws Exception {
        waitFor(() -> shadowOf(webView).getLastEvaluatedJavascript() != null);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void loginHandlerAnswersTheLoginState() throws Exception {
        LoginRequestHandler handler = new LoginRequestHandler(webView, (Activity) webView.getContext());
        handler.initialize();
        assertSame(handler, shadowOf(webView).getJavascriptInterface("loginHandler"));
        SubscriptionManager.saveSubscriptionAccount("reader@example.com", "emerald");

        handler.loginStateChanged();

        assertEquals("loginStateChangedCallback()", lastJs());
        assertEquals("reader@example.com", new JSONObject(handler.getLoginJson()).getString("userName"));
    }

    @Test
    public void subscriptionsHandlerListsSubscriptionsAndSubscribingAnswersUnpaid() throws Exception {
        listen("PURCHASE_REQUEST_FAILED");
        SubscriptionRequestHandler handler = new SubscriptionRequestHandler(webView);
        handler.initialize();
        handler.setAppConfigId(config._id);

        handler.getSubscriptions();
        assertEquals("subscriptionsCallback()", lastJs());
        JSONObject subscription = new JSONArray(handler.getSubscriptionsJson()).getJSONObject(0);
        assertEquals("riva.subscription.yearly", subscription.getString("identifier"));
        assertFalse(subscription.getBoolean("subscribed"));

        handler.subscribe("riva.subscription.yearly");
        waitForEvent("PURCHASE_REQUEST_FAILED");
        assertEquals("subscribeCallback(\"riva.subscription.yearly\",102,null)", lastJs());
    }

    @Test
    public void accessIssuesHandlerStartsThePurchaseAndReportsItsFailure() throws Exception {
        listen("PURCHASE_REQUEST_FAILED");
        AccessIssuesRequestHandler handler = new AccessIssuesRequestHandler(webView);
        handler.initialize();
        handler.setFeaturedItemList(Collections.singletonList(new FeaturedItem(issue("riva-issue-3"), config)));

        handler.accessIssue("riva-issue-3");
        assertEquals("accessIssueCallback(\"purchase\",null,null)", lastJs());

        // The store screen hands the purchase request on to the billing manager.
        String productId = issue("riva-issue-3").getPurchaseId();
        AppStudioCore.getInstance().getBillingManager().requestPurchase(productId);
        waitForEvent("PURCHASE_REQUEST_FAILED");
        assertEquals("accessIssueCallback(\"purchaseFailed\",null,null)", lastJs());
    }
}
