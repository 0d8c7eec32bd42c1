/*
 * Persists a content record with its type, position in an issue, title, abstract, read flag,
 * social sharing fields and links to its Issue and Section, using hand-bound SQL statements that
 * are compiled once and cached. The page-lookup methods join the PageContent link table to Page to
 * find the page that shows a given page number of this content in a given orientation. When there
 * is no exact match, they fall back to the nearest earlier page number.
 * getContentsInfoForVariation walks the same links to build a ContentsInfo summary for one
 * orientation. save and populateFromCursor must keep the same columns, in the same order, as the
 * SQL built in getInsertStatement and getUpdateStatement.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;

import java.util.Date;
import java.util.List;

public class Content extends ActiveRecord {

    /**
     * Initial value for the smallest-distance search in getNearestPageForVariation, so an earlier
     * page at a smaller distance replaces it.
     */
    private static final int STARTING_VARIATION_DISTANCE = 999999;
    
    @DbColumn
    public Integer contentType;

    @DbColumn
    public String identifier;

    @DbColumn
    public Integer issuePosition;

    @DbColumn
    public String title;

    @DbColumn
    public Issue issue;

    @DbColumn
    public String articleAbstract;

    @DbColumn
    public Date publishedDate;

    @DbColumn
    public Boolean read;

    @DbColumn
    public Section section;
    
    @DbColumn
    public String socialComment;
    
    @DbColumn
    public String socialUrl;
    
    @DbColumn
    public String socialImageUrl;

    /**
     * Tries to find a page variation, checking every content record matching this one.
     * <p/>
     * To be used for cross referencing
     */
    public Page getPageForVariationOnMatchingContent(SQLiteDatabase db, PageOrientation orientation, Integer requiredPageOfContent) throws DatabaseException, NoSuchFieldException {
        Page result = null;

        // selectAll decides which Content rows match this one; each result is refreshed before
        // use, and the loop stops at the first one that yields a page.
        List<Content> matching = selectAll(db);
        for (int i = 0; i < matching.size() && result == null; i++) {
            Content matchingContent = matching.get(i);
            matchingContent.refresh(db);
            result = matchingContent.getPageForVariation(db, orientation, requiredPageOfContent);
        }

        return result;
    }

    public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation, Integer requiredPageOfContent) throws DatabaseException {
    	// A font size of 0 means no font-size condition is added to the query.
    	return getPageForVariation(db, orientation, requiredPageOfContent, 0);
    }

    public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation, Integer requiredPageOfContent, int fontSize) throws DatabaseException {
        Page result = null;
        
        String sql = null;
        Cursor cursor = null;
        try {
        	// Zero selects the query without the fontSize condition; any other value adds
        	// p.fontSize=? as a fourth bound argument.
        	if (fontSize == 0){
        		sql = "SELECT p.* FROM PageContent AS pc INNER JOIN Page AS p ON pc.page=p._id" +
                " WHERE pc.content=? AND pc.pageOfContent=? AND p.orientation=?";
        		// All arguments are passed as strings, with the orientation given by its code; _id
        		// and requiredPageOfContent must be non-null for toString to succeed.
        		cursor = db.rawQuery(sql, new String[]{_id.toString(), requiredPageOfContent.toString(), "" + orientation.getCode()});
        	} else {
        		sql = "SELECT p.* FROM PageContent AS pc INNER JOIN Page AS p ON pc.page=p._id" +
                " WHERE pc.content=? AND pc.pageOfContent=? AND p.orientation=? AND p.fontSize=?";
        		cursor = db.rawQuery(sql, new String[]{_id.toString(), requiredPageOfContent.toString(), "" + orientation.getCode(), "" + fontSize});
        	}
            
            // Only the first row is used if several pages share the same content, page number and
            // orientation.
            if (cursor.moveToFirst()) {
                result = new Page();
                result.populateFromCursor(db, cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // The fallback query filters only by content and orientation, so with a non-zero fontSize
        // it can return a page of any font size.
        if (result == null) {
            result = getNearestPageForVariation(db, orientation, requiredPageOfContent);
        }

        return result;
    }

    /**
     * In the event that there are no page variations for the current page, work out what we should do
     * once again we get the closest page
     */
    private Page getNearestPageForVariation(SQLiteDatabase db, PageOrientation orientation, Integer requiredPageOfContent) throws DatabaseException {
        Page result = null;

        // if we're looking for page 3
        //     and there are pages 1, 3, 5, 7, 9
        //     the closest page is page 3
        //
        // if we're looking for page 3
        //     and there are pages 1, 2, 5, 7, 9
        //     the closest page is page 2
        int distanceFromTargetPage = STARTING_VARIATION_DISTANCE;

        // find the closest page without going over the page required

        String sql = "SELECT p.*, pc.pageOfContent FROM PageContent AS pc INNER JOIN Page AS p ON pc.page=p._id" +
                " WHERE pc.content=? AND p.orientation=?";
        // The column index is looked up only when rows exist; with an empty cursor the loop below
        // never reads it.
        int pageOfContentColumn = 0;
        // Cursor position of the best earlier page so far, or -1 while none has been seen; pages
        // numbered higher than required are never chosen.
        int chosenPagePosition = -1;
        Cursor cursor = db.rawQuery(sql, new String[]{_id.toString(), "" + orientation.getCode()});

        try {
            if (cursor.getCount() > 0) {
                pageOfContentColumn = cursor.getColumnIndex("pageOfContent");
            }

            // find the required page or/and a nearest prior page
            while (cursor.moveToNext() && result == null) {
                // The scan stops as soon as an exact match is built and otherwise visits every
                // row; because the distance comparison is strict, ties keep the row met first.
                int pageOfContent = cursor.getInt(pageOfContentColumn);

                // if matches the required perfectly, that's that
                if (requiredPageOfContent.intValue() == pageOfContent) {
                    result = new Page();
                    result.populateFromCursor(db, cursor);
                } else if (requiredPageOfContent.intValue() > pageOfContent) {
                    // For example, with required page 4 and rows for pages 1, 2 and 6: page 1
                    // gives distance 3, page 2 gives 1 and replaces it, page 6 is skipped, so page
                    // 2 is chosen.
                    int currentDistance = requiredPageOfContent.intValue() - pageOfContent;
                    if (currentDistance < distanceFromTargetPage) {
                        chosenPagePosition = cursor.getPosition();
                        distanceFromTargetPage = currentDistance;
                    }
                }
            }

            if (result == null && chosenPagePosition != -1) {
                // The cursor is moved back to the remembered row so populateFromCursor reads that
                // page's columns; if every page is later than required, the result stays null.
                cursor.moveToPosition(chosenPagePosition);
                result = new Page();
                result.populateFromCursor(db, cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    public ContentsInfo getContentsInfoForVariation(SQLiteDatabase db, PageOrientation orientation) throws DatabaseException, NoSuchFieldException {
        // A new ContentsInfo starts with firstPage and multiplePages null, so initialized() stays
        // false until both a page 1 and a later page in this orientation have been seen.
        ContentsInfo result = new ContentsInfo();

        String sql = "SELECT * FROM PageContent WHERE content=?";

        Cursor cursor = db.rawQuery(sql, new String[]{_id.toString()});
        try {
            // Stops early once both facts are known; for single-page content it reads every link
            // row, and multiplePages stays null, which hasMultiplePages reports as false.
            while (cursor.moveToNext() && !result.initialized()) {
                PageContent pageContent = new PageContent();
                pageContent.populateFromCursor(db, cursor);

                Page pageForContent = pageContent.getPage();
                // Loads the page's columns if it is only a lazy stub, before its orientation is
                // compared.
                pageForContent.refreshIfLazy(db);
                if (pageForContent.getOrientation() == orientation) {
                    if (pageContent.getPageOfContent().intValue() == 1) {
                        result.setFirstPage(pageForContent);
                        
                        // The content is reached through the link row and refreshed; its title,
                        // not its articleAbstract, is what setAbstract stores as the article
                        // title.
                        Content content = pageContent.getContent();
                        content.refreshIfLazy(db);
                        Section section = content.getSection();
                        // Content without a section leaves sectionTitle null.
                        if(section != null){
	                        section.refreshIfLazy(db);
	                        result.setSectionTitle(section.getTitle());
                        }
                        result.setAbstract(content.getTitle());
                    } else {
                        result.setMultiplePages(true);
                    }
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    public ContentType getContentType() {
        // A null column maps to null; otherwise the stored integer code is converted back through
        // ContentType.
        return contentType != null ? ContentType.contentTypeForCode(contentType) : null;
    }

    public void setContentType(ContentType contentType) {
        // Stores only the integer code, so the argument must not be null.
        this.contentType = contentType.getCode();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Integer getIssuePosition() {
        return issuePosition;
    }

    public void setIssuePosition(Integer issuePosition) {
        this.issuePosition = issuePosition;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns a boolean indicating whether the title of the content is null or the blank string.
     */
    public boolean isTitleEmpty() {
        // Only the exact empty string counts as blank; a title made only of spaces is not empty.
        return this.title == null || "".equals(this.title);
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }

    public String getArticleAbstract() {
        return articleAbstract;
    }

    public void setArticleAbstract(String articleAbstract) {
        this.articleAbstract = articleAbstract;
    }

    public Date getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }

    public String getSocialComment() {
		return socialComment;
	}

	public void setSocialComment(String socialComment) {
		this.socialComment = socialComment;
	}

	public String getSocialUrl() {
		return socialUrl;
	}

	public void setSocialUrl(String socialUrl) {
		this.socialUrl = socialUrl;
	}

	public String getSocialImageUrl() {
		return socialImageUrl;
	}

	public void setSocialImageUrl(String socialImageUrl) {
		this.socialImageUrl = socialImageUrl;
	}

	@Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement statement;
        // A null _id means the row has never been saved, so it is inserted; otherwise the existing
        // row is updated.
        if (_id == null) {
            statement = getInsertStatement(db);
        } else {
            statement = getUpdateStatement(db);
        }

        // The statements are static and shared by every instance, so old bindings are cleared
        // before each use; indexes 1 to 12 must follow the column order in both SQL strings.
        statement.clearBindings();
        DbHelper.bindInteger(statement, 1, contentType);
        DbHelper.bindString(statement, 2, identifier);
        DbHelper.bindInteger(statement, 3, issuePosition);
        DbHelper.bindString(statement, 4, title);
        DbHelper.bindActiveRecord(statement, 5, issue);
        DbHelper.bindString(statement, 6, articleAbstract);
        DbHelper.bindDate(statement, 7, publishedDate);
        DbHelper.bindBoolean(statement, 8, read);
        DbHelper.bindActiveRecord(statement, 9, section);
        DbHelper.bindString(statement, 10, socialComment);
        DbHelper.bindString(statement, 11, socialUrl);
        DbHelper.bindString(statement, 12, socialImageUrl);

        // The update statement uses index 13 which is the row to update, so it needs to have the bindLong called last.
        if (_id != null) {
            DbHelper.bindLong(statement, 13, _id);
            statement.execute();
        } else {
            // executeInsert returns the new row id, which becomes this record's _id so that later
            // saves update the row.
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        contentType = DbHelper.integerFromCursor(cursor, "contentType");
        identifier = DbHelper.stringFromCursor(cursor, "identifier");
        issuePosition = DbHelper.integerFromCursor(cursor, "issuePosition");
        title = DbHelper.stringFromCursor(cursor, "title");
        articleAbstract = DbHelper.stringFromCursor(cursor, "articleAbstract");
        publishedDate = DbHelper.dateFromCursor(cursor, "publishedDate");
        read = DbHelper.booleanFromCursor(cursor, "read");
        socialComment = DbHelper.stringFromCursor(cursor, "socialComment");
        socialUrl = DbHelper.stringFromCursor(cursor, "socialUrl");
        socialImageUrl = DbHelper.stringFromCursor(cursor, "socialImageUrl");

        // The linked Issue and Section become lazy stubs holding only their _id; their other
        // fields are loaded by refreshIfLazy, as getContentsInfoForVariation does for the section.
        Long issueId = DbHelper.longFromCursor(cursor, "issue");
        if (issueId != null) {
            issue = new Issue();
            issue._id = issueId;
            issue.setLazy(true);
        }

        Long sectionId = DbHelper.longFromCursor(cursor, "section");
        if (sectionId != null) {
            section = new Section();
            section._id = sectionId;
            section.setLazy(true);
        }

        handleOneToManyRelationships(db);
    }

    /**
     * Each is compiled against the database passed on the first call and then reused by every
     * Content instance.
     */
    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            String sql = "INSERT INTO Content (contentType, identifier, issuePosition, title, issue, articleAbstract, publishedDate, read, section, socialComment, socialUrl, socialImageUrl) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            insertStatement = db.compileStatement(sql);
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            String sql = "UPDATE Content SET contentType=?, identifier=?, issuePosition=?, title=?, issue=?, articleAbstract=?, publishedDate=?, read=?, section=?, socialComment=?, socialUrl=?, socialImageUrl=? " +
                    "WHERE _id=?";
            updateStatement = db.compileStatement(sql);
        }
        return updateStatement;
    }
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		super.onUpgrade(db, oldVersion, newVersion);
		
		if (oldVersion < 6) {
			// Schemas before version 6 lack the three social columns, so they are added after the
			// superclass upgrade.
			db.execSQL("ALTER TABLE Content ADD COLUMN socialComment STRING");
			db.execSQL("ALTER TABLE Content ADD COLUMN socialUrl STRING");
			db.execSQL("ALTER TABLE Content ADD COLUMN socialImageUrl STRING");
		}
		
	}

}
