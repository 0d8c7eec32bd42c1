/*
 * Background half of an AsyncTask: only the first argument passed to execute is used, and every
 * failure after the file path is built, from a non-200 status to any thrown exception, ends as a
 * null result rather than propagating.
 */
package com.bririlin.appstudio.smartphone.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Downloads the image at the given URL into the screenshot folder of external storage, named after
 * the URL's last path segment. The result is the file's path, or null when the download failed.
 */
public class OnlineImageDownloadTask extends AsyncTask<String, Void, String> {
    private static final String TAG = OnlineImageDownloadTask.class.getSimpleName();

    @Override
    protected String doInBackground(String... urls) {
        String imageUrl = urls[0];
        String name = Uri.parse(imageUrl).getLastPathSegment();
        File folder = new File(Environment.getExternalStorageDirectory(),
                AppStudioCore.getAppContext().getString(R.string.screen_shot_folder));
        folder.mkdirs();
        // A URL with no path segment, such as one ending in a bare "/", falls back to the fixed
        // name, and a file that already has the chosen name is replaced.
        File file = new File(folder, TextUtils.isEmpty(name) ? "share_image.jpg" : name);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Ten-second limits for connecting and for each read; a timeout throws and is caught
            // below, giving null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Only 200 counts as success; any other status, other 2xx codes included, returns
                // null before anything is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Image download failed with HTTP " + connection.getResponseCode());
                    return null;
                }
                FileUtils.copyInputStreamToFile(connection.getInputStream(), file);
            } finally {
                // Runs on both the early null return and the success path, so the connection is
                // always released.
                connection.disconnect();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "Image download failed", e);
            return null;
        }
    }
}
