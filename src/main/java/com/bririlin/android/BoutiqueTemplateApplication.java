package com.bririlin.android;

import com.bririlin.appstudio.AppStudioCoreApplication;
import com.bririlin.appstudio.util.VariableConstants;
import com.urbanairship.Autopilot;

/**
 * The app's Application: hands the app's own settings to Constants and takes the push autopilot
 * off (the autopilot class is named by the manifest meta-data com.urbanairship.autopilot).
 */
public class BoutiqueTemplateApplication extends AppStudioCoreApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Autopilot.automaticTakeOff(this);
    }

    @Override
    public VariableConstants getVariableConstants() {
        return new BoutiqueTemplateVariableConstants();
    }
}
