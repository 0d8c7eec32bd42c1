/*
 * Maps a MarketingTags row, holding only the tag text, to and from this object; save inserts or
 * updates it through two statements compiled once and cached in static fields.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

/**
 * A marketing tag listed in the application config.
 */
public class MarketingTags extends ActiveRecord {

    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    @DbColumn
    public String tag;

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        // A null _id means the tag was never saved, so it is inserted and the returned row id
        // kept; otherwise the row is updated by _id, bound as parameter 2.
        SQLiteStatement statement = _id == null ? getInsertStatement(db) : getUpdateStatement(db);
        statement.clearBindings();
        DbHelper.bindString(statement, 1, tag);
        if (_id != null) {
            DbHelper.bindLong(statement, 2, _id);
            statement.execute();
        } else {
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        tag = DbHelper.stringFromCursor(cursor, "tag");
    }

    /**
     * Reused by all instances once compiled; the clearBindings call in save drops the previous
     * object's value before binding.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO MarketingTags (tag) VALUES (?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE MarketingTags SET tag=? WHERE _id=?");
        }
        return updateStatement;
    }
}
