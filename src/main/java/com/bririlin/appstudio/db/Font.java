/*
 * Reads and writes rows of the Font table, each pairing an issue identifier with one size. The two
 * size queries share querySizes, which returns the sizes in ascending order, and
 * appropriateSizeForIssue picks one from such a list against the user's preferred size. save and
 * populateFromCursor map the fields to and from a row, save going through statements cached in
 * static fields.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.view.FontSettingView;

import java.util.ArrayList;
import java.util.List;

/**
 * A font size an issue's pages were laid out in; an issue with several sizes has a page set per size.
 */
public class Font extends ActiveRecord {

    private static final String TAG = "Font";

    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    @DbColumn
    public String issueIdentifier;

    @DbColumn
    public Integer size;

    /**
     * The sizes of the issue, smallest first.
     */
    public static List<Integer> fontSizeForIssue(SQLiteDatabase db, String issueIdentifier) {
        return querySizes(db, "SELECT DISTINCT size FROM Font WHERE issueIdentifier=? ORDER BY size ASC", new String[]{issueIdentifier});
    }

    /**
     * The sizes of all issues, smallest first.
     */
    public static List<Integer> getSizeList(SQLiteDatabase db) {
        return querySizes(db, "SELECT DISTINCT size FROM Font ORDER BY size ASC", null);
    }

    /**
     * The user's preferred size if the issue has it, else the biggest size below it, else the
     * smallest size. The list must not be empty.
     */
    public static int appropriateSizeForIssue(List<Integer> sizes, String issueIdentifier) {
        int preferred = FontSettingView.getPreferredFontSize();
        // Starting from the first entry is what gives the smallest size when every size is above
        // the preference; an empty list makes get(0) throw IndexOutOfBoundsException.
        int result = sizes.get(0);
        for (Integer size : sizes) {
            // Relies on the list being ascending, so the last size not above the preference wins.
            // With sizes 12, 14, 18 and preference 16, result goes 12, then 14, and 18 is skipped,
            // giving 14; with preference 10 no size qualifies and 12 is kept.
            if (size <= preferred) {
                result = size;
            }
        }
        return result;
    }

    private static List<Integer> querySizes(SQLiteDatabase db, String sql, String[] args) {
        List<Integer> sizes = new ArrayList<Integer>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                // Rows with a NULL size are skipped, so the list can be shorter than the number of
                // rows the query returns.
                if (!cursor.isNull(0)) {
                    sizes.add(cursor.getInt(0));
                }
            }
        } catch (Throwable t) {
            // A failed query is only logged; the caller gets the sizes read so far, possibly an
            // empty list, which appropriateSizeForIssue cannot take.
            Log.w(TAG, "Failed to query font sizes", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return sizes;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        // Inserts when _id is null and keeps the new row id; otherwise updates the row with that
        // _id, bound as parameter 3 after issueIdentifier and size.
        SQLiteStatement statement = _id == null ? getInsertStatement(db) : getUpdateStatement(db);
        statement.clearBindings();
        DbHelper.bindString(statement, 1, issueIdentifier);
        DbHelper.bindInteger(statement, 2, size);
        if (_id != null) {
            DbHelper.bindLong(statement, 3, _id);
            statement.execute();
        } else {
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        issueIdentifier = DbHelper.stringFromCursor(cursor, "issueIdentifier");
        size = DbHelper.integerFromCursor(cursor, "size");
    }

    /**
     * Compiled once against the first database passed and kept in the static field for every later
     * call.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO Font (issueIdentifier, size) VALUES (?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE Font SET issueIdentifier=?, size=? WHERE _id=?");
        }
        return updateStatement;
    }
}
