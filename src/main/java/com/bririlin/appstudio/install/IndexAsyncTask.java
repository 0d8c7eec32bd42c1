/*
 * Reads each page row of the inherited mIssue from the main database and inserts it into the
 * search database, one record per page, on a worker thread of the lowest Android priority. A
 * missing search helper makes it a no-op. Any failure is logged, so the task still returns null.
 */
package com.bririlin.appstudio.install;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.util.Log;

/**
 * Adds every page of the installed issue to the full-text search index.
 */
public class IndexAsyncTask extends IssueAsyncTask<Void, Void, Void> {

    private static final String TAG = IndexAsyncTask.class.getSimpleName();

    public IndexAsyncTask() {
        super(Process.THREAD_PRIORITY_LOWEST, Process.THREAD_PRIORITY_LESS_FAVORABLE);
    }

    @Override
    protected Void doIssueTaskInBackground(Void... params) {
        SearchDatabaseHelper searchHelper = AppStudioCore.getInstance().getSearchDatabaseHelper();
        if (searchHelper == null) {
            return null;
        }
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor cursor = Page.pagesForIssue(db, mIssue);
        try {
            // Cancellation is checked once per page, so pages inserted before the loop stops stay
            // in the index.
            while (cursor.moveToNext() && !isCancelled()) {
                Page page = new Page();
                page.populateFromCursor(db, cursor);
                searchHelper.insertRecord(AppStudioCore.getAppContext(), db, mIssue, page);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to index issue " + mIssue.identifier, t);
        } finally {
            cursor.close();
        }
        return null;
    }
}
