/*
 * Stores subscription products in the Subscription table and answers lookups by product identifier
 * and by publication. All reads go through query, which maps each row with populateFromCursor and,
 * if asked, loads the lazy config reference; failures there are logged and give an empty or
 * partial list instead of an exception. savePrice updates the price of an existing row, and save
 * inserts or updates through two statements compiled once and cached in static fields.
 */
package com.bririlin.appstudio.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription product offered in the config. A subscription without a config (from the
 * multi-publication global config) covers every publication.
 */
public class Subscription extends ActiveRecord {

    private static final String TAG = "Subscription";

    public static SQLiteStatement insertStatement;
    public static SQLiteStatement updateStatement;

    @DbColumn(cascadeDelete = true)
    public ApplicationConfig config;

    @DbColumn
    public String identifier;

    @DbColumn
    public String title;

    @DbColumn
    public String description;

    @DbColumn
    public String price;

    /**
     * @param refreshIfLazy whether the subscription's config is loaded as well.
     * @return the subscription with the identifier, or null.
     */
    public static Subscription subscriptionForIdentifier(String identifier, boolean refreshIfLazy) {
        // Looked up with LIMIT 1, so if several rows share an identifier only the first returned
        // is found; no row, or a failed query, gives null.
        List<Subscription> found = query("SELECT * FROM Subscription WHERE identifier=? LIMIT 1", new String[]{identifier}, refreshIfLazy);
        return found.size() > 0 ? found.get(0) : null;
    }

    /**
     * @param configId the publication; null for the subscriptions of every publication.
     * @return the subscriptions covering the publication.
     */
    public static List<Subscription> getAvailableSubscriptions(Long configId, boolean refreshIfLazy) {
        // A null id returns every subscription, including those tied to a single publication.
        if (configId == null) {
            return query("SELECT * FROM Subscription", null, refreshIfLazy);
        }
        // Subscriptions for every publication have a NULL config, so for config 5 the result is
        // the rows whose config is NULL or 5.
        return query("SELECT * FROM Subscription WHERE config IS NULL OR config=?", new String[]{configId.toString()}, refreshIfLazy);
    }

    public boolean coversContentForConfigId(Long configId) {
        // A subscription without a config covers any id, null included; one with a config covers
        // only an equal _id, so a null configId never matches it.
        return config == null || config._id.equals(configId);
    }

    public String identifierForMarketHistory() {
        return identifier;
    }

    /**
     * Stores the store's display price of the subscription with the identifier, if there is one.
     */
    public static void savePrice(String identifier, String price) {
        Subscription subscription = subscriptionForIdentifier(identifier, false);
        // An unknown identifier changes nothing, and a failed save is logged rather than thrown,
        // so the caller gets no signal either way.
        if (subscription != null) {
            subscription.price = price;
            try {
                subscription.save(AppStudioCore.getInstance().getWritableDatabase());
            } catch (DatabaseException e) {
                Log.w(TAG, "Failed to save the price of " + identifier, e);
            }
        }
    }

    private static List<Subscription> query(String sql, String[] args, boolean refreshIfLazy) {
        List<Subscription> result = new ArrayList<Subscription>();
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                Subscription subscription = new Subscription();
                subscription.populateFromCursor(db, cursor);
                // Only rows with a config have a reference to load; without the flag the config
                // holds just its _id.
                if (refreshIfLazy && subscription.config != null) {
                    subscription.config.refreshIfLazy(db);
                }
                result.add(subscription);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to query subscriptions", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        // A null _id means insert, keeping the new row id; otherwise the row with that _id, bound
        // as parameter 6, is updated.
        SQLiteStatement statement = _id == null ? getInsertStatement(db) : getUpdateStatement(db);
        statement.clearBindings();
        // Bind indexes follow the column order config, identifier, title, description, price of
        // both statements.
        DbHelper.bindActiveRecord(statement, 1, config);
        DbHelper.bindString(statement, 2, identifier);
        DbHelper.bindString(statement, 3, title);
        DbHelper.bindString(statement, 4, description);
        DbHelper.bindString(statement, 5, price);
        if (_id != null) {
            DbHelper.bindLong(statement, 6, _id);
            statement.execute();
        } else {
            _id = statement.executeInsert();
        }
        return _id;
    }

    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
        _id = DbHelper.longFromCursor(cursor, "_id");
        identifier = DbHelper.stringFromCursor(cursor, "identifier");
        title = DbHelper.stringFromCursor(cursor, "title");
        description = DbHelper.stringFromCursor(cursor, "description");
        price = DbHelper.stringFromCursor(cursor, "price");
        Long configId = DbHelper.longFromCursor(cursor, "config");
        // A NULL config column leaves config null, which makes the subscription cover every
        // publication in coversContentForConfigId.
        if (configId != null) {
            config = new ApplicationConfig();
            config._id = configId;
            config.setLazy(true);
        }
    }

    /**
     * Compiled once with the first database passed and reused by every later save.
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO Subscription (config, identifier, title, description, price) VALUES (?,?,?,?,?)");
        }
        return insertStatement;
    }

    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            updateStatement = db.compileStatement("UPDATE Subscription SET config=?, identifier=?, title=?, description=?, price=? WHERE _id=?");
        }
        return updateStatement;
    }
}
