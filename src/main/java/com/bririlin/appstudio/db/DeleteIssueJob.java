/*
 * Stores one row per issue being deleted in the DeleteIssueJob table of the database reached
 * through AppStudioCore. getOrCreateDeleteJob returns the issue's row, inserting one in state 0 if
 * there is none, and getAll lists every stored job so that unfinished deletions can be found. save
 * writes rows through two statements that are compiled once and shared by all instances, and
 * populateFromCursor maps a row back by column name.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of an issue deletion, kept so that an interrupted deletion can be finished later.
 * States: 0 = the issue row is still there, 1 = the issue row is deleted, 2 = file deletion started.
 */
public class DeleteIssueJob extends ActiveRecord {

    private static final String TAG = "DeleteIssueJob";

    /**
     * Compiled on first use against the database passed then, and reused by every later save; save
     * clears the bindings before each use so no earlier object's values remain.
     */
    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    @DbColumn
    public String issueIdentifier;

    @DbColumn
    public String issuePath;

    /**
     * Null in rows that never stored a state; getIssueDeleteState reads that as 0.
     */
    @DbColumn
    public Integer issueDeleteState;

    public int getIssueDeleteState() {
        return issueDeleteState != null ? issueDeleteState.intValue() : 0;
    }

    public void setIssueDeleteState(int issueDeleteState) {
        this.issueDeleteState = issueDeleteState;
    }

    public static List<DeleteIssueJob> getAll() {
        List<DeleteIssueJob> jobs = new ArrayList<DeleteIssueJob>();
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor cursor = null;
        try {
            // Any failure while reading is logged and swallowed, so the caller gets the jobs read
            // up to that point, possibly none, rather than an exception.
            cursor = db.rawQuery("SELECT * FROM DeleteIssueJob", null);
            while (cursor.moveToNext()) {
                DeleteIssueJob job = new DeleteIssueJob();
                job.populateFromCursor(db, cursor);
                jobs.add(job);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to query delete jobs", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return jobs;
    }

    /**
     * Returns the stored job of the issue, or a new saved job in state 0.
     */
    public static DeleteIssueJob getOrCreateDeleteJob(String issueIdentifier, String issuePath) throws DatabaseException {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        DeleteIssueJob job = new DeleteIssueJob();
        // Looks up by identifier only, and a stored job is returned as it is, so an issuePath
        // passed in that differs from the stored one is not written.
        Cursor cursor = db.rawQuery("SELECT * FROM DeleteIssueJob WHERE issueIdentifier=? LIMIT 1", new String[]{issueIdentifier});
        try {
            if (cursor.moveToFirst()) {
                job.populateFromCursor(db, cursor);
                return job;
            }
        } finally {
            // The finally also closes the cursor on the early return above.
            cursor.close();
        }
        job.issueIdentifier = issueIdentifier;
        job.issuePath = issuePath;
        job.setIssueDeleteState(0);
        job.save(db);
        return job;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        // No _id means the row was never stored, so it is inserted; otherwise the row with that
        // _id is updated.
        SQLiteStatement statement = _id == null ? getInsertStatement(db) : getUpdateStatement(db);
        statement.clearBindings();
        // Bind indexes follow the column order issueIdentifier, issuePath, issueDeleteState of
        // both statements; the update's WHERE takes _id as parameter 4.
        DbHelper.bindString(statement, 1, issueIdentifier);
        DbHelper.bindString(statement, 2, issuePath);
        DbHelper.bindInteger(statement, 3, issueDeleteState);
        if (_id != null) {
            DbHelper.bindLong(statement, 4, _id);
            statement.execute();
        } else {
            // The new row id becomes _id, so a second save of the same object updates instead of
            // inserting again.
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        issueIdentifier = DbHelper.stringFromCursor(cursor, "issueIdentifier");
        issuePath = DbHelper.stringFromCursor(cursor, "issuePath");
        issueDeleteState = DbHelper.integerFromCursor(cursor, "issueDeleteState");
    }

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO DeleteIssueJob (issueIdentifier, issuePath, issueDeleteState) VALUES (?,?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE DeleteIssueJob SET issueIdentifier=?, issuePath=?, issueDeleteState=? WHERE _id=?");
        }
        return updateStatement;
    }
}
