/*
 * Stores the PageContent join rows linking a page to a content item, and loads them for one issue
 * in one orientation. Rows read from the database hold the page and content as lazy objects
 * carrying only their _id; getPageContentForIssueInOrientation loads both fully before returning
 * each join, while populateFromCursor alone does not. save writes both references and
 * pageOfContent through statements compiled once and cached in static fields.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Joins a page to a content item; pageOfContent is the page's 1-based place within the content.
 */
public class PageContent extends ActiveRecord {

    private static final String TAG = "PageContent";

    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    @DbColumn(cascadeDelete = true)
    public Page page;

    @DbColumn(cascadeDelete = true)
    public Content content;

    @DbColumn
    public Integer pageOfContent;

    public Page getPage() {
        return page;
    }

    public Content getContent() {
        return content;
    }

    public Integer getPageOfContent() {
        return pageOfContent;
    }

    /**
     * The joins of the issue's pages in one orientation, in page order, with page and content loaded.
     */
    public static List<PageContent> getPageContentForIssueInOrientation(Issue issue, PageOrientation orientation) {
        List<PageContent> result = new ArrayList<PageContent>();
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor cursor = null;
        try {
            // Pages are ordered by issuePosition, with _id breaking ties, and joins on the same
            // page by pageOfContent, so the list runs through the issue page by page.
            String sql = "SELECT pc.* FROM PageContent AS pc INNER JOIN Page AS p ON pc.page=p._id"
                    + " WHERE p.issue=? AND p.orientation=? ORDER BY p.issuePosition, p._id, pc.pageOfContent";
            // The orientation is matched by its numeric code passed as text. An issue with a null
            // _id throws here and, like any failure below, ends in the catch, giving an empty
            // list.
            cursor = db.rawQuery(sql, new String[]{issue._id.toString(), "" + orientation.getCode()});
            while (cursor.moveToNext()) {
                PageContent pageContent = new PageContent();
                pageContent.populateFromCursor(db, cursor);
                // A join whose page or content column is NULL has no object here and throws; the
                // loop then stops and only the joins read before it are returned.
                pageContent.page.refreshIfLazy(db);
                pageContent.content.refreshIfLazy(db);
                result.add(pageContent);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get the page contents of issue " + issue.identifier, t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement statement = _id == null ? getInsertStatement(db) : getUpdateStatement(db);
        statement.clearBindings();
        // Bind indexes follow the column order page, content, pageOfContent of both statements;
        // the update's WHERE takes _id as parameter 4.
        DbHelper.bindActiveRecord(statement, 1, page);
        DbHelper.bindActiveRecord(statement, 2, content);
        DbHelper.bindInteger(statement, 3, pageOfContent);
        if (_id != null) {
            DbHelper.bindLong(statement, 4, _id);
            statement.execute();
        } else {
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        pageOfContent = DbHelper.integerFromCursor(cursor, "pageOfContent");
        Long pageId = DbHelper.longFromCursor(cursor, "page");
        // A NULL column leaves the field null; otherwise a stub with only the _id is marked lazy,
        // to be filled later by refreshIfLazy.
        if (pageId != null) {
            page = new Page();
            page._id = pageId;
            page.setLazy(true);
        }
        Long contentId = DbHelper.longFromCursor(cursor, "content");
        if (contentId != null) {
            content = new Content();
            content._id = contentId;
            content.setLazy(true);
        }
    }

    /**
     * Compiled once against the first database passed and reused by every later save.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO PageContent (page, content, pageOfContent) VALUES (?,?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE PageContent SET page=?, content=?, pageOfContent=? WHERE _id=?");
        }
        return updateStatement;
    }
}
