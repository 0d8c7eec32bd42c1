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

    private final PushManager pushManager = new PushManager();

    static synchronized void takeOff(Application application) {
        sApplication = application;
        sShared = new UAirship();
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

    public PushManager getPushManager() {
        return pushManager;
    }
}
