/*
 * Keeps the rows that refer to a record being deleted, but clears their reference to it.
 * ActiveRecord.delete calls applyConstraint inside its own transaction, before its DELETE
 * statement runs.
 */
package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class CascadeSetNullForeignKeyConstraint extends AbstractForeignKeyConstraint {

    public CascadeSetNullForeignKeyConstraint(Class<? extends ActiveRecord> referringRecordClass, Field referringField) {
        super(referringRecordClass, referringField);
    }

    @Override
    public void applyConstraint(ActiveRecord record, SQLiteDatabase db) throws DatabaseException {
        List<ActiveRecord> referencingRecords = null;
        ActiveRecord queryRecord = DatabaseUtils.newInstance(referencingRecordClass);
        try {
            referencingRecords = queryRecord.selectWhere(db, referencingColumn + " = " + record.getId());
            for (ActiveRecord referenceRecord : referencingRecords) {
                // Only the field on the loaded object is set to null at this point. Each loaded
                // record has an _id, so save writes the null back through the UPDATE statement
                // rather than inserting a new row.
                referenceRecord.setColumnToNull(referencingColumn);
                referenceRecord.save(db);
            }
        } catch (NoSuchFieldException e) {
            Log.e(this.getClass().getName(), e.getMessage());
            throw new DatabaseException(e);
        }
    }
}
