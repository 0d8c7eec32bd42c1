/*
 * Base for fragment-hosting activities. It mirrors AppStudioActivity's orientation setup and
 * status bar and action bar theming, but has no analytics hook. On each create it also passes
 * READ_PHONE_STATE to QASPermission.requestPermissions with request code 1.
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
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.QASPermission;

public class AppStudioFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStudioCore appStudioCore = AppStudioCore.getInstance();
        appStudioCore.setActivityOrientation(this);

        //Handle permissions at runtime
        String[] PERMISSIONS = {android.Manifest.permission.READ_PHONE_STATE};
        // Request code 1 is the value passed with this permission request.
        QASPermission.requestPermissions(this, PERMISSIONS, 1);

        ThemeManager.setThemeOnStatusBar(getWindow());
    }

    @Override
    protected void onStart() {
        super.onStart();

        ThemeManager.setThemeOnActionBar(this);
    }

    protected ApplicationConfigManager getAppConfigManager(){
        return AppStudioCore.getInstance().getApplicationConfigManager();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Display getDisplay() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display;
    }

    /**
     * Maps the current configuration's orientation through PageOrientation, which isPortrait and
     * isLandscape compare against.
     */
    protected PageOrientation getOrientation() {
        return PageOrientation.getPageOrientation(getResources().getConfiguration().orientation);
    }

    protected boolean isPortrait() {
        return getOrientation() == PageOrientation.PORTRAIT;
    }

    protected boolean isLandscape() {
        return getOrientation() == PageOrientation.LANDSCAPE;
    }
}
