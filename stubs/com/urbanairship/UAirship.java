/*
 * Stand-in for the Urban Airship (Airship) Android SDK (com.urbanairship): only the members
 * UrbanAirshipPilot uses, plus the SDK's own take-off. It sends nothing; it records what it is given.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.push.PushManager;

public class UAirship {

    private static UAirship sShared;
    private static Application sApplication;

    private final AirshipConfigOptions configOptions;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        configOptions = options != null ? options : new AirshipConfigOptions();
    }

    static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        sApplication = application;
        sShared = new UAirship(options);
    }

    public static synchronized boolean isFlying() {
        return sShared != null;
    }

    /** Lands the airship, so the next automaticTakeOff starts afresh. */
    public static synchronized void land() {
        sShared = null;
    }

    public static synchronized UAirship shared() {
        if (sShared == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sShared;
    }

    public static Context getApplicationContext() {
        if (sApplication == null) {
            throw new IllegalStateException("Take off must be called first.");
        }
        return sApplication.getApplicationContext();
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return configOptions;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
