/*
 * Maintains a separate SQLite full-text search database of page text, split between an FTS4 table
 * holding title, tags and body text and an ordinary metadata table that points back to it through
 * fts_rowid. insertRecord writes one FTS row and then one metadata row carrying that row's id;
 * deleteRecordsById removes both for an issue; the lookup methods join the two tables through
 * query, which maps requested column names to aliased joined columns and can order results by a
 * registered native ranking function. Reading, deleting and writing each use their own lazily
 * created open helper on the same database file. The two insert statements are prepared once and
 * kept as native pointers across calls.
 */
package com.bririlin.appstudio.db;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.SearchHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteOpenHelper;
import org.sqlite.database.sqlite.SQLiteQueryBuilder;
import org.sqlite.database.sqlite.SQLiteSession;

public class AppStudioSearchHelper2 extends SearchDatabaseHelper {
    private static final String TAG = AppStudioSearchHelper2.class.getSimpleName();

    protected Context mContext;
    /**
     * Native handle of the prepared FTS insert; -1 until insertRecord first acquires it from the
     * write database's thread session, after which it is reused on every call.
     */
    protected long mVtStmtPointer = -1;
    /**
     * Native handle of the metadata-table insert, acquired and reused the same way as the FTS
     * insert handle.
     */
    private long mMetaStmtPointer = -1;
    /**
     * Native handle of the ranking function, fetched when the read helper is created; while it is
     * -1, query adds no ORDER BY and nothing is registered.
     */
    private long mRankingFunctionPointer = -1;
    /**
     * Three open helpers on the same database file, each created on first use by its own getter.
     */
    protected SQLiteOpenHelper mReadDbHelper, mDeleteDbHelper, mWriteDbHelper;

    /**
     * Built once per instance and handed to every query as the projection map.
     */
    protected final HashMap<String, String> mColumnMap = buildColumnMap();

    /**
     * Section titles keyed by section _id, filled by getSectionTitle so pages of the same section
     * share one lookup.
     */
    protected HashMap<Long, String> sectionTitles = new HashMap<>();

    public AppStudioSearchHelper2(Context context) {
        mContext = context;
    }

    /**
     * Returns null for a page with no section. A cached null title looks the same as a cache miss,
     * so such a section is looked up again on each call. A lazy section is refreshed from the main
     * app database first; if that fails, the warning is logged and whatever title the section
     * already holds is used and cached.
     */
    protected String getSectionTitle(Page page) {
        String sectionTitle = null;
        Section section = page.getSection();
        if (section != null) {
            Long sectionId = section._id;
            sectionTitle = sectionTitles.get(sectionId);
            if (sectionTitle == null) {
                if (section.isLazy()) {
                    SQLiteDatabase readable = AppStudioCore.getInstance().getReadableDatabase();
                    try {
                        section.refresh(readable);
                    } catch (Throwable throwable) {
                        Log.w(TAG, "Failed to refresh section.");
                    }
                }
                sectionTitle = section.title;
                sectionTitles.put(section._id, sectionTitle);
            }
        }
        return sectionTitle;
    }

    /**
     * Reads from the main app database, not the search database, and returns the type of the
     * page's first content; insertRecord uses it to skip table-of-contents pages.
     */
    protected ContentType getPageContentType(String pageIdentifier) {
        SQLiteDatabase dbRead = AppStudioCore.getInstance().getReadableDatabase();
        Page page = Page.pageForIdentifier(dbRead, pageIdentifier);
        Content content = page.getFirstContent(dbRead);
        return content.getContentType();
    }

