/*
 * Persists a named tag as a row in the Tag table, holding only a title. save inserts or updates
 * through two statements compiled once and kept in static fields, and populateFromCursor reads the
 * same columns back.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

public class Tag extends ActiveRecord {

    @DbColumn
    public String title;
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * Two tags are equal when their titles are equal, whatever their _id. The argument must be a
     * Tag, and this tag's title must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        return title.equals(((Tag) obj).getTitle());
    }
    
    /**
     * Inserts when _id is null and keeps the generated row id; otherwise it updates the title for
     * that _id, which is bound at position 2. Clearing bindings first drops values left over from
     * the previous use of the shared statement.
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

        DbHelper.bindString(statement, 1, this.title);

        if (this._id != null) {
            DbHelper.bindLong(statement, 2, this._id);
            statement.execute();
        } else {
            this._id = statement.executeInsert();
        }

        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        this._id = DbHelper.longFromCursor(cursor, "_id");
        this.title = DbHelper.stringFromCursor(cursor, "title");
    }
    
    /**
     * Compiled against the first database passed in, then reused for every later call.
     */
    public static SQLiteStatement mInsertStatement, mUpdateStatement;
    
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (mInsertStatement == null) {
            String sql = "INSERT INTO Tag (title) VALUES (?)";
            mInsertStatement = db.compileStatement(sql);
        }

        return mInsertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (mUpdateStatement == null) {
            String sql = "UPDATE Tag "
                    + "SET title=? WHERE _id=?";
            mUpdateStatement = db.compileStatement(sql);
        }

        return mUpdateStatement;
    }

}
