/*
 * Opens StoreActivity with the sponsorship banner switched on and checks the banner once its asset
 * is unpacked. The WebView loads banner/index.html under the banner's location, and the unzipped
 * version saved in the banner preferences equals the app version. A link handed to its
 * WebViewClient starts WebViewActivity with that URL. setUp and tearDown toggle the static
 * ENABLE_SPONSORSHIP_BANNER flag, so other tests keep the banner off.
 */
package com.bririlin.appstudio.view.sponsorship;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.stubs.AppTestRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.bririlin.stubs.AppTestRule.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store's sponsorship banner: unzips its bundled asset (assets/htmlad.zip), shows its HTML page, and
 * opens a link of it in the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SponsorshipBannerViewTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Before
    public void setUp() {
        Constants.ENABLE_SPONSORSHIP_BANNER = true;
    }

    @After
    public void tearDown() {
        Constants.ENABLE_SPONSORSHIP_BANNER = false;
    }

    @Test
    public void bannerShowsItsHtmlAndALinkOpensTheBrowser() throws Exception {
        Activity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        final SponsorshipBannerView banner = (SponsorshipBannerView) activity.findViewById(R.id.sponsorship_banner);
        // Runs main-looper posts delayed by up to a second; waitFor then keeps idling until the
        // banner turns visible.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> banner.getVisibility() == View.VISIBLE);

        assertEquals("file://" + banner.getLocation() + "banner/index.html", shadowOf(banner).getLastLoadedUrl());
        assertEquals(AppStudioCore.getInstance().getAppVersion(), SharedPreferencesHelper.getBannerPreferences(activity)
                .getInt(banner.getUnzippedVersionPreferenceKey(), -1));

        String link = "http://localhost:8765/sponsor.html";
        // Returning true means the banner handles the link itself rather than loading it in place;
        // the started intent shows where it went.
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, link));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(link, opened.getStringExtra("com.bririlin.appstudio.activities.WebViewActivity.url"));
    }
}