    @Override
    public synchronized long insertRecord(Context ctx, SQLiteDatabase dataBase, Issue issue, Page page) {
        // Stays -1 if the page is skipped or the FTS insert throws.
        long rowId = -1;
        // Table-of-contents pages are not indexed; -1 tells the caller nothing was written.
        if (getPageContentType(page.identifier) == ContentType.TOC) return -1;
        org.sqlite.database.sqlite.SQLiteDatabase db = getWritableDatabase();
        // The statements are prepared on this thread's session of the write database, and the same
        // pointers are bound and executed through it below.
        SQLiteSession session = db.getThreadSession();
        int cf = db.getThreadDefaultConnectionFlags(false);
        // Prepared only on the first call; the method is synchronized on the instance, so two
        // threads cannot both acquire it.
        if (mVtStmtPointer == -1) {
            String sql2 = "INSERT INTO page_content_index (" +
                    "article_title, tags, body_text) VALUES (?, ?, ?)";
            mVtStmtPointer = session.acquirePreparedStatementPointer(sql2, cf);
        }
        if (mMetaStmtPointer == -1) {
            String sql2 = "INSERT INTO page_metadata_index (" +
                    "page_identifier, issue_identifier, section_name, issue_name, " +
                    "publication_name, orientation, font_size, fts_rowid) " +
                    "VALUES (?,?,?,?,?,?,?,?)";
            mMetaStmtPointer = session.acquirePreparedStatementPointer(sql2, cf);
        }

        // Page text and orientation are read before the try, so a failure here reaches the caller
        // instead of being logged.
        String pageContent = SearchHelper.getPageText(ctx, issue, page);
        String orientation = page.getOrientation().toString();
        try {
            // The title comes from the caller's app database handle; a null title is indexed as
            // empty text.
            String contentTitle = page.getFirstContentTitle(dataBase);
            if (contentTitle == null)
                contentTitle = "";
            session.bindString(mVtStmtPointer, contentTitle, 1);
            // The tags column is always indexed as empty.
            session.bindString(mVtStmtPointer, "", 2);
            session.bindString(mVtStmtPointer, pageContent, 3);

            // The FTS insert runs first because its new rowid is the link stored in the metadata
            // row's fts_rowid.
            rowId = session.executePreparedStatementPointerForLastInsertedRowId(mVtStmtPointer);
            // Resetting lets the same prepared statement be bound and run again for the next page.
            session.resetPreparedStatementPointer(mVtStmtPointer);

            session.bindString(mMetaStmtPointer, page.identifier, 1);
            session.bindString(mMetaStmtPointer, issue.identifier, 2);
            String sectionTitle = getSectionTitle(page);
            if (sectionTitle == null) {
                sectionTitle = "";
            }
            session.bindString(mMetaStmtPointer, sectionTitle, 3);
            String issueTitle = issue.title;
            if (issueTitle == null) {
                issueTitle = "";
            }
            session.bindString(mMetaStmtPointer, issueTitle, 4);
            // publication_name is left empty.
            session.bindString(mMetaStmtPointer, "", 5);
            session.bindString(mMetaStmtPointer, orientation, 6);
            // Pages without a font size are stored with 12.
            int fontSize = 12;
            if (page.fontSize != null) {
                fontSize = page.fontSize;
            }
            session.bindLong(mMetaStmtPointer, fontSize, 7);
            // Binds the FTS rowid as the join key; query joins pci.rowid to this column.
            session.bindLong(mMetaStmtPointer, (int) rowId, 8);

            session.executePreparedStatementPointer(mMetaStmtPointer);
            session.resetPreparedStatementPointer(mMetaStmtPointer);
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to insert", throwable);
        }

        return rowId;
    }

    @Override
    public synchronized long deleteRecordsById(String identifier)
    {
        // The identifier is matched against issue_identifier, so this removes every indexed page
        // of one issue. FTS row ids are gathered first because they are read from the metadata
        // rows, which are deleted last.
        List<Long> rowIds = new ArrayList<Long>();
        org.sqlite.database.sqlite.SQLiteDatabase db = getDeleteDatabase();
        String selectRowIds = "SELECT fts_rowid FROM page_metadata_index WHERE issue_identifier=?";
        Cursor cursor = db.rawQuery(selectRowIds, new String[]{identifier});
        while (cursor.moveToNext()) {
            long fts_rowid = cursor.getLong(0);
            rowIds.add(fts_rowid);
        }
        cursor.close();

        for (Long fts_rowid : rowIds) {
            // from fts4 docs: " For these virtual tables, SQL statements of the form "DELETE FROM table WHERE rowid = ?" are supported. DELETE statements that specify a WHERE clause expression other than "rowid = ?" and all UPDATE statements are currently not supported"
            db.execSQL("DELETE FROM page_content_index WHERE rowid=?", new String[]{"" + fts_rowid});
        }
        db.execSQL("DELETE FROM page_metadata_index WHERE issue_identifier=?", new String[]{identifier});
        // Always returns 0, whatever was deleted.
        return 0;
    }

