package com.bririlin.appstudio.util;

import android.content.Context;

import java.io.File;

/**
 * Files cached in the app's cache directory, where ImageDownloader writes them.
 */
public class FileCacheManager {

    private final Context mContext;

    public FileCacheManager(Context context) {
        mContext = context;
    }

    public File getCachedFile(String key) {
        // The key is used as the file name as it stands, and the file need not exist yet.
        return new File(mContext.getCacheDir(), key);
    }

    /**
     * Deletes a file or a folder with everything in it. True when nothing is left at the path.
     */
    public static boolean deleteRecursive(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
        // Failures further down are ignored; only whether this path is gone decides the result.
        return !file.exists();
    }
}
