/*
 * Maps rows of the UserTag table, an id plus a name, onto objects and back. Saving picks a cached
 * insert or update statement depending on whether the instance already has an _id, and every
 * lookup fills instances through populateFromCursor. Static helpers find tags by name or id or
 * list all of them, while instance methods join through UserItemTags to fetch the bookmarks and
 * notes carrying this tag. Deletion removes the tag row and then its link rows. onUpgrade moves
 * older databases to the current table layout.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag table [_id, name]
 */
public class UserTag extends ActiveRecord {

    private static final String TAG = UserTag.class.getName();
    /**
     * Both statements are compiled once, against the first database passed in, and shared by every
     * instance; later calls reuse them even if given another database object.
     */
    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    /**
     * The only stored field besides _id; both statements bind it as parameter 1.
     */
    @DbColumn()
    public String name;

    // UI selection state, not stored in the database
    public boolean isSelected = false;

    /**
     * Returns the row id: a null _id means insert and takes the new row id, otherwise the existing
     * row is updated in place and _id is returned unchanged.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement st = null;
        if (_id == null)
            st = getInsertStatement(db);
        else
            st = getUpdateStatement(db);
        // The statement is shared, so values bound by an earlier save must be cleared first.
        st.clearBindings();
        DbHelper.bindString(st, 1, name);
        if (_id != null) {
            // In the update statement the WHERE _id placeholder is the second parameter.
            DbHelper.bindLong(st, 2, _id);
            st.execute();
        } else {
            // Storing the new row id makes a second save on the same instance update this row
            // instead of inserting a duplicate.
            _id = st.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor c)
            throws DatabaseException {
        _id = DbHelper.longFromCursor(c, "_id");
        name = DbHelper.stringFromCursor(c, "name");

        // Runs last, after _id and name are filled from the current cursor row.
        handleOneToManyRelationships(db);
    }

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db
                    .compileStatement("INSERT INTO UserTag (name) "
                            + "VALUES (?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE UserTag SET name=? "
                    + "WHERE _id=?");
        }
        return updateStatement;
    }

    /**
     * Returns the first row whose name equals tagName; if none exists, inserts a new tag and
     * returns it with its fresh _id. Any Throwable is logged and null is returned. For example,
     * with "Work" stored, getOrCreateTag(db, "Work") returns that row and writes nothing.
     */
    public static UserTag getOrCreateTag(SQLiteDatabase db, String tagName) {
        UserTag result = null;
        Cursor cursor = null;
        try {
            UserTag userTag = new UserTag();
            String query = "SELECT * FROM UserTag WHERE name=? LIMIT 1 ";
            cursor = db.rawQuery(query, new String[]{tagName});
            if (cursor.moveToNext()) {
                userTag.populateFromCursor(db, cursor);
                result = userTag;
            } else {
                // A new instance is used, so the insert starts from a null _id and save takes the
                // insert path.
                userTag = new UserTag();
                userTag.name = tagName;
                userTag.save(db);
                result = userTag;
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to get or create a UserTag", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True when at least one row has exactly this name; false when there is none or the query
     * throws.
     */
    public static boolean isTagExists(SQLiteDatabase db, String tagName) {
        boolean isExists = false;
        Cursor cursor = null;
        String query = "SELECT * FROM UserTag WHERE name=? LIMIT 1";
        try {
            cursor = db.rawQuery(query, new String[]{tagName});
            // Returning from inside try still runs the finally block, so the cursor is closed.
            return cursor.moveToNext();
        } catch (Throwable e) {
            Log.w(TAG, "Failed to check if tag exists or not", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isExists;
    }

    /**
     * Reads every tag from the app's readable database, sorted by name ignoring case, e.g. apple,
     * Banana, cherry. Only DatabaseException is caught, so a failure partway through returns the
     * tags read so far.
     */
    public static List<UserTag> getAllUserDefinedTags() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<UserTag> results = new ArrayList<UserTag>();
        Cursor cursor = null;

        String query = "SELECT * FROM UserTag ORDER BY name COLLATE NOCASE";
        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                UserTag tag = new UserTag();
                tag.populateFromCursor(db, cursor);
                results.add(tag);
            }
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to all tags", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Finds bookmarks through UserItemTags rows whose userTag equals this tag's _id; no ORDER BY
     * is given, so their order is not fixed. On a DatabaseException the bookmarks read so far are
     * returned.
     */
    public List<UserBookmark> getCurrentBookmarks(SQLiteDatabase db) {
        List<UserBookmark> bookmarks = new ArrayList<UserBookmark>();
        Cursor cursor = null;
        String query = "SELECT ub.* FROM UserBookmark as ub INNER JOIN "
                + "UserItemTags AS uit ON uit.userBookmark=ub._id "
                + "WHERE uit.userTag=?";
        try {
            cursor = db.rawQuery(query, new String[]{_id + ""});
            while (cursor.moveToNext()) {
                UserBookmark bookmark = new UserBookmark();
                bookmark.populateFromCursor(db, cursor);
                bookmarks.add(bookmark);
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get bookmark under same tag" + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarks;
    }

    /**
     * Same join as getCurrentBookmarks but on the userNote link column, with results ordered by
     * issue and then pageIdentifier.
     */
    public List<UserNote> getCurrentNotes(SQLiteDatabase db) {
        List<UserNote> userNotes = new ArrayList<UserNote>();
        Cursor cursor = null;
        String query = "SELECT un.* FROM UserNote AS un INNER JOIN "
                + "UserItemTags AS uit ON uit.userNote=un._id "
                + "WHERE uit.userTag=? ORDER BY un.issue, un.pageIdentifier";

        try {
            cursor = db.rawQuery(query, new String[]{_id + ""});
            while (cursor.moveToNext()) {
                UserNote userNote = new UserNote();
                userNote.populateFromCursor(db, cursor);
                userNotes.add(userNote);
            }
        } catch (DatabaseException e) {
            Log.e(TAG, "fail to get notes under same tag" + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userNotes;
    }

    /**
     * Returns null when no row has this id or when anything throws; a null id fails at
     * id.toString() inside the try and also ends with null.
     */
    public static UserTag getTagById(Long id) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor cursor = null;
        UserTag tag;
        String query = "SELECT ut.* FROM UserTag AS ut WHERE ut._id=? LIMIT 1";
        try {
            cursor = db.rawQuery(query, new String[]{id.toString()});
            if (!cursor.moveToNext())
                return null;
            tag = new UserTag();
            tag.populateFromCursor(db, cursor);
        } catch (Throwable e) {
            Log.w(TAG, "Failed to get tag.", e);
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return tag;
    }

    /**
     * The tag row is deleted first, then this instance is passed to UserItemTags to remove its
     * links.
     */
    public void deleteUserTag(SQLiteDatabase db) {
        db.delete("UserTag", "_id=?", new String[]{_id + ""});
        UserItemTags.deleteItemTag(db, this);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the name alone, so two tags with different _id values but the same name
        // are equal, and a tag with a null name equals nothing.
        return name != null && name.equals(((UserTag) o).name);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base upgrade runs first, then each step whose version threshold the old database
        // falls below. oldVersion 17 runs both steps, 20 runs only the rebuild, and 26 or higher
        // runs neither.
        super.onUpgrade(db, oldVersion, newVersion);
        if (oldVersion < 18) {
            String sql = " ALTER TABLE UserTag ADD COLUMN property String";
            db.execSQL(sql);
        }
        // change the SCHEMA to drop the column property
        if (oldVersion < 26) {
            // The table is rebuilt by copying _id and name out, recreating it and copying them
            // back, which keeps each _id so link rows that point to tags still match.
            db.beginTransaction();

            // create temp tables, copy data, drop old tables
            db.execSQL(" CREATE TEMPORARY TABLE UserTag_backup(_id LONG PRIMARY KEY, name)");
            db.execSQL(" INSERT INTO UserTag_backup SELECT _id, name FROM UserTag");
            db.execSQL(" DROP TABLE UserTag");

            // re-create the missing tables, re-copy the data, drop the
            // temporary tables
            db.execSQL(" CREATE TABLE UserTag(_id INTEGER PRIMARY KEY, name)");
            db.execSQL(" INSERT INTO UserTag SELECT _id, name FROM UserTag_backup");
            db.execSQL(" DROP TABLE UserTag_backup");

            // Without marking success, endTransaction rolls back the whole rebuild.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
}