    @Override
    public Cursor getRecord(String rowId, String[] columns) {
        // Looks up one joined row by FTS rowid, without ranking.
        String selection = "pci.rowid = ?";
        String[] selectionArgs = new String[]{rowId};

        return query(selection, selectionArgs, columns, false);
    }

    @Override
    public Cursor getRecordMatches(String query, String orientation, String[] columns) {
        return getRecordMatches(query, orientation, columns, null);
    }

    @Override
    public Cursor getRecordMatches(String query, String orientation, String[] columns, String limit) {
        // Matches the search text in the FTS columns, limited to one orientation.
        String selection = "page_content_index MATCH ? and pmi.orientation=?";
        // The text is bound wrapped in asterisks, e.g. cat becomes *cat*, as a parameter rather
        // than spliced into the SQL.
        String[] selectionArgs = new String[]{"*" + query + "*", orientation};

        return query(selection, selectionArgs, columns, limit, true);
    }

    @Override
    public Cursor getRecordMatchesCurrentIssue(String query, String orientation, String
                            issueIdenifier) {
        // Like getRecordMatches but limited to one issue; only _id, KEY_ID and ISSUE_ID are
        // returned.
        String selection = "page_content_index MATCH ? and pmi.orientation=? AND pmi.issue_identifier=?";
        String[] selectionArgs = new String[]{"*" + query + "*", orientation, issueIdenifier};
        String[] columns = new String[]{"_id", "KEY_ID", "ISSUE_ID"};

        return query(selection, selectionArgs, columns, true);
    }

    @Override
    public Cursor getRecordMatchesPastIssues(String query, String orientation, String
                           issueIdentifier) {
        // The complement of getRecordMatchesCurrentIssue: matches in every issue except the given
        // one.
        String selection = "page_content_index MATCH ? and pmi.orientation=? AND pmi.issue_identifier != ?";
        String[] selectionArgs = new String[]{"*" + query + "*", orientation, issueIdentifier};
        String[] columns = new String[]{"_id", "KEY_ID", "ISSUE_ID"};

        return query(selection, selectionArgs, columns, true);
    }

