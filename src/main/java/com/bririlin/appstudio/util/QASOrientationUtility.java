package com.bririlin.appstudio.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;

/**
 * The reader's orientation for a page: on a device set to "sensor", a page made in one orientation
 * only holds the screen in that orientation; a page with both variants lets it turn as the user's
 * rotation setting allows. Devices set to a fixed orientation keep it.
 */
public class QASOrientationUtility {

    private static final String TAG = "QASOrientationUtility";

    public static void setProperOrientation(Activity activity, Page page, SQLiteDatabase db) {
        AppStudioCore core = AppStudioCore.getInstance();
        // With no page, or on a device not set to "sensor", the core picks the orientation and no
        // variant is looked up.
        if (page == null || !core.isSensor()) {
            core.setActivityOrientation(activity);
            return;
        }
        boolean portrait = hasVariant(page, db, PageOrientation.PORTRAIT);
        boolean landscape = hasVariant(page, db, PageOrientation.LANDSCAPE);
        // Only one variant found pins the screen to it; both or neither (also when both lookups
        // fail) leave it to the user's setting.
        if (portrait && !landscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (landscape && !portrait) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Called when the system's auto-rotate setting changes: applies the page's orientation again.
     */
    public static void updateOrientationForDevice(Activity activity, boolean selfChange, Page page, SQLiteDatabase db) {
        // selfChange is not used; the page is looked up again on every call.
        setProperOrientation(activity, page, db);
    }

    /**
     * A lookup that throws is logged and counts as no variant, so one failing lookup cannot block
     * the screen from turning.
     */
    private static boolean hasVariant(Page page, SQLiteDatabase db, PageOrientation orientation) {
        try {
            return page.getPageForVariation(db, orientation) != null;
        } catch (Exception e) {
            Log.w(TAG, "Failed to look up the " + orientation.getName() + " variant", e);
            return false;
        }
    }
}
