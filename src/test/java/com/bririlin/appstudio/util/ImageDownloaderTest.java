/*
 * Checks the image downloader end to end against the local content server: download fetches a
 * cover into an ImageView and also writes it to the app cache. The test idles the main looper
 * until the view has a drawable. It then compares the cached file byte for byte with the file the
 * server serves.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.ContentServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void coverIsFetchedShownAndCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // built on the main thread, as initializeApplication does
        AppStudioCore.getInstance().getUserAgent();
        final ImageView view = new ImageView(context);
        String url = ContentServer.BASE_URL + "covers/riva-issue-1.png";

        AppStudioCore.getInstance().getImageDownloader().download(view, url);
        AppTestRule.waitFor(() -> view.getDrawable() != null);

        // The cache file name is pr_image_ followed by the String hashCode of the full URL, which
        // may be a negative number.
        File cached = new File(context.getCacheDir(), "pr_image_" + url.hashCode());
        byte[] served = Files.readAllBytes(new File(ContentServer.root(), "covers/riva-issue-1.png").toPath());
        assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
    }
}