    /**
     * Maps each column name a caller may request to a qualified, aliased column of the join, where
     * pmi is the metadata table and pci the FTS table. _id and SUGGEST_COLUMN_INTENT_DATA_ID both
     * come from the FTS rowid, so a suggestion's data id is the same id getRecord takes; TEXT_1
     * and TEXT_2 give suggestions the issue name and article title.
     */
    protected HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("KEY_ID", "pmi.page_identifier AS KEY_ID");
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, "pmi.issue_name AS " +
                SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, "pci.article_title AS " +
                SearchManager.SUGGEST_COLUMN_TEXT_2);
        map.put("ISSUE_ID", "pmi.issue_identifier AS ISSUE_ID");
        map.put("ORIENTATION", "pmi.orientation AS ORIENTATION");
        map.put("KEY_DATA", "pci.body_text AS KEY_DATA");
        map.put(BaseColumns._ID, "pci.rowid AS " + BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "pci.rowid AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        return map;
    }

    /**
     * Unlimited form of the query below.
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns, boolean doRanking) {
        return query(selection, selectionArgs, columns, null, doRanking);
    }

    private Cursor query(String selection, String[] selectionArgs, String[] columns, String limit,
                         boolean doRanking) {
        // The projection map aliases the requested column names to the joined table columns
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("page_content_index pci JOIN page_metadata_index AS pmi ON pci.rowid" +
                "=pmi.fts_rowid");
        builder.setProjectionMap(mColumnMap);

        // Results are ranked only when requested and a ranking pointer is known, ordered by
        // RankingFunction applied to the FTS matchinfo, highest value first.
        String orderBy = null;
        if (doRanking && mRankingFunctionPointer != -1) {
            orderBy = "RankingFunction(matchinfo(page_content_index)) DESC";
        }
        Cursor cursor = builder.query(getReadableDatabase(), columns, selection,
                selectionArgs, null, null, orderBy, limit);

        // An empty result comes back as null rather than an empty cursor, so callers must check
        // for null; a non-null cursor is already on its first row.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Creating the read helper also fetches the ranking pointer, once. The function is registered
     * on the calling thread's session on every call, so any thread reading through here has
     * RankingFunction available for the ORDER BY.
     */
    protected org.sqlite.database.sqlite.SQLiteDatabase getReadableDatabase() {
        if (mReadDbHelper == null) {
            mReadDbHelper = createDbHelper();
            mRankingFunctionPointer = getRankingFunctionPointer();
        }

        org.sqlite.database.sqlite.SQLiteDatabase readableDb = mReadDbHelper.getReadableDatabase();
        if (mRankingFunctionPointer != -1) {
            org.sqlite.database.sqlite.SQLiteDatabase db = mReadDbHelper.getReadableDatabase();
            SQLiteSession session = db.getThreadSession();
            int cf = db.getThreadDefaultConnectionFlags(false);

            session.registerCustomFunction("RankingFunction", mRankingFunctionPointer,
                    cf);
        }

        return readableDb;
    }

    /**
     * Subclasses can override this to supply another native function; returning -1 turns ranking
     * off.
     */
    protected long getRankingFunctionPointer() {
        return getAppStudioRankFunctionPointer();
    }

    /**
     * Deletes go through their own helper, created on first use and separate from the one used for
     * inserts.
     */
    protected org.sqlite.database.sqlite.SQLiteDatabase getDeleteDatabase() {
        if (mDeleteDbHelper == null) {
            mDeleteDbHelper = createDbHelper();
        }
        return mDeleteDbHelper.getWritableDatabase();
    }

    protected org.sqlite.database.sqlite.SQLiteDatabase getWritableDatabase() {
        if (mWriteDbHelper == null) {
            mWriteDbHelper = createDbHelper();
        }
        return mWriteDbHelper.getWritableDatabase();
    }

    /**
     * Each call builds a new helper for the same file and version; the getters keep one per role.
     */
    protected synchronized SQLiteOpenHelper createDbHelper() {
        String databaseName = getDatabaseName();
        int databaseVersion = getDatabaseVersion();
        return new SQLiteOpenHelper(mContext, databaseName, null, databaseVersion) {

            @Override
            public void onCreate(org.sqlite.database.sqlite.SQLiteDatabase db) {
                // FTS4 tables carry an implicit rowid, which is the key the metadata table refers
                // to.
                db.execSQL("CREATE VIRTUAL TABLE page_content_index USING fts4(" +
                        "article_title, " +
                        "tags, " +
                        "body_text)");
                db.execSQL("CREATE TABLE page_metadata_index("+
                        "page_identifier varchar(21), "+
                        "issue_identifier varchar(160), "+
                        "section_name varchar(100), "+
                        "issue_name varchar(100), "+
                        "publication_name varchar(100), "+
                        "orientation varchar(9), "+
                        "font_size int, " +
                        "fts_rowid int"+ //this is the key that ties the tables together
                        ")");
                // Index on the join key used by every query.
                db.execSQL("CREATE INDEX fts_rowid_index ON page_metadata_index (fts_rowid)");
                // speeds up deleting all records for a given issue
                db.execSQL("CREATE INDEX pm_issue_identifier_index ON page_metadata_index (issue_identifier)");
            }

            @Override
            public void onUpgrade(org.sqlite.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS records");
                onCreate(db);
            }
        };
    }

    protected String getDatabaseName()
    {
        // An absolute path in the app's database directory, a separate file named after the main
        // database plus a suffix.
        return mContext.getDatabasePath(Constants.DATABASE_NAME + ".search.datas").getAbsolutePath();
    }

    protected int getDatabaseVersion()
    {
        // Raising this makes the helper run onUpgrade when it next opens the file.
        return 1;
    }
}
