/*
 * Persists application configuration rows: the config URL with the fetch metadata and JSON
 * inherited from the parent record, plus identity fields of the application. save inserts when _id
 * is null and updates otherwise, through two statements compiled once and kept in static fields,
 * while populateFromCursor reads the same columns back. getRecord returns the first stored row or
 * seeds one from the default URL resource, and setUrl keeps baseResourcePath in step with the URL.
 * onUpgrade adds the identity columns to tables from older versions.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ApplicationConfig extends ConfigJsonResourceRecord {
    private static final String TAG = "ApplicationConfig";

    /**
     * Compiled on first use against the database passed in then, and reused for every later save
     * whatever db is given.
     */
    public static SQLiteStatement insertStatement, updateStatement;

    @DbColumn
    public String lastViewedIssueIdentifier;
    @DbColumn
    public String baseResourcePath;
    @DbColumn
    public String identifier;
    @DbColumn
    public String organization;
    @DbColumn
    public String organizationName;
    @DbColumn
    public String name;
    @DbColumn
    public String displayName;
    @DbColumn
    public String publicationCode;

    /**
     * The parameter order here is the binding order in save, 1 to 13.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db)
    {
        if (insertStatement == null) {
            insertStatement = db.compileStatement(
                "INSERT INTO ApplicationConfig" +
                " (url, etag, lastModified, lastPolled, configJson, " +
                "baseResourcePath, " +
                "lastViewedIssueIdentifier, " +
                "identifier, " +
                "organization, " +
                "organizationName, " +
                "name, " +
                "displayName, " +
                "publicationCode" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
            );
        }

        return insertStatement;
    }

    /**
     * Same 13 columns in the same order, plus _id as parameter 14.
     */
    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db)
    {
        if (updateStatement == null) {
            updateStatement = db.compileStatement(
                "UPDATE ApplicationConfig SET " +
                "url=?, etag=?, lastModified=?, lastPolled=?, configJson=?, " +
                "baseResourcePath=?, " +
                "lastViewedIssueIdentifier=?, " +
                "identifier=?, " +
                "organization=?, " +
                "organizationName=?, " +
                "name=?, " +
                "displayName=?, " +
                "publicationCode=? " +
                "WHERE _id=?"
            );
        }

        return updateStatement;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException
    {
        // A record with no _id is new, and executeInsert assigns one below.
        SQLiteStatement statement = this._id == null ?
            getInsertStatement(db) : getUpdateStatement(db);
        // Clears values left on the shared statement by the previous save, so a parameter a bind
        // helper leaves unbound does not carry an old value.
        statement.clearBindings();
        DbHelper.bindString(statement, 1, url);
        DbHelper.bindString(statement, 2, etag);
        DbHelper.bindDate(statement, 3, lastModified);
        DbHelper.bindDate(statement, 4, lastPolled);
        DbHelper.bindString(statement, 5, configJson);
        DbHelper.bindString(statement, 6, baseResourcePath);
        DbHelper.bindString(statement, 7, lastViewedIssueIdentifier);
        DbHelper.bindString(statement, 8, identifier);
        DbHelper.bindString(statement, 9, organization);
        DbHelper.bindString(statement, 10, organizationName);
        DbHelper.bindString(statement, 11, name);
        DbHelper.bindString(statement, 12, displayName);
        DbHelper.bindString(statement, 13, publicationCode);

        // Only the update statement has a 14th parameter, the WHERE _id.
        if (this._id != null) {
            DbHelper.bindLong(statement, 14, this._id);
            statement.execute();
        }
        else {
            // The new row id becomes this record's _id, so the next save on it updates instead of
            // inserting.
            this._id = statement.executeInsert();
        }

        return this._id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException
    {
        // Reads by column name, so the column order in the table does not matter.
        _id = DbHelper.longFromCursor(cursor, "_id");
        url = DbHelper.stringFromCursor(cursor, "url");
        etag = DbHelper.stringFromCursor(cursor, "etag");
        lastModified = DbHelper.dateFromCursor(cursor, "lastModified");
        lastPolled = DbHelper.dateFromCursor(cursor, "lastPolled");
        configJson = DbHelper.stringFromCursor(cursor, "configJson");

        identifier = DbHelper.stringFromCursor(cursor, "identifier");
        baseResourcePath = DbHelper.stringFromCursor(cursor, "baseResourcePath");
        lastViewedIssueIdentifier = DbHelper.stringFromCursor(cursor, "lastViewedIssueIdentifier");
        organization = DbHelper.stringFromCursor(cursor, "organization");
        organizationName = DbHelper.stringFromCursor(cursor, "organizationName");
        name = DbHelper.stringFromCursor(cursor, "name");
        displayName = DbHelper.stringFromCursor(cursor, "displayName");
        publicationCode = DbHelper.stringFromCursor(cursor, "publicationCode");
    }

    /**
     * Builds identifier as organization/name, e.g. organization acme and name reader give
     * acme/reader; a null part appears as the text null.
     */
    public void setIdentifier() {
        this.identifier = organization + "/" + name;
    }

    /**
     * Returns the first row read when any exist, otherwise inserts and returns a new row for the
     * default URL. Synchronized on the class, so two callers that find no row cannot both seed one
     * through this method.
     */
    public static synchronized ApplicationConfig getRecord(Context ctx, SQLiteDatabase db) throws DatabaseException
    {
        ApplicationConfig config = null;
        List<ApplicationConfig> configs = allConfigs(db);
        if (configs.size() > 0) {
            config = configs.get(0);

            Log.setString(TAG, config.getUrl());
        }
        else {
            config = seedInitialRecord(ctx, db);
        }
        return config;
    }

    /**
     * Returns null when multi-publication is enabled, when the table is empty or when the query
     * fails; otherwise the _id of the row LIMIT 1 yields.
     */
    public static Long getDefaultRecordIdIfNotMultiPub(SQLiteDatabase db) {
        Long id = null;
        if (!AppStudioCore.getInstance().enabledMultiPub()) {

            Cursor cursor = null;
            try {
                String sql = "SELECT _id FROM ApplicationConfig"
                        + " LIMIT 1";
                cursor = db.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "Failed to find the default record id.");
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * Returns every row as a record; a query or read failure is logged and the rows read so far
     * are returned, possibly none.
     */
    public static List<ApplicationConfig> allConfigs(SQLiteDatabase db)
    {
        List<ApplicationConfig> configs = new ArrayList<>();
        Cursor cursor = null;

        try {
            String sql = "SELECT * FROM ApplicationConfig";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                ApplicationConfig config = new ApplicationConfig();
                config.populateFromCursor(db, cursor);
                configs.add(config);
            }
        }
        catch (Throwable throwable) {
            Log.w(TAG, "Failed to query configs", throwable);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return configs;
    }

    /**
     * Returns null when no row has that _id or the query fails.
     */
    public static ApplicationConfig configForId(SQLiteDatabase db, long configId)
    {
        ApplicationConfig config = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM ApplicationConfig" +
                         " WHERE _id=?";
            cursor = db.rawQuery(sql, new String[]{ "" + configId });
            if (cursor.moveToFirst()) {
                config = new ApplicationConfig();
                config.populateFromCursor(db, cursor);
            }
        }
        catch (Throwable throwable) {
            Log.w(TAG, "Failed to query issues", throwable);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return config;
    }

    /**
     * When the default URL resource differs from the stored URL, the JSON, etag and date fields
     * are cleared so nothing fetched for the old URL is kept, and the record is saved; otherwise
     * nothing is written.
     */
    public void ensureAppConfigRecordIsUpToDate(Context ctx, SQLiteDatabase db) throws DatabaseException
    {
        String appConfigUrl = getDefaultConfigUrl(ctx);
        if (!appConfigUrl.equals(this.url)) {
            setUrl(appConfigUrl);
            setConfigJson(null);
            setLastModified(null);
            setLastPolled(null);
            setEtag(null);
            save(db);
        }
    }

    private static ApplicationConfig seedInitialRecord(Context ctx, SQLiteDatabase db)
        throws DatabaseException
    {
        String url = getDefaultConfigUrl(ctx);
        return seedInitialRecord(db, url);
    }

    /**
     * Phones read a separate URL resource from other devices.
     */
    public static String getDefaultConfigUrl(Context ctx)
    {
        int configResId = R.string.application_config_url;
        if (AppStudioCore.getInstance().isSmartPhone()) {
            configResId = R.string.smartphone_config_url;
        }
        Resources res = ctx.getResources();
        return res.getString(configResId);
    }

    /**
     * Only the URL, and from it baseResourcePath, is set before the insert; the other columns stay
     * empty until filled and saved again.
     */
    public static ApplicationConfig seedInitialRecord(SQLiteDatabase db, String url)
        throws DatabaseException
    {
        ApplicationConfig config = new ApplicationConfig();
        config.setUrl(url);

        config.save(db);

        Log.setString(TAG, config.getUrl());

        return config;
    }

    public String getBaseResourcePath() {
        return baseResourcePath;
    }


    public String getLastViewedIssueIdentifier() {
        return lastViewedIssueIdentifier;
    }

    public void setLastViewedIssueIdentifier(String lastViewedIssueIdentifier) {
        this.lastViewedIssueIdentifier = lastViewedIssueIdentifier;
    }

    @Override
    public void setUrl(String url) {
        // The base path is derived after the parent record stores the URL.
        super.setUrl(url);

        try {
            URI uri = new URI(url);
            // Resolving . drops the last path segment, e.g. /app/v2/config.json gives /app/v2/. If
            // the URL cannot be parsed, the error is logged and the old base path stays.
            URI baseUri = uri.resolve(".");
            this.baseResourcePath = baseUri.toString();
        } catch (Throwable throwable) {
            Log.e(TAG, "Failed to set config url");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 table is dropped and recreated with all current columns, so the later
        // steps below are not needed after it.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS " + getTableName());
            onCreate(db);
            return;
        }

        // For oldVersion 21 both this block and the next run; publicationCode is already added
        // here, so the columnExists check below keeps it from being added twice.
        if (oldVersion < 22) {
            db.execSQL("ALTER TABLE ApplicationConfig ADD identifier String");
            db.execSQL("ALTER TABLE ApplicationConfig ADD organization String");
            db.execSQL("ALTER TABLE ApplicationConfig ADD organizationName String");
            db.execSQL("ALTER TABLE ApplicationConfig ADD name String");
            db.execSQL("ALTER TABLE ApplicationConfig ADD displayName String");
            db.execSQL("ALTER TABLE ApplicationConfig ADD publicationCode String");
        }

        // Tables already at version 22 may lack publicationCode, so it is added only when missing.
        if (oldVersion < 23) {
            if (!columnExists(db, "publicationCode")) {
                db.execSQL("ALTER TABLE ApplicationConfig ADD publicationCode String");
            }
        }
    }

    /**
     * LIMIT 0 returns no rows but the cursor still lists the table's columns, so the lookup works
     * on an empty table. Errors are logged and reported as false.
     */
    public boolean columnExists(SQLiteDatabase db, String columnName) {
        Cursor cursor = null;
        boolean result = false;

        try {
            String sql = "SELECT * FROM ApplicationConfig LIMIT 0";
            cursor = db.rawQuery(sql, null);
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex != -1) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(TAG, " fail to check " + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }
}
