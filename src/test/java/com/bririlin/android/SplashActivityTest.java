/*
 * Robolectric test of SplashActivity's first-run launch path under AppTestRule. No activity starts
 * before the splash timeout. Idling the main looper for that time starts UserConsentActivity for a
 * result, and an OK result then starts StoreActivity and finishes the splash.
 */
package com.bririlin.android;

import android.app.Activity;
import android.os.Looper;

import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.UserConsentActivity;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.stubs.AppTestRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch route with the app's own settings: on a first run, once the splash time has passed,
 * the consent screen opens; when it is done the splash opens the store and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void firstRunAsksConsentThenOpensStore() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Checks the build's database name constant, so the test fails here, before any navigation
        // is checked, if it differs.
        assertEquals("com.bririlin.rivajewellery.data", Constants.DATABASE_NAME);
        ShadowActivity shadow = shadowOf(splash);

        assertNull(shadow.peekNextStartedActivity());
        // Advances the main looper's clock by exactly the splash time so that the splash's delayed
        // work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getSplashTimeOut()));
        IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertEquals(UserConsentActivity.class.getName(), consent.intent.getComponent().getClassName());

        // Feeds RESULT_OK back with no data, as if the consent screen had finished.
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(StoreActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
