/*
 * Stores a bookmark as a database record keyed by a page identifier and a page title, optionally
 * tied to an Issue, and exposes it through BookmarkItemInterface as a leaf item with no
 * sub-bookmarks. getPage resolves the identifier to a Page on first use and caches it. On every
 * call it then swaps the cached page for the variation matching the current app orientation.
 * getImage builds on getPage to decode that page's thumbnail file, and all lookups use the
 * readable database from AppStudioCore.
 */
package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BookmarkItemInterface;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BookMarks extends ActiveRecord implements BookmarkItemInterface {
	private static final String			TAG				= "BookMarks";

	@DbColumn
	public String bookmarkPath;

	@DbColumn
	public String					pageIdentifier;

	@DbColumn
	public String					pageTitle;

	/**
	 * Annotated with cascadeDelete; the issue column itself is added by onUpgrade for schemas
	 * older than version 13.
	 */
	@DbColumn(cascadeDelete = true)
	public Issue					issue;

	private boolean					isSelected				= false;

	/**
	 * Cache filled by getPage; after the first call it may hold an orientation variation rather
	 * than the page found by identifier.
	 */
	private Page page;

	public String getPageIdentifier() {
		return pageIdentifier;
	}

	public void setPageIdentifier(String pageIdentifier) {
		this.pageIdentifier = pageIdentifier;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getBookmarkPath() {
		return bookmarkPath;
	}

	public void setBookmarkPath(String bookmarkPath) {
		this.bookmarkPath = bookmarkPath;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	@Override
	public Page getPage() {
		// Only a successful lookup fills the cache, so after a failed lookup the next call queries
		// the Page table again.
		if(page == null){
			page =	doGetPage();
			if(page == null){
				return null;
			}
		}
		// If the lookup above failed, null has already been returned, so page is set here.
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		try {
			// switch to the variation of the page matching the current app orientation
			Page variPage = page.getPageForVariation(db, PageOrientation.getAppOrientation());
			if(variPage != null){
				page = variPage;
			}
			

		} catch (DatabaseException | NoSuchFieldException e) {
			e.printStackTrace();
		}
		return page;
	}

	@Override
	public BookMarks getBookmarks() {
		return this;
	}


	private Page doGetPage(){
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		Page page = null;
		Page queryPage = new Page();
		try {
			queryPage.setIdentifier(pageIdentifier);
			// If no Page has this identifier, get(0) throws, and the catch below turns that into a
			// logged null result.
			List<? extends ActiveRecord> pageList = queryPage.selectAll(db);
			queryPage.refreshIfLazy(db);
			page = (Page) pageList.get(0);
		} catch (Exception e) {
			Log.e(TAG, "fail to query page by bookmark "  + e);
			
		}
		return page;
	}

	
	public String getLabel() {
		return pageTitle;
	}

	public Bitmap getImage() {
		Page page = getPage();
		if(page == null){
			return null;
		}
		return getImageBitmap(page);
	}

	public List<BookmarkItemInterface> getSubBookmarks() {
		return new ArrayList<BookmarkItemInterface>();
	}

	public boolean isFolder() {
		return false;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Returns null when the thumbnail path cannot be read from the database or when BitmapFactory
	 * cannot decode the file at that path.
	 */
	private Bitmap getImageBitmap(Page page){

		Bitmap result = null;
		AppStudioCore appStudioCore = AppStudioCore.getInstance();
		SQLiteDatabase db = appStudioCore.getReadableDatabase();

		try {
			String thumbnailPath = page.getThumbnailPath(appStudioCore.getApplicationContext(), db);
			result = BitmapFactory.decodeFile(thumbnailPath);

		} catch (DatabaseException e) {
			Log.w(TAG, "Failed to get a bookmark page thumbnail path");
		} catch (NoSuchFieldException e) {
			Log.w(TAG, "Failed to get a bookmark page thumbnail path");
		}
		
		return result;
	}

	@Override
	public boolean equals(Object o){  
	       if (!(o instanceof BookMarks)) {
	    	   return false;
	       }
	       // Bookmarks are equal when their page identifiers match, whatever their title, issue or
	       // selection state.
	       return this.getPageIdentifier().equals(((BookMarks) o).getPageIdentifier());
	    
	}  
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		super.onUpgrade(db, oldVersion, newVersion);
		
		// Schemas before version 13 lack the issue column, so it is added after the superclass
		// upgrade has run.
		if (oldVersion < 13) {
			db.execSQL(" ALTER TABLE BookMarks ADD COLUMN issue INTEGER");
		}
	}
}
