/*
 * Robolectric tests for the phone reader, run with phone-sized qualifiers so the core reports a
 * smartphone and picks SmartPhonePageViewActivity as its page-view class. Each test first installs
 * the sample issue through ReaderTestHost.installIssue and then opens the reader with
 * ReaderTestHost.open. The second test switches on the global multi-publication flag and restores
 * it in a finally block, so later tests in the same JVM see it off again.
 */
package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.smartphone.activity.SmartPhonePageViewActivity;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.ShadowHttpDownloadManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.bririlin.appstudio.activities.ReaderTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The phone variant of the reader opens the sample issue on its first page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowHttpDownloadManager.class)
public class PhoneReaderTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void thePhoneReaderOpensTheIssue() throws Exception {
        installIssue();
        // The qualifiers in the class's Config are what make this hold; without them the core
        // would not report a smartphone.
        assertTrue(AppStudioCore.getInstance().isSmartPhone());
        assertEquals(AppStudioCore.getInstance().getPageViewActivityClass(), SmartPhonePageViewActivity.class);
        SmartPhonePageViewActivity reader = open(SmartPhonePageViewActivity.class, null).get();
        // The reader starts on the first page of the installed issue.
        assertEquals("riva-issue-1-rings", currentPageId(reader));
    }

    @Test
    public void theMultiPublicationReaderGivesItsTocMenuEightyPercentOfTheWidth() throws Exception {
        installIssue();
        Constants.ENABLE_MULTI_PUB = true;
        try {
            SmartPhonePageViewActivity reader = open(SmartPhonePageViewActivity.class, null).get();
            assertEquals(AppStudioCore.getInstance().getEightyPercentWidth(),
                    reader.findViewById(R.id.toc_menu).getLayoutParams().width);
        } finally {
            // Constants is shared by every test in the JVM, so the flag is reset even when the
            // assertion fails.
            Constants.ENABLE_MULTI_PUB = false;
        }
    }
}
