/*
 * Test-side notification plug-in, registered through ServiceLoader
 * (src/test/resources/META-INF/services/com.bririlin.selvevio.common.plugins.abstracts.AppStudioPlugin):
 * records the calls the app makes on it.
 */
package com.bririlin.stubs;

import android.app.Activity;

import com.bririlin.selvevio.common.plugins.abstracts.AppStudioNotificationProvider;

import java.util.ArrayList;
import java.util.List;

public class RecordingNotificationProvider implements AppStudioNotificationProvider {

    /**
     * Static, so it is shared by every test and never cleared here; a test that reads it must
     * clear it first.
     */
    public static final List<String> calls = new ArrayList<String>();

    @Override
    public int getPluginType() {
        return 1;
    }

    @Override
    public void setActivity(Activity activity) {
        // One entry per call, in call order; sendEvent records its tag after a space.
        calls.add("setActivity");
    }

    @Override
    public void initialise() {
        calls.add("initialise");
    }

    @Override
    public void sendEvent(String tag) {
        calls.add("sendEvent " + tag);
    }

    @Override
    public void enableSdk() {
        calls.add("enableSdk");
    }

    @Override
    public void disableSdk() {
        calls.add("disableSdk");
    }

    @Override
    public void wipeData() {
        calls.add("wipeData");
    }

    @Override
    public void shutdown() {
        calls.add("shutdown");
    }
}
