/*
 * Deletes every row that refers to a record being deleted, so the delete cascades.
 * ActiveRecord.delete calls applyConstraint inside its own transaction before deleting the
 * record's row. The referring rows therefore go first, and each one's own delete constraints run
 * in turn.
 */
package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class CascadeDeleteForeignKeyConstraint extends AbstractForeignKeyConstraint {

    public CascadeDeleteForeignKeyConstraint(Class<? extends ActiveRecord> referencingRecordClass, Field referencingField) {
        super(referencingRecordClass, referencingField);
    }

    @Override
    public void applyConstraint(ActiveRecord record, SQLiteDatabase db) throws DatabaseException {
        List<ActiveRecord> referencingRecords = null;
        ActiveRecord queryRecord = DatabaseUtils.newInstance(referencingRecordClass);
        try {
            // The id is joined into the WHERE text. For a record with id 7, this matches rows
            // whose referring column equals 7.
            referencingRecords = queryRecord.selectWhere(db, referencingColumn + " = " + record.getId());
            for (ActiveRecord referenceRecord : referencingRecords) {
                referenceRecord.delete(db);
            }
        } catch (NoSuchFieldException e) {
            Log.e(this.getClass().getName(), e.getMessage());
            throw new DatabaseException(e);
        }
    }
}
