/*
 * Maps one page of an issue to a database row, with hand-written insert and update statements and
 * cursor loading. A page links to its next and previous pages, its issue and its section; those
 * links are loaded as lazy stubs that carry only an id, and the path helpers refresh the issue
 * before building file paths under its base directory. Content and tags are read through the
 * PageContent join table. Orientation variants are found by asking each linked content for its
 * matching page, and found results are cached per instance. Static helpers query pages by
 * identifier, issue, orientation and font size, and onUpgrade adds columns by schema version.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentSize;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Page extends ActiveRecord {
	
	@DbColumn
	public String identifier;
	@DbColumn
	public String pageAbstract;
	@DbColumn
	public String fileUrl;
	@DbColumn
	public Integer fontSize;
	@DbColumn
	public Integer orientation;
	@DbColumn
	public Integer width;
	@DbColumn
	public Integer height;
	@DbColumn
	public Boolean paged;
	@DbColumn
	public Boolean responsive;
	@DbColumn
	public Integer issuePosition;
	@DbColumn
	public String thumbnailImageUrl;
	@DbColumn
	public String previewImageUrl;
	@DbColumn
	public String stateData;
	
	/**
	 * These are reading-order links; populateFromCursor restores each one as a lazy Page that
	 * carries only its id.
	 */
	@DbColumn(cascadeSetNull = true)
	public Page next;
	@DbColumn(cascadeSetNull = true)
	public Page previous;
	
	@DbColumn
	public Issue issue;
	@DbColumn
	public Section section;
	
	/**
	 * Cached values
	 */
	private Content firstContent;

	/**
	 * Caches variant lookups per instance, keyed by orientation. Only found matches are stored, so
	 * a miss runs the queries again on every call.
	 */
	private Map<PageOrientation, Page> variations = new HashMap<PageOrientation, Page>();
	
	/**
	 * Compiled once and shared by every Page, so both stay tied to the database first passed to
	 * getInsertStatement or getUpdateStatement.
	 */
	public static SQLiteStatement insertStatement;
	public static SQLiteStatement updateStatement;
	
    private static final String TAG = "Page";

	public Page() {
	}
	
	public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation) throws DatabaseException, NoSuchFieldException {
		// Starts the search at level 0, which is passed unchanged to Content.getPageForVariation.
		return getPageForVariation(db, orientation, 0);
	}

	public Page getPageForVariation(SQLiteDatabase db, PageOrientation orientation, int level) throws DatabaseException, NoSuchFieldException {
		Page match = variations.get(orientation);
		
		if(match == null) {
			// Without an id, selectOne looks for a stored row for this page to borrow its id. If
			// none is found, no query runs and null is returned.
			Long possiblePageId = this._id;
			if(possiblePageId == null) {
				Page possiblePageRecord = (Page) selectOne(db);
				if(possiblePageRecord != null)
					possiblePageId = possiblePageRecord._id;
			}

			if(possiblePageId != null) {
				// Each content linked to this page is asked for its variant, and pageOfContent
				// tells which page of that content this one is.
				String query = "SELECT c.*, pc.pageOfContent FROM Content AS c INNER JOIN PageContent AS pc ON pc.content=c._id WHERE pc.page=?";
				Cursor cursor = db.rawQuery(query, new String[]{possiblePageId.toString()});
								
				try {
					// The loop stops at the first content that yields a match, so later rows are
					// never read.
					while(cursor.moveToNext() && match == null) {
						Content content = new Content();
						content.populateFromCursor(db, cursor);
						
						// A NULL pageOfContent is treated as page 1 of the content.
						int pageOfContent = 1;
						int pageOfContentColumn = cursor.getColumnIndex("pageOfContent");
						if(!cursor.isNull(pageOfContentColumn)) {
							pageOfContent = cursor.getInt(pageOfContentColumn);
						}
						
						match = content.getPageForVariation(db, orientation, pageOfContent, level);
					}
				} finally {
					if(cursor != null && !cursor.isClosed()) cursor.close();
				}
			}

			// Null results are not cached, so the map holds only real matches.
			if(match != null)
				variations.put(orientation, match);
		}
		
		return match;
	}

	public String getPagePath(Context context, SQLiteDatabase database) throws DatabaseException, NoSuchFieldException {
		return this.getPagePath(context, database, this.issue);
	}
	
	public String getPagePath(Context context, SQLiteDatabase database, Issue issue) throws DatabaseException, NoSuchFieldException {
		// A lazy issue holds only its id, so it is reloaded before its base path is read. For
		// example, a base of /data/issue and a fileUrl of pages/p1.html give
		// /data/issue/pages/p1.html.
		if(issue.isLazy()) issue.refresh(database);
		String basePath = issue.baseIssuePath(context);		
		return basePath + File.separator + getFileUrl();
	}
	
	public String resolveRelativePath(String relativePath, Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
		String pagePath = getPagePath(context, db);
		File pageFile = new File(pagePath);
		File pageDirectory = pageFile.getParentFile();
	
		// Joins the relative path onto the absolute directory of the page file, not onto the issue
		// root. For example, page path base/pages/p1.html with img/a.png gives an absolute
		// base/pages/img/a.png; segments such as .. are left as they are.
		String resolved = pageDirectory.getAbsolutePath() + File.separator + relativePath;
		
		return resolved;
	}
	
	public String getThumbnailPath(Context context, SQLiteDatabase database) throws DatabaseException, NoSuchFieldException {
		// Always uses this page's own issue, which is refreshed if lazy just as in getPagePath.
		if(issue.isLazy()) issue.refresh(database);
		String basePath = issue.baseIssuePath(context);		
		return basePath + File.separator + getThumbnailImageUrl();
	}
	public String getPreviewPath(Context context, SQLiteDatabase database) throws DatabaseException, NoSuchFieldException {
		if(issue.isLazy()) issue.refresh(database);
		String basePath = issue.baseIssuePath(context);		
		return basePath + File.separator + getPreviewImageUrl();
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getPageAbstract() {
		return pageAbstract;
	}

	public void setPageAbstract(String pageAbstract) {
		this.pageAbstract = pageAbstract;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}
	
	public void setHeight(Integer height) {
		this.height = height;		
	}
	public Integer getHeight() {
		return height;
	}
		
	/**
	 * Stored as a Boolean, so getPaged can return null until the value is set or loaded.
	 */
	public void setPaged(boolean paged) {
		this.paged = paged;
	}

	public Boolean getPaged() {
		return paged;
	}
	
	public void setResponsive(boolean responsive) {
		this.responsive = responsive;
	}

	public Boolean isResponsive() {
		// A missing value reads as false.
		if(responsive == null) {
			return false;
		}
		return responsive;
	}
	
	public Integer getIssuePosition() {
		return issuePosition;
	}

	public void setIssuePosition(Integer issuePosition) {
		this.issuePosition = issuePosition;
	}
	
	public PageOrientation getOrientation() {
		// The stored integer code is turned into a PageOrientation here, and setOrientation stores
		// the reverse.
		return PageOrientation.orientationForCode(orientation);
	}
	
	public void setOrientation(PageOrientation orientation) {
		this.orientation = orientation.getCode();
	}
	
	public String getThumbnailImageUrl() {
		return thumbnailImageUrl;
	}

	public void setThumbnailImageUrl(String thumbnailImageUrl) {
		this.thumbnailImageUrl = thumbnailImageUrl;
	}

	public String getPreviewImageUrl() {
		return previewImageUrl;
	}

	public void setPreviewImageUrl(String previewImageUrl) {
		this.previewImageUrl = previewImageUrl;
	}

	public Page getNext() {
		return next;
	}
	
	public void setNext(Page page) {
		next = page;
	}

	/**
	 * Sets the page as the next page in the sequence if it is a matching variant
	 *     for the target page.  This defers to the isMatchingVariant method
	 *     
	 * @param page The next page
	 */
	public void setNextIfMatchingVariant(Page page) {
		// A null or non-matching page leaves next unchanged rather than clearing it.
		if(this.isMatchingVariant(page)) {
			next = page;
		}
	}
	
	public Page getPrevious() {
		return previous;
	}

	
	public void setPrevious(Page page) {
		previous = page;
	}

	/**
	 * Sets the page as the previous page in the sequence if it is a matching variant
	 *     for the target page.  This defers to the isMatchingVariant method
	 *     
	 * @param page The previous page
	 */
	public void setPreviousIfMatchingVariant(Page page) {
		if(this.isMatchingVariant(page)) {
			setPrevious(page);
		}
	}	
	public String getFirstContentTitle(SQLiteDatabase db) {
		String firstContentTitle = null;
		Content content = getFirstContent(db);
		if(content!=null){
			firstContentTitle = content.getTitle();	
		}
		return firstContentTitle;
	}
	
	public Content getFirstContent(SQLiteDatabase db) {
		// The result is cached after the first success. A failed lookup or a page with no content
		// leaves it null, so the query runs again on the next call.
		if(firstContent == null) {
			Cursor cursor = null;
			try {
				// _id must be set for the query below.
				refreshIfLazy(db);
				// There is no ORDER BY, so the first content is whichever linked row SQLite
				// returns first.
				String query = "SELECT c.* FROM Content AS c INNER JOIN PageContent AS pc ON pc.content=c._id WHERE pc.page=? LIMIT 1";
				cursor = db.rawQuery(query, new String[]{ _id.toString() });
				if(cursor.moveToFirst()) {
					firstContent = new Content();
					firstContent.populateFromCursor(db, cursor);
				}
			} catch (DatabaseException e) {
				// Errors are logged and null is returned, and getFirstContentTitle then returns
				// null too.
				Log.w(TAG, "Failed to get page content", e);
			} catch (NoSuchFieldException e) {
				Log.w(TAG, "Failed to get page content", e);
			} finally {
				if(cursor != null && !cursor.isClosed()) cursor.close();
			}
		}
		
		return firstContent;
	}
	
	public List<Tag> getPageTags(SQLiteDatabase db) {
		List<Tag> tagsList = new ArrayList<Tag>();
		Cursor cursor = null;
		try {
			refreshIfLazy(db);
			// There is no DISTINCT, so a tag linked to several contents of this page appears once
			// per link.
			String query = "SELECT tag.* FROM Tag AS tag INNER JOIN ContentTags AS ct ON ct.tag=tag._id " +
					" INNER JOIN PageContent as pc ON pc.content=ct.content WHERE pc.page=?";
			cursor = db.rawQuery(query, new String[]{ _id.toString() });
			while(cursor.moveToNext()) {
				Tag tag = new Tag(); 
				tag.populateFromCursor(db, cursor);
				tagsList.add(tag);
			}
		} catch (DatabaseException e) {
			// On failure, the tags read before the error are still returned, and the list may be
			// empty.
			Log.w(TAG, "Failed to get page tag ", e);
		} catch (NoSuchFieldException e) {
			Log.w(TAG, "Failed to get page tag ", e);
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return tagsList;
	}
	
	/**
	 * Compares two pages to determine if they are matching in terms of their font/orientation variations;
	 *   the given page as well as the font size and orientation values may be null.
	 */
	public boolean isMatchingVariant(Page page) {
		// Font size is compared first, and orientation only if the font sizes match; two nulls
		// count as equal. For example, fontSize 12 with orientation 1 against fontSize 12 with a
		// null orientation gives false, and two pages with both values null give true.
		boolean isMatching = false;
		if(page != null) {
			if(this.fontSize == null) {
				isMatching = page.fontSize == null;
			} else {
				isMatching = this.fontSize.equals(page.fontSize);
			}
			
			if(isMatching) {
				if(this.orientation == null) {
					isMatching = page.orientation == null;
				} else {
					isMatching = this.orientation.equals(page.orientation);
				}
			}
		}
		
		return isMatching;
	}
	
	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public Section getSection() {
		return section;
	}

	public void setSection(Section section) {
		this.section = section;
	}
	
	public static Page pageForIdentifier(SQLiteDatabase db, String identifier, boolean refreshIfLazy){
		return pageForIdentifier(db, identifier);
	}
	
	public static Page pageForIdentifier(SQLiteDatabase db, String identifier) {
		Page page = null;
		Cursor cursor = null;
		try {
			// A null identifier skips the query and returns null. Any error is logged and also
			// gives null.
			if(identifier != null)	{
				String query = "SELECT * FROM Page WHERE identifier=? LIMIT 1";
				String[] queryArgs = {identifier};
				cursor = db.rawQuery(query, queryArgs);

				if(cursor.moveToFirst()) {
					page = new Page();
					page.populateFromCursor(db, cursor);
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "Error trying to find a page with identifier " + identifier, t);
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return page;
	}

	public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue) {
		String query = "SELECT * FROM Page WHERE issue=?";
		// Returns an open cursor over raw Page rows, which the caller must close; the same holds
		// for each overload.
		Cursor pages = db.rawQuery(query, new String[]{issue._id.toString()});
		return pages;
	}
	
	public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue, PageOrientation pageOrientation) {
		String query = "SELECT * FROM Page WHERE issue=? AND orientation=?";
		// The orientation is bound as its code in text form, since rawQuery takes only string
		// arguments.
		Cursor pages = db.rawQuery(query, new String[]{issue._id.toString(), pageOrientation.getCode() + ""});
		return pages;
	}

	
	public static Cursor pagesForIssue(SQLiteDatabase db, Issue issue, PageOrientation pageOrientation,int fontSize) {
		String query = "SELECT * FROM Page WHERE issue=? AND orientation=? AND fontSize=?";
		Cursor pages = db.rawQuery(query, new String[]{issue._id.toString(), pageOrientation.getCode() + "", fontSize+""});
		return pages;
	}
	
	public static boolean isAndroidContent(SQLiteDatabase db, Issue issue, PageOrientation pageOrientation) {
		boolean isAndroid = false;
		
		Cursor cursor = null;
		try {
			// Samples the width of one page for this issue and orientation. A width of 0 counts as
			// Android content, and any other width is judged by ContentSize. No matching page, or
			// an error, gives false.
			String query = "SELECT width FROM Page WHERE issue=? AND orientation=? LIMIT 1";
			cursor = db.rawQuery(query, new String[]{issue._id.toString(), pageOrientation.getCode() + ""});
			if(cursor.moveToFirst()) {
				int width = cursor.getInt(0);
				if(width == 0) {
					isAndroid = true;
				} else {
					isAndroid = ContentSize.isAndroidContent(width);
				}
			}
			
		} catch (Throwable t) {
			Log.w(TAG, "Error trying to find a page width " + issue.identifier, t);
		} finally {
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		
		return isAndroid;
	} 
	
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		// A new record uses the insert statement and an existing one the update statement. Both
		// share bind positions 1 to 17 in the same column order, and the update adds _id at 18.
		SQLiteStatement statement = null;
		if(this._id == null) {
			statement = getInsertStatement(db);
		} else {
			statement = getUpdateStatement(db);
		}

		// The statements are shared across all pages, so old bindings are cleared first; otherwise
		// a value from the previous save could be left bound.
		statement.clearBindings();
		
		DbHelper.bindString(statement, 1, identifier);
		DbHelper.bindString(statement, 2, pageAbstract);
		DbHelper.bindString(statement, 3, fileUrl);
		DbHelper.bindInteger(statement, 4, fontSize);
		DbHelper.bindInteger(statement, 5, width);
		DbHelper.bindInteger(statement, 6, issuePosition);
		DbHelper.bindInteger(statement, 7, orientation);
		DbHelper.bindString(statement, 8, thumbnailImageUrl);
		DbHelper.bindActiveRecord(statement, 9, next);
		DbHelper.bindActiveRecord(statement, 10, previous);
		DbHelper.bindActiveRecord(statement, 11, issue);
		DbHelper.bindActiveRecord(statement, 12, section);
		DbHelper.bindString(statement, 13, stateData);
		DbHelper.bindInteger(statement, 14, height);
		DbHelper.bindBoolean(statement, 15, paged);
		DbHelper.bindBoolean(statement, 16, responsive);
		DbHelper.bindString(statement, 17, previewImageUrl);
		
		if(_id != null) {
			DbHelper.bindLong(statement, 18, _id);
			statement.execute();
		} else {
			// The inserted row id is kept, so a later save of the same object runs an update
			// instead of a second insert.
			_id = statement.executeInsert();
		}
		
 		return _id;
	}

	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
		// Columns are read by name, so extra columns in a joined row, such as pageOfContent, are
		// ignored.
		_id = DbHelper.longFromCursor(cursor, "_id");
		identifier = DbHelper.stringFromCursor(cursor, "identifier");
		pageAbstract = DbHelper.stringFromCursor(cursor, "pageAbstract");
		fileUrl = DbHelper.stringFromCursor(cursor, "fileUrl");
		fontSize = DbHelper.integerFromCursor(cursor, "fontSize");
		width = DbHelper.integerFromCursor(cursor, "width");
		issuePosition = DbHelper.integerFromCursor(cursor, "issuePosition");
		orientation = DbHelper.integerFromCursor(cursor, "orientation");
		thumbnailImageUrl = DbHelper.stringFromCursor(cursor, "thumbnailImageUrl");
		previewImageUrl = DbHelper.stringFromCursor(cursor, "previewImageUrl");
		height = DbHelper.integerFromCursor(cursor, "height");
		paged = DbHelper.booleanFromCursor(cursor, "paged");
		responsive = DbHelper.booleanFromCursor(cursor, "responsive");
		// Linked records become lazy stubs holding only _id and must be refreshed before their
		// other fields are read.
		Long nextId = DbHelper.longFromCursor(cursor, "next");
		if(nextId != null) {
			next = new Page();
			next._id = nextId;
			next.setLazy(true);
		}
		Long previousId = DbHelper.longFromCursor(cursor, "previous");
		if(previousId != null) {
			previous = new Page();
			previous._id = previousId;
			previous.setLazy(true);
		}
		Long issueId = DbHelper.longFromCursor(cursor, "issue");
		if(issueId != null) {
			issue = new Issue();
			issue._id = issueId;
			issue.setLazy(true);
		}
		Long sectionId = DbHelper.longFromCursor(cursor, "section");
		if(sectionId != null) {
			section = new Section();
			section._id = sectionId;
			section.setLazy(true);
		}
		stateData = DbHelper.stringFromCursor(cursor, "stateData");
		
		handleOneToManyRelationships(db);
	}
	
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if(insertStatement == null) {
			// The column order here must match the bind indexes in save; changing one without the
			// other shifts values into the wrong columns.
			insertStatement = db.compileStatement("INSERT INTO Page (identifier, pageAbstract, " +
					"fileUrl, fontSize, width, issuePosition, orientation, thumbnailImageUrl, next, " +
					"previous, issue, section, stateData, height, paged, responsive, previewImageUrl) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		}
		return insertStatement;
	}
	
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if(updateStatement == null) {
			updateStatement = db.compileStatement("UPDATE Page SET identifier=?, pageAbstract=?, " +
					"fileUrl=?, fontSize=?, width=?, issuePosition=?, orientation=?, thumbnailImageUrl=?, " +
					"next=?, previous=?, issue=?, section=?, stateData=?, height=?, paged=?, responsive=?, " +
					"previewImageUrl=? WHERE _id=?");
		}
		return updateStatement;
	}
	
	@Override
	public boolean equals(Object object) {
		// Pages are equal when their identifiers are equal. The argument is cast to Page, and this
		// page's identifier must be non-null.
		return this.getIdentifier().equals(((Page)object).getIdentifier());
	}

	public void saveState(String state) {
		// Writes through the app-wide writable database. Any failure is only logged, so the caller
		// gets no signal.
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
		try {
			stateData = state;
			save(db);
		} catch (Throwable t) {
			Log.w(TAG, "Failed to save page state", t);
		}
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs when the old version comes before it. Upgrading from 15 applies every
		// ALTER in turn, while upgrading from 28 adds only responsive and previewImageUrl.
		super.onUpgrade(db, oldVersion, newVersion);
		if(oldVersion < 16) {
			db.execSQL("ALTER TABLE Page ADD COLUMN stateData STRING");
		}
		if(oldVersion < 21) {
			db.execSQL("ALTER TABLE Page ADD COLUMN accelerated INTEGER");			
		}
		if(oldVersion < 25) {
			db.execSQL("ALTER TABLE Page ADD COLUMN width INTEGER");			
		}
		
		if(oldVersion < 28) {
			db.execSQL("ALTER TABLE Page ADD COLUMN height INTEGER");			
			db.execSQL("ALTER TABLE Page ADD COLUMN paged Boolean");			
		}
		
		if(oldVersion < 29) {
			db.execSQL("ALTER TABLE Page ADD COLUMN responsive Boolean");						
		}
		
		if(oldVersion < 31) {	
			// The column may already exist, in which case the error is ignored
			try {
				db.execSQL("ALTER TABLE Page ADD COLUMN previewImageUrl String");
			} catch (SQLException ex) {
				// Any other SQL error is rethrown and aborts the upgrade.
				if(!ex.getMessage().contains("duplicate column name")) {
					throw ex;
				}
			}
		}
	}
	
}
