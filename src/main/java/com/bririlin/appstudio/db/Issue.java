/*
 * Persists one issue as a row of the SQLite Issue table and works out what the reader may do with
 * it. save writes every field through one of two compiled statements cached in static fields and
 * shared by all instances, while populateFromCursor reads the row back by column name.
 * getIssueState combines the install manager's task state, the stored download date and purchase
 * data, and the billing history into one STATE_ constant, and getPurchaseMethod derives and caches
 * the purchase method in a similar way. Static finders select issues by identifier, purchase id,
 * publication or date. Other helpers delete an issue's dependent rows, read its pages by
 * orientation, and add columns to older schemas in onUpgrade.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.selvevio.android.http.db.ResourceRecord;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.AppStudioSettingsActivity;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.install.InstallManager;
import com.bririlin.appstudio.install.IssueTaskState;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.selvevio.common.event.EventCentre;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The Issue class.<br />
 * selveVio data model class.
 */
@SuppressWarnings("unchecked")
public class Issue extends ResourceRecord {

	/**
	 * Log tag passed to every warning and error logged by this class.
	 */
	private static final String TAG = "Issue";

	/* Status */
	/**
	 * Issue can be downloaded.
	 */
	public static final int STATE_DOWNLOADABLE = 0;
	/**
	 * Issue is in downloading state.
	 */
	public static final int STATE_DOWNLOADING = 1;
	/**
	 * Issue is installed in local storage.
	 */
	public static final int STATE_INSTALLED = 2;
	/**
	 * Issue is in purchasable state, not purchased yet.
	 */
	public static final int STATE_PURCHASABLE = 3;
	/**
	 * Issue is in unzipping state.
	 */
	public static final int STATE_UNZIPPING = 4;
	/**
	 * Issue is in parsing state.
	 */
	public static final int STATE_PARSING = 5;
	/**
	 * Issue is in updating state.
	 */
	public static final int STATE_UPDATING = 6;
	
	/**
	 * Issue supports both orientation.
	 */
	public static final int SUPPORT_BOTH_ORIENTATION = 2;

	/**
	 * Compiled on the first save of a row with no _id and then reused by every Issue; its 34
	 * placeholders are filled by position in save, so the column list and the bind indices must
	 * stay in step.
	 */
	public static SQLiteStatement insertStatement;

	/**
	 * Same 34 columns as the insert statement plus a 35th placeholder for the identifier in the
	 * WHERE clause; compiled once and shared like the insert statement.
	 */
	public static SQLiteStatement updateStatement;

	/**
	 * Key used by updates in save, by the install manager lookup, by the directory name, by
	 * search-data deletion and by equals.
	 */
	@DbColumn
	public String identifier;

	/**
	 * mostRecentBefore compares this column with the millisecond count from Date.getTime(), and
	 * allIssuesBySortOrder, getLatestIssue and allPurchasableIssues order by it.
	 */
	@DbColumn
	public Date publishedDate;

	/**
	 * A non-null value alone makes isIssueFree true; markAsPurchased sets it, and
	 * setMostRecentBeforeDateAsPurchased leaves issues that already have one untouched.
	 */
	@DbColumn
	public Date purchaseDate;
	
	/**
	 * Non-null means installed: getIssueState reports STATE_INSTALLED unless the install task is
	 * MODIFIED, and isDownloaded tests only this field.
	 */
	@DbColumn
	public Date downloadedDate;

	@DbColumn
	public String landscapePreviewImageUrl;

	@DbColumn
	public String landscapeThumbnailImageUrl;

	@DbColumn
	public String portraitPreviewImageUrl;

	@DbColumn
	public String portraitThumbnailImageUrl;
	
	/**
	 * Overwritten by savePrice when a price arrives for the matching purchase id.
	 */
	@DbColumn
	public String displayPrice;
	
	/**
	 * A null or empty value makes isIssueFree true; otherwise it is the key for issueForPurchaseId
	 * and for the billing-history checks.
	 */
	@DbColumn
	public String purchaseId;
	
	/**
	 * May be null, and isFree() reads null as false.
	 */
	@DbColumn
	public Boolean isFree;

	@DbColumn
	public String title;

	@DbColumn
	public String subtitle;
	
	@DbColumn
	public String description;
	
	@DbColumn
	public String lastViewedPageId; 
	
	/**
	 * A non-null id with no install task still makes getIssueState report STATE_DOWNLOADING.
	 */
	@DbColumn
	public Long downloadManagerId;
	
	@DbColumn
	public Boolean isModified;
	
	/**
	 * allIssuesBySortOrder and allIssuesForPublication drop rows with this set; the other finders
	 * return them.
	 */
	@DbColumn
	public Boolean isDeleted;
	
	@DbColumn
	public Boolean autoDownload; 
	
	/**
	 * populateFromCursor fills this only with a lazy stub carrying _id, so other fields such as
	 * displayName need refreshIfLazy first, as getPublicationTitle does.
	 */
	@DbColumn(cascadeSetNull=true)
	public ApplicationConfig config;
	
	@DbColumn
	public String direction;
	
	/**
	 * Stored as the integer code of a PurchaseMethods value; null means not yet derived, and
	 * getPurchaseMethod then fills it in memory.
	 */
	@DbColumn
	public Integer purchaseMethod;
	
	@DbColumn
	public String landscapeThumbnailImageAssetsPrefix;

	@DbColumn
	public String portraitThumbnailImageAssetsPrefix;

	@DbColumn
	public String landscapePreviewImageAssetsPrefix;

	@DbColumn
	public String portraitPreviewImageAssetsPrefix;
	
	@DbColumn
	public String minAppVersion;
	
	@DbColumn
	public String retinaBundleUrl;
	
	/**
	 * Created as an Integer column in onUpgrade and written with bindLong; SQLite integers hold
	 * 64-bit values, so large sizes fit.
	 */
	@DbColumn
	public Long bundleSize;

	@DbColumn
	public Boolean isMultivariant;
	
	/**
	 * Not a database column; baseIssuePath fills it once per instance and returns it afterward, so
	 * a later change of identifier does not change the path.
	 */
	private String calculatedBaseIssuePath;

	/**
	 * The constructor.
	 */
	public Issue() {
		super();
	}

	/**
	 * Sends the named event through the shared event centre with the issue's identifier under the
	 * key ISSUE_ID; save uses it with ISSUE_SAVED and markAsPurchased with ISSUE_PURCHASED.
	 */
	public void notifySaved(String notficiationName) {

		EventCentre eventCentre = AppStudioCore.getEventCentre();
		Bundle msgBundle = new Bundle();
		msgBundle.putString("ISSUE_ID", this.identifier);
		eventCentre.send(notficiationName, msgBundle);
	}
	
