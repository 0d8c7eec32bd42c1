package com.selvevio.android.db;

import java.lang.reflect.Field;

/**
 * A constraint on the rows of one table that reference the record being deleted through one
 * foreign key column.
 */
public abstract class AbstractForeignKeyConstraint implements Constraint {

    protected Class<? extends ActiveRecord> referencingRecordClass;
    protected String referencingColumn;

    public AbstractForeignKeyConstraint(Class<? extends ActiveRecord> referencingRecordClass, Field referencingField) {
        this.referencingRecordClass = referencingRecordClass;
        // Named after the field, as CreateTableSqlBuilder names columns, so subclass queries find
        // the created column.
        this.referencingColumn = DatabaseUtils.getColumnNameFromField(referencingField);
    }
}
