// Stand-in for org.sqlite.database.sqlite.SQLiteDatabase of the SQLite Android bindings (not served
// by any repository): only the members AppStudioSearchHelper2 calls, handed on to
// android.database.sqlite.SQLiteDatabase.
package org.sqlite.database.sqlite;

import android.database.Cursor;

public final class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase mDb;
    private final SQLiteSession mSession;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
        mSession = new SQLiteSession(db);
    }

    /** One session per database; its statement handles stay valid on every thread. */
    public SQLiteSession getThreadSession() {
        return mSession;
    }

    /** Connection flags of the bindings: 1 read-only, 2 primary connection. */
    public int getThreadDefaultConnectionFlags(boolean readOnly) {
        return readOnly ? 1 : 2;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        mDb.execSQL(sql, bindArgs);
    }
}
