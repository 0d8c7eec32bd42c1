/*
 * Reads an application configuration JSON, supplied by a subclass through
 * getApplicationConfigurationJsonTokener, and writes its publication, issues, marketing tags and
 * subscriptions to SQLite inside one transaction. Stored issues are loaded first and keyed by
 * identifier, so each JSON issue updates its stored row instead of creating a second one. For
 * every issue the parser picks the variant whose size best fits the screen, which is measured once
 * per process in density-independent units. When no variant is chosen, it falls back to the
 * issue's own bundle fields. Empty protected hooks run before, during and after issue processing
 * and at the end, so subclasses can add work inside the same transaction.
 */
package com.bririlin.appstudio.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.MarketingTags;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.QASUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AbstractApplicationJsonParser extends BaseAbstractConfigJsonParser
{
	private static final String TAG = AbstractApplicationJsonParser.class.getSimpleName();
	final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	/**
	 * The configuration every parsed issue is attached to; it is saved twice per parse, and
	 * makeAbsolute reads its base resource path.
	 */
	private ApplicationConfig mConfig;
	/**
	 * Screen size in dp, static so it is measured once and shared by all parser instances;
	 * sDeviceHeight always holds the longer side.
	 */
	private static Integer sDeviceHeight;
	private static Integer sDeviceWidth;
	
	public AbstractApplicationJsonParser(ApplicationConfig config)
	{
		mConfig = config;
	}
	
	public AbstractApplicationJsonParser(String configurationBaseUrl)
	{
		mConfig = new ApplicationConfig();
		mConfig.setUrl(configurationBaseUrl);
	}
	
	/**
	 * Any Throwable, including JSON, number and database errors, is wrapped in
	 * ConfigurationException, and because setTransactionSuccessful is then skipped, endTransaction
	 * rolls back every row written so far. On success the issues come back in JSON order.
	 */
	public List<Issue> parseApplicationConfigurationJson(SQLiteDatabase db) throws ConfigurationException
	{
		db.beginTransaction();
		try
		{
			List<Issue> result = doParseApplicationConfigurationJson(db);
			db.setTransactionSuccessful();
			return result;
		}
		catch (Throwable t)
		{
			throw new ConfigurationException(t);
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	private List<Issue> doParseApplicationConfigurationJson(SQLiteDatabase db) throws Exception
	{
		ArrayList<Issue> results = new ArrayList<Issue>();
		ConfigTokener tokener = getApplicationConfigurationJsonTokener();
		// The root must be a JSON object; any other value makes the cast throw and the parse fail.
		JSONObject configRoot = (JSONObject) tokener.nextValue();
		if (configRoot.has("publicationName"))
		{
			mConfig.publicationCode = configRoot.getString("publicationName");
		}
		// Saved now so the publication code is stored before issues are processed; it is saved
		// again later with the raw JSON and the modification time.
		mConfig.save(db);
		
		// Must run before the variant loop, which reads the static device size.
		setDeviceSize();
		
		// "issues" is required; getJSONArray throws when it is absent.
		JSONArray issuesArray = configRoot.getJSONArray("issues");

		HashMap<String, Issue> existingIssues = new HashMap<String, Issue>();
		// Every stored issue is keyed by identifier so processIssue can reuse its row; the same
		// map is handed to beforeProcessIssues.
		List<Issue> matching = new Issue().selectAll(db);
		for (Issue issue : matching)
		{
			issue.refreshIfLazy(db);
			existingIssues.put(issue.identifier, issue);
		}
		
		beforeProcessIssues(db, existingIssues);
		
		for (int i = 0; i < issuesArray.length(); ++i)
		{
			JSONObject issueObject = issuesArray.getJSONObject(i);
			
			HashMap<Integer, ArrayList<Integer>> sizeMap = new HashMap<Integer, ArrayList<Integer>>();
			Map<String, JSONObject>variantsSizesMap = new HashMap<String, JSONObject>();
			
			if(issueObject.has("variants")){
				JSONArray variantsArray = issueObject.getJSONArray("variants");
				
				for (int j = 0; j < variantsArray.length(); ++j){
					JSONObject variantObject = variantsArray.getJSONObject(j);
					String width = null;
					String height = null;

					if(variantObject.has("width")){
					 	width = variantObject.getString("width");
					 }
					 if(variantObject.has("height")){
					 	height = variantObject.getString("height");
					 }

					// Width and height are joined by an underscore, so width 768 and height 1024
					// give "768_1024". A missing side becomes the text null, and a later variant
					// with the same key replaces the earlier one.
					String variantSize = width	+ "_" + height;
					variantsSizesMap.put(String.valueOf(variantSize), variantObject);
					
					//sizeMap - maps variant object width to the list of available heights
					if(width == null || height == null){
						continue;
					}
					ArrayList<Integer> pagesHeight;
					//check if we already have some stored width
					if(sizeMap.containsKey(Integer.valueOf(width))){
						pagesHeight = sizeMap.get(Integer.valueOf(width));
					}else{
						pagesHeight = new ArrayList<Integer>();
					}
					pagesHeight.add(Integer.valueOf(height));
					sizeMap.put(Integer.valueOf(width), pagesHeight);
				}
			}
			
			JSONObject variantObject = null;
			// Picks one key of variantsSizesMap from the available sizes and the screen size; null
			// means no variant was chosen.
			String closestVariantSize = QASUtility.getClosestVariantObject(variantsSizesMap, sizeMap, sDeviceWidth, sDeviceHeight);

			if(closestVariantSize != null){
				variantObject = variantsSizesMap.get(String.valueOf(closestVariantSize));
			}
			
			// An issue counts as multivariant only when more than one distinct size key was
			// collected.
			Issue issue = processIssue(db, issueObject, variantObject, existingIssues, variantsSizesMap.size()>1);
			postProcessIssue(db, issueObject, issue);
			
			results.add(issue);
		}
		
		afterProcessIssues(db, results);
		
		if (configRoot.has("marketingTags"))
		{
			JSONArray tagsArray = configRoot.getJSONArray("marketingTags");
			for (int i = 0; i < tagsArray.length(); ++i)
			{
				String tag = tagsArray.getString(i);
				processMarketingTags(db, tag);
			}
		}
		
		// Stores the exact JSON text that was parsed, together with the time of this parse.
		mConfig.setConfigJson(tokener.getJsonSource());
		Date now = new Date();
		mConfig.setLastModified(now);
		mConfig.save(db);
		
		if (configRoot.has("appconfig"))
		{
			JSONObject appConfig = configRoot.getJSONObject("appconfig");
			if (appConfig.has("subscriptions"))
			{
				JSONArray subsArray = appConfig.getJSONArray("subscriptions");
				for (int i = 0; i < subsArray.length(); ++i)
				{
					JSONObject subObject = subsArray.getJSONObject(i);
					// Subscriptions are read only from appconfig.subscriptions, after the config
					// has been saved, and each is tied to mConfig.
					Subscription subscription = processSubscription(db, subObject, mConfig);
					postProcessSubscription(db, subObject, subscription);
				}						
			}
		}
		
		postProcessConfigRoot(db, configRoot);
		
		return results;
	}

	/**
	 * Pixels are converted to dp by dividing by density and rounding, and the longer side always
	 * becomes the height, so orientation does not change the result. Example: 2560x1600 pixels at
	 * density 2.0 give height 1280 and width 800.
	 */
	@SuppressWarnings("deprecation")
	private void setDeviceSize(){
		
		if(sDeviceHeight == null || sDeviceWidth == null){
			Context context = AppStudioCore.getInstance().getApplicationContext();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Point size = new Point();

			// getRealSize includes system decoration areas that getSize leaves out, but it is only
			// available from API 17.
			if (Build.VERSION.SDK_INT >= 17) {
				display.getRealSize(size);
			} else {
				display.getSize(size);
			}
			
			final float density = context.getResources().getDisplayMetrics().density;
			
			if(size.x >= size.y){

				sDeviceHeight = Math.round(size.x / density);
 				sDeviceWidth = Math.round(size.y / density);
			}
			else{
				
				sDeviceWidth = Math.round(size.x / density);
				sDeviceHeight = Math.round(size.y / density);
			}
		}
	}
	
	protected void postProcessConfigRoot(SQLiteDatabase db, JSONObject root)
	{
		
	}
	
	/**
	 * Inserts the tag or updates its row. When a row with this tag exists, it is loaded first so
	 * save writes over it; otherwise a new row is saved. A duplicate tag in the JSON saves the
	 * same row again.
	 */
	protected void processMarketingTags(SQLiteDatabase db, String tag) throws DatabaseException
	{
		String query = "SELECT * FROM MarketingTags WHERE tag=?";
		Cursor cursor = db.rawQuery(query, new String[] {tag});
		MarketingTags marketingTags = new MarketingTags();
		if (cursor.moveToNext())
		{
			marketingTags.populateFromCursor(db, cursor);
		}
		cursor.close();
		marketingTags.setTag(tag);
		marketingTags.save(db);
	}
	
	protected void postProcessSubscription(SQLiteDatabase db, JSONObject subscriptionObject, Subscription savedSubscription)
	{
		
	}
	
	/**
	 * Reuses the stored issue with the same required "id", or creates one. It applies the
	 * issue-level fields, then the bundle fields from the chosen variant or, when none was chosen,
	 * from the issue object itself, and saves the result.
	 */
	private Issue processIssue(SQLiteDatabase db, JSONObject issueObject, JSONObject variantObject, HashMap<String, Issue> existingIssues, boolean isMultivariant) throws Exception
	{
		String identifier = issueObject.getString("id");
		Issue issue = existingIssues.get(identifier);
		if (issue == null)
		{
			issue = new Issue();
			issue.setIdentifier(identifier);
		}

		issue.config = mConfig;
		setBasicIssueData(issueObject, issue);
		if(variantObject != null){
			setBundleIssueData(variantObject, issue);
		}
		else{
			//if we dont find the perfect match of dimensions on the device, then we take the child element with url/bundleSize
			setBundleIssueData(issueObject, issue);
		}
		
		issue.setMultivariant(isMultivariant);
		issue.save(db);
		return issue;
	}
	
	protected void beforeProcessIssues(SQLiteDatabase db, HashMap<String, Issue> existingIssues)
	{
		
	}
	
	protected void postProcessIssue(SQLiteDatabase db, JSONObject issueObject, Issue savedIssue)
	{
		
	}
	
	protected void afterProcessIssues(SQLiteDatabase db, List<Issue> issues)
	{
		
	}
	
	/**
	 * Only fields present in the JSON are copied, so absent keys keep an existing issue's values.
	 * The exceptions are isFree, which is reset to false when missing, and the deleted flag, which
	 * is always cleared.
	 */
	private void setBasicIssueData(JSONObject issueObject, Issue issue) throws JSONException
	{
		if (issueObject.has("title"))
		{
			String title = issueObject.getString("title");
			issue.setTitle(title);
		}
		
		if (issueObject.has("subtitle"))
		{
			String subTitle = issueObject.getString("subtitle");
			issue.setSubtitle(subTitle);
		}
		
		if (issueObject.has("description"))
		{
			String desc = issueObject.getString("description");
			issue.setDescription(desc);
		}
		
		if (issueObject.has("publishedDate"))
		{
			String publishedDate = issueObject.getString("publishedDate");
			Date date;
			try {
				date = format.parse(publishedDate);
				issue.setPublishedDate(date);
			} catch (Exception e) {
				Log.w(TAG, "Failed to parse the issue publication date: " + publishedDate);
				date = new Date();
				issue.setPublishedDate(date);
			}
		}
		
		if (issueObject.has("lastPublishedDate"))
		{
			String lastPublishedDate = issueObject.getString("lastPublishedDate");
			Date date;
			try {
				date = format.parse(lastPublishedDate);
				// The modified flag is sticky: once true it stays true. Otherwise it becomes true
				// only when a stored last-modified time exists and is earlier than the new one, so
				// the first parse of an issue never sets it. Example: stored 10:00 and new 11:00
				// set it true; equal times leave it as it was.
				issue.setModified(issue.isModified() || (issue.getLastModified() != null && issue.getLastModified().getTime() < date.getTime()));
				issue.setLastModified(date);
			} catch (Exception e) {
				Log.w(TAG, "Failed to parse the issue last publication date: " + lastPublishedDate);
			}
		}
		
		boolean free = false;
		if (issueObject.has("isFree"))
		{
			free = issueObject.getBoolean("isFree");
		}
		issue.setFree(free);
		
		// A paid issue keeps whatever purchase method it already had.
		if (free) {
			issue.setPurchaseMethod(PurchaseMethods.FREE);
		}
		
		if (issueObject.has("minimumAppVersion"))
		{
			String minAppVersion = issueObject.getString("minimumAppVersion");
			issue.setMinAppVersion(minAppVersion);
		}
		
		if (issueObject.has("appleId"))
		{
			String appleId = issueObject.getString("appleId");
			issue.setPurchaseId(appleId);
		}
		
		// Only the first thumbnail entry is used, as the portrait thumbnail; for media:content the
		// first entry is the portrait preview and the second the landscape preview.
		if (issueObject.has("media:thumbnail"))
		{
			JSONArray thumbnailsArray = issueObject.getJSONArray("media:thumbnail");
			if (thumbnailsArray.length() > 0)
			{
				String url = thumbnailsArray.getString(0);
				String absolute = makeAbsolute(url);
				issue.setPortraitThumbnailImageUrl(absolute);
			}
		}
		if(issueObject.has("media:content")){
			JSONArray previewsArray = issueObject.getJSONArray("media:content");
			
			if(previewsArray.length() > 0){
				String url = previewsArray.getString(0);
				String absolute = makeAbsolute(url);
				issue.setPortraitPreviewImageUrl(absolute);
			}
			if(previewsArray.length() > 1){
				String url = previewsArray.getString(1);
				String absolute = makeAbsolute(url);
				issue.setLandscapePreviewImageUrl(absolute);
			}
		}
		
		issue.setDeleted(false);
		
	}
	
	/**
	 * "bundle" and "bundleSize" are required in the given object even when a retina bundle
	 * replaces them. On screens with density above 1.5, a retinaBundle wins when present, and
	 * retinaBundleSize is then required too. Thumbnail and preview entries here override the URLs
	 * that setBasicIssueData set from media:thumbnail and media:content.
	 */
	private void setBundleIssueData(JSONObject issueObject, Issue issue) throws JSONException
	{
		String bundle = issueObject.getString("bundle");
		Long bundleSize = issueObject.getLong("bundleSize");
		
		float scale = AppStudioCore.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
		if (scale > 1.5f)
		{
			if (issueObject.has("retinaBundle"))
			{
				bundle = issueObject.getString("retinaBundle");
				bundleSize = issueObject.getLong("retinaBundleSize");
			}
		}
		
		bundle = makeAbsolute(bundle);
		
		issue.setUrl(bundle);
		issue.setBundleSize(bundleSize);
		
		if (issueObject.has("thumbnails"))
		{
			JSONObject thumbnailsObject = issueObject.getJSONObject("thumbnails");
			String thumb;
			if (thumbnailsObject.has("portrait"))
			{
				String url = thumbnailsObject.getString("portrait");
				thumb = makeAbsolute(url);
				issue.setPortraitThumbnailImageUrl(thumb);
			}
			if (thumbnailsObject.has("landscape"))
			{
				String url = thumbnailsObject.getString("landscape");
				thumb = makeAbsolute(url);
				issue.setLandscapeThumbnailImageUrl(thumb);
			}
			// The stored prefix is the text before the first occurrence of the key, made absolute;
			// for example "img/ln_225.png" gives "img/" resolved against the base path. The value
			// must contain the key text, otherwise substring throws and the parse fails.
			if (thumbnailsObject.has("ln_225"))
			{
				String url = thumbnailsObject.getString("ln_225");
				thumb = makeAbsolute(url.substring(0, url.indexOf("ln_225")));
				issue.setLandscapeThumbnailImageAssetsPrefix(thumb);
			}
			if (thumbnailsObject.has("pt_168"))
			{
				String url = thumbnailsObject.getString("pt_168");
				thumb = makeAbsolute(url.substring(0, url.indexOf("pt_168")));
				issue.setPortraitThumbnailImageAssetsPrefix(thumb);
			}
		}
		if(issueObject.has("previews")){
			JSONObject thumbnailsObject = issueObject.getJSONObject("previews");
			String thumb;
			if (thumbnailsObject.has("portrait"))
			{
				String url = thumbnailsObject.getString("portrait");
				thumb = makeAbsolute(url);
				issue.setPortraitPreviewImageUrl(thumb);
			}
			if (thumbnailsObject.has("landscape"))
			{
				String url = thumbnailsObject.getString("landscape");
				thumb = makeAbsolute(url);
				issue.setLandscapePreviewImageUrl(thumb);
			}
			if (thumbnailsObject.has("ln_1024"))
			{
				String url = thumbnailsObject.getString("ln_1024");
				thumb = makeAbsolute(url.substring(0, url.indexOf("ln_1024")));
				issue.setLandscapePreviewImageAssetsPrefix(thumb);
			}
			if (thumbnailsObject.has("pt_768"))
			{
				String url = thumbnailsObject.getString("pt_768");
				thumb = makeAbsolute(url.substring(0, url.indexOf("pt_768")));
				issue.setPortraitPreviewImageAssetsPrefix(thumb);
			}
			
		}
	}
	
	/**
	 * http and https URLs are returned unchanged. Any other path is appended to the base resource
	 * path, with one slash added when the base lacks a trailing one; for example base "res" and
	 * "issue1/a.zip" give "res/issue1/a.zip".
	 */
	private String makeAbsolute(String relativePath)
	{
		if (relativePath != null && (relativePath.startsWith("http://") || relativePath.startsWith("https://")))
		{
			return relativePath;
		}
		
		String basePath = mConfig.getBaseResourcePath();
		if (!basePath.endsWith("/"))
		{
			basePath = basePath + "/";
		}
		String absolutePath = basePath + relativePath;
		return absolutePath;
	}
	
	/**
	 * Supplies the JSON to parse; the tokener's source text is what gets stored on the config.
	 */
	protected abstract ConfigTokener getApplicationConfigurationJsonTokener() throws ConfigurationException;
	
	/**
	 * Subclass of {@link JSONTokener} that keeps a reference to the {@link String}
	 * from which the {@link JSONTokener} was created for later use. 
	 */
	public static class ConfigTokener extends JSONTokener
	{
		String jsonSource;
		public ConfigTokener(String json)
		{
			super(json);
			jsonSource = json;
		}

		public String getJsonSource() 
		{
			return jsonSource;
		}
	}
}