	/**
	 * Returns the current status of the issue.
	 */
	public int getIssueState() {
		
		// A single-issue app ships its content with the app, so it is reported installed without
		// checking anything else.
		if (Constants.SINGLE_ISSUE_APP) {
			return STATE_INSTALLED;
		}
		// The starting value is downloadable, or purchasable when in-app purchase is on; only the
		// final free check can lower purchasable back to downloadable.
		int status = STATE_DOWNLOADABLE;			
		
		if (Constants.ENABLE_IN_APP_PURCHASE) {
			status = STATE_PURCHASABLE;
		}
		
		// Fetched once so each branch below tests the same snapshot; a null result means the
		// install manager has no task for this identifier.
		IssueTaskState installState = getInstallState();
		// MODIFIED is tested before downloadedDate, so an installed issue that is being updated
		// reports STATE_UPDATING instead of STATE_INSTALLED.
		if (installState != null && installState == IssueTaskState.MODIFIED){
			status = STATE_UPDATING;
		}else if (downloadedDate != null) {
			status = STATE_INSTALLED;
		} else if (installState != null) {
			
			// Install stages map onto display states: download complete or unzipping gives
			// STATE_UNZIPPING, unzip complete or parsing gives STATE_PARSING, and any other task
			// state counts as downloading.
			if (installState == IssueTaskState.DOWNLOAD_COMPLETE
					|| installState == IssueTaskState.UNZIPPING) {
				status = STATE_UNZIPPING;
			} else if (installState == IssueTaskState.UNZIP_COMPLETE
					|| installState == IssueTaskState.PARSING) {
				status = STATE_PARSING;
			} else {
				status = STATE_DOWNLOADING;
			}
		} else if (downloadManagerId != null) {
			status = STATE_DOWNLOADING;
		} else if (isIssueFree()) {
			status = STATE_DOWNLOADABLE;
		} 
		
		return status;
	}

	/*
	 * NOTE: For free issues, it may not accurate to call if(Issue.isFree()) when
	 * Constants.ENABLE_IN_APP_PURCHASE option enabled. Instead, call this method. 
	 */
	public boolean isIssueFree() {
		// Any one condition is enough, and evaluation stops at the first true one, so the billing
		// history is consulted only when the issue is not flagged free, has a non-empty purchase
		// id and has no purchaseDate. Example: isFree null and purchaseId "" return true at the
		// empty-string test.
		return isFree() || 
				purchaseId==null || "".equals(purchaseId) || 
				purchaseDate != null || 
				MarketHistory.isPurchased(purchaseId) || 
				MarketHistory.isUnderSubscription(publishedDate, config._id);
	}
	
	/**
	 * Reads the state of the task the install manager keeps under this issue's identifier.
	 */
	private IssueTaskState getInstallState() {
		
		InstallManager installManager = AppStudioCore.getInstance().getInstallManager();
		IssueTaskState installState = installManager.getIssueTaskState(identifier);
		
		return installState;
	}
	
	/**
	 * The record is refreshed first so that a lazily loaded issue has its downloadedDate before
	 * getIssueState reads it; a database or field failure is logged and reported as not viewable.
	 */
	public boolean viewable(SQLiteDatabase db) {
		try {
			this.refreshIfLazy(db);
			if (this.getIssueState() == Issue.STATE_INSTALLED) {
				return true;
			} else {
				return false;
			}
		} catch (DatabaseException | NoSuchFieldException e) {
			Log.w(TAG, "Failed to check if the issue was viewable.", e);
		}
		return false;
	}

	/**
	 * Builds a record with only the identifier set and selects matching rows through it, returning
	 * the first match or null; a failed query is logged and also gives null, and the match is
	 * refreshed only when asked.
	 */
	public static Issue issueForIdentifier(SQLiteDatabase db, String identifier, boolean refreshIfLazy) {
		Issue returnIssue = null;
		Issue queryIssue = new Issue();
		queryIssue.setIdentifier(identifier);
		try {
			List<Issue> issues = queryIssue.selectAll(db);
			if (issues.size() > 0) {
				returnIssue = issues.get(0);
				if (refreshIfLazy) {
					returnIssue.refreshIfLazy(db);
				}
			}
		} catch (DatabaseException | NoSuchFieldException de) {
			Log.w(TAG, "Error trying to find and issue with identifier " + identifier, de);
		}
		return returnIssue;
	}

	public static Issue issueForPurchaseId(String purchaseId) {
		Issue returnIssue = null;
		Issue queryIssue = new Issue();
		queryIssue.setPurchaseId(purchaseId);
		
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = AppStudioCore.getInstance().getReadableDatabase();
			// Matches purchaseId exactly and returns the first row as a new Issue, or null when
			// nothing matches or any exception is logged.
			String query = "SELECT * FROM Issue WHERE purchaseId=?";
			cursor = db.rawQuery(query, new String[] { purchaseId });
			
			if (cursor.moveToNext()) {
				returnIssue = new Issue();
				returnIssue.populateFromCursor(db, cursor);
			}
		} catch (Exception e) {
			Log.e(TAG, "fail to get issue identifier "+ e);
		} finally {
			// Closed in finally so the cursor is released whether the query succeeds or throws.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return returnIssue;
	}

	/**
	 * Removes this issue's records from the search database, keyed by its identifier.
	 */
	public void deleteSearchData() {
		
		SearchDatabaseHelper sdb = AppStudioCore.getInstance().getSearchDatabaseHelper();
		sdb.deleteRecordsById(this.getIdentifier());
	}
	
	/**
	 * The three deletes share one transaction: if any of them throws, setTransactionSuccessful is
	 * never reached, endTransaction rolls all of them back and false is returned.
	 */
	public boolean deleteContentsAndPages(SQLiteDatabase db) {
		boolean rc = false;
		db.beginTransaction();
		try {
			db.delete("ContentsInfo", "issue="+ this._id, null);
			db.delete("Page", "issue="+ this._id, null);
			db.delete("Content", "issue="+ this._id, null);
			db.setTransactionSuccessful();
			rc = true;
		} catch (Throwable t) {
			Log.e(TAG, "Failed to delete issue content and pages", t);
		} finally {
			db.endTransaction();
		}
		return rc;
	}
	
