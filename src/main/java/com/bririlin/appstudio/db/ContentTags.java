/*
 * Links one Content record to one Tag record as a row of the ContentTags table, with both
 * references annotated cascadeDelete. save binds the two foreign keys into INSERT or UPDATE
 * statements that are compiled on first use and kept in static fields. populateFromCursor turns
 * the stored ids back into lazy stubs.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;

public class ContentTags extends ActiveRecord {

    @DbColumn(cascadeDelete = true)
    public Content content;

    @DbColumn(cascadeDelete = true)
    public Tag tag;

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement statement;
        if (_id == null) {
            statement = getInsertStatement(db);
        } else {
            statement = getUpdateStatement(db);
        }

        // Bindings are cleared because the statements are static and shared across instances;
        // content, then tag, must match the column order in both SQL strings.
        statement.clearBindings();
        DbHelper.bindActiveRecord(statement, 1, content);
        DbHelper.bindActiveRecord(statement, 2, tag);

        // The update statement uses index 3 which is the row to update, so it needs to have the bindLong called last.
        if (_id != null) {
            DbHelper.bindLong(statement, 3, _id);
            statement.execute();
        } else {
            // The new row id is kept, so the next save on this object updates the row instead of
            // inserting another.
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");

        // Only the ids are read; the Content and Tag objects stay lazy until refreshIfLazy loads
        // them, and a null id leaves the field as it was.
        Long contentId = DbHelper.longFromCursor(cursor, "content");
        if (contentId != null) {
            content = new Content();
            content._id = contentId;
            content.setLazy(true);
        }

        Long tagId = DbHelper.longFromCursor(cursor, "tag");
        if (tagId != null) {
            tag = new Tag();
            tag._id = tagId;
            tag.setLazy(true);
        }
    }

    /**
     * Compiled on first use against the database passed at that point, then reused by every
     * ContentTags instance.
     */
    public static SQLiteStatement mInsertStatement;
    public static SQLiteStatement mUpdateStatement;

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (mInsertStatement == null) {
            String sql = "INSERT INTO ContentTags (content, tag) " +
                    "VALUES (?,?)";
            mInsertStatement = db.compileStatement(sql);
        }
        return mInsertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (mUpdateStatement == null) {
            String sql = "UPDATE ContentTags SET content=?, tag=? " +
                    "WHERE _id=?";
            mUpdateStatement = db.compileStatement(sql);
        }
        return mUpdateStatement;
    }

}
