/*
 * Drives PageViewActivity on the tablet configuration: paging, the bars, the TOC, the scrubber,
 * side navigation, page links, audio, rotation and back. setUp installs the sample issue and opens
 * the reader with no page id, so it starts on the issue's first page. The tests then play the part
 * of the page script or of child screens through the ReaderTestHost helpers, and call settle after
 * each step so that posted work runs before the asserts. The TOC and scrubber screens are built
 * from the intent the reader started for result, and their result is handed back with
 * receiveResult, as the system would do.
 */
package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.AudioControllerPlayer;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.ShadowHttpDownloadManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.bririlin.appstudio.activities.ReaderTestHost.*;
import static com.bririlin.stubs.AppTestRule.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader (tablet variant) on the installed sample issue riva-issue-1, whose reader pages are
 * rings, pearls-1 and pearls-2 (the TOC page shows only in the TOC screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w600dp-h960dp", shadows = ShadowHttpDownloadManager.class)
public class ReaderTest {

    /**
     * The reader pages in order. They sit at flipper positions 0, 1 and 2, which is what
     * setCurrentItem and the scrubber click rely on.
     */
    private static final String RINGS = "riva-issue-1-rings";
    private static final String PEARLS_1 = "riva-issue-1-pearls-1";
    private static final String PEARLS_2 = "riva-issue-1-pearls-2";

    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * The controller is kept because configurationChange may replace the activity; after a
     * rotation, read the activity through controller.get(), not through reader.
     */
    private ActivityController<PageViewActivity> controller;
    private PageViewActivity reader;

    @Before
    public void setUp() throws Exception {
        installIssue();
        controller = open(PageViewActivity.class, null);
        reader = controller.get();
    }

    @Test
    public void opensTheIssueOnItsFirstPage() throws Exception {
        // Confirms that the sw600dp qualifier puts the app into tablet mode.
        assertFalse(AppStudioCore.getInstance().isSmartPhone());
        assertEquals(RINGS, currentPageId(reader));
        AppStudioWebView page = webView(reader.mFlipper, RINGS);
        // Needed before getLastLoadDataWithBaseURL holds the page's HTML.
        reportPixelRatio(page);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Spring Rings"));
    }

    @Test
    public void opensThePageGivenAtLaunch() throws Exception {
        PageViewActivity other = open(PageViewActivity.class, PEARLS_2).get();
        assertEquals(PEARLS_2, currentPageId(other));
    }

    @Test
    public void swipesToTheNextAndPreviousPage() throws Exception {
        // Position 1 is PEARLS_1. The test checks that the issue records each page as last viewed,
        // both going forward and going back to position 0.
        reader.mFlipper.setCurrentItem(1);
        settle();
        assertEquals(PEARLS_1, reader.getCurrentIssue().getLastViewedPageId());
        reader.mFlipper.setCurrentItem(0);
        settle();
        assertEquals(RINGS, reader.getCurrentIssue().getLastViewedPageId());
    }

    @Test
    public void aTapTogglesTheBars() throws Exception {
        // Reads the current state instead of assuming it, so the check holds whether the bar
        // starts shown or hidden.
        boolean shown = reader.getSupportActionBar().isShowing();
        reader.mFlipper.handleSimpleTap();
        // Advances the main looper by 600 ms so that delayed work posted by the tap runs before
        // the bar state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(!shown, reader.getSupportActionBar().isShowing());
    }

    @Test
    public void aTocLinkJumpsToItsPage() throws Exception {
        // The TOC icon sits in the action bar's custom view; clicking it starts TocViewActivity
        // for result.
        reader.getSupportActionBar().getCustomView().findViewById(R.id.toc_view_image).performClick();
        IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        // Built from the started intent, so the TOC screen receives the extras the reader put on
        // it.
        TocViewActivity toc = Robolectric.buildActivity(TocViewActivity.class, started.intent).setup().get();
        settle();
        AppStudioWebView tocPage = webView(toc.mFlipper, "riva-issue-1-toc");
        reportPixelRatio(tocPage);
        // Robolectric runs no script: the test sends what the sample toc.html's link sends.
        Matcher link = Pattern.compile("PR\\.notifyApp\\('([^']+)'\\)\">Pearl Stories<")
                .matcher(shadowOf(tocPage).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        notifyFromPage(tocPage, link.group(1));
        // Following a link makes the TOC finish itself with a result.
        assertTrue(toc.isFinishing());
        shadowOf(reader).receiveResult(started.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        settle();
        // The Pearl Stories article opens on its first page, PEARLS_1.
        assertEquals(PEARLS_1, currentPageId(reader));
    }

    @Test
    public void theScrubberJumpsToTheChosenPage() throws Exception {
        reader.openScrubberView();
        IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        ScrubberViewActivity scrubber = Robolectric.buildActivity(ScrubberViewActivity.class, started.intent).setup().get();
        GridView grid = (GridView) scrubber.findViewById(R.id.scrubber_grid);
        // The grid holds the three reader pages; the TOC page is not included.
        assertEquals(3, grid.getCount());
        // Position 2 is PEARLS_2. The position value is also passed as the item id.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertTrue(scrubber.isFinishing());
        shadowOf(reader).receiveResult(started.intent, shadowOf(scrubber).getResultCode(), shadowOf(scrubber).getResultIntent());
        settle();
        assertEquals(PEARLS_2, currentPageId(reader));
    }

    @Test
    public void theSideNavigationListsTheArticles() {
        ListView list = (ListView) reader.findViewById(R.id.nav_list);
        // Two articles, rings and Pearl Stories; row 1 is the second.
        assertEquals(2, list.getAdapter().getCount());
        TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.navigation_list_member_title);
        assertEquals("Pearl Stories", title.getText().toString());
    }

    @Test
    public void aLinkOpensAnotherPage() throws Exception {
        // The articleById link names the article, not a page, and the reader opens that article's
        // first page, PEARLS_1.
        notifyFromPage(webView(reader.mFlipper, RINGS), "articleById://riva-issue-1-pearls");
        assertEquals(PEARLS_1, currentPageId(reader));
    }

    @Test
    public void anImageLinkOpensTheZoomScreen() throws Exception {
        notifyFromPage(webView(reader.mFlipper, RINGS), "openImage://thumbs/rings.png");
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), started.getComponent().getClassName());
        // Only the end of the extra is checked, because the reader passes the path with the link's
        // relative path at its end.
        assertTrue(started.getStringExtra(ImageViewActivity.EXTRA_KEY_IMAGE_PATH).endsWith("thumbs/rings.png"));
        Activity zoom = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
        assertNotNull(zoom.findViewById(R.id.zoom_image));
    }

    @Test
    public void aGalleryLinkOpensTheSlideShow() throws Exception {
        // The gallery JSON lists two images, so the slide show pager gets two items.
        notifyFromPage(webView(reader.mFlipper, RINGS), "gallery://{\"images\":[\"thumbs/rings.png\",\"thumbs/pearls-1.png\"]}");
        Intent started = shadowOf(reader).getNextStartedActivity();
        Activity show = Robolectric.buildActivity(SlideShowActivity.class, started).setup().get();
        assertEquals(2, ((ViewPager) show.findViewById(R.id.slide_show_pager)).getAdapter().getCount());
    }

    @Test
    public void anAudioLinkPlaysAndTheBarPauses() throws Exception {
        // The path is resolved the same way the reader resolves it, so that the media info
        // registered next matches the data source the player is given. ShadowMediaPlayer needs
        // media info for each data source: here a 60000 ms duration and no preparation delay.
        String path = reader.mFlipper.getCurrentPage().resolveRelativePath("audio/intro.mp3", reader,
                AppStudioCore.getInstance().getReadableDatabase());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        notifyFromPage(webView(reader.mFlipper, RINGS), "audio://audio/intro.mp3");
        assertTrue(reader.getAudioControllerBar().isShown());
        assertTrue(AudioControllerPlayer.isPlaying());
        // The bar's play/pause button toggles the shared player from playing to paused.
        reader.findViewById(R.id.audio_play_pause).performClick();
        assertFalse(AudioControllerPlayer.isPlaying());
    }

    @Test
    public void rotatingKeepsThePage() throws Exception {
        reader.mFlipper.setCurrentItem(1);
        settle();
        // "+land" adds landscape to the current qualifiers, and configurationChange hands the new
        // configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        settle();
        assertEquals(PEARLS_1, currentPageId(controller.get()));
    }

    @Test
    public void backClosesTheReader() {
        // Back on the reader finishes it.
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }
}
