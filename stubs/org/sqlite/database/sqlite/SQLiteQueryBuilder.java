// Stand-in for org.sqlite.database.sqlite.SQLiteQueryBuilder of the SQLite Android bindings (not
// served by any repository): only the members AppStudioSearchHelper2 calls, handed on to
// android.database.sqlite.SQLiteQueryBuilder.
package org.sqlite.database.sqlite;

import android.database.Cursor;

import java.util.Map;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder mBuilder =
            new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        mBuilder.setTables(inTables);
    }

    public void setProjectionMap(Map<String, String> columnMap) {
        mBuilder.setProjectionMap(columnMap);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder, String limit) {
        return mBuilder.query(db.mDb, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
