/*
 * Persists a user's note on a page of an issue in the UserNote table and provides queries to list,
 * count, look up and delete notes. Saving and loading follow the same pattern as UserItemTags:
 * static statements are compiled once and shared, and the issue is loaded back as a lazy stub. Tag
 * handling is delegated to UserItemTags. A note is tied to a page through its pageIdentifier and
 * issue, and page lookups also match the page's variation in the other orientation. Some static
 * methods take the database as an argument, while others fetch the readable database from
 * AppStudioCore themselves.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserNote extends UserItem {

    /* The insert and update statements for this object. */
    public static SQLiteStatement insertStatement;
    /**
     * These are shared by every UserNote and compiled against the database given on the first save
     * that needs them.
     */
    public static SQLiteStatement updateStatement;
    private final static String TAG = UserNote.class.getSimpleName();
    @DbColumn
    public String noteText;
    @DbColumn
    public Date updatedDate;
    /**
     * This is not a database column, so save never stores it and every loaded note starts
     * unselected.
     */
    public boolean isSelected = false;

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement stmt;
        // Inserts when the note has no _id yet and keeps the new row id; otherwise updates the row
        // with that _id.
        if (_id == null) {
            stmt = getInsertStatement(db);
        } else {
            stmt = getUpdateStatement(db);
        }

        // name, pageIdentifier and issue are inherited fields. Indexes 1 to 5 match the column
        // order of both statements, and index 6 is the update's WHERE _id.
        stmt.clearBindings();
        DbHelper.bindString(stmt, 1, name);
        DbHelper.bindString(stmt, 2, pageIdentifier);
        DbHelper.bindActiveRecord(stmt, 3, issue);
        DbHelper.bindString(stmt, 4, noteText);
        DbHelper.bindDate(stmt, 5, updatedDate);
        if (_id != null) {
            DbHelper.bindLong(stmt, 6, _id);
            stmt.execute();
        } else {
            _id = stmt.executeInsert();
        }

        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        name = DbHelper.stringFromCursor(cursor, "name");
        pageIdentifier = DbHelper.stringFromCursor(cursor, "pageIdentifier");
        noteText = DbHelper.stringFromCursor(cursor, "noteText");
        updatedDate = DbHelper.dateFromCursor(cursor, "updatedDate");

        // The issue is restored as a stub with only its _id, so its other fields need a refresh
        // before use.
        Long issueId = DbHelper.longFromCursor(cursor, "issue");
        if (issueId != null) {
            issue = new Issue();
            issue._id = issueId;
            issue.setLazy(true);
        }
        handleOneToManyRelationships(db);
    }

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO UserNote (name, pageIdentifier, issue, noteText, updatedDate)"
                    + " VALUES (?,?,?,?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE UserNote SET name=?, pageIdentifier=?, issue=?, noteText=?,"
                    + " updatedDate=? WHERE _id=?");
        }
        return updateStatement;
    }

    public void addTag(SQLiteDatabase db, UserTag tag)
    {
        UserItemTags.setNoteTag(db, this, tag);
    }

    public void removeTag(SQLiteDatabase db, UserTag tag)
    {
        UserItemTags.deleteNoteTag(db, this, tag);
    }

    /**
     * Returns the tags linked to this note, sorted by name ignoring case, or an empty list on
     * failure.
     */
    public List<UserTag> getUserTags(SQLiteDatabase db)
    {
        return UserItemTags.getUserTagsForNote(db, this);
    }

    public static UserNote addUserNote(SQLiteDatabase db, Page currentPage, String title, String noteText)
    {
        UserNote result=null;
        // All the work runs in one transaction: if saving fails before setTransactionSuccessful,
        // endTransaction rolls it back and the method returns null.
        db.beginTransaction();
        try{
            // refresh page
            currentPage.refreshIfLazy(db);

            // create the new note record
            UserNote userNote = new UserNote();
            // The page is refreshed first because a lazy page may not have its issue and
            // identifier loaded; the note copies both so later page queries can find it.
            userNote.issue = currentPage.issue;
            userNote.pageIdentifier = currentPage.identifier;
            userNote.name = title;
            // The note is stamped with the creation time. Exceptions other than the two caught
            // types still end the transaction but propagate to the caller.
            userNote.updatedDate = new Date();
            userNote.noteText = noteText;
            userNote.save(db);
            result = userNote;
            db.setTransactionSuccessful();
        }catch(DatabaseException|NoSuchFieldException ex){
            Log.e(TAG,"Failed userNote creation", ex);
        }finally{
            db.endTransaction();
        }

        return result;
    }

    public void deleteUserNote(SQLiteDatabase db)
    {
        // delete the tag for the note first
        List<UserTag> tags=this.getUserTags(db);
        // Links are removed one tag at a time before the note row itself is deleted, so no link
        // row is left pointing at the deleted note.
        for(UserTag tag:tags)
        {
            this.removeTag(db, tag);
        }
        db.delete("UserNote", "_id=?", new String[] { this._id + "" });
    }

    public static List<UserNote> getAllNote() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<UserNote> allNotes = new ArrayList<UserNote>();
        // Orders by issue and then by page so that notes of the same page sit next to each other.
        // Only DatabaseException is caught, which leaves a partial list on failure.
        String sql = "SELECT * FROM UserNote AS un ORDER BY un.issue, un.pageIdentifier";

        Cursor noteCursor = null;

        try {
            noteCursor = db.rawQuery(sql, null);

            while (noteCursor.moveToNext()) {
                UserNote newObj = new UserNote();
                newObj.populateFromCursor(db, noteCursor);
                allNotes.add(newObj);
            }

        } catch (DatabaseException ex) {
            Log.w(TAG, "Failed to all note", ex);
        } finally {
            if (noteCursor != null && !noteCursor.isClosed()) {
                noteCursor.close();
            }
        }
        return allNotes;
    }

    /**
     * Get the notes that are not referenced by any note tag row
     * (a UserItemTags row with no bookmark).
     * @param db
     * @return the notes without tag, ordered by issue and page.
     */
    public static List<UserNote> getNoCategoryNotes(SQLiteDatabase db) {
        // Selects notes whose _id is absent from the userNote values of link rows that carry no
        // bookmark, ordered by issue and page. Failures are logged and return the rows read so
        // far.
        List<UserNote> allNotes = new ArrayList<UserNote>();

        // Get the un.* for those that have no tag at all.
        String sql = "SELECT un.* FROM UserNote AS un " +
                "WHERE un._id NOT IN (SELECT uit.userNote FROM UserItemTags AS uit WHERE uit.userBookmark IS NULL)"
                + " ORDER BY un.issue, un.pageIdentifier";

        Cursor noteCursor=null;
        try {
            noteCursor= db.rawQuery(sql, null);

            while(noteCursor.moveToNext()){
                UserNote newObj = new UserNote();
                newObj.populateFromCursor(db, noteCursor);
                allNotes.add(newObj);
            }

        } catch (DatabaseException ex) {
            Log.e(TAG,"fail to get notes without tag"+ex);
        }finally {
            if (noteCursor != null && !noteCursor.isClosed()) {
                noteCursor.close();
            }
        }
        return allNotes;
    }

    /**
     * @param currentPage
     * @param pageOrientation
     * @return Note list of current page, including its variation in the other orientation.
     */
    public static List<UserNote> getCurrentPageNote(Page currentPage, PageOrientation pageOrientation)
    {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<UserNote> noteList = new ArrayList<UserNote>();
        Cursor cursor = null;
        Page verifiedPage;

        try {
            // A landscape page is matched with its portrait variation, and any other orientation
            // with its landscape one. For example, a landscape page p3L whose portrait variation
            // is p3P returns notes on either identifier within the same issue.
            if (pageOrientation == PageOrientation.LANDSCAPE)
                verifiedPage = currentPage.getPageForVariation(db, PageOrientation.PORTRAIT);
            else//if pageOrientation is PORTRAIT or UNKNOW mode, try to get land mode page.
                verifiedPage = currentPage.getPageForVariation(db, PageOrientation.LANDSCAPE);

            if(verifiedPage!=null) {
                String sql = "SELECT * FROM UserNote WHERE (pageIdentifier=? OR pageIdentifier=?) AND issue=?";
                // Both identifiers must belong to currentPage's issue, which is compared by its
                // id.
                cursor = db.rawQuery(sql, new String[]{currentPage.getIdentifier(),
                        verifiedPage.getIdentifier(), currentPage.issue.getId() + ""});
            }
            else {
                // Without a variation, only the current page identifier is matched.
                String sql = "SELECT * FROM UserNote WHERE pageIdentifier=? AND issue=?";
                cursor = db.rawQuery(sql, new String[]{currentPage.getIdentifier(),
                        currentPage.issue.getId() + ""});
            }

            while (cursor.moveToNext()) {
                UserNote newObj = new UserNote();
                newObj.populateFromCursor(db, cursor);
                noteList.add(newObj);
            }
        } catch (DatabaseException|NoSuchFieldException ex) {
            Log.w(TAG, "Failed to all note", ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return noteList;
    }

    /**
     * IN some case, a page has two orientations, both two pages maybe have notes,
     * define which one has note is not significant.
     * @param currentPage
     * @param isLandscape
     * @return whether the page or its other orientation has a note.
     */
    public static boolean isPageHasNote(Page currentPage, boolean isLandscape)
    {
        boolean isPageHasNote = false;
        // A null page skips the database and reports false.
        if(currentPage!=null) {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

            Cursor cursor = null;
            try {
                Page verifiedPage;
                // Picks the other orientation the same way as getCurrentPageNote, but from a
                // boolean flag instead of an orientation value.
                if (isLandscape)
                    verifiedPage = currentPage.getPageForVariation(db, PageOrientation.PORTRAIT);
                else
                    verifiedPage = currentPage.getPageForVariation(db, PageOrientation.LANDSCAPE);

                if(verifiedPage!=null) {
                    // LIMIT 1 is enough because only existence is needed.
                    String sql = "SELECT * FROM UserNote WHERE (pageIdentifier=? OR pageIdentifier=?) AND issue=? LIMIT 1";
                    cursor = db.rawQuery(sql, new String[]{currentPage.getIdentifier(),
                            verifiedPage.getIdentifier(), currentPage.issue.getId() + ""});
                }
                else{
                    String sql = "SELECT * FROM UserNote WHERE pageIdentifier=? AND issue=? LIMIT 1";
                    cursor = db.rawQuery(sql, new String[]{currentPage.getIdentifier(),
                            currentPage.issue.getId() + ""});
                }

                // moveToNext is true exactly when the query returned a row; a failure leaves the
                // result false.
                isPageHasNote = cursor.moveToNext();

            } catch (DatabaseException|NoSuchFieldException ex) {
                Log.w(TAG, "Failed to check if page has note", ex);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return isPageHasNote;
    }

    /**
     * Get the number of notes with no tag
     * @return the number of notes with no tag.
     */
    public static int getNoteNumberWithoutTag(SQLiteDatabase db) {
    	// Get the un.* for those that have no tag at all.
        String sql = "SELECT un.* FROM UserNote AS un " +
                "WHERE un._id NOT IN (SELECT uit.userNote FROM UserItemTags AS uit WHERE uit.userBookmark IS NULL)";
        // Uses the same untagged-note filter as getNoCategoryNotes, without ordering, and counts
        // the rows through the cursor. Any failure yields 0.
        Cursor cursor = null;
        int result;
        try {
            cursor = db.rawQuery(sql, null);

            result = cursor.getCount();

        } catch (Throwable t) {
            Log.w(TAG, "Failed to get the number of bookmarks without tag.", t);
            result = 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Looks up a single note by primary key with LIMIT 1, taking the database from AppStudioCore
     * rather than from a parameter.
     */
    public static UserNote getNoteById(Long noteId) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        String sql = "SELECT un.* FROM UserNote AS un WHERE un._id=? LIMIT 1";

        UserNote result = null;
        Cursor cursor = null;
        try {
            // A null noteId throws inside this try as well, so a missing row and any error both
            // return null.
            cursor = db.rawQuery(sql, new String[]{noteId.toString()});
            if (cursor.moveToNext()) {
                result = new UserNote();
                result.populateFromCursor(db, cursor);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get note.", t);
            result = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    public static int getAllNoteNumber(SQLiteDatabase db) {
        // Get the number of notes
        String sql = "SELECT * FROM UserNote";
        Cursor cursor = null;
        int result;
        try {
            cursor = db.rawQuery(sql, null);

            // Counts every note row through the cursor; the result is 0 on any failure or for an
            // empty table.
            result = cursor.getCount();

        } catch (Throwable t) {
            Log.w(TAG, "Error get the number of notes", t);
            result = 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }
}