	/**
	 * Deletes BookMarks rows by page identifier, so the identifiers of this issue's pages are read
	 * first, while the Page rows still exist.
	 */
	public boolean deleteBookmarks(SQLiteDatabase db){
		List<String> pageIden = new ArrayList<String>();
		boolean rc = false;
		try {
			String innerquery = "SELECT identifier FROM Page WHERE issue=?";
			Cursor cursor = db.rawQuery(innerquery, new String[] {this._id.toString()});
			while (cursor.moveToNext()) {
				String pagesIden = DbHelper.stringFromCursor(cursor, "identifier");
				pageIden.add(pagesIden);
			}
			// The page-identifier cursor is closed before the deletes start.
			cursor.close();
			for (String p : pageIden) {
				db.delete("BookMarks", "pageIdentifier=?" ,new String[] { p });
			}
		} catch (Exception e) {
			Log.e(TAG, "Fail to delete bookmarks"+e);
		}
		return rc;
	}

	/**
	 * Delete user added bookmarks for this issue. Also deletes any associated tags.
	 */
	public void deleteUserBookmarks(SQLiteDatabase db) {
		// Delete the join table entries
		final String deleteUserItemTag =
				"DELETE FROM UserItemTags WHERE userBookmark IN (SELECT ub._id FROM UserBookmark AS ub WHERE ub.issue=?)";
		// The tag rows are deleted first because the subquery finds them through UserBookmark;
		// deleting the bookmarks first would leave the subquery empty and the tag rows behind.
		SQLiteStatement deleteStatement = db.compileStatement(deleteUserItemTag);
		DbHelper.bindLong(deleteStatement, 1, this.getId());
		deleteStatement.execute();
		// Delete the bookmark
		db.delete("UserBookmark", "issue=?", new String[] { "" + this.getId() });
	}

	/**
	 * Delete user added notes for this issue. Also deletes any associated tags.
	 */
	public void deleteUserNotes(SQLiteDatabase db) {
		// Delete the join table entries
		final String deleteUserItemTag =
				"DELETE FROM UserItemTags WHERE userNote IN (SELECT un._id FROM UserNote AS un WHERE un.issue=?)";
		// As with bookmarks, the tag rows go before the notes because the subquery finds them
		// through UserNote.
		SQLiteStatement deleteStatement = db.compileStatement(deleteUserItemTag);
		DbHelper.bindLong(deleteStatement, 1, this.getId());
		deleteStatement.execute();
		// Delete the note
		db.delete("UserNote", "issue=?", new String[] { "" + this.getId() });
	}
	
	/**
	 * True only when downloadedDate is set, whatever the install task state.
	 */
	public boolean isDownloaded() {
		return downloadedDate!=null;
	}

	public Long getDownloadManagerId() {
		return downloadManagerId;
	}

	public void setDownloadManagerId(Long downloadManagerId) {
		this.downloadManagerId = downloadManagerId;
	}
	
	/**
	 * @return the minAppVersion
	 */
	public String getMinAppVersion() {
		return minAppVersion;
	}

