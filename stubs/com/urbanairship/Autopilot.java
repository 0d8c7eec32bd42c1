/*
 * Stand-in for the Urban Airship (Airship) Android SDK (com.urbanairship): only the members
 * UrbanAirshipPilot uses, plus the SDK's own take-off. It sends nothing; it records what it is given.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * As in the SDK: the Application calls automaticTakeOff, which instantiates the class named by the
 * manifest meta-data "com.urbanairship.autopilot" and takes off; onAirshipReady then runs with the
 * shared UAirship. The stand-in has no configuration to load, so it asks the autopilot for none.
 */
public abstract class Autopilot {

    private static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    public static synchronized void automaticTakeOff(Application application) {
        if (UAirship.isFlying()) {
            return;
        }
        String className = null;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            className = metaData == null ? null : metaData.getString(AUTOPILOT_MANIFEST_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Airship", "cannot read the manifest", e);
        }
        if (className == null) {
            return;
        }
        Autopilot autopilot;
        try {
            autopilot = (Autopilot) Class.forName(className).newInstance();
        } catch (Exception e) {
            Log.e("Airship", "cannot instantiate the autopilot " + className, e);
            return;
        }
        UAirship.takeOff(application);
        autopilot.onAirshipReady(UAirship.shared());
    }

    public void onAirshipReady(UAirship airship) {
    }

    /** Null means: the SDK loads its default configuration. */
    public AirshipConfigOptions createAirshipConfigOptions(Context context) {
        return null;
    }
}
