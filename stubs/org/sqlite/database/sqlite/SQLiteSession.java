// Stand-in for org.sqlite.database.sqlite.SQLiteSession of the SQLite Android bindings (not served
// by any repository): only the members AppStudioSearchHelper2 calls. A prepared-statement "pointer"
// is a handle to an android.database.sqlite.SQLiteStatement kept by this session.
package org.sqlite.database.sqlite;

import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles count up from 1 and map to compiled platform statements held in this session. The
 * connection flags are ignored, and no handle is ever removed from the map.
 */
public final class SQLiteSession {
    private final android.database.sqlite.SQLiteDatabase mDb;
    private final Map<Long, SQLiteStatement> mStatements = new HashMap<Long, SQLiteStatement>();
    private long mNextHandle = 1;

    SQLiteSession(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    public synchronized long acquirePreparedStatementPointer(String sql, int connectionFlags) {
        long handle = mNextHandle++;
        mStatements.put(handle, mDb.compileStatement(sql));
        return handle;
    }

    public void bindString(long statementPtr, String value, int index) {
        statement(statementPtr).bindString(index, value);
    }

    public void bindLong(long statementPtr, long value, int index) {
        statement(statementPtr).bindLong(index, value);
    }

    public void executePreparedStatementPointer(long statementPtr) {
        statement(statementPtr).execute();
    }

    public long executePreparedStatementPointerForLastInsertedRowId(long statementPtr) {
        return statement(statementPtr).executeInsert();
    }

    public void resetPreparedStatementPointer(long statementPtr) {
        statement(statementPtr).clearBindings();
    }

    /** android.database.sqlite takes no native function pointers. */
    public void registerCustomFunction(String name, long functionPtr, int connectionFlags) {
        throw new UnsupportedOperationException("Native SQL function " + name + " cannot be registered");
    }

    private synchronized SQLiteStatement statement(long statementPtr) {
        SQLiteStatement statement = mStatements.get(statementPtr);
        if (statement == null) {
            throw new IllegalArgumentException("No prepared statement " + statementPtr);
        }
        return statement;
    }
}
