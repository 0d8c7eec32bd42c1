package com.bririlin.selvevio.common.plugins.abstracts;

/**
 * A plug-in found through ServiceLoader (listed in
 * META-INF/services/com.bririlin.selvevio.common.plugins.abstracts.AppStudioPlugin); it needs a
 * public no-argument constructor.
 */
public interface AppStudioPlugin {

    /** @return the plug-in type; 1 is a notification provider ({@link AppStudioNotificationProvider}) */
    int getPluginType();
}
