package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

/**
 * The app's logging facade. Messages go to android.util.Log; named values and the issue and page
 * being read are logged as well, so a log shows what the user was looking at.
 */
public class Log {

    /**
     * This tag is used by the named-value and view logging below; the other methods use the
     * caller's tag.
     */
    private static final String TAG = "AppStudio";

    public static void v(String tag, String msg) { android.util.Log.v(tag, msg); }
    public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
    public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
    public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }
    public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }

    public static void w(String tag, String msg, Throwable tr) { android.util.Log.w(tag, msg, tr); }
    public static void e(String tag, String msg, Throwable tr) { android.util.Log.e(tag, msg, tr); }
    public static void w(String tag, Throwable tr) { android.util.Log.w(tag, tr); }

    /** Logs a named value, such as the config URL in use. */
    public static void setString(String key, String value) {
        // Logged at info level as "key = value".
        android.util.Log.i(TAG, key + " = " + value);
    }

    public static void logIssueView(Issue issue) {
        // A null issue is logged as "null" instead of throwing.
        android.util.Log.i(TAG, "Issue view: " + (issue == null ? null : issue.getIdentifier()));
    }

    public static void logPageView(Page page, int pageIndex) {
        // A null page is logged as "null" too; pageIndex is logged as given.
        android.util.Log.i(TAG, "Page view: " + (page == null ? null : page.getIdentifier()) + " at " + pageIndex);
    }
}
