/*
 * Builds the JSON body of a download tracking message for one issue. It records the app version,
 * the shortened issue id, whether the download completed, a fixed return code, device and OS
 * strings, the time and the issue's flags. It returns null if any step throws.
 */
package com.bririlin.appstudio.util.download;

import android.content.Context;
import android.os.Build;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;

import org.json.JSONObject;

public class DownloadTrackingMessageBuilder {
    private static final String TAG = DownloadTrackingMessageBuilder.class.getName();

    public static String createMessage(Context context, Issue issue, boolean completed) {
        JSONObject downloadJobJson = new JSONObject();

        try {
            // drop the fixed 9-character identifier prefix
            String issueId = issue.getIdentifier().toString().substring(9);
            downloadJobJson.put("appVersion", AppStudioCore.getInstance().getAppVersion());
            downloadJobJson.put("issueId", issueId);
            downloadJobJson.put("completed", completed);
            // The return code is always the string "200", whatever the download's outcome.
            downloadJobJson.put("returnCode", "200");
            String deviceType = AppStudioCore.getInstance().isSmartPhone() ? "phone" : "tablet";
            downloadJobJson.put("platform", "android " + deviceType + " " + Build.MANUFACTURER + " " + Build.MODEL);
            downloadJobJson.put("osVersion", "SDK " + Build.VERSION.SDK_INT + " Android " + Build.VERSION.RELEASE);
            downloadJobJson.put("timestamp", System.currentTimeMillis());
            downloadJobJson.put("autoDownload", issue.isAutoDownload());
            downloadJobJson.put("isMultivariant", issue.isMultivariant());
        } catch (Throwable t) {
            Log.w(TAG, "Failed to create a download tracker message body", t);
            return null;
        }

        return downloadJobJson.toString();
    }
}
