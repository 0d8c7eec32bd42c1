package com.selvevio.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * Binds field values to statements and reads them back from cursors. A null value is bound as
 * SQL NULL and SQL NULL (or a column the cursor lacks) is read back as null. Dates are stored as
 * epoch milliseconds, booleans as 1/0 and records as their _id.
 */
public class DbHelper {

    public static void bindString(SQLiteStatement stmt, int index, String value) {
        // Each bind maps null to bindNull, since SQLiteStatement's bind methods do not take null.
        if (value == null) stmt.bindNull(index); else stmt.bindString(index, value);
    }

    public static void bindLong(SQLiteStatement stmt, int index, Long value) {
        if (value == null) stmt.bindNull(index); else stmt.bindLong(index, value);
    }

    public static void bindInteger(SQLiteStatement stmt, int index, Integer value) {
        if (value == null) stmt.bindNull(index); else stmt.bindLong(index, value);
    }

    public static void bindShort(SQLiteStatement stmt, int index, Short value) {
        if (value == null) stmt.bindNull(index); else stmt.bindLong(index, value);
    }

    public static void bindDouble(SQLiteStatement stmt, int index, Double value) {
        if (value == null) stmt.bindNull(index); else stmt.bindDouble(index, value);
    }

    public static void bindFloat(SQLiteStatement stmt, int index, Float value) {
        // A Float is widened to double, so 0.1f is stored and read back as 0.10000000149011612.
        if (value == null) stmt.bindNull(index); else stmt.bindDouble(index, value);
    }

    public static void bindDate(SQLiteStatement stmt, int index, Date value) {
        // getTime gives epoch milliseconds, and dateFromCursor rebuilds an equal Date from them.
        if (value == null) stmt.bindNull(index); else stmt.bindLong(index, value.getTime());
    }

    public static void bindBoolean(SQLiteStatement stmt, int index, Boolean value) {
        // true binds 1. booleanFromCursor reads only 1 as true, so any other stored number reads
        // as false.
        if (value == null) stmt.bindNull(index); else stmt.bindLong(index, value ? 1 : 0);
    }

    public static void bindActiveRecord(SQLiteStatement stmt, int index, ActiveRecord value) {
        // Only the referenced record's _id is stored. A null record binds NULL.
        bindLong(stmt, index, value == null ? null : value.getId());
    }

    /** @return the column index, or -1 when the column is absent or NULL in the current row */
    private static int valueIndex(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Checking isNull first keeps getLong and getInt from returning 0 for NULL.
        return (index < 0 || cursor.isNull(index)) ? -1 : index;
    }

    public static String stringFromCursor(Cursor cursor, String column) {
        int index = valueIndex(cursor, column);
        return index < 0 ? null : cursor.getString(index);
    }

    public static Long longFromCursor(Cursor cursor, String column) {
        int index = valueIndex(cursor, column);
        return index < 0 ? null : cursor.getLong(index);
    }

    public static Integer integerFromCursor(Cursor cursor, String column) {
        int index = valueIndex(cursor, column);
        return index < 0 ? null : cursor.getInt(index);
    }

    public static Date dateFromCursor(Cursor cursor, String column) {
        int index = valueIndex(cursor, column);
        return index < 0 ? null : new Date(cursor.getLong(index));
    }

    public static Boolean booleanFromCursor(Cursor cursor, String column) {
        int index = valueIndex(cursor, column);
        return index < 0 ? null : cursor.getInt(index) == 1;
    }
}
