/*
 * Reads publication configs and issues from the app database. A publication is purchasable when at
 * least one of its issues has a non-blank purchase id. removeEntitledIssues finds the issues tied
 * to one purchase method, loads each fully, and saves it back with its purchase fields cleared.
 */
package com.bririlin.appstudio.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions about publications and their paid issues.
 */
public class PublicationHelper {

    private static final String TAG = PublicationHelper.class.getSimpleName();

    public static List<ApplicationConfig> getApplicationConfigs(SQLiteDatabase db) {
        return ApplicationConfig.allConfigs(db);
    }

    /**
     * @return the publication's issues that have a product id.
     */
    public static List<Issue> getPurchasableItemsFromPublication(ApplicationConfig config) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<Issue> purchasable = new ArrayList<Issue>();
        for (Issue issue : Issue.allIssuesForPublication(db, config)) {
            // The null check comes first, since trim on null would throw; an id of only spaces
            // trims to empty and is skipped.
            if (issue.getPurchaseId() != null && !TextUtils.isEmpty(issue.getPurchaseId().trim())) {
                purchasable.add(issue);
            }
        }
        return purchasable;
    }

    public static boolean isPublicationPurchasable(ApplicationConfig config) {
        return !getPurchasableItemsFromPublication(config).isEmpty();
    }

    /**
     * Takes back every issue granted through the given purchase method: its purchase date and
     * method are cleared, so the issue's state is worked out again from the market history.
     */
    public static void removeEntitledIssues(PurchaseMethods method) {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        List<Issue> entitled = new ArrayList<Issue>();
        Cursor cursor = null;
        try {
            // The method's code is bound as a string parameter, and only rows that still carry a
            // purchase date are picked.
            cursor = db.rawQuery("SELECT * FROM Issue WHERE purchaseMethod = ? AND purchaseDate IS NOT NULL",
                    new String[] {String.valueOf(method.getCode())});
            // All rows are loaded before any save, so no update is made while the cursor is still
            // open over the same table.
            while (cursor.moveToNext()) {
                Issue issue = new Issue();
                issue.populateFromCursor(db, cursor);
                entitled.add(issue);
            }
            for (Issue issue : entitled) {
                issue.setPurchaseDate(null);
                issue.setPurchaseMethod(null);
                issue.save(db, true);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to remove entitled issues", t);
        } finally {
            // The cursor is still null when rawQuery threw, so it is only closed when the query
            // returned one.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
