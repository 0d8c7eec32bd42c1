package com.bririlin.appstudio.db;

import android.content.Context;

import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.util.Constants;

/**
 * The purchase history database. It is kept apart from the content database, which is named after
 * the config URL and deleted on reset, so that purchases outlive both.
 */
public class AppStudioMarketHistoryDatabaseHelper extends SelveVioDatabaseHelper {

    public final static int DATABASE_VERSION = 1;

    /**
     * The content database name with a ".market" suffix, so the two databases are separate files.
     */
    public final static String DATABASE_NAME = Constants.DATABASE_NAME + ".market";

    @SuppressWarnings("unchecked")
    public AppStudioMarketHistoryDatabaseHelper(Context context) {
        // MarketHistory is the only model class passed to this helper.
        super(context, DATABASE_NAME, DATABASE_VERSION, MarketHistory.class);
    }
}
