package com.selvevio.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Writes one column of the cursor's current row into a field of a record.
 */
public abstract class FieldValueWriter {

    /**
     * Writes the non-NULL value at the given column index into the field.
     */
    public abstract void write(ActiveRecord record, Field field, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception;

    /**
     * Finds the column by name and writes its value into the field; SQL NULL sets the field to
     * null.
     * @throws DatabaseException if the column is missing or the value cannot be written
     */
    public void write(ActiveRecord record, Field field, String columnName, Cursor cursor, SQLiteDatabase db) throws DatabaseException {
        try {
            // A missing column throws IllegalArgumentException, which is reported as a
            // DatabaseException below.
            int index = cursor.getColumnIndexOrThrow(columnName);
            // NULL is handled here, so subclasses only see non-NULL values. Setting null on a
            // primitive field throws, and that is reported as a DatabaseException.
            if (cursor.isNull(index)) {
                field.set(record, null);
            } else {
                write(record, field, columnName, index, cursor, db);
            }
        }
        catch (DatabaseException e) {
            // Rethrown as is, so the catch below does not wrap a subclass's DatabaseException
            // again.
            throw e;
        }
        catch (Exception e) {
            throw new DatabaseException("Failed to read column " + columnName + " into " + field.getName(), e);
        }
    }
}
