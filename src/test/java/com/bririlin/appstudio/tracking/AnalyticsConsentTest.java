/*
 * Checks that analytics recording follows the stored consent choice. start writes the consent flag
 * into the app preferences before loadSamplePublication, then takes the FirebaseAnalytics instance
 * whose recorded screens and events the tests read. Each test first notes how many items are
 * already recorded. It then opens StoreActivity and reports an issue and a page through the core's
 * tracker. Finally it compares what was added: the expected names and labels with consent, and
 * nothing without it.
 */
package com.bririlin.appstudio.tracking;

import android.content.Context;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.stubs.AppTestRule;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static com.bririlin.stubs.AppTestRule.loadSamplePublication;
import static org.junit.Assert.*;

/**
 * Analytics (Firebase stand-in, which records what it collects) follows the consent the user gave.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsConsentTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    private FirebaseAnalytics analytics;

    /** Stores the consent, as the consent screen does, then loads the publication. */
    private void start(boolean analyticsConsent) throws Exception {
        // The stored preference only matters while the app asks for consent, so the test refuses
        // to run if that switch is off.
        assertTrue(Constants.ASK_USER_CONSENT);
        // commit writes synchronously, so the flag is stored before the publication load starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(SharedPreferencesHelper.APP_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(SharedPreferencesHelper.ANALYTICS_CONSENT_PREFERENCE, analyticsConsent).commit();
        loadSamplePublication();
        analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens an issue and one of its pages, as the library and the reader report them. */
    private void openIssueAndPage() {
        AppStudioGATracker tracker = AppStudioCore.getInstance().getGATracker();
        tracker.trackIssueOpenedEvent("riva-issue-1");
        tracker.trackIssuePageView("riva-issue-1/article-1");
    }

    @Test
    public void withConsentStoreIssueAndPageAreLogged() throws Exception {
        start(true);
        // Counting first lets the check ignore anything the publication load itself recorded.
        int screensBefore = analytics.getRecordedScreens().size();

        Robolectric.buildActivity(StoreActivity.class).setup();
        List<String> screens = analytics.getRecordedScreens();
        // Only the screens recorded after the count are searched for the Store screen name.
        assertTrue(screens.subList(screensBefore, screens.size()).contains("Store"));

        int eventsBefore = analytics.getRecordedEvents().size();
        openIssueAndPage();
        List<String> events = analytics.getRecordedEvents();
        List<Bundle> params = analytics.getRecordedEventParams();
        // The two tracker calls appear as one Issue event followed by one Page event, in that
        // order.
        assertEquals(Arrays.asList("Issue", "Page"), events.subList(eventsBefore, events.size()));
        // Each event's event_label parameter carries the identifier passed to the tracker; the
        // parameter sits at the same index as its event.
        assertEquals("riva-issue-1", params.get(eventsBefore).getString("event_label"));
        assertEquals("riva-issue-1/article-1", params.get(eventsBefore + 1).getString("event_label"));
    }

    @Test
    public void withoutConsentNothingIsCollected() throws Exception {
        start(false);
        int screensBefore = analytics.getRecordedScreens().size();
        int eventsBefore = analytics.getRecordedEvents().size();

        Robolectric.buildActivity(StoreActivity.class).setup();
        openIssueAndPage();

        // Unchanged counts show that neither the store screen nor the two tracker calls reached
        // analytics.
        assertEquals(screensBefore, analytics.getRecordedScreens().size());
        assertEquals(eventsBefore, analytics.getRecordedEvents().size());
    }
}
