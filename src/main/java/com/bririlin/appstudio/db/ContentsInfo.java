/*
 * Holds the summary of one content item in one orientation: its first page, whether it spans
 * several pages, its article and section titles, and an optional issue and orientation code.
 * Content.getContentsInfoForVariation fills it in and uses initialized() to stop scanning once
 * both the first page and the page count are known. It is saved and loaded through static cached
 * statements, manual bindings and lazy stubs for the linked Page and Issue rows. equals compares
 * two summaries by their first pages.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

public class ContentsInfo extends ActiveRecord {

    @DbColumn(cascadeDelete = true)
    public Page firstPage;

    /**
     * Stays null until a caller sets it; initialized() treats null as not yet known, and
     * hasMultiplePages reads it as false.
     */
    @DbColumn
    public Boolean multiplePages;

    @DbColumn
    public String articleTitle;

    @DbColumn
    public String sectionTitle;

    @DbColumn(cascadeDelete = true)
    public Issue issue;

    /**
     * Integer code of a PageOrientation; getOrientation and setOrientation convert to and from the
     * enum.
     */
    @DbColumn
    public Integer orientation;

    public Page getFirstPage() {
        return firstPage;
    }

    public boolean hasMultiplePages() {
        return multiplePages != null && multiplePages.booleanValue();
    }

    public void setFirstPage(Page firstPage) {
        this.firstPage = firstPage;
    }

    public void setMultiplePages(boolean multiplePages) {
        this.multiplePages = multiplePages;
    }

    public boolean initialized() {
        // True only when both the first page and the multiple-pages flag have been set, even if
        // the flag was set to false.
        return firstPage != null && multiplePages != null;
    }

    public void setAbstract(String articleAbstract) {
        // The argument is stored as articleTitle; Content passes its title here.
        this.articleTitle = articleAbstract;
    }

    public String getArticleTitle() {
        return this.articleTitle;
    }

    public String getSectionTitle() {
        return this.sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public PageOrientation getOrientation() {
        return PageOrientation.orientationForCode(orientation);
    }

    public void setOrientation(PageOrientation orientation) {
        this.orientation = orientation.getCode();
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement statement;
        if (_id == null) {
            statement = getInsertStatement(db);
        } else {
            statement = getUpdateStatement(db);
        }

        // The statements are shared, so bindings are cleared first; indexes 1 to 6 follow the
        // column order of both SQL strings, and 7 is the WHERE _id placeholder of the update.
        statement.clearBindings();
        DbHelper.bindActiveRecord(statement, 1, firstPage);
        DbHelper.bindBoolean(statement, 2, multiplePages);
        DbHelper.bindString(statement, 3, articleTitle);
        DbHelper.bindString(statement, 4, sectionTitle);
        DbHelper.bindActiveRecord(statement, 5, issue);
        DbHelper.bindInteger(statement, 6, orientation);

        // The update statement uses index 7 which is the row to update, so it needs to have the bindLong called last.
        if (_id != null) {
            DbHelper.bindLong(statement, 7, _id);
            statement.execute();
        } else {
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        multiplePages = DbHelper.booleanFromCursor(cursor, "multiplePages");
        articleTitle = DbHelper.stringFromCursor(cursor, "articleTitle");
        sectionTitle = DbHelper.stringFromCursor(cursor, "sectionTitle");
        orientation = DbHelper.integerFromCursor(cursor, "orientation");

        Long issueId = DbHelper.longFromCursor(cursor, "issue");
        if (issueId != null) {
            issue = new Issue();
            issue._id = issueId;
            issue.setLazy(true);
        }

        // firstPage comes back as a lazy stub holding only its id, which is why equals refreshes
        // it before comparing.
        Long pageId = DbHelper.longFromCursor(cursor, "firstPage");
        if (pageId != null) {
            firstPage = new Page();
            firstPage._id = pageId;
            firstPage.setLazy(true);
        }
    }

    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            String sql = "INSERT INTO ContentsInfo (firstPage, multiplePages, articleTitle, sectionTitle, issue, orientation) " +
                    "VALUES (?,?,?,?,?,?)";
            insertStatement = db.compileStatement(sql);
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            String sql = "UPDATE ContentsInfo SET firstPage=?, multiplePages=?, articleTitle=?, sectionTitle=?, issue=?, orientation=? " +
                    "WHERE _id=?";
            updateStatement = db.compileStatement(sql);
        }
        return updateStatement;
    }
    
    /** A equals method for comparing the firstpage of a contentinfo */
    @Override
	public boolean equals(Object o) {
    	if (!(o instanceof ContentsInfo)) {
    		return false;
    	}
    	SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
    	try {
    		// Both first pages are loaded before comparing, so Page.equals sees their full columns
    		// rather than bare stubs; a null first page on the other object, or a database error,
    		// gives false.
    		firstPage.refreshIfLazy(db);
    		Page pg = ((ContentsInfo)o).getFirstPage();
    		if(pg != null){
    			pg.refreshIfLazy(db);
    			return firstPage.equals(pg);
    		}
    		
		} catch (DatabaseException | NoSuchFieldException e) {
			Log.w("ContentsInfo", "fail to compare " + e);
		}
    	
    	return false;

	}
    

}