	/**
	 * @param minAppVersion the minAppVersion to set
	 */
	public void setMinAppVersion(String minAppVersion) {
		this.minAppVersion = minAppVersion;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Returns the identifier as an Identifier that is safe to use as a directory name.
	 * @return the identifier formatted for use as a directory.
	 */
	public String identifierAsDirectoryName() {
		// replace every non-word character of the identifier with an underscore
		String idAsDirectory = null;
		// Each character outside letters, digits and underscore becomes an underscore; for example
		// "spring-issue.v2" becomes "spring_issue_v2".
		if (identifier != null) {
			idAsDirectory = identifier.replaceAll("\\W", "_");
		}
		return idAsDirectory;
	}

	/**
	 * Get the base issue path for where issues are physically 
	 * installed in the device.
	 * @param context is the context
	 * @return the base issue path for the Issue.  null means the Issue 
	 * has no identifier.
	 */
	public String baseIssuePath(Context context) {

		// Computed only while the cache is empty, so a null result from a missing identifier is
		// retried on the next call.
		if (calculatedBaseIssuePath == null) {
			if (Constants.SINGLE_ISSUE_APP) {
				// A single-issue app uses the expansion file name under the files directory, so
				// every Issue gets the same path.
				calculatedBaseIssuePath = AppStudioCore.getInstance().getAppStudioFilesDirectory(null)
						+ File.separator + AppStudioCore.getInstance().getExpansionFileName(); 
			} else {
				String directoryName = identifierAsDirectoryName();
				if (directoryName != null) {
					// Example: identifier "news.1" gives the files directory, a separator, then
					// "news_1".
					calculatedBaseIssuePath = AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator
							+ directoryName;
				}
			}
		}
		return calculatedBaseIssuePath;
	}

	/**
	 * Appends issue.xml to baseIssuePath; issueJsonPath does the same with issue.json.
	 */
	public String issueXmlPath(Context context) {
		return baseIssuePath(context) + File.separator + "issue.xml";
	}
	
	public String issueJsonPath(Context context) {
		return baseIssuePath(context) + File.separator + "issue.json";
	}

	public Date getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(Date publishedDate) {
		this.publishedDate = publishedDate;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public Date getDownloadedDate() {
		return downloadedDate;
	}
	
	public void setDownloadedDate(Date downloadedDate) {
		this.downloadedDate = downloadedDate;
	}

	public String getLandscapePreviewImageUrl() {
		return landscapePreviewImageUrl;
	}

	public void setLandscapePreviewImageUrl(String landscapeImageUrl) {
		this.landscapePreviewImageUrl = landscapeImageUrl;
	}

	public String getLandscapeThumbnailImageUrl() {
		return landscapeThumbnailImageUrl;
	}

	public void setLandscapeThumbnailImageUrl(String landscapeThumbnailImageUrl) {
		this.landscapeThumbnailImageUrl = landscapeThumbnailImageUrl;
	}

	public String getPortraitPreviewImageUrl() {
		return portraitPreviewImageUrl;
	}

	public void setPortraitPreviewImageUrl(String portraitImageUrl) {
		this.portraitPreviewImageUrl = portraitImageUrl;
	}

	public String getPortraitThumbnailImageUrl() {
		return portraitThumbnailImageUrl;
	}

	public void setPortraitThumbnailImageUrl(String portraitThumbnailImageUrl) {
		this.portraitThumbnailImageUrl = portraitThumbnailImageUrl;
	}
	
	/**
	 * Null is read as false; isModified, isAutoDownload and isMultivariant read their nullable
	 * fields the same way.
	 */
	public boolean isFree() {
		return isFree != null ? isFree.booleanValue() : false;
	}
	
	public void setFree(Boolean isFree) {
		this.isFree = isFree;
	}
	
	public boolean isModified() {
		return isModified != null ? isModified.booleanValue() : false;
	}
	
	public void setModified(Boolean isModified) {
		this.isModified = isModified;
	}
	
	public boolean isDeleted() {
		// NULL is treated as false.
		return isDeleted != null ? isDeleted.booleanValue() : false;
	}
	
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setAutoDownload(boolean autoDownload) {
		this.autoDownload = autoDownload;
	}

	public boolean isAutoDownload() {
		return this.autoDownload != null ? this.autoDownload.booleanValue() : false;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public void setPurchaseId(String purchaseId) {
		this.purchaseId = purchaseId;
	}
	
	/**
	 * Passing null clears the stored code, so the next getPurchaseMethod call derives it again.
	 */
	public void setPurchaseMethod(PurchaseMethods method) {
		if (method == null)
			this.purchaseMethod = null;
		else
			this.purchaseMethod = method.getCode();
	}

	public PurchaseMethods getPurchaseMethod() {
		// The method is derived only when no code is stored; the derived code is kept in the
		// field, but it reaches the database only on a later save.
		if (this.purchaseMethod == null) {
			
			Long configId = null;
			if (this.config == null)
				configId = null;
			else
				configId = this.config._id;
			
			// Defaults to FREE when the issue is neither covered by the billing history nor
			// carries a purchase id that makes it paid.
			PurchaseMethods p = PurchaseMethods.FREE;
			// A subscription covering publishedDate or a recorded purchase means a store purchase,
			// and the BILLING_MANAGER setting chooses which of the two store methods is recorded.
			if (MarketHistory.isUnderSubscription(this.publishedDate, configId) ||
					MarketHistory.isPurchased(this.purchaseId)) {
				if (Constants.BILLING_MANAGER.equals("google")) 
					p = PurchaseMethods.GOOGLE;
				else 
					p = PurchaseMethods.AMAZON;
			} else if (!TextUtils.isEmpty(purchaseId) && !this.isFree()) {
				p = PurchaseMethods.THIRD_PARTY;
			}
			
			this.purchaseMethod = p.getCode();
		}
		// Converts the stored integer back to its enum value.
		return PurchaseMethods.purchaseMethodsForCode(this.purchaseMethod);
	}
	
	public String getLandscapeThumbnailImageAssetsPrefix() {
		return landscapeThumbnailImageAssetsPrefix;
	}

	public void setLandscapeThumbnailImageAssetsPrefix(
			String landscapeThumbnailImageAssetsPrefix) {
		this.landscapeThumbnailImageAssetsPrefix = landscapeThumbnailImageAssetsPrefix;
	}

	public String getPortraitThumbnailImageAssetsPrefix() {
		return portraitThumbnailImageAssetsPrefix;
	}

	public void setPortraitThumbnailImageAssetsPrefix(
			String portraitThumbnailImageAssetsPrefix) {
		this.portraitThumbnailImageAssetsPrefix = portraitThumbnailImageAssetsPrefix;
	}

	public String getLandscapePreviewImageAssetsPrefix() {
		return landscapePreviewImageAssetsPrefix;
	}

	public void setLandscapePreviewImageAssetsPrefix(
			String landscapePreviewImageAssetsPrefix) {
		this.landscapePreviewImageAssetsPrefix = landscapePreviewImageAssetsPrefix;
	}

	public String getPortraitPreviewImageAssetsPrefix() {
		return portraitPreviewImageAssetsPrefix;
	}

	public void setPortraitPreviewImageAssetsPrefix(
			String portraitPreviewImageAssetsPrefix) {
		this.portraitPreviewImageAssetsPrefix = portraitPreviewImageAssetsPrefix;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLastViewedPageId() {
		return lastViewedPageId;
	}

	public void setLastViewedPageId(String lastViewedPageId) {
		this.lastViewedPageId = lastViewedPageId;
	}

	public Long getBundleSize() {
		return bundleSize;
	}

	public void setBundleSize(Long bundleSize) {
		this.bundleSize = bundleSize;
	}

	public boolean isMultivariant() {
		return isMultivariant != null ? isMultivariant.booleanValue() : false;
	}

	public void setMultivariant(boolean isMultivariant) {
		this.isMultivariant = isMultivariant;
	}

	public void setDirection(String dir) {
		direction = dir;
	}

	public String getDirection() {
		return direction;
	}
	
	/**
	 * Returns a list of all Issues sorted by user's sort order preference.
	 * @param db A readable database.
	 * @return A List of all Issues sorted according to user's sort order preference, or an empty list if none found.
	 */
	public static List<Issue> allIssuesBySortOrder(SQLiteDatabase db) {
		AppStudioCore appStudioCore = AppStudioCore.getInstance();
		SharedPreferences sharedPrefs = SharedPreferencesHelper.getUsersSettingsPreferences(appStudioCore.getApplicationContext());
		// The preference holds a column name, and it is put straight into the ORDER BY with DESC
		// added, so the stored value must name a real Issue column.
		String sortingOrder = sharedPrefs.getString("sorting_order", AppStudioSettingsActivity.DEFAULT_SORTING_ORDER);

		List<Issue> filteredIssues = new ArrayList<Issue>();
		try {
			Issue queryIssue = new Issue();
			// No selection arguments, so every row is read before the deleted ones are dropped
			// below.
			List<Issue> issues = queryIssue.query(db, null,null, null, null, null, sortingOrder+" DESC");
			for (Issue iss: issues) {
				if (!iss.isDeleted()) {
					filteredIssues.add(iss);
				}
			}
		} catch (DatabaseException | NoSuchFieldException de) {
			Log.w(TAG, "Failed to query issues", de);
		}

		return filteredIssues;
	}
	
	/**
	 * Returns the issue with the newest publishedDate across all publications, deleted rows
	 * included, or null when the table is empty or the query fails.
	 */
	public static Issue getLatestIssue(SQLiteDatabase db)
	{
		Issue issue = null;
		Cursor cursor = null;
		try
		{
			String query = "SELECT * FROM Issue AS iu ORDER BY iu.publishedDate DESC LIMIT 1";
			cursor = db.rawQuery(query,new String[]{});
			if(cursor.moveToFirst())
			{
				issue = new Issue();
				issue.populateFromCursor(db, cursor);
			}
		}
		catch(Throwable t)
		{
			Log.w(TAG,"Failed to get latest issue",t);
		}
		finally
		{
			if(cursor!=null && !cursor.isClosed())
				cursor.close();
		}
		
		return issue;
	}
	
	/**
	 * Uses the default calendar and time zone, and publishedDate must be set before calling.
	 */
	public int getPublishedYear() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.publishedDate);
		return cal.get(Calendar.YEAR);
	}
	
	/**
	 * Returns this publication's non-deleted issues in the order SQLite yields them; a failure is
	 * logged and whatever was collected so far is returned.
	 */
	public static List<Issue> allIssuesForPublication(SQLiteDatabase db, ApplicationConfig config) {
		List<Issue> rc = new ArrayList<Issue>();
		Cursor cursor = null;
		try {
			String query = "SELECT * FROM Issue WHERE config=?";		
			cursor = db.rawQuery(query, new String[] {""+config._id});
			while (cursor.moveToNext()) {
				Issue issue = new Issue();
				issue.populateFromCursor(db, cursor);
				if (!issue.isDeleted()) {
					rc.add(issue);
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to query issues", t);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return rc;
	}

	public static List<Issue> allPurchasableIssues(SQLiteDatabase db) {
		
		List<Issue> rc = new ArrayList<Issue>();
		
		// TRIM also excludes purchase ids made only of spaces; rows come newest first and deleted
		// rows are kept.
		String query = "SELECT * FROM Issue WHERE purchaseId IS NOT NULL AND TRIM(purchaseId) <> '' ORDER BY publishedDate DESC";

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
			while (cursor.moveToNext()) {
				Issue issue = new Issue();
				issue.populateFromCursor(db, cursor);
				rc.add(issue);
			}
		} catch (DatabaseException e) {
			Log.w(TAG, "Failed to query issues ", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return rc;
	}
	
	/**
	 * Marks the most recent issue published on or before the given date as purchased,
	 * for each publication covered by the subscription.
	 * @param d - The date to compare the issues against.
	 * @param s - The subscription; its publication, or all publications if it has none.
	 * @param method - The purchase method to record.
	 */
	public static void setMostRecentBeforeDateAsPurchased(Date d, Subscription s, PurchaseMethods method) throws DatabaseException {
		// With a null subscription the list of configs stays empty, so nothing is marked; a
		// subscription without a config covers every publication.
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
		List<ApplicationConfig> configs = new ArrayList<ApplicationConfig>();
		if (s != null) {
			if (s.config != null)
				configs.add(s.config);
			else
				configs = ApplicationConfig.allConfigs(db);
		}
		List<Issue> items = Issue.mostRecentBefore(db, d, configs);
		db = AppStudioCore.getInstance().getWritableDatabase();
		for(Issue i : items) {
			// Issues that already have a purchase date keep their original date and method.
			if (i.purchaseDate == null) {
				// The recorded purchase date is the current time, not the cutoff date d.
				i.markAsPurchased(db, new Date(), method);
			}
		}
	}

	/**
	 * Marks the most recent issue before the given date as purchased, for the subscription with the given identifier.
	 */
	public static void setMostRecentBeforeDateAsPurchased(Date d, String s, PurchaseMethods method) throws DatabaseException {
		// Resolves the subscription by identifier and delegates; a lookup that returns null leaves
		// every issue unmarked.
		Subscription sub = Subscription.subscriptionForIdentifier(s, true);
		setMostRecentBeforeDateAsPurchased(d, sub, method);
	}

	/**
	 * Yields at most one issue per config, in config order, and configs with no issue on or before
	 * d are skipped.
	 */
	public static List<Issue> mostRecentBefore(SQLiteDatabase db, Date d, List<ApplicationConfig> configs) {
		List<Issue> toReturn = new ArrayList<Issue>();
		for(ApplicationConfig config : configs) {
			Issue item = Issue.mostRecentBefore(db, d, config._id);
			if(item != null)
				toReturn.add(item);
		}
		return toReturn;
	}

	/**
	 * Find the most recent issue prior to a given date.
	 * @param db can be readable or writable.
	 * @param d date to compare the Issue against.
	 * @param configId the publication of the Issue.
	 * @return The most recent Issue before, or null if none exist.
	 */
	public static Issue mostRecentBefore(SQLiteDatabase db, Date d, Long configId) {
		Issue returnIssue = null;
		Cursor cursor = null;
		try
		{
			// The comparison is inclusive, so an issue published exactly at d is returned; LIMIT 1
			// keeps only the latest.
			String query = "SELECT * FROM Issue WHERE config=? AND publishedDate <= ? ORDER BY publishedDate DESC LIMIT 1";
			cursor = db.rawQuery(query, new String[] {configId.toString(),""+d.getTime()});
			if (cursor.moveToNext()) {
				returnIssue = new Issue();
				returnIssue.populateFromCursor(db, cursor);
			}	
		} catch (Exception e) {
			Log.w(TAG,"Failed to find an Issue.",e);
		} finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return returnIssue;
	}
	
	/**
	 * Returns this issue's table-of-contents entries for one orientation, ordered by the _id of
	 * each entry's first page; entries whose first page has no Page row are left out by the inner
	 * join.
	 */
	public List<ContentsInfo> getContentsInfoForVariation(SQLiteDatabase db, PageOrientation orientation){
		List<ContentsInfo> contentsInfos = new ArrayList<ContentsInfo>();
		Cursor cursor = null;
		try
		{
			// Ordered by page id.
			String query = "SELECT ci.* FROM ContentsInfo AS ci INNER JOIN PAGE AS p ON ci.firstPage=p._id WHERE ci.issue=? AND ci.orientation=? ORDER BY p._id ASC";

			cursor = db.rawQuery(query, new String[] {""+this._id, ""+orientation.getCode()});
			while (cursor.moveToNext()) {
				ContentsInfo contentsInfo = new ContentsInfo();
				contentsInfo.populateFromCursor(db, cursor);
				contentsInfos.add(contentsInfo);
			}
		} catch(Throwable t) {
			Log.w(TAG, "Failed to get ContentsInfo", t);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return contentsInfos;
	}
	

	/**
	 * Starts from every page of this issue in the given orientation, then removes the pages whose
	 * content is a table of contents.
	 */
	public List<Page> getPagesForVariation(SQLiteDatabase db, PageOrientation orientation)
	{
		List<Page> pages = new ArrayList<Page>();
		Page pg = new Page();
		pg.setOrientation(orientation);
		pg.setIssue(this);
		try
		{
			pages = pg.selectAll(db);
		}
		catch (DatabaseException|NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		List<PageContent> pcs=PageContent.getPageContentForIssueInOrientation(this,orientation);

		for(PageContent pc:pcs)
		{
			try
			{
				// Both sides are refreshed so the content type is loaded before it is tested; a
				// refresh failure is logged and the test still runs.
				pc.content.refreshIfLazy(db);
				pc.page.refreshIfLazy(db);
			}
			catch (DatabaseException | NoSuchFieldException e)
			{
				
				Log.e(TAG, "PageContent refresh error "+e);
				
				
			}
			if(pc.content.getContentType()==ContentType.TOC)
			{
				// List.remove(Object) removes the first element equal to the refreshed page by
				// equals.
				pages.remove(pc.page);
			}
		}
		return pages;
	}
	
		
	public boolean hasTOCPages(SQLiteDatabase db,PageOrientation orientation) {
		Cursor cursor = null;
		
		// When an issue has pages at more than one font size, only the pages for the size chosen
		// by Font are scanned.
		List<Integer> fontSizes = Font.fontSizeForIssue(db, this.getIdentifier());
		if(fontSizes.size() > 1){
			int mAppropriateFontSize = Font.appropriateSizeForIssue(fontSizes, this.getIdentifier());
			cursor = Page.pagesForIssue(db, this, orientation, mAppropriateFontSize);
		}else{
		    cursor = Page.pagesForIssue(db, this, orientation);
		}
		
		
		try {
			while (cursor.moveToNext()) {
				Page page = new Page();
				page.populateFromCursor(db, cursor);

				Content c = page.getFirstContent(db);
				
				ContentType contentType = c.getContentType();
				// Returning here still runs finally, so the cursor is closed on this early exit
				// too.
				if (contentType == ContentType.TOC) {
					return true;
				}
			}
			
		} catch (DatabaseException e) {
			Log.e(TAG, "filterIssuePages" + e);
		} finally {
			if(!cursor.isClosed())
				cursor.close();
		}
		return false;
		
	}
	
	/**
	 * Reads the orientations of the first and last page rows as SQLite returns them; no pages, a
	 * null code, differing values or any exception give SUPPORT_BOTH_ORIENTATION (2), and only
	 * matching values return that orientation's code.
	 */
	public int getSupportedOrientation() {
		
		Cursor cursor = null;
		
		try
		{		
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			
			String query = "SELECT orientation FROM Page WHERE issue=?";
			
			cursor = db.rawQuery(query, new String[] { this._id.toString() });
			
	        PageOrientation minPageOrientation = null;
	        PageOrientation maxPageOrientation = null;
	        if (cursor.moveToFirst()) {
	            Integer code = DbHelper.integerFromCursor(cursor, "orientation");
	            if(code != null)
	            	minPageOrientation = PageOrientation.orientationForCode(code);
	        }
	        if (cursor.moveToLast()) {
	            Integer code = DbHelper.integerFromCursor(cursor, "orientation");
	            if(code != null)
	            	maxPageOrientation = PageOrientation.orientationForCode(code);
	        } 
	        if(minPageOrientation == null || maxPageOrientation == null)
	        	return Issue.SUPPORT_BOTH_ORIENTATION;
	        
	        if(minPageOrientation != maxPageOrientation)
	        	return Issue.SUPPORT_BOTH_ORIENTATION;
	        
	        return minPageOrientation.getCode();
		}
		catch(Exception e)
		{
			Log.e(TAG, "failed to get supported orientation "+e);
			return Issue.SUPPORT_BOTH_ORIENTATION;
		}
		finally
		{
			if(cursor!= null && !cursor.isClosed())cursor.close();
		}
	}
	
	/**
	 * Returns the orientation of the first page row SQLite yields, or null when there are no
	 * pages, the code is null or the query fails.
	 */
	public PageOrientation getFirstPageOrientation()
	{
		Cursor cursor = null;
		PageOrientation po=null;
		try
		{		
			SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			String query = "SELECT orientation FROM Page WHERE issue=? LIMIT 1";
			cursor = db.rawQuery(query, new String[] { this._id.toString() });
	        if (cursor.moveToFirst()) {
	            Integer code = DbHelper.integerFromCursor(cursor, "orientation");
	            if(code != null)
	            	po = PageOrientation.orientationForCode(code);
	            return po;
	        }
		}
		catch(Exception e)
		{
			Log.e(TAG, "failed to get supported orientation "+e);
			
		}
		finally
		{
			if(cursor!= null && !cursor.isClosed())cursor.close();
		}
		return po;
	}
	
	/**
	 * Loads the first page row SQLite yields for this issue, or returns null when there is none or
	 * the query fails.
	 */
	public Page getFirstPage(SQLiteDatabase db)
	{
		Page page=null;
		Cursor cursor = null;
		try
		{		
			String query = "SELECT * FROM Page WHERE issue=? LIMIT 1";
			cursor = db.rawQuery(query, new String[] { this._id.toString() });
	        if (cursor.moveToFirst()) {
	        	page=new Page();
	        	page.populateFromCursor(db, cursor);
	        
	        }
		}
		catch(Exception e)
		{
			Log.e(TAG, "failed to get supported orientation "+e);
			
		}
		finally
		{
			if(cursor!= null && !cursor.isClosed())cursor.close();
		}
		return page;
	}
	
	/**
	 * The config is refreshed first because populateFromCursor leaves it as a lazy stub without
	 * displayName; with no config or a failed refresh the title is null.
	 */
	public String getPublicationTitle() {
		String title = null;
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		try {
			if (this.config != null) {
				this.config.refreshIfLazy(db);
				title = this.config.displayName;
			}
		} catch (DatabaseException | NoSuchFieldException e) {
			Log.e(TAG, "failed to get publication title "+e);
		}
		return title;
	}

	/**
	 * Defers to the base class hash.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Two issues are equal when their identifiers are equal, whatever their _id values.
	 */
	@Override
	public boolean equals(Object o) {

		Issue p = (Issue)o;
		
		if (p.getIdentifier().equals(this.getIdentifier())) {
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldDbVersion, int newDbVersion) {
		// The base class upgrades first; each step below runs when the old version is under its
		// threshold, so a database at version 4 gets every column added in turn.
		super.onUpgrade(db, oldDbVersion, newDbVersion);
		if (oldDbVersion < 5) {
			db.execSQL(" ALTER TABLE Issue ADD description String");
		}
		
		if (oldDbVersion < 8) {
			db.execSQL(" ALTER TABLE Issue ADD COLUMN isModified boolean");
		}
		
		if (oldDbVersion < 9) {
			db.execSQL(" ALTER TABLE Issue ADD COLUMN isDeleted boolean");
		}
		
		if (oldDbVersion < 10) {
			db.execSQL(" ALTER TABLE Issue ADD COLUMN autoDownload boolean");
		}
		
		if (oldDbVersion < 15) {
			db.execSQL(" ALTER TABLE Issue ADD COLUMN retinaBundleUrl String");
		}
		
		// Existing rows are put under the default publication only when one is returned; otherwise
		// their config stays null.
		if (oldDbVersion < 22) {
			db.execSQL("ALTER TABLE Issue ADD COLUMN config Integer");
			Long configId = ApplicationConfig.getDefaultRecordIdIfNotMultiPub(db);
			if(configId != null) {
				// Assign all existing issues to the default publication.
				db.execSQL("UPDATE Issue SET config="+configId);
			}
		}

		if (oldDbVersion < 23) {
			db.execSQL("ALTER TABLE Issue ADD COLUMN direction String");
			db.execSQL("ALTER TABLE Issue ADD COLUMN purchaseMethod Integer");
			db.execSQL("ALTER TABLE Issue ADD COLUMN landscapeThumbnailImageAssetsPrefix String");
			db.execSQL("ALTER TABLE Issue ADD COLUMN portraitThumbnailImageAssetsPrefix String");
			db.execSQL("ALTER TABLE Issue ADD COLUMN landscapePreviewImageAssetsPrefix String");
			db.execSQL("ALTER TABLE Issue ADD COLUMN portraitPreviewImageAssetsPrefix String");
		}
		
		if (oldDbVersion < 30) {
			db.execSQL("ALTER TABLE Issue ADD COLUMN bundleSize Integer");
		}

		if (oldDbVersion < 32) {
			db.execSQL("ALTER TABLE Issue ADD COLUMN isMultivariant boolean");
		}
	}

	/**
	 * Passing true saves and then sends ISSUE_SAVED; false saves silently.
	 */
	public Long save(SQLiteDatabase db, boolean shouldSendNotification) throws DatabaseException {
		Long rc = 0L;
		if (shouldSendNotification)
			rc = save(db, "ISSUE_SAVED");
		else
			rc = save(db);
		return rc;
	}

	/**
	 * The event is sent only after the save returns, so listeners that reload the issue see the
	 * stored row; a null id sends nothing.
	 */
	protected Long save(SQLiteDatabase db, String notificationId) throws DatabaseException {
		Long rc = save(db);
		if (notificationId != null)
			this.notifySaved(notificationId);
		return rc;
	}

	/**
	 * Uses the shared writable database and the current time as the purchase date.
	 */
	public void markAsPurchased(PurchaseMethods method){
		SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
		Date date = new Date();
		markAsPurchased(db, date, method);
	}
	
	/**
	 * Sets the date and method code, then saves with ISSUE_PURCHASED; any failure is logged and
	 * not passed on to the caller.
	 */
	public void markAsPurchased(SQLiteDatabase db, Date date, PurchaseMethods method) {
		try {
			this.setPurchaseDate(date);
			this.purchaseMethod = method.getCode();
			this.save(db, "ISSUE_PURCHASED");
		} catch (Throwable t) {
			Log.e(TAG, "Failed to mark an issue as purchased: "+this.identifier, t);
		}
	}
	
	/**
	 * The identifier argument is looked up as a purchase id, and the issue is saved with
	 * ISSUE_SAVED.
	 */
	public static void savePrice(String identifier, String displayPrice) {
		Issue iss = issueForPurchaseId(identifier);
		iss.setDisplayPrice(displayPrice);
		try {
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
			iss.save(db, true);
		} catch (DatabaseException e) {
			Log.w(TAG, "fail to save issue "+e);
		}
	}
	
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		SQLiteStatement statement = null;
		
		// A null _id means the row has never been inserted, so the insert statement is chosen;
		// otherwise the update statement is.
		if (this._id == null) {
			statement = getInsertStatement(db);
		}
		else {
			statement = getUpdateStatement(db);
		}
		// The statements are shared by all instances, so old bindings are cleared before this
		// issue's values are bound.
		statement.clearBindings();
		
		// The indices follow the column order of both SQL strings; a new column has to be added to
		// both strings, here, to populateFromCursor and to onUpgrade.
		DbHelper.bindString(statement, 1, url);
		DbHelper.bindString(statement, 2, etag);
		DbHelper.bindDate(statement, 3, lastModified);
		DbHelper.bindDate(statement, 4, lastPolled);
		DbHelper.bindString(statement, 5, minAppVersion);
		DbHelper.bindString(statement, 6, identifier);
		DbHelper.bindDate(statement, 7, publishedDate);
		DbHelper.bindDate(statement, 8, purchaseDate);
		DbHelper.bindDate(statement, 9, downloadedDate);
		DbHelper.bindString(statement, 10, landscapePreviewImageUrl);
		DbHelper.bindString(statement, 11, landscapeThumbnailImageUrl);
		DbHelper.bindString(statement, 12, portraitPreviewImageUrl);
		DbHelper.bindString(statement, 13, portraitThumbnailImageUrl);
		DbHelper.bindBoolean(statement, 14, isFree);
		DbHelper.bindString(statement, 15, displayPrice);
		DbHelper.bindString(statement, 16, purchaseId);
		DbHelper.bindString(statement, 17, title);
		DbHelper.bindString(statement, 18, subtitle);
		DbHelper.bindString(statement, 19, description);
		DbHelper.bindLong(statement, 20, downloadManagerId);
		DbHelper.bindString(statement, 21, lastViewedPageId);
		DbHelper.bindBoolean(statement, 22, isModified);
		DbHelper.bindBoolean(statement, 23, isDeleted);
		DbHelper.bindBoolean(statement, 24, autoDownload);
		DbHelper.bindString(statement, 25, retinaBundleUrl);
		DbHelper.bindActiveRecord(statement, 26, config);
		DbHelper.bindString(statement, 27,direction);
		DbHelper.bindInteger(statement, 28, purchaseMethod);
		DbHelper.bindString(statement, 29, landscapeThumbnailImageAssetsPrefix);
		DbHelper.bindString(statement, 30, portraitThumbnailImageAssetsPrefix);
		DbHelper.bindString(statement, 31, landscapePreviewImageAssetsPrefix);
		DbHelper.bindString(statement, 32, portraitPreviewImageAssetsPrefix);
		DbHelper.bindLong(statement, 33, bundleSize);
		DbHelper.bindBoolean(statement, 34, isMultivariant);

		if (this._id != null) {
			// Rows are matched by identifier, and the same value also fills identifier=?, so the
			// identifier must not change after insert or the update will not find the original
			// row.
			DbHelper.bindString(statement, 35, this.identifier);	// rows are updated by identifier.
			statement.execute();
		}
		else {
			// executeInsert returns the new rowid, which becomes _id so the next save of this
			// instance runs the update.
			this._id = Long.valueOf(statement.executeInsert());
		}
		
		return this._id;
	}

	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
		
		// Columns are read by name, so any SELECT * or other query that returns these columns
		// works whatever their order.
		_id     = DbHelper.longFromCursor(cursor, "_id");
		url		= DbHelper.stringFromCursor(cursor, "url");
		etag	= DbHelper.stringFromCursor(cursor, "etag");
		lastModified	= DbHelper.dateFromCursor(cursor, "lastModified");
		lastPolled		= DbHelper.dateFromCursor(cursor, "lastPolled");
		minAppVersion	= DbHelper.stringFromCursor(cursor, "minAppVersion");
		identifier		= DbHelper.stringFromCursor(cursor, "identifier");
		publishedDate   = DbHelper.dateFromCursor(cursor, "publishedDate");
		purchaseDate = DbHelper.dateFromCursor(cursor, "purchaseDate");
		downloadedDate   = DbHelper.dateFromCursor(cursor, "downloadedDate");
		landscapePreviewImageUrl = DbHelper.stringFromCursor(cursor, "landscapePreviewImageUrl");
		landscapeThumbnailImageUrl = DbHelper.stringFromCursor(cursor, "landscapeThumbnailImageUrl");
		portraitPreviewImageUrl = DbHelper.stringFromCursor(cursor, "portraitPreviewImageUrl");
		portraitThumbnailImageUrl = DbHelper.stringFromCursor(cursor, "portraitThumbnailImageUrl");
		isFree	= DbHelper.booleanFromCursor(cursor, "isFree");
		displayPrice = DbHelper.stringFromCursor(cursor, "displayPrice");
		purchaseId	= DbHelper.stringFromCursor(cursor, "purchaseId");
		title = DbHelper.stringFromCursor(cursor, "title");
		subtitle = DbHelper.stringFromCursor(cursor, "subtitle");
		description = DbHelper.stringFromCursor(cursor, "description");
		downloadManagerId = DbHelper.longFromCursor(cursor, "downloadManagerId");
		lastViewedPageId = DbHelper.stringFromCursor(cursor, "lastViewedPageId");
		isModified = DbHelper.booleanFromCursor(cursor, "isModified");
		isDeleted = DbHelper.booleanFromCursor(cursor, "isDeleted");
		autoDownload = DbHelper.booleanFromCursor(cursor, "autoDownload");
		retinaBundleUrl = DbHelper.stringFromCursor(cursor, "retinaBundleUrl");
		bundleSize = DbHelper.longFromCursor(cursor, "bundleSize");
		direction = DbHelper.stringFromCursor(cursor, "direction");
		purchaseMethod = DbHelper.integerFromCursor(cursor, "purchaseMethod");
		landscapeThumbnailImageAssetsPrefix = DbHelper.stringFromCursor(cursor, "landscapeThumbnailImageAssetsPrefix");
		portraitThumbnailImageAssetsPrefix = DbHelper.stringFromCursor(cursor, "portraitThumbnailImageAssetsPrefix");
		landscapePreviewImageAssetsPrefix = DbHelper.stringFromCursor(cursor, "landscapePreviewImageAssetsPrefix");
		portraitPreviewImageAssetsPrefix = DbHelper.stringFromCursor(cursor, "portraitPreviewImageAssetsPrefix");
		isMultivariant = DbHelper.booleanFromCursor(cursor, "isMultivariant");

		// Only the publication's id is kept in a lazy stub; it is loaded in full only when
		// refreshIfLazy is called on it.
		Long configId = DbHelper.longFromCursor(cursor, "config");
		if(configId != null) {
			this.config = new ApplicationConfig();
			this.config._id = configId;
			this.config.setLazy(true);
		}

		// Runs last, after all scalar fields including _id are set.
		this.handleOneToManyRelationships(db);
	}
	
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		// Compiled against the database passed on the first call and reused afterward, whatever
		// database later callers pass.
		if (insertStatement == null) {
			insertStatement = db
					.compileStatement("INSERT INTO Issue (url, etag, lastModified, lastPolled, minAppVersion, identifier, publishedDate, purchaseDate, downloadedDate, "
							+ "landscapePreviewImageUrl, landscapeThumbnailImageUrl, "
							+ "portraitPreviewImageUrl, portraitThumbnailImageUrl, "
							+ "isFree, displayPrice, purchaseId, "
							+ "title, subtitle, description, "
							+ "downloadManagerId, lastViewedPageId, "
							+ "isModified, isDeleted, autoDownload, "
							+ "retinaBundleUrl, config, direction, purchaseMethod, "
							+ "landscapeThumbnailImageAssetsPrefix, portraitThumbnailImageAssetsPrefix, "
							+ "landscapePreviewImageAssetsPrefix, portraitPreviewImageAssetsPrefix, " 
							+ "bundleSize, isMultivariant) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		}
		return insertStatement;
	}

	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		// Compiled once like the insert statement; its WHERE placeholder is bound last, at index
		// 35, by save.
		if (updateStatement == null) {
			updateStatement = db
					.compileStatement("UPDATE Issue SET url=?, etag=?, lastModified=?, lastPolled=?, minAppVersion=?, identifier=?, publishedDate=?, purchaseDate=?, downloadedDate=?,"
							+ " landscapePreviewImageUrl=?, landscapeThumbnailImageUrl=?,"
							+ " portraitPreviewImageUrl=?, portraitThumbnailImageUrl=?," 
							+ " isFree=?, displayPrice=?, purchaseId=?, title=?, subtitle=?, description=?,"
							+ " downloadManagerId=?, lastViewedPageId=?, isModified=?, isDeleted=?, autoDownload=?, retinaBundleUrl=?, config=?, direction=?, purchaseMethod=?,"
							+ " landscapeThumbnailImageAssetsPrefix=?,  portraitThumbnailImageAssetsPrefix=?,"
							+ " landscapePreviewImageAssetsPrefix=?, portraitPreviewImageAssetsPrefix=?,"
							+ " bundleSize=?, isMultivariant=? " 
							+ " WHERE identifier=?");
		}
		return updateStatement;
	}

	/**
	 * Returns the column name used in the queries above, for callers that build their own sort or
	 * filter clauses; getDownloadedDateField does the same for downloadedDate.
	 */
	public static String getPublishedDateField() {
		return "publishedDate";
	}
	
	public static String getDownloadedDateField() {
		return "downloadedDate";
	}

}
