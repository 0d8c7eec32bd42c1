/*
 * Stores user bookmarks of issue pages, each holding copies of the page's portrait and landscape
 * thumbnails. A page may have a variant for the other orientation, and a bookmark made on either
 * variant counts for both, because the lookups match the page's identifier or its counterpart's
 * within the same issue. addBookmark resolves both variants, copies their thumbnails into an asset
 * folder beside the issue directory, and saves the row inside a transaction. Tag links live in
 * UserItemTags, and removeBookmark deletes them before the bookmark row.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UserBookmark extends UserItem {

    private static final String TAG = UserBookmark.class.getSimpleName();
    
    /**
     * Selection flag for the UI; it is not a database column.
     */
    public boolean isSelected = false;
    
    @DbColumn
    public String portraitThumbnailPath;
    
    @DbColumn
    public String landscapeThumbnailPath;
    /**
     * Name of the folder, created beside the issue directories, that holds the copied thumbnails.
     */
    private static final String ASSET_DIR_NAME = "miqbookmarkassets";
    
    /**
     * Inserts when _id is null and keeps the new row id; otherwise it updates by _id, bound at
     * position 6. Positions 1 to 5 follow the column order of both SQL strings, and the issue is
     * bound as a record. Bindings are cleared because the statement is shared across calls.
     */
    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement statement = null;
        if (this._id == null) {
            statement = getInsertStatement(db);
        } else {
            statement = getUpdateStatement(db);
        }
        statement.clearBindings();

        DbHelper.bindString(statement, 1, this.name);
        DbHelper.bindString(statement, 2, this.pageIdentifier);
        DbHelper.bindActiveRecord(statement, 3, this.issue);
        DbHelper.bindString(statement, 4, this.portraitThumbnailPath);
        DbHelper.bindString(statement, 5, this.landscapeThumbnailPath);
        
        if (this._id != null) {
            DbHelper.bindLong(statement, 6, this._id);
            statement.execute();
        } else {
            this._id = statement.executeInsert();
        }

        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        this._id = DbHelper.longFromCursor(cursor, "_id");
        this.name = DbHelper.stringFromCursor(cursor, "name");
        this.pageIdentifier = DbHelper.stringFromCursor(cursor, "pageIdentifier");
        this.portraitThumbnailPath = DbHelper.stringFromCursor(cursor, "portraitThumbnailPath");
        this.landscapeThumbnailPath = DbHelper.stringFromCursor(cursor, "landscapeThumbnailPath");
        
        // The issue comes back as an id-only lazy placeholder, so its other fields must be loaded
        // before use.
        Long issueId = DbHelper.longFromCursor(cursor, "issue");
        if (issueId != null) {
            this.issue = new Issue();
            issue._id = issueId;
            issue.setLazy(true);
        }
        
        handleOneToManyRelationships(db);
    }
    
    /**
     * Compiled on first use against the database passed at that time, then reused for every later
     * call.
     */
    public static SQLiteStatement insertStatement, updateStatement;
    
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            String sql = "INSERT INTO UserBookmark (name, pageIdentifier, issue, portraitThumbnailPath"
                    +", landscapeThumbnailPath) VALUES (?,?,?,?,?)";
            insertStatement = db.compileStatement(sql);
        }

        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            String sql = "UPDATE UserBookmark "
                    + "SET name=?, pageIdentifier=?, issue=?, portraitThumbnailPath=?, landscapeThumbnailPath=? WHERE _id=?";
            updateStatement = db.compileStatement(sql);
        }
        return updateStatement;
    }
    
    /**
     * Returns the saved bookmark. If any step throws, it returns null, and the transaction ends
     * without being marked successful, so no row is kept.
     */
    public static UserBookmark addBookmark(SQLiteDatabase db, Page page, String bookmarkName) {
        UserBookmark result = null;
        
        db.beginTransaction();
        try {
            Page portraitPage = null;
            Page landscapePage = null;
            
            // The page's identifier, orientation and issue are read below, so a lazy page is
            // loaded first.
            page.refreshIfLazy(db);
            
            UserBookmark bookmark = new UserBookmark();
            bookmark.issue = page.issue;
            bookmark.pageIdentifier = page.identifier;
            bookmark.name = bookmarkName;
    
            // Any orientation other than PORTRAIT is handled as landscape. The counterpart page
            // may be null, and then that thumbnail path stays null.
            PageOrientation pageOrientation = page.getOrientation();
    
            if(pageOrientation == PageOrientation.PORTRAIT) {
                portraitPage = page;
                landscapePage = page.getPageForVariation(db, PageOrientation.LANDSCAPE);
            } else {
                landscapePage = page;
                portraitPage = page.getPageForVariation(db, PageOrientation.PORTRAIT);
            }
    
            Context context = AppStudioCore.getAppContext();
    
            String portraitThumbnailPath = null;
            String landscapeThumbnailPath = null;
            
            Issue issue = page.issue;
            // Loaded here because handleThumbnail needs the issue's base path.
            issue.refreshIfLazy(db);
             
            if(portraitPage!=null) {
                portraitThumbnailPath = portraitPage.getThumbnailPath(context, db);
                bookmark.portraitThumbnailPath = handleThumbnail(context, issue, portraitThumbnailPath);
            }
            
            if(landscapePage!=null) {
                landscapeThumbnailPath = landscapePage.getThumbnailPath(context, db);
                bookmark.landscapeThumbnailPath = handleThumbnail(context, issue, landscapeThumbnailPath);
            }
            
            Log.e(TAG, "Portrait thumb: " + bookmark.portraitThumbnailPath);
            Log.e(TAG, "Landscape thmb: " + bookmark.landscapeThumbnailPath);
            
            // This always inserts, since the bookmark is new and has no _id.
            bookmark.save(db);
            result = bookmark;
            
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            Log.e(TAG, "Failed bookmark creation", t);
        } finally {
            db.endTransaction();
        }
        
        return result;
    }
    
    /**
     * Returns false for a null page, when nothing matches, or when the lookup throws
     * DatabaseException or NoSuchFieldException. currentLandscape chooses which counterpart is
     * checked as well: true means the portrait variant is also matched.
     */
    public static boolean isBookmarked(SQLiteDatabase db, Page currentPage, boolean currentLandscape) {
        boolean isBookmarked = false;
        Cursor cursor = null;
        
        if(currentPage != null) {
            try {
                String query = "";
                Page oppositePage = null;
                
                if(currentLandscape) {
                    oppositePage = currentPage.getPageForVariation(db, PageOrientation.PORTRAIT);
                } else {
                    oppositePage = currentPage.getPageForVariation(db, PageOrientation.LANDSCAPE);
                }
             
                if(oppositePage!=null) {
                    query = "SELECT * FROM UserBookmark WHERE (pageIdentifier=? OR pageIdentifier=?) AND issue=? LIMIT 1";
                    cursor = db.rawQuery(query, new String[] {currentPage.getIdentifier(),  oppositePage.getIdentifier(), String.valueOf(currentPage.issue.getId())});
                } else {
                    query = "SELECT * FROM UserBookmark WHERE pageIdentifier=? AND issue=? LIMIT 1";
                    cursor = db.rawQuery(query, new String[] {currentPage.getIdentifier(), String.valueOf(currentPage.issue.getId())});
                }       
                
                // A fresh cursor starts before the first row, so moveToNext is true exactly when a
                // matching row exists.
                isBookmarked = cursor.moveToNext();
            } catch (DatabaseException|NoSuchFieldException e) {
                Log.e(TAG,"fail to check if page is bookmarked" + e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        
        return isBookmarked;
    }
    
    /**
     * Looks up twice, once per orientation flag, deleting each found bookmark's tag links before
     * its row. Because the first row is gone before the second lookup runs, the second call can
     * find another match, such as a bookmark saved under the other variant's identifier. When
     * nothing matches, that step does nothing.
     */
    public static void removeBookmark(SQLiteDatabase db, String pageIdentifier, Issue currentIssue) {
        UserBookmark bookmarkLandscape = getBookmark(db, pageIdentifier, currentIssue, true);
        
        if(bookmarkLandscape!=null) {
            db.delete("UserItemTags", "userBookmark=?", new String[] {String.valueOf(bookmarkLandscape._id)});
            db.delete("UserBookmark", "_id=?", new String[] {String.valueOf(bookmarkLandscape._id)});
        } 
        
        UserBookmark bookmarkPortrait = getBookmark(db, pageIdentifier, currentIssue, false);
        
        if(bookmarkPortrait!=null) {
            db.delete("UserItemTags", "userBookmark=?", new String[] {String.valueOf(bookmarkPortrait._id)});
            db.delete("UserBookmark", "_id=?", new String[] {String.valueOf(bookmarkPortrait._id)});
        } 
    }
    
    /**
     * Returns the first bookmark in currentIssue whose pageIdentifier equals the given one or its
     * counterpart's, or null when none matches or the query throws. For example, with
     * currentLandscape true and a portrait counterpart "p2" for "l2", a bookmark stored under
     * either identifier is found.
     */
    public static UserBookmark getBookmark(SQLiteDatabase db, String pageIdentifier, Issue currentIssue, boolean currentLandscape) {
        UserBookmark bookmark = null;
        Cursor cursor = null;
        // If no page has this identifier, only the identifier itself is matched.
        Page currentPage = Page.pageForIdentifier(db, pageIdentifier);
        
        try {
            String query = "";
            Page oppositePage = null;
            
            if(currentPage == null) {
                oppositePage = null;
            } else if(currentLandscape) {
                oppositePage = currentPage.getPageForVariation(db, PageOrientation.PORTRAIT);
            } else {
                oppositePage = currentPage.getPageForVariation(db, PageOrientation.LANDSCAPE);
            }
         
            if(oppositePage==null) {
                query = "SELECT * FROM UserBookmark WHERE pageIdentifier=? AND issue=? LIMIT 1";
                cursor = db.rawQuery(query, new String[] {pageIdentifier, String.valueOf(currentIssue.getId())});
            } else {
                query = "SELECT * FROM UserBookmark WHERE (pageIdentifier=? OR pageIdentifier=?) AND issue=? LIMIT 1";
                cursor = db.rawQuery(query, new String[] {pageIdentifier,  oppositePage.getIdentifier(), String.valueOf(currentIssue.getId())});
            }            
            
            if(cursor.moveToNext()) {
                bookmark = new UserBookmark();      
                bookmark.populateFromCursor(db, cursor);
            }      
        } catch (DatabaseException|NoSuchFieldException e) {
            Log.w(TAG, "Error get  bookmark by page identifier", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmark;
    }

    /**
     * Returns bookmarks whose _id is absent from the userBookmark column of those UserItemTags
     * rows that have no userNote. A row that fails to populate is logged and skipped. Any other
     * failure returns whatever rows were collected before it.
     */
    public static List<UserBookmark> getNoCategoryBookmark(SQLiteDatabase db) {
        List<UserBookmark> bookmarksList = new ArrayList<UserBookmark>();
        
        Cursor cursor = null;
       
        String sql = "SELECT ub.* FROM UserBookmark AS ub "+
                "WHERE ub._id NOT IN (SELECT uit.userBookmark FROM UserItemTags AS uit "+
                "WHERE uit.userNote IS NULL)";

        try {
            cursor = db.rawQuery(sql, null);
            
            while (cursor.moveToNext()) {
                UserBookmark ub = new UserBookmark();
                
                try {
                    ub.populateFromCursor(db, cursor);
                    bookmarksList.add(ub);
                } catch (DatabaseException e) {
                    Log.e(TAG, "fail to get bookmark under same tag"+ e);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error get no category bookmark", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarksList;
    }
    
    /**
     * Counts every UserBookmark row by the cursor's size, and returns 0 if the query throws.
     */
    public static int getAllBookmarkNumber(SQLiteDatabase db){
    	int numOfBookmarks = 0;
    	Cursor cursor = null;
    	String sql = "SELECT * FROM UserBookmark";
    	try {
			cursor = db.rawQuery(sql, null);
			numOfBookmarks = cursor.getCount();
		} catch (Throwable t) {
			Log.w(TAG, "Error get the number of bookmarks without tag.", t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return numOfBookmarks;
    }
    
    /**
     * Reads every row with the same loop and error handling as getNoCategoryBookmark.
     */
    public static List<UserBookmark> getAllBookmarks(SQLiteDatabase db) {
        List<UserBookmark> bookmarksList = new ArrayList<UserBookmark>();
        
        Cursor cursor = null;
       
        String sql = "SELECT * FROM UserBookmark ";

        try {
            cursor = db.rawQuery(sql, null);
            
            while (cursor.moveToNext()) {
                UserBookmark ub = new UserBookmark();
                
                try {
                    ub.populateFromCursor(db, cursor);
                    bookmarksList.add(ub);
                } catch (DatabaseException e) {
                    Log.e(TAG, "fail to get bookmark under same tag"+ e);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Error get no category bookmark", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bookmarksList;
    }
    
    public List<UserTag> getUserTags(SQLiteDatabase db) {
        return UserItemTags.getUserTagsForBookmark(db, this);
    }
    
    public void addTag(SQLiteDatabase db, UserTag userTag) {
        UserItemTags.setBookmarkTag(db, this, userTag);
    }

    /**
     * Finds or creates the UserTag for this text, then links it as the overload above does.
     */
    public void addTag(SQLiteDatabase db, String tag) {
        UserTag ut = UserTag.getOrCreateTag(db, tag);
        addTag(db, ut);
    }
    
    public void removeTag(SQLiteDatabase db, UserTag userTag) {
        UserItemTags.deleteBookmarkTag(db, this, userTag);
    }
    
    // Copies the thumbnail into the bookmark asset directory, keeping its path relative to the issue's parent directory.
    private static String handleThumbnail(Context context, Issue issue, String thumbnailPath) {
        File thmb, thmbCopy;
        String thumbPath = null;

        if (thumbnailPath != null) {
            thmb = new File(thumbnailPath);

            // A null path or a missing file returns null without error.
            if (thmb.exists()) {

                // For example, a base of /a/issues/7 gives uipath /a/issues. A thumbnail at
                // /a/issues/7/th/p.png gives substr 7/th, so the copy lands at
                // /a/issues/miqbookmarkassets/7/th/p.png.
                String base = issue.baseIssuePath(context);
                File f = new File(base);
                String uipath = f.getParent();

                String path = thmb.getParent();
                
                // The +1 skips the separator, so the thumbnail's folder must sit strictly below
                // uipath. An exception here is outside the try block and reaches addBookmark,
                // which rolls back.
                String substr = path.substring(uipath.length()+1);
                
                File tmp = new File(uipath, ASSET_DIR_NAME);

                if(!tmp.exists()) {
                    tmp.mkdirs();
                }
                
                String uiTmpPath = tmp.getAbsolutePath()+File.separator+substr;
                tmp = new File(uiTmpPath);

                if (!tmp.exists()) {
                    tmp.mkdirs();
                }

                thmbCopy = new File(tmp, thmb.getName());
                
                // A failed copy is logged and returns null, so the bookmark is saved without that
                // thumbnail.
                try {
                    copy(thmb, thmbCopy);
                    thumbPath = thmbCopy.getAbsolutePath();
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to copy bookmark thumbnail", t);
                }
            }
        }
        
        return thumbPath;
    }
    
    /**
     * Overwrites dst with the bytes of src, 2048 at a time, until read reports the end of the
     * stream. dst's folder must already exist.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[2048];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
