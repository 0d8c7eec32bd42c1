/*
 * Writes build details to the log in two independent steps, so a failure in one never stops the
 * other; nothing is returned and no state is kept besides the context.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.util.Properties;

/**
 * Logs what build of the app is running: the entries of the git.properties asset when the build
 * put one there, and the package version.
 */
public class AppStudioBuild {

    private static final String TAG = "AppStudioBuild";
    private static final String GIT_PROPERTIES = "git.properties";

    private final Context mContext;

    public AppStudioBuild(Context context) {
        mContext = context;
    }

    public void logGitProperties() {
        try {
            // Flags of 0 ask only for basic package info; any exception is logged and the asset
            // step still runs.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            Log.i(TAG, "Version " + info.versionName + " (" + info.versionCode + ")");
        } catch (Exception e) {
            Log.w(TAG, "No package info", e);
        }
        Properties properties = new Properties();
        // Try-with-resources closes the asset stream even when load throws.
        try (InputStream in = mContext.getAssets().open(GIT_PROPERTIES)) {
            properties.load(in);
            // stringPropertyNames gives no fixed order, so these lines can appear in any order.
            for (String name : properties.stringPropertyNames()) {
                Log.i(TAG, name + " = " + properties.getProperty(name));
            }
        } catch (Exception e) {
            // A missing asset and an unreadable one both end here with the same message.
            Log.i(TAG, "No " + GIT_PROPERTIES + " in this build");
        }
    }
}
