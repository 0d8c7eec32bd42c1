/*
 * Refreshes stored configuration in two stages: first the global configuration is downloaded with
 * an If-Modified-Since date taken from its record, then each ApplicationConfig row gets its own
 * download task. New global JSON is parsed into the database on a background thread before the
 * publication refresh starts. Unchanged JSON or a non-200 response refreshes the publications
 * straight away. A 200 response with null data is only logged, and no publication refresh follows.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.config.AbstractMultiPubJsonParser;
import com.bririlin.appstudio.config.ConfigurationException;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.GlobalConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Multipub config manager. Downloads the global configuration and then refreshes
 * every publication configuration.
 */
public class MultiPubConfigManager extends ApplicationConfigManager {

	private static final String TAG = MultiPubConfigManager.class.getSimpleName();
	
	public MultiPubConfigManager(Context context) {
		super(context);
	}

	/**
	 * Ensures that configuration updates are downloaded.
	 */
	public void requestRefreshApplicationConfig() {
		// First get the database
		SQLiteDatabase db;
		// Both checked exceptions from loading the global record are rethrown unchecked, so the
		// caller sees the failure.
		try {
			db = AppStudioCore.getInstance().getWritableDatabase();
			GlobalConfig globalAppConfig = GlobalConfig.getRecord(mContext, db);
			GlobalConfigDownloaderTask task = new GlobalConfigDownloaderTask(
					globalAppConfig);
			// Only starts the download; onPostExecute of the task decides the rest of the refresh.
			task
					.execute(new Void[0]);
		} catch (DatabaseException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void requestRefreshApplicationConfigs() {
		// Find the config from the database
		SQLiteDatabase database;
		List<ApplicationConfig> appConfigurations = new ArrayList<ApplicationConfig>();
		Cursor cursor = null;
		
		database = AppStudioCore.getInstance().getReadableDatabase();
		String sql = "SELECT * FROM ApplicationConfig";
		
		try{
			// A failed query is logged, and the loop below still runs over whatever rows were
			// read, possibly none.
			cursor = database.rawQuery(sql, null);
			while(cursor.moveToNext()){
				ApplicationConfig appConfig = new ApplicationConfig();
				appConfig.populateFromCursor(database, cursor);
				appConfigurations.add(appConfig);
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to query publication configurations");
		} finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		
		// One try wraps the whole loop, so an exception while creating or starting one task stops
		// the tasks for all remaining rows.
		try {
			for(ApplicationConfig appConfig: appConfigurations){
				ConfigDownloaderTask task = new ConfigDownloaderTask(appConfig);
				task.execute(new Void[0]);
			}
		} catch(Throwable t){
			Log.w(TAG, "Failed download publication configurations");
		}
	}

	private void parseAndSaveGlobalConfig(GlobalConfig config, String applicationConfig) {
		if (applicationConfig == null) {
			Log.w(TAG, "Received an empty application"
					+ " configuration json body with"
					+ " a successful request.");
		} else {
			// equals is called on the new string, so a null stored JSON counts as changed and gets
			// parsed.
			String existingConfig = config.getConfigJson();
			// Identical JSON is not parsed again, but the per-publication configs are still
			// refreshed.
			if (!applicationConfig.equals(existingConfig)) {
				// Only parse when the json differs from the stored one
				parseGlobalConfig(applicationConfig);
			} else {
				requestRefreshApplicationConfigs();
			}
		}
	}
	
	private void parseGlobalConfig(final String json) {
		// Parsing and the database write happen in doInBackground; onPostExecute runs only after
		// it returns, so the publication refresh starts after the new global data is written.
		AsyncTask<Void, Void, Void> configSaveTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				// The anonymous parser reads the downloaded JSON string through a ConfigTokener.
				AbstractMultiPubJsonParser parser = new AbstractMultiPubJsonParser() {
					@Override
					protected ConfigTokener getApplicationConfigurationJsonTokener()
							throws ConfigurationException {
						return new ConfigTokener(json);
					}
				};
				SQLiteDatabase db = AppStudioCore.getInstance()
						.getWritableDatabase();
				parser.parseApplicationConfigurationJson(db);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				requestRefreshApplicationConfigs();
			}
		};

		configSaveTask.execute();
	}
	
	// Downloader task for the global configuration
	protected class GlobalConfigDownloaderTask extends
			AsyncTask<Void, Void, DownloadResults<String>> {

		private GlobalConfig config;

		public GlobalConfigDownloaderTask(GlobalConfig config) {
			this.config = config;
		}

		@Override
		protected DownloadResults<String> doInBackground(
				Void... params) {
			String resourceUrl = config.getUrl();
			Log.i(TAG, "Downloading app config from: " + resourceUrl);
			HttpClientDownloader.HttpClientStringResourceDownloader downloader = new HttpClientDownloader.HttpClientStringResourceDownloader(
					resourceUrl) {

				@Override
				public Date getLastModifiedDate() {
					// The stored last-modified date becomes the If-Modified-Since header; a null
					// date sends no header.
					return config.getLastModified();
				}
			};

			return downloader.download();
		}

		@Override
		protected void onPostExecute(DownloadResults<String> results) {
			super.onPostExecute(results);
			// Only 200 counts as new content; a 304 Not Modified or any other code takes the
			// default branch and refreshes the publications with the stored global data.
			switch (results.getStatusCode()) {
			case 200:
				parseAndSaveGlobalConfig(config, results.getData());
				break;
			default:
				requestRefreshApplicationConfigs();
				break;
			}
		}
	}

	@Override
	public void ensureAppConfigRecordIsUpToDate() {
		//we don't need this for multipub
	}
	
}
