/*
 * Stores store product details in the ProductDetail table. When the object has no _id yet, save
 * first looks up a row with the same identifier and reuses it, then binds the five text columns to
 * a cached insert or update statement. populateFromCursor reads the same columns back. The
 * compiled statements are static and are created on first use from whichever database is passed,
 * so every instance shares them.
 */
package com.bririlin.appstudio.billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.db.DbHelper;

/**
 * A store product (issue or subscription) as the store describes it; type is "inapp" or "subs".
 */
public class ProductDetail extends ActiveRecord {

    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    @DbColumn
    public String identifier;

    @DbColumn
    public String description;

    @DbColumn
    public String price;

    @DbColumn
    public String title;

    @DbColumn
    public String type;

    /**
     * One row per identifier: an unsaved product with a stored identifier updates that row.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        if (_id == null && identifier != null) {
            Cursor cursor = db.rawQuery("SELECT _id FROM ProductDetail WHERE identifier=? LIMIT 1", new String[]{identifier});
            if (cursor.moveToFirst()) {
                _id = cursor.getLong(0);
            }
            cursor.close();
        }
        // A product with no _id and no matching row, or with a null identifier, is inserted.
        // Otherwise the row with its _id is overwritten.
        SQLiteStatement statement = _id == null ? getInsertStatement(db) : getUpdateStatement(db);
        // Clears values left by the previous use of the shared statement before the new ones are
        // bound.
        statement.clearBindings();
        DbHelper.bindString(statement, 1, identifier);
        DbHelper.bindString(statement, 2, description);
        DbHelper.bindString(statement, 3, price);
        DbHelper.bindString(statement, 4, title);
        DbHelper.bindString(statement, 5, type);
        if (_id != null) {
            // The update's WHERE _id=? is the sixth placeholder. The insert has only five, so this
            // is bound only for updates.
            DbHelper.bindLong(statement, 6, _id);
            statement.execute();
        } else {
            // The new rowid becomes _id, so a second save of this object updates the row instead
            // of inserting again.
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        identifier = DbHelper.stringFromCursor(cursor, "identifier");
        description = DbHelper.stringFromCursor(cursor, "description");
        price = DbHelper.stringFromCursor(cursor, "price");
        title = DbHelper.stringFromCursor(cursor, "title");
        type = DbHelper.stringFromCursor(cursor, "type");
    }

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO ProductDetail (identifier, description, price, title, type) VALUES (?,?,?,?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE ProductDetail SET identifier=?, description=?, price=?, title=?, type=? WHERE _id=?");
        }
        return updateStatement;
    }
}
