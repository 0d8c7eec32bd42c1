/*
 * Sends notification calls to each plugin registered under type 1 in PlugInManager, treating each
 * as an AppStudioNotificationProvider. sendEvent, initialise and shutdown hand each provider the
 * caller's Activity before calling it; setOptOutState does not. initialise also turns each
 * provider's SDK on or off from a stored consent flag, and setOptOutState switches it later. When
 * there are no type-1 plugins, each method does nothing.
 */
package com.bririlin.appstudio.plugin.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.plugin.PlugInManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.selvevio.common.plugins.abstracts.AppStudioNotificationProvider;
import com.bririlin.selvevio.common.plugins.abstracts.AppStudioPlugin;

import java.util.ArrayList;

public class NotificationProviderHandler {

    protected ArrayList<AppStudioPlugin> getProviders()
    {
        // plugin type 1: notification providers
        return PlugInManager.getInstance().getPluginArray(1);
    }

    /**
     * Each type-1 plugin must implement AppStudioNotificationProvider, or this cast throws
     * ClassCastException.
     */
    protected AppStudioNotificationProvider getNotificationProviderPlugin(AppStudioPlugin plugin) {
        return (AppStudioNotificationProvider)plugin;
    }

    public void sendEvent(Activity activity, String tagString) {
        ArrayList<AppStudioPlugin> providers = getProviders();
        if ( providers!=null ) {
            for (AppStudioPlugin provider:providers) {
                AppStudioNotificationProvider notificationProvider = getNotificationProviderPlugin(provider);
                // The Activity is set on every call, so each provider always acts on the caller's
                // current activity.
                notificationProvider.setActivity(activity);
                notificationProvider.sendEvent(tagString);
            }
        }
    }

    public void initialise(Activity activity) {

        ArrayList<AppStudioPlugin> providers = getProviders();
        if ( providers!=null ) {
            for (AppStudioPlugin provider:providers) {
                AppStudioNotificationProvider notificationProvider = getNotificationProviderPlugin(provider);
                notificationProvider.setActivity(activity);
                notificationProvider.initialise();

                // The preferences are read once per provider inside the loop, but every provider
                // gets the same consent value.
                SharedPreferences preferences = AppStudioCore.getAppContext().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
                boolean notificationConsentBoolean;
                // With ASK_USER_CONSENT off, consent is assumed. With it on, a missing preference
                // counts as false, so the SDK starts disabled until the user has agreed.
                if (Constants.ASK_USER_CONSENT)
                    notificationConsentBoolean = preferences.getBoolean("notifications_consent_preference", false);
                else
                    notificationConsentBoolean = true;
                if (notificationConsentBoolean)
                    notificationProvider.enableSdk();
                else
                    notificationProvider.disableSdk();
            }
        }
    }

    public void setOptOutState(boolean optOut, boolean wipeData) {
        ArrayList<AppStudioPlugin> providers = getProviders();
        if ( providers!=null ) {
            for (AppStudioPlugin provider:providers) {
                AppStudioNotificationProvider notificationProvider = getNotificationProviderPlugin(provider);
                // optOut=true disables the SDK and also wipes data only when wipeData is true.
                // optOut=false re-enables the SDK and ignores wipeData.
                if (optOut) {
                    notificationProvider.disableSdk();
                    if (wipeData)
                        notificationProvider.wipeData();
                } else
                    notificationProvider.enableSdk();
            }
        }
    }

    public void shutdown(Activity activity) {
        ArrayList<AppStudioPlugin> providers = getProviders();
        if ( providers!=null ) {
            for (AppStudioPlugin provider:providers) {
                AppStudioNotificationProvider notificationProvider = getNotificationProviderPlugin(provider);
                notificationProvider.setActivity(activity);
                notificationProvider.shutdown();
            }
        }
    }
}
