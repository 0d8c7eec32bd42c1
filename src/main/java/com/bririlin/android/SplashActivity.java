/*
 * Customises the base splash screen. initializeView inflates the splash layout, shows the image
 * AppStudioCore picks for the current orientation, and schedules launchMain after getSplashTimeOut
 * milliseconds. displayWelcomePage decides on the welcome page by combining a global flag, the
 * boutique configuration and first-launch state.
 */
package com.bririlin.android;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.rivajewellery.R;

public class SplashActivity extends com.bririlin.appstudio.activities.SplashActivity {

    @Override
    public void initializeView() {

        setContentView(R.layout.splash);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        ImageView iv = (ImageView) findViewById(R.id.splash_image);

        iv.setImageResource(AppStudioCore.getInstance().getSplashImageResourceId(this.getOrientation()));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchMain();
            }
        }, getSplashTimeOut());
    }

    @Override
    public boolean displayWelcomePage() {

        BoutiqueTemplateVariableConstants variableConstants = new BoutiqueTemplateVariableConstants();

        // All three terms must hold, and isLaunchLoginPromote parses its configured text to false,
        // so the result is false whatever the other two are.
        return (Constants.ENABLE_STANDARD_SUBSCRIPTION && variableConstants.isLaunchLoginPromote() && this.isFirstTimeLaunch());
    }
}
