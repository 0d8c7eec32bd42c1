package com.bririlin.appstudio.plugin;

import android.app.Activity;

import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.RecordingNotificationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.*;

/**
 * The plug-in loader finds the notification provider registered through ServiceLoader, and the app
 * starts and stops it with its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlugInManagerTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void registeredProviderIsStartedAndStoppedWithTheApp() {
        // calls is static and already holds the calls made at app start-up. It is cleared so only
        // this screen's calls are compared.
        assertTrue(PlugInManager.getInstance().getPluginArray(1).get(0) instanceof RecordingNotificationProvider);
        RecordingNotificationProvider.calls.clear();

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Consent is asked and not given yet, so the provider's SDK stays off.
        assertEquals(Arrays.asList("setActivity", "initialise", "disableSdk"), RecordingNotificationProvider.calls);

        // The list accumulates, so the stop calls follow those from setup. The provider is handed
        // the activity again and then shut down.
        screen.pause().stop();
        assertEquals(Arrays.asList("setActivity", "initialise", "disableSdk", "setActivity", "shutdown"),
                RecordingNotificationProvider.calls);
    }
}
