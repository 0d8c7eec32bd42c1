/*
 * Checks that the Airship push manager's user-notifications switch follows the stored notification
 * consent. Each takeoff first lands the shared Airship instance and then runs the autopilot
 * takeoff again, so the preference is read anew. One test covers takeoff with no stored value and
 * with stored true. The other turns consent on through the consent screen and expects push to
 * follow.
 */
package com.bririlin.android;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.CompoundButton;

import com.bririlin.appstudio.activities.UserConsentActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.stubs.AppTestRule;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications (Airship stand-in) follow the consent the user gave.
 */
@RunWith(RobolectricTestRunner.class)
public class UrbanAirshipPilotTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * Reads from the shared Airship instance, so it is only meaningful after a takeoff.
     */
    private static boolean pushEnabled() {
        return UAirship.shared().getPushManager().getUserNotificationsEnabled();
    }

    /**
     * null leaves the preference untouched; commit() writes synchronously, so the value is stored
     * before takeoff reads it.
     */
    private static void takeOffWithStoredConsent(Boolean consent) {
        Application app = RuntimeEnvironment.getApplication();
        if (consent != null) {
            app.getSharedPreferences(SharedPreferencesHelper.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putBoolean(SharedPreferencesHelper.NOTIFICATIONS_CONSENT_PREFERENCE, consent).commit();
        }
        UAirship.land();
        Autopilot.automaticTakeOff(app);
    }

    @Test
    public void atStartPushFollowsTheStoredConsentAndIsOffUntilGiven() {
        takeOffWithStoredConsent(null);
        assertFalse(pushEnabled());

        // A second takeoff in the same test: the stored true must replace the earlier off state.
        takeOffWithStoredConsent(true);
        assertTrue(pushEnabled());
    }

    @Test
    public void changingTheConsentReachesPush() {
        takeOffWithStoredConsent(null);
        UserConsentActivity consent = Robolectric.buildActivity(UserConsentActivity.class).setup().get();

        ((CompoundButton) consent.findViewById(R.id.consent_notifications)).setChecked(true);
        // Calls the screen's save handler directly with a null view; idling the main looper runs
        // the work it posted before push is checked.
        consent.saveConsent(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(pushEnabled());
    }
}
