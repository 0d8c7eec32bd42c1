/*
 * Blocks deleting a record while rows of the referencing table still point at its _id. It counts
 * those rows and throws a DatabaseException of type FOREIGN_KEY_CONSTRAINT_VIOLATION.
 */
package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Refuses the delete while any row still references the record (ON DELETE RESTRICT).
 */
public class DeleteForeignKeyConstraint extends AbstractForeignKeyConstraint {

    public DeleteForeignKeyConstraint(Class<? extends ActiveRecord> referencingRecordClass, Field referencingField) {
        super(referencingRecordClass, referencingField);
    }

    @Override
    public void applyConstraint(ActiveRecord record, SQLiteDatabase db) throws DatabaseException {
        String table = DatabaseUtils.getTableName(referencingRecordClass);
        // Counts rows whose referencing column equals the record's id, passed as a bound argument.
        // For example, three matches give a message starting "3 row(s) of".
        long count = android.database.DatabaseUtils.queryNumEntries(db, table,
                referencingColumn + " = ?", new String[] {String.valueOf(record.getId())});
        if (count > 0) {
            throw new DatabaseException(count + " row(s) of " + table + " still reference " + record.getTableName()
                    + " " + record.getId() + " through " + referencingColumn,
                    DatabaseException.DatabaseExceptionType.FOREIGN_KEY_CONSTRAINT_VIOLATION);
        }
    }
}
