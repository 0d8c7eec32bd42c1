package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.AppStudioWebViewPage;
import com.bririlin.stubs.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test host for the reader: installs the sample issue the way the store does (config refresh,
 * then ISSUE_INSTALL_REQUEST, fetched through ShadowHttpDownloadManager), opens the reader, and
 * plays the page script's part, which Robolectric's WebView does not run: it reports the device
 * pixel ratio and sends the page's notifications to the JS bridge.
 */
final class ReaderTestHost {

    static final String ISSUE = "riva-issue-1";

    private ReaderTestHost() {
    }

    static void installIssue() throws Exception {
        ContentServer.start();
        AppStudioCore.getInstance().getApplicationConfigManager().requestRefreshApplicationConfig();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return issue() != null;
            }
        });
        AppStudioCore.getInstance().getInstallManager();
        Bundle request = new Bundle();
        request.putString("ISSUE_ID", ISSUE);
        AppStudioCore.getEventCentre().send("ISSUE_INSTALL_REQUEST", request);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return issue().getIssueState() == Issue.STATE_INSTALLED;
            }
        });
    }

    static Issue issue() {
        return Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), ISSUE, true);
    }

    static <T extends PageViewActivity> ActivityController<T> open(Class<T> type, String pageId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, ISSUE);
        if (pageId != null) {
            intent.putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, pageId);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    static String currentPageId(PageViewActivity reader) {
        return reader.mFlipper.getCurrentPage().getIdentifier();
    }

    static AppStudioWebView webView(ViewGroup pager, String pageId) {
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
        settle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's work, delayed posts included, and short background tasks run. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
