/*
 * Keeps one global configuration row, holding a config URL and the last viewed issue identifier,
 * and creates it on first access. getRecord reads every row and returns the first one. When the
 * table is empty, it picks a tablet or smartphone URL from string resources and saves a new record
 * with it. Both paths log the URL in use.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.util.List;

public class GlobalConfig extends ConfigJsonResourceRecord {

	/**
	 * This column is stored beside the inherited URL and is null on a freshly seeded record until
	 * it is set.
	 */
	@DbColumn
	public String lastViewedIssueIdentifier;
	
	private static final String TAG = "GlobalConfig";
	
	/**
	 * Retrieves the singular record for the global configuration object.
	 * If there is no global config written to the database one is seeded with the default config url.
	 */
	public static synchronized GlobalConfig getRecord(Context context, SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
		GlobalConfig dbQuery = new GlobalConfig();
		List<GlobalConfig> records = dbQuery.selectAll(db);
		GlobalConfig config;
		// Only the first row is used; any further rows are ignored.
		if(records.size() > 0) {
			config = records.get(0);
			Log.setString(TAG, config.getUrl());
		}
		else {
			config = seedInitialRecord(context, db);
		}
		return config;
	}
	private static GlobalConfig seedInitialRecord(Context context, SQLiteDatabase db) throws DatabaseException {
		String configUrlString = getDefaultConfigUrl(context);
		return seedInitialRecord(db, configUrlString);
	}
	
	public static String getDefaultConfigUrl(Context context){
		// The tablet URL is the default, replaced by the smartphone resource only when the core
		// reports a smartphone device.
		int configUrlResId = R.string.tablet_global_config_url;
		if(AppStudioCore.getInstance().isSmartPhone()){
			configUrlResId = R.string.smartphone_global_config_url;
		}
		Resources resources = context.getResources();
		String configUrlString = resources.getString(configUrlResId);
		return configUrlString;
	}

	public static GlobalConfig seedInitialRecord(SQLiteDatabase db, String configUrlString) throws DatabaseException{
		GlobalConfig globalConfig = new GlobalConfig();
		globalConfig.setUrl(configUrlString);
		// Once saved, the next getRecord finds a row and returns it instead of seeding again.
		globalConfig.save(db);
		Log.setString(TAG, globalConfig.getUrl());
		return globalConfig;
	}
	
	public String getLastViewedIssueIdentifier() {
		return lastViewedIssueIdentifier;
	}

	public void setLastViewedIssueIdentifier(String lastViewedIssue) {
		this.lastViewedIssueIdentifier = lastViewedIssue;
	}
}
