package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A rule applied to a record before it is deleted.
 */
public interface Constraint {

    /**
     * Throws a DatabaseException to refuse the delete of the record.
     */
    void applyConstraint(ActiveRecord record, SQLiteDatabase db) throws DatabaseException;
}
