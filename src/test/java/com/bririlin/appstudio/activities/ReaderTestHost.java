package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.SampleIssues;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.AppStudioWebViewPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.bririlin.stubs.AppTestRule.settle;
import static com.bririlin.stubs.CommerceTestHost.issue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test host for the reader: installs the sample issue the way the store does (SampleIssues,
 * fetched through ShadowHttpDownloadManager), opens the reader, and plays the page script's part,
 * which Robolectric's WebView does not run: it reports the device pixel ratio and sends the page's
 * notifications to the JS bridge.
 */
final class ReaderTestHost {

    static final String ISSUE = "riva-issue-1";

    private ReaderTestHost() {
    }

    static void installIssue() throws Exception {
        SampleIssues.install(ISSUE);
    }

    static <T extends PageViewActivity> ActivityController<T> open(Class<T> type, String pageId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, ISSUE);
        // With no page id the reader picks its own start page.
        if (pageId != null) {
            intent.putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, pageId);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // settle() runs pending work so that the start page is current when the controller is
        // returned.
        settle();
        return controller;
    }

    /**
     * The host's part when the reader opens an issue: it measures the issue's first page in a web
     * view whose page script reports whether it needs hardware acceleration; Robolectric's WebView
     * runs no script, so the measurement (not accelerated) is stored as the reader stores it.
     */
    static void measuredWithoutAcceleration(String issueId) throws Exception {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        PageProperties properties = new PageProperties();
        properties.page = issue(issueId).getFirstPage(db);
        properties.accelerated = false;
        // Stored so that opening this issue finds a measurement already saved and does not wait on
        // a script that never runs.
        properties.save(db);
    }

    static String currentPageId(PageViewActivity reader) {
        return reader.mFlipper.getCurrentPage().getIdentifier();
    }

    static AppStudioWebView webView(ViewGroup pager, String pageId) {
        // Pages are tagged with their page id; the cast fails if that tag sits on any other kind
        // of view.
        return ((AppStudioWebViewPage) pager.findViewWithTag(pageId)).getWebView();
    }

    /** The page script's console report of its pixel ratio, after which the page loads. */
    static void reportPixelRatio(AppStudioWebView webView) throws Exception {
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("devicePixelRatio://1.0", "", 0, ConsoleMessage.MessageLevel.LOG));
        settle();
    }

    /** A page link, as the page script hands it to PR.notifyApp. */
    static void notifyFromPage(AppStudioWebView webView, String url) throws Exception {
        ((AppStudioWebView.JavascriptHandler) shadowOf(webView).getJavascriptInterface("javascriptHandler"))
                .handleNotification(url);
        // settle() so that the notification's effects, such as a page change or a started
        // activity, are visible on return.
        settle();
    }
}
