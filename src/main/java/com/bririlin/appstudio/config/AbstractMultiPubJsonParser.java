/*
 * Reads a JSON list of publications and syncs it with the stored application configurations inside
 * one transaction. Stored configurations are keyed by identifier, and each publication in the JSON
 * updates its match, while any stored configuration left unmatched is deleted. Top-level
 * subscriptions are then saved with no configuration attached.
 */
package com.bririlin.appstudio.config;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class AbstractMultiPubJsonParser extends BaseAbstractConfigJsonParser
{
	private static final String TAG = AbstractMultiPubJsonParser.class.getSimpleName();

	public AbstractMultiPubJsonParser() 
	{
		
	}
	
	/**
	 * Any Throwable is wrapped in ConfigurationException, and since the transaction is then not
	 * marked successful, every save and delete is rolled back.
	 */
	public List<ApplicationConfig> parseApplicationConfigurationJson(SQLiteDatabase db) throws ConfigurationException
	{
		db.beginTransaction();
		try
		{
			List<ApplicationConfig> result = doParseApplicationConfigurationJson(db);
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
	
	private List<ApplicationConfig> doParseApplicationConfigurationJson(SQLiteDatabase db) throws Exception
	{
		ArrayList<ApplicationConfig> results = new ArrayList<ApplicationConfig>();
		ConfigTokener tokener = getApplicationConfigurationJsonTokener();
		JSONObject configRoot = (JSONObject) tokener.nextValue();
		
		// "publications" is required; its absence fails the parse.
		JSONArray publicationsArray = configRoot.getJSONArray("publications");
		
		HashMap<String, ApplicationConfig> existingPubs = new HashMap<String, ApplicationConfig>();
		List<ApplicationConfig> matching = ApplicationConfig.allConfigs(db);
		for (ApplicationConfig publication : matching)
		{
			publication.refreshIfLazy(db);
			existingPubs.put(publication.identifier, publication);
		}
		
		for (int i = 0; i < publicationsArray.length(); ++i)
		{
			JSONObject publicationObject = publicationsArray.getJSONObject(i);
			
			ApplicationConfig publication = processApplicationConfig(db, publicationObject, existingPubs);
			
			results.add(publication);
		}
		
		// processApplicationConfig removes each matched entry from existingPubs, so only
		// configurations absent from the JSON remain here to be deleted. A publication repeated in
		// the JSON finds no entry the second time and is built as a new object instead of reusing
		// the stored one.
		Set<String> keys = existingPubs.keySet();
		for (String key : keys)
		{
			ApplicationConfig publication = existingPubs.get(key);
			publication.delete(db);
		}
		
		if (configRoot.has("subscriptions"))
		{
			JSONArray subsArray = configRoot.getJSONArray("subscriptions");
			for (int i = 0; i < subsArray.length(); ++i)
			{
				JSONObject subObject = subsArray.getJSONObject(i);
				processSubscription(db, subObject, null);
			}
		}
		
		return results;
	}
	
	/**
	 * The identifier is set once organization and name are read, and is used to claim the stored
	 * configuration. The remaining fields are then written onto whichever object is kept, so
	 * absent keys leave stored values untouched.
	 */
	protected ApplicationConfig processApplicationConfig(SQLiteDatabase db, JSONObject publicationObject, HashMap<String, ApplicationConfig> existingPubs) throws JSONException
	{
		ApplicationConfig publication = new ApplicationConfig();
		if (publicationObject.has("organization"))
		{
			publication.organization = publicationObject.getString("organization");
		}
		if (publicationObject.has("name"))
		{
			publication.name = publicationObject.getString("name");
		}
		publication.setIdentifier();
		
		ApplicationConfig existing = existingPubs.remove(publication.identifier);
		if (existing != null)
		{
			publication = existing;
		}

		if (publicationObject.has("organizationName"))
		{
			publication.organizationName = publicationObject.getString("organizationName");
		}
		if (publicationObject.has("displayName"))
		{
			publication.displayName = publicationObject.getString("displayName");
		}
		
		if (publicationObject.has("production"))
		{
			String url = publicationObject.getString("production");
			publication.setUrl(url);
		}
		
		try
		{
			// A failed save is only logged; the publication is still returned and the remaining
			// publications are still processed.
			publication.save(db);
		}
		catch (Throwable t)
		{
			Log.w(TAG, "Failed to save publication " + publication.identifier, t);
		}
		return publication;
	}
	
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
