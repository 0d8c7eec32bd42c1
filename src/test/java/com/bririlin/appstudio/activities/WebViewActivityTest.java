package com.bririlin.appstudio.activities;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.bririlin.appstudio.core.R;
import com.bririlin.stubs.AppTestRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-app web view on the help and privacy links (pages of the content stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void helpPageOpensAndGoesBackAndForward() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String help = context.getString(R.string.help_link);
        String privacy = context.getString(R.string.privacy_link);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(context, WebViewActivity.class).putExtra(WebViewActivity.WEB_URL, help)).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.local_web_view_web_view);

        // The activity loads the WEB_URL extra as soon as it is set up.
        assertEquals(help, webView.getUrl());
        // The help page enters the history before the link is followed, so going back from the
        // privacy page has a page to return to.
        loaded(webView);

        // The help page's link to the privacy page, as the WebView hands it to its client.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, privacy);
        // The privacy page enters the history after help, so the history holds two entries: one to
        // go back to and one to go forward to.
        loaded(webView);
        assertEquals(privacy, webView.getUrl());

        activity.findViewById(R.id.pre).performClick();
        assertEquals(help, webView.getUrl());
        // Going back adds no history entry, so only the finish is reported here. Calling loaded()
        // would push help a second time.
        finished(webView);
        activity.findViewById(R.id.next).performClick();
        assertEquals(privacy, webView.getUrl());
    }

    /** The WebView's part when a newly opened page has loaded: it enters the history. */
    private static void loaded(WebView webView) {
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
        finished(webView);
    }

    /** The WebView's part when a page has loaded: its client hears of it. */
    private static void finished(WebView webView) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }
}
