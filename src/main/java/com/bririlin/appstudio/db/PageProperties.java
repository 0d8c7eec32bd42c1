/*
 * Caches, per page, whether that page's web view should use hardware acceleration, as rows in the
 * PageProperties table. A lookup first reads the stored row. When no row exists, a throwaway web
 * view is set up and loaded with the page, and the state it reports is saved as a new row. Every
 * supplied callback is then told the result. Compiled insert and update statements are kept in
 * static fields shared by all instances, so each save reuses them.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.view.AppStudioWebView;
import com.bririlin.appstudio.view.DefaultAppStudioWebViewDelegate;
import com.bririlin.appstudio.view.PhoneViewPageFactory;

public class PageProperties extends ActiveRecord {

    private static final String TAG = PageProperties.class.getSimpleName();
    
    /**
     * The page this row describes, bound as its id; the column annotation flags it for cascading
     * delete.
     */
    @DbColumn(cascadeDelete = true)
    public Page page;
    
    @DbColumn
    public Boolean accelerated;

    
    /**
     * Inserts when _id is null and stores the new row id in _id; otherwise updates the row with
     * that _id. Either way it returns _id. Bindings are cleared first because the statement is
     * shared and still holds the previous call's values. Positions 1 and 2 follow the column order
     * of both SQL strings, and position 3 fills the update's WHERE _id.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement statement = null;
        if (this._id == null) {
            statement = getInsertStatement(db);
        } else {
            statement = getUpdateStatement(db);
        }
        statement.clearBindings();

        DbHelper.bindActiveRecord(statement, 1, this.page);
        DbHelper.bindBoolean(statement, 2, this.accelerated);

        if (_id != null) {
            DbHelper.bindLong(statement, 3, this._id);
            statement.execute();
        } else {
            this._id = statement.executeInsert();
        }

        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        this._id = DbHelper.longFromCursor(cursor, "_id");
        // The page comes back as an id-only placeholder marked lazy, so no Page query runs here.
        Long pageId = DbHelper.longFromCursor(cursor, "page");
        if (pageId != null) {
            page = new Page();
            page._id = pageId;
            page.setLazy(true);
        }
        accelerated = DbHelper.booleanFromCursor(cursor, "accelerated");
    }
    
    /**
     * Looks up the issue, takes its first page and decides acceleration through
     * shouldAcceleratePage.
     */
    public static void shouldAccelerateIssue(final Context context, final SQLiteDatabase db, final String issueIdentifier,
            final AccelerationCallback ...callbacks) {
        Issue issue = Issue.issueForIdentifier(db, issueIdentifier, true);
        Page firstPage = issue.getFirstPage(db);
        shouldAcceleratePage(context, db, firstPage, callbacks);
    }
    
    /**
     * A stored row answers at once. Otherwise the answer arrives only when the test web view
     * reports back, and it is saved before the callbacks hear it.
     */
    public static void shouldAcceleratePage(final Context context, final SQLiteDatabase db, final Page page,
            final AccelerationCallback ...callbacks) {
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM PageProperties WHERE page=? LIMIT 1";
            
            cursor = db.rawQuery(query, new String[] {page._id.toString()});
            
            if (cursor.moveToFirst()) {
                PageProperties pageProperties = new PageProperties();
                pageProperties.populateFromCursor(db, cursor);
                handleAccelerationCallback(pageProperties.accelerated, callbacks);
            } else {
                determinePageAcceleration(context, db, page, new AccelerationCallback() {

                    @Override
                    public void notifyAcceleration(boolean shouldAccelerate) {
                        // The save uses the application's writable database, not the db argument;
                        // a failed save is logged and the callbacks still receive the value.
                        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                        PageProperties pageProperties = new PageProperties();
                        pageProperties.page = page;
                        pageProperties.accelerated= shouldAccelerate;
                        try {
                            pageProperties.save(db);
                        } catch (Throwable t) {
                            Log.w(TAG, "Failed to save page property", t);
                        }
                        handleAccelerationCallback(shouldAccelerate, callbacks);
                    }
                    
                });
            }
        } catch (Exception e) {
            // Any failure in the lookup or in starting detection reports false to every callback.
            Log.e(TAG, "failed to get supported orientation " + e);
            handleAccelerationCallback(false, callbacks);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
    
    /**
     * Calls the callbacks in argument order; with none given it does nothing.
     */
    public static void handleAccelerationCallback(boolean shouldAccelerate, AccelerationCallback ... callbacks) {
        for (AccelerationCallback callback : callbacks) {
            callback.notifyAcceleration(shouldAccelerate);
        }
    }
    
    /**
     * The web view exists only for this test, and its delegate forwards the reported state to the
     * callback. A load failure is only logged, so the callback then depends on whether the view
     * still reports a state.
     */
    public static void determinePageAcceleration(Context context, SQLiteDatabase db, final Page page,
            final AccelerationCallback callback) {
        AppStudioWebView testView = new AppStudioWebView(context, true);
        PhoneViewPageFactory.configureWebView(testView, new DefaultAppStudioWebViewDelegate() {
            @Override
            public void setHardwareAccelerationState(boolean accelerated) {
                callback.notifyAcceleration(accelerated);
            }
        }, page.isResponsive());

        try {
            testView.loadPage(page, page.issue, db);
            // The handler on the main looper is what the view is given for determining its
            // acceleration state.
            Handler handler = new Handler(Looper.getMainLooper());
            testView.determineHardwareAccelerationState(handler);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to load test page.", t);
        }
    }
    
    
    public static interface AccelerationCallback {
        public void notifyAcceleration(boolean shouldAccelerate);
    }
    

    /**
     * Compiled on first use against the database passed at that time, then reused for every later
     * call whatever db is given.
     */
    public static SQLiteStatement mInsertStatement, mUpdateStatement;
    
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (mInsertStatement == null) {
            String sql = "INSERT INTO PageProperties (page, accelerated) VALUES (?,?)";
            mInsertStatement = db.compileStatement(sql);
        }

        return mInsertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (mUpdateStatement == null) {
            String sql = "UPDATE PageProperties "
                    + "SET page=?, accelerated=? WHERE _id=?";
            mUpdateStatement = db.compileStatement(sql);
        }

        return mUpdateStatement;
    }

}
