package com.bririlin.selvevio.common.plugins.abstracts;

import android.app.Activity;

/**
 * A push notification SDK plugged in as plug-in type 1.
 */
public interface AppStudioNotificationProvider extends AppStudioPlugin {

    /** The activity the following calls act on. */
    void setActivity(Activity activity);

    /**
     * Acts on the activity given to setActivity, so setActivity comes first.
     */
    void initialise();

    /** Tags the device with the given tag. */
    void sendEvent(String tag);

    void enableSdk();

    void disableSdk();

    /** Removes the data the SDK keeps about the user. */
    void wipeData();

    void shutdown();
}
