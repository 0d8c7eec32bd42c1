package com.bririlin.appstudio.util;

import com.bririlin.appstudio.AppStudioCore;

/**
 * Wraps the core's connectivity check for code that asks the opposite question.
 */
public class OfflineHelper {

    /** True when no network is connected. */
    public static boolean isOffline() {
        return !AppStudioCore.getInstance().isConnected();
    }
}
