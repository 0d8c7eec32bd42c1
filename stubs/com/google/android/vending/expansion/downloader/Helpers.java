/*
 * Stand-in for Google Play's APK Expansion downloader library (not on Maven Central): only the two
 * Helpers methods that expansion.ExpansionFileUnzipTask calls. An expansion file is named
 * main|patch.<versionCode>.<package>.obb and kept in the app's OBB folder.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return c.getObbDir() + File.separator + fileName;
    }
}
