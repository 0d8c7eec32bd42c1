/*
 * Checks the two ways the reader's share menu item can go, on the tablet layout with the sample
 * issue installed. Each test first edits the rings article's Content row and saves it, and only
 * then opens PageViewActivity on that page. It then clicks R.id.menu_share and uses chooser to
 * wait for the ACTION_CHOOSER intent the reader starts for result. The request code on that
 * chooser shows which branch ran: an e-mail carrying a screenshot file written to external
 * storage, or ACTION_SEND carrying text and an image served through the app's own provider.
 */
package com.bririlin.appstudio.activities;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Page;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.ContentServer;
import com.bririlin.stubs.ShadowHttpDownloadManager;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing the current page from the reader's menu: by e-mail with a screenshot when its article
 * has no social comment, else the social comment and image through a share intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w600dp-h960dp", shadows = ShadowHttpDownloadManager.class)
public class PageShareTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Before
    public void setUp() throws Exception {
        // The issue must be installed before any test looks up its pages or opens the reader on
        // one of them.
        ReaderTestHost.installIssue();
        // Granted before any reader opens, because the e-mail test reads the screenshot back from
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void pageWithoutSocialCommentIsMailedWithItsScreenshot() throws Exception {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        // Every sample article has a social comment; this one is made to have none.
        Content rings = Page.pageForIdentifier(db, "riva-issue-1-rings").getFirstContent(db);
        rings.setSocialComment(null);
        // Saved before the reader is built, so the page it loads already sees the edited row.
        rings.save(db);
        PageViewActivity reader = ReaderTestHost.open(PageViewActivity.class, "riva-issue-1-rings").get();

        shadowOf(reader).clickMenuItem(R.id.menu_share);

        ShadowActivity.IntentForResult chooser = chooser(reader);
        // The e-mail request code, rather than REQUEST_CODE_SHARE_BY_INTENT, shows that the
        // missing social comment chose the mail branch.
        assertEquals(PageViewActivity.REQUEST_CODE_SHARE_BY_EMAIL, chooser.requestCode);
        // The chooser wraps the real intent in EXTRA_INTENT.
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Riva Jewellery - Spring"));
        Uri screenshot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is offered through the app's provider, whose authority is the package
        // name plus ".provider". It is named after the article title, for example "Spring Rings"
        // becomes "/screenshots/Spring Rings.jpg".
        assertEquals(reader.getPackageName() + ".provider", screenshot.getAuthority());
        assertEquals("/screenshots/Spring Rings.jpg", screenshot.getPath());
        // A non-zero length shows that the image bytes were written, not only that a name was
        // chosen.
        File file = new File(Environment.getExternalStorageDirectory(),
                reader.getString(R.string.screen_shot_folder) + "/Spring Rings.jpg");
        assertTrue(file.length() > 0);
    }

    @Test
    public void pageWithSocialCommentSharesTheTextAndTheImage() throws Exception {
        // The reader has to download this image before it can share it, which is why chooser waits
        // for the intent.
        String image = ContentServer.BASE_URL + "covers/riva-issue-1.png";
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        Content rings = Page.pageForIdentifier(db, "riva-issue-1-rings").getFirstContent(db);
        // Only the image is set; the article keeps the social comment it already has.
        rings.setSocialImageUrl(image);
        rings.save(db);
        PageViewActivity reader = ReaderTestHost.open(PageViewActivity.class, "riva-issue-1-rings").get();

        shadowOf(reader).clickMenuItem(R.id.menu_share);

        ShadowActivity.IntentForResult chooser = chooser(reader);
        assertEquals(PageViewActivity.REQUEST_CODE_SHARE_BY_INTENT, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the article title, a space, then the page's address on ContentServer.
        assertEquals("Spring Rings " + ContentServer.BASE_URL + "issues/riva-issue-1/rings.html", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared as a content URI from the app's provider, not as the remote URL.
        assertEquals("content", stream.getScheme());
        assertEquals(reader.getPackageName() + ".provider", stream.getAuthority());
        // Comparing the bytes fetched from ContentServer with those read through the
        // ContentResolver proves the shared file is a full copy of the downloaded image.
        // Try-with-resources closes both streams.
        try (InputStream cover = new URL(image).openStream();
             InputStream shared = reader.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(IOUtils.toByteArray(cover), IOUtils.toByteArray(shared));
        }
    }

    /** The share chooser the reader started (waiting for it while the image downloads). */
    private static ShadowActivity.IntentForResult chooser(final PageViewActivity reader) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals.
        final ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        AppTestRule.waitFor(() -> {
            // Each poll takes the next started intent off the queue, so any non-chooser intent
            // started before the chooser is skipped and dropped.
            ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
                chooser[0] = started;
            }
            // Once a chooser has been found, the slot stays set and waitFor stops.
            return chooser[0] != null;
        });
        return chooser[0];
    }
}
