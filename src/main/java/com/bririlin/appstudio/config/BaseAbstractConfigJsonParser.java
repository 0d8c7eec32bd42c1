package com.bririlin.appstudio.config;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Subscription;

import org.json.JSONObject;

/**
 * What the single- and multi-publication config parsers share: storing the subscriptions listed
 * in a config, e.g. {"identifier": "sku", "title": "...", "description": "...", "price": "..."}.
 */
public abstract class BaseAbstractConfigJsonParser {

    /**
     * Creates or updates the subscription with the entry's identifier.
     * @param config the publication it belongs to; null for a subscription to every publication.
     */
    protected Subscription processSubscription(SQLiteDatabase db, JSONObject subscriptionObject, ApplicationConfig config) throws Exception {
        String identifier = subscriptionObject.getString("identifier");
        Subscription subscription = new Subscription();
        // Looking up the stored row first gives the subscription its _id, so save updates that row
        // instead of inserting a second one with the same identifier.
        Cursor cursor = db.rawQuery("SELECT * FROM Subscription WHERE identifier=? LIMIT 1", new String[]{identifier});
        try {
            if (cursor.moveToFirst()) {
                subscription.populateFromCursor(db, cursor);
            }
        } finally {
            cursor.close();
        }
        subscription.identifier = identifier;
        // Always overwritten, so an entry read with a null config stops being tied to a
        // publication.
        subscription.config = config;
        // A field missing from the entry keeps its stored value; for a new subscription the
        // fallback is null.
        subscription.title = subscriptionObject.optString("title", subscription.title);
        subscription.description = subscriptionObject.optString("description", subscription.description);
        subscription.price = subscriptionObject.optString("price", subscription.price);
        subscription.save(db);
        return subscription;
    }
}
