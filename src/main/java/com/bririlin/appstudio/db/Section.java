/*
 * Maps a Section row, holding title, colour and the owning issue, to and from this object. save
 * inserts or updates through statements compiled once and cached statically, and
 * populateFromCursor loads the issue only as a lazy reference.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

/**
 * A section of an issue (e.g. "News"), with the colour its pages are marked with.
 */
public class Section extends ActiveRecord {

    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    @DbColumn
    public String title;

    @DbColumn
    public String colour;

    @DbColumn(cascadeDelete = true)
    public Issue issue;

    public String getTitle() {
        return title;
    }

    public String getColour() {
        return colour;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        // A null _id leads to an insert whose row id is kept, so later saves update; the update
        // binds _id as parameter 4 after title, colour and issue.
        SQLiteStatement statement = _id == null ? getInsertStatement(db) : getUpdateStatement(db);
        statement.clearBindings();
        DbHelper.bindString(statement, 1, title);
        DbHelper.bindString(statement, 2, colour);
        DbHelper.bindActiveRecord(statement, 3, issue);
        if (_id != null) {
            DbHelper.bindLong(statement, 4, _id);
            statement.execute();
        } else {
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        title = DbHelper.stringFromCursor(cursor, "title");
        colour = DbHelper.stringFromCursor(cursor, "colour");
        Long issueId = DbHelper.longFromCursor(cursor, "issue");
        // A NULL issue column leaves the field null; otherwise the issue is a stub holding only
        // its _id and marked lazy, so callers needing its other fields must load it first.
        if (issueId != null) {
            issue = new Issue();
            issue._id = issueId;
            issue.setLazy(true);
        }
    }

    /**
     * Created on the first call and kept for every later one, whatever database is passed then.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO Section (title, colour, issue) VALUES (?,?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE Section SET title=?, colour=?, issue=? WHERE _id=?");
        }
        return updateStatement;
    }
}
