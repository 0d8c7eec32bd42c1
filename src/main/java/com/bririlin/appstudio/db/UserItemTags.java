/*
 * Stores and queries the link rows that attach a UserTag to a UserBookmark or a UserNote in the
 * UserItemTags table. Saving goes through insert and update statements that are compiled once and
 * kept in static fields, so every instance shares them. Loading turns each foreign key into a lazy
 * stub that holds only its _id. The static helpers list one item's tags ordered by name, add a
 * link only when that exact pair is not linked yet, and delete links by item and tag or by tag
 * alone. Each helper catches any Throwable and logs it, so callers get a list, a count or no
 * effect instead of an exception.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserItemTags extends ActiveRecord
{
    private final static String TAG = UserItemTags.class.getSimpleName();

    @DbColumn(cascadeDelete = true)
    public UserBookmark userBookmark;

    @DbColumn(cascadeDelete = true)
    public UserNote userNote;

    @DbColumn(cascadeDelete = true)
    public UserTag userTag;

    /* The insert and update statements for this object. */
    public static SQLiteStatement insertStatement;
    /**
     * Both statements are compiled by the getters below against the database passed on first use,
     * then reused for every later save.
     */
    public static SQLiteStatement updateStatement;

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement stmt;
        // A null _id means the row is not stored yet, so it is inserted and the new row id is
        // kept; otherwise the row with that _id is updated.
        if (_id == null) {
            stmt = getInsertStatement(db);
        } else {
            stmt = getUpdateStatement(db);
        }

        // The statement is shared, so values bound by the previous save are cleared before this
        // row's values are bound.
        stmt.clearBindings();
        // Indexes 1 to 3 follow the column order of both SQL strings; index 4 exists only in the
        // update's WHERE clause.
        DbHelper.bindActiveRecord(stmt, 1, userBookmark);
        DbHelper.bindActiveRecord(stmt, 2, userNote);
        DbHelper.bindActiveRecord(stmt, 3, userTag);

        if (_id != null) {
            DbHelper.bindLong(stmt, 4, _id);
            stmt.execute();
        } else {
            _id = stmt.executeInsert();
        }

        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
    {
        // Each reference becomes a stub that carries only its _id and is marked lazy, to be loaded
        // later by refreshIfLazy. A NULL column leaves the field as it was, which is null on a
        // fresh object.
        _id = DbHelper.longFromCursor(cursor, "_id");


        Long userbookmarkId = DbHelper.longFromCursor(cursor, "userBookmark");
        if (userbookmarkId != null) {
            userBookmark = new UserBookmark();
            userBookmark._id = userbookmarkId;
            userBookmark.setLazy(true);
        }

        Long usernoteId = DbHelper.longFromCursor(cursor, "userNote");
        if (usernoteId != null) {
            userNote = new UserNote();
            userNote._id = usernoteId;
            userNote.setLazy(true);
        }

        Long usertagId = DbHelper.longFromCursor(cursor, "userTag");
        if (usertagId != null) {
            userTag = new UserTag();
            userTag._id = usertagId;
            userTag.setLazy(true);
        }
        handleOneToManyRelationships(db);
    }

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO UserItemTags (userBookmark, userNote, userTag) VALUES "
                    + "(?,?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE UserItemTags SET userBookmark=?, userNote=?, userTag=? WHERE "
                    + "_id=?");
        }
        return updateStatement;
    }

    /**
     * Get the list of UserTag for the given bookmark.
     * @param db
     * @param userBookmark
     * @return the list of UserTag for the given bookmark.
     */
    public static List<UserTag> getUserTagsForBookmark(SQLiteDatabase db, UserBookmark userBookmark)
    {
    	ArrayList<UserTag> result = new ArrayList<UserTag>();
    	Cursor cursor = null;

    	try {
    		// Joins link rows to tags for this bookmark and sorts the tags by name, ignoring case.
    		// On failure the list holds whatever was read before the error, possibly nothing.
    		String query = "SELECT ut.* FROM UserTag AS ut "
    						+ "INNER JOIN UserItemTags AS uit ON uit.userTag=ut._id "
    						+ "WHERE uit.userBookmark=? ORDER BY ut.name COLLATE NOCASE";
			cursor = db.rawQuery(query, new String[]{userBookmark._id + ""});

			while (cursor.moveToNext()) {
				UserTag t = new UserTag();
				t.populateFromCursor(db, cursor);
				result.add(t);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to find bookmark tags: " + t.getMessage(), t);
		} finally {
			// The cursor is closed here so it is released on both the normal path and the failure
			// path.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

        return result;
    }

    /**
     * Get the list of UserTag for the given UserNote.
     * @param db
     * @param userNote
     * @return the list of UserTag for the given UserNote.
     */
    public static List<UserTag> getUserTagsForNote(SQLiteDatabase db, UserNote userNote)
    {

        ArrayList<UserTag> result = new ArrayList<UserTag>();
        Cursor cursor = null;
        try {
            // Same query as for bookmarks, but keyed on the userNote column.
            String query = "SELECT ut.* FROM UserTag AS ut "
                    + "INNER JOIN UserItemTags AS uit ON uit.userTag=ut._id "
                    + "WHERE uit.userNote=? ORDER BY ut.name COLLATE NOCASE";

            cursor = db.rawQuery(query, new String[]{userNote._id + ""});

            while (cursor.moveToNext()) {
                UserTag t = new UserTag();
                t.populateFromCursor(db, cursor);
                result.add(t);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to find note tags: " + t.getMessage(), t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Set tag on bookmark.
     * @param db
     * @param bookmark bookmark to add tag.
     * @param tag tag to be added.
     */
    public static void setBookmarkTag(SQLiteDatabase db, UserBookmark bookmark, UserTag tag) {
        Cursor cursor = null;

    	// Looks for an existing link for this exact bookmark and tag pair first, so calling this
    	// twice still leaves a single row.
    	try {
    		// Check if bookmark already has the tag
            String query = "SELECT * FROM UserItemTags WHERE userBookmark=? AND userTag=?";
    		cursor = db.rawQuery(query, new String[]{bookmark._id + "", tag._id + ""});

    		// If nothing in cursor, create a new entry.
    		if (cursor.getCount() == 0) {
    			// The new row sets only the tag and the bookmark, leaving userNote unset.
    			UserItemTags t = new UserItemTags();
    			t.userTag = tag;
    			t.userBookmark = bookmark;
    			t.save(db);
    		}
		} catch (Throwable t) {
			Log.w(TAG, "Error set user tag on a bookmark", t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
    }

    /**
     * Set tag on note.
     * @param db
     * @param userNote note to add tag.
     * @param tag tag to be added.
     */
    public static void setNoteTag(SQLiteDatabase db, UserNote userNote, UserTag tag)
    {
        Cursor cursor = null;
        try
        {
            // Check if userNote already has the tag
            String query = "SELECT * FROM UserItemTags WHERE userNote=? AND userTag=?";
            // Same duplicate check as setBookmarkTag, keyed on the note; a new row leaves
            // userBookmark unset.
            cursor = db.rawQuery(query, new String[]{userNote._id + "", tag._id + ""});

            // If nothing in cursor, create a new entry.
            if (cursor.getCount() == 0)
            {
                UserItemTags t = new UserItemTags();
                t.userTag = tag;
                t.userNote = userNote;
                t.save(db);
            }
        } catch (Throwable t)
        {
            Log.w(TAG, "Error set user tag on a bookmark", t);
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Remove tag from bookmark.
     * @param db
     * @param bookmark
     * @param tag
     */
    public static int deleteBookmarkTag(SQLiteDatabase db, UserBookmark bookmark, UserTag tag)
    {
    	int result = 0;

    	try {
    		// Returns the number of link rows removed: 0 when the pair was not linked or when the
    		// delete failed.
    		result = db.delete("UserItemTags", "userBookmark=? AND userTag=?", new String[] { bookmark._id + "", tag._id + "" });
    	} catch (Throwable t) {
    		Log.w(TAG, "Failed to delete a bookmark tag.");
    	}

    	return result;
    }

    /**
     * Remove tag from note.
     * @param db
     * @param userNote
     * @param tag
     */
    public static int deleteNoteTag(SQLiteDatabase db, UserNote userNote, UserTag tag) {
        int result = 0;

        try {
            // Counts the same way as deleteBookmarkTag, but matches the note column.
            result = db.delete("UserItemTags", "userNote=? AND userTag=?", new String[]{userNote._id + "", tag._id + ""});
        } catch (Throwable t) {
            Log.w(TAG, "Failed to delete a note tag.");
        }

        return result;
    }

    /**
     * Remove tag from both note and bookmark
     * @param db
     * @param tag
     */
    public static int deleteItemTag(SQLiteDatabase db, UserTag tag)
    {
        int result = 0;

        try {
            // Matches on the tag only, so every link of this tag is removed, whether it points at
            // a bookmark or a note, and the count covers both kinds.
            result = db.delete("UserItemTags", "userTag=?", new String[] { tag._id + "" });
        } catch (Throwable t) {
            Log.w(TAG, "Failed to delete a note tag.");
        }

        return result;
    }
}
