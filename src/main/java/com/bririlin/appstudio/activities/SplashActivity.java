package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.expansion.ExpansionFileUnzipTask;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.SharedPreferencesHelper;

/**
 * The start screen: initialises the application and starts the config refresh, then opens the
 * main screen. An app's subclass shows its splash in initializeView() and calls launchMain() once
 * getSplashTimeOut() has passed; this base, as the notification launch screen, opens it at once.
 * Where consent is asked and not yet given, the consent screen comes first.
 */
public class SplashActivity extends AppStudioActivity {

    protected static final int REQUEST_CODE_USER_CONSENT = 20;

    private static final long SPLASH_TIME_OUT = 2000;

    protected ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeApplication();
        initializeView();
    }

    public void initializeView() {
        launchMain();
    }

    protected void initializeApplication() {
        AppStudioCore core = AppStudioCore.getInstance();
        core.initializeApplication();

        ApplicationConfigManager configManager = core.getApplicationConfigManager();
        SQLiteDatabase db = core.getWritableDatabase();
        if (!core.enabledMultiPub() && ApplicationConfig.allConfigs(db).isEmpty()) {
            configManager.seedApplicationConfig(db, configManager.getPrimaryConfigUrl(this));
        }
        configManager.ensureAppConfigRecordIsUpToDate();
        configManager.ensureRedundantContentRemoved();
        configManager.requestRefreshApplicationConfig();
        if (Constants.SINGLE_ISSUE_APP) {
            // A single-issue app's issue comes in the expansion file (or its bundled asset).
            new ExpansionFileUnzipTask().execute();
        }

        if (AppStudioGATracker.isGAEnabled()) {
            core.getGATracker().trackLaunchEvent();
        }
    }

    public long getSplashTimeOut() {
        return SPLASH_TIME_OUT;
    }

    public void launchMain() {
        SharedPreferences preferences = getSharedPreferences(SharedPreferencesHelper.APP_PREFERENCES, MODE_PRIVATE);
        if (AppStudioCore.getInstance().showUserConsentView()
                && !preferences.getBoolean(SharedPreferencesHelper.USER_CONSENT_TAKEN_PREFERENCE, false)) {
            startActivityForResult(new Intent(this, UserConsentActivity.class), REQUEST_CODE_USER_CONSENT);
        } else {
            openMainScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_USER_CONSENT) {
            openMainScreen();
        }
    }

    /**
     * The welcome page, or the reader of a single-issue app once its issue is there, or the
     * featured manager of a multi-publication app, or the issue store.
     */
    protected void openMainScreen() {
        AppStudioCore core = AppStudioCore.getInstance();
        Class next = core.enabledMultiPub() ? FeaturedManagerActivity.class : core.getIssueManagerActivityClass();
        if (displayWelcomePage()) {
            next = WelcomeActivity.class;
        } else if (Constants.SINGLE_ISSUE_APP) {
            Issue issue = Issue.getLatestIssue(core.getReadableDatabase());
            if (issue != null && issue.downloadedDate != null) {
                // The reader finishes this activity itself in a single-issue app.
                core.startPageViewActivity(this, issue.getIdentifier());
                return;
            }
        }
        startActivity(new Intent(this, next));
        finish();
    }

    public boolean displayWelcomePage() {
        return false;
    }

    /**
     * True only on the first call ever: the launch preference is cleared as it is read.
     */
    public boolean isFirstTimeLaunch() {
        SharedPreferences preferences = SharedPreferencesHelper.getLaunchPreferences(this);
        boolean firstTime = preferences.getBoolean(SharedPreferencesHelper.IS_FIRST_TIME_LAUNCH, true);
        if (firstTime) {
            preferences.edit().putBoolean(SharedPreferencesHelper.IS_FIRST_TIME_LAUNCH, false).apply();
        }
        return firstTime;
    }
}
