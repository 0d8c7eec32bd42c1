/*
 * Reads the two consents from the private app preferences to preset the switches; a consent never
 * stored shows as off. The choices are written back only when the save button is pressed. Saving
 * also marks consent as taken, sets the analytics tracker's opt-out to match, and sends a
 * USER_CONSENT event carrying the notification choice before finishing with RESULT_OK. Leaving by
 * back or by the up arrow finishes without storing anything.
 */
package com.bririlin.appstudio.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.SharedPreferencesHelper;

/**
 * The privacy screen: the user allows or refuses analytics and push notifications. The choices are
 * kept in the app preferences that the tracker and the push pilot read, and applied at once. Shown
 * by the splash on first run, and from the settings (extra EXTRA_KEY_SETTINGS_ACTIVITY).
 */
public class UserConsentActivity extends AppStudioActivity {

    public static final String EXTRA_KEY_SETTINGS_ACTIVITY = "EXTRA_KEY_SETTINGS_ACTIVITY";

    private CompoundButton mAnalyticsConsent;
    private CompoundButton mNotificationsConsent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_consent);

        SharedPreferences preferences = getAppPreferences();
        mAnalyticsConsent = (CompoundButton) findViewById(R.id.consent_analytics);
        mAnalyticsConsent.setChecked(preferences.getBoolean(SharedPreferencesHelper.ANALYTICS_CONSENT_PREFERENCE, false));
        mNotificationsConsent = (CompoundButton) findViewById(R.id.consent_notifications);
        mNotificationsConsent.setChecked(preferences.getBoolean(SharedPreferencesHelper.NOTIFICATIONS_CONSENT_PREFERENCE, false));

        // The up arrow is offered only when the caller set the settings extra. On first run there
        // is no up arrow.
        if (getSupportActionBar() != null && getIntent().getBooleanExtra(EXTRA_KEY_SETTINGS_ACTIVITY, false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The save button. */
    public void saveConsent(View view) {
        boolean analytics = mAnalyticsConsent.isChecked();
        boolean notifications = mNotificationsConsent.isChecked();
        // apply() writes in the background, so the tracker and the event below are updated right
        // away rather than after the write completes.
        getAppPreferences().edit()
                .putBoolean(SharedPreferencesHelper.USER_CONSENT_TAKEN_PREFERENCE, true)
                .putBoolean(SharedPreferencesHelper.ANALYTICS_CONSENT_PREFERENCE, analytics)
                .putBoolean(SharedPreferencesHelper.NOTIFICATIONS_CONSENT_PREFERENCE, notifications)
                .apply();

        // The tracker takes an opt-out flag, so the analytics consent is inverted: consent true
        // gives opt-out false.
        AppStudioCore.getInstance().getGATracker().setAppOptOutState(!analytics);
        Bundle bundle = new Bundle();
        bundle.putBoolean("USER_CONSENT_STATE", notifications);
        AppStudioCore.getEventCentre().send("USER_CONSENT", bundle);

        setResult(RESULT_OK);
        finish();
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(SharedPreferencesHelper.APP_PREFERENCES, MODE_PRIVATE);
    }
}
