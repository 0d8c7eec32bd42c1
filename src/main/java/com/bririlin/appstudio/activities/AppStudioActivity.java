/*
 * Base for the app's plain activities. On create it lets AppStudioCore apply the activity's
 * orientation and themes the status bar, and on start it themes the action bar. On each resume it
 * reports an analytics page view when analytics is enabled. It also provides orientation helpers
 * that combine the current configuration with the phone/tablet flag.
 */
package com.bririlin.appstudio.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.WindowManager;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.ApplicationConfigManager;

public class AppStudioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStudioCore appStudioCore = AppStudioCore.getInstance();
        appStudioCore.setActivityOrientation(this);
        ThemeManager.setThemeOnStatusBar(getWindow());
    }

    @Override
    protected void onStart() {
        super.onStart();

        ThemeManager.setThemeOnActionBar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        trackGAPageView();
    }

    protected ApplicationConfigManager getAppConfigManager(){
        return AppStudioCore.getInstance().getApplicationConfigManager();
    }

    /**
     * Overrides the platform getter to return the window manager's default display.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Display getDisplay() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display;
    }

    protected PageOrientation getOrientation() {
        return PageOrientation.getPageOrientation(getResources().getConfiguration().orientation);
    }

    protected boolean isPortrait() {
        return getOrientation() == PageOrientation.PORTRAIT;
    }

    protected boolean isLandscape() {
        return getOrientation() == PageOrientation.LANDSCAPE;
    }

    /**
     * Phones always count as a portrait view whatever the rotation; tablets follow the
     * configuration.
     */
    protected boolean isPortraitView() {
        return AppStudioCore.getInstance().isSmartPhone() || getOrientation() == PageOrientation.PORTRAIT;
    }

    /**
     * True only for a tablet in landscape. When the orientation maps to neither value, both this
     * and isPortraitView can be false for a tablet.
     */
    protected boolean isLandscapeView() {
        return !AppStudioCore.getInstance().isSmartPhone() && getOrientation() == PageOrientation.LANDSCAPE;
    }

    /**
     * Track Google Analytics
     */
    protected void trackGAPageView () {
        if (this.isGAEnabled()) {
            trackGACurPage();
        }
    }
    /**
     * Empty hook that subclasses override to report their own page; it is reached only when
     * isGAEnabled returns true.
     */
    protected void trackGACurPage () {
        // subclass should override
    }

    protected boolean isGAEnabled() {
        return AppStudioGATracker.isGAEnabled();
    }
}
