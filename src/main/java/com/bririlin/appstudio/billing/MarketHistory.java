/*
 * Persists in-app purchase and subscription records in the MarketHistory table of the market
 * database and answers entitlement questions from them. The handle*Event entry points find an
 * existing row by product id, or by product id plus subscription start. They copy the incoming
 * event onto that row or onto a new record, then call save. When a new record matches a stored
 * row, save turns it into an update of that row. The insert and update statements are compiled
 * once and cached in static fields shared by every instance. The lookup and check helpers log
 * caught exceptions and fall back to null or false instead of throwing.
 */
package com.bririlin.appstudio.billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.DbHelper;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Log;

import java.util.Date;
import java.util.List;

/**
 * For recording purchase/subscription history.
 */
public class MarketHistory extends ActiveRecord {

  private static final String TAG = "MarketHistory";

  /**
   * Compiled lazily by getUpdateStatement and getInsertStatement and then reused by every save
   * call, so their bindings must be reset before each use.
   */
  public static SQLiteStatement updateStatement;
  public static SQLiteStatement insertStatement;

  /**
   * The handle*Event methods and revokeProduct store a PurchaseState ordinal here, and
   * isUnderSubscription maps it back with PurchaseState.values().
   */
  @DbColumn public Integer     state; // PurchaseStates
  @DbColumn public String      orderId;
  @DbColumn public String      productId;
  @DbColumn public Date        purchaseTime;
  /**
   * Start and end bound the subscription period; both stay null for plain product purchases, which
   * is how the subscription queries tell the two kinds of row apart.
   */
  @DbColumn public Date        subscriptionStartDate;
  @DbColumn public Date        subscriptionEndDate;
  @DbColumn public String      developerPayload;

  public Integer getState() {
    return state;
  }

  public void setState(Integer state) {
    this.state = state;
  }
  
  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public Date getPurchaseTime() {
    return purchaseTime;
  }

  public void setPurchaseTime(Date purchaseTime) {
    this.purchaseTime = purchaseTime;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }

  public void setDeveloperPayload(String developerPayload) {
    this.developerPayload = developerPayload;
  }

  /**
   * Overridden from ActiveRecord.
   * Since a MarketHistory with the same productId and subscriptionStartDate may exist (but with a different _id),
   * we want to prevent insertion of dupes.
   *
   * NOTE: The _id value of this object will be modified if necessary. It will be set as the _id of a previous version,
   * if one exists, instead of being set to null to do insert. The result of this method is the final _id value that will
   * be set on 'this'.
   */
  @Override
  public Long save(SQLiteDatabase db) throws DatabaseException {
    // A record without an id may still describe an already stored row, so adopt that row's id
    // first and update it rather than inserting a second copy.
    if (_id == null) {
      setIdFromExistingHistory(db);
    }
    // After the lookup, a null id means no matching row exists, so the insert statement is used;
    // otherwise the update statement is used.
    SQLiteStatement stmt = _id == null ? getInsertStatement(db) : getUpdateStatement(db);
    // Both statements are shared static objects, so values bound by an earlier save are cleared
    // before the new ones are bound.
    stmt.clearBindings();
    // Positions 1 to 7 follow the column order written in both the INSERT and the UPDATE SQL;
    // reordering either string requires reordering these binds.
    DbHelper.bindInteger(stmt, 1, state);
    DbHelper.bindString(stmt, 2, orderId);
    DbHelper.bindString(stmt, 3, productId);
    DbHelper.bindDate(stmt, 4, purchaseTime);
    DbHelper.bindDate(stmt, 5, subscriptionStartDate);
    DbHelper.bindDate(stmt, 6, subscriptionEndDate);
    DbHelper.bindString(stmt, 7, developerPayload);
    if (_id != null) {
      // Position 8 is the WHERE _id placeholder, which exists only in the UPDATE statement.
      DbHelper.bindLong(stmt, 8, _id);
      stmt.execute();
    } else {
      // Else - execute an insert and return the resulting _id
      _id = stmt.executeInsert();
    }
    // The returned id is also left on this object, so callers can keep using it for later saves.
    return _id;
  }

  @Override
  public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {

    // Fetch and fill any primitive data
    _id = DbHelper.longFromCursor(cursor, "_id");
    // Columns are read by name, so the cursor has to come from a query that returns the
    // MarketHistory columns.
    state = DbHelper.integerFromCursor(cursor, "state");
    orderId = DbHelper.stringFromCursor(cursor, "orderId");
    productId = DbHelper.stringFromCursor(cursor, "productId");
    purchaseTime = DbHelper.dateFromCursor(cursor, "purchaseTime");
    subscriptionStartDate = DbHelper.dateFromCursor(cursor, "subscriptionStartDate");
    subscriptionEndDate = DbHelper.dateFromCursor(cursor, "subscriptionEndDate");
    developerPayload = DbHelper.stringFromCursor(cursor, "developerPayload");
  }

  /**
   * The statement is compiled against whichever database is passed on the first call; later calls
   * return the cached statement whatever database they receive.
   */
  public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
    if (insertStatement == null) {
      insertStatement = db.compileStatement("INSERT INTO MarketHistory (state, orderId, productId, purchaseTime, subscriptionStartDate, subscriptionEndDate, developerPayload) VALUES (?,?,?,?,?,?,?)");
    }
    return insertStatement;
  }

  public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
    if (updateStatement == null) {
      updateStatement = db.compileStatement("UPDATE MarketHistory SET state=?, orderId=?, productId=?, purchaseTime=?, subscriptionStartDate=?, subscriptionEndDate=?, developerPayload=? WHERE _id=?");
    }
    return updateStatement;
  }

  private void setIdFromExistingHistory(SQLiteDatabase db) throws DatabaseException {
    Cursor cursor;
    // With a start date, a row matches only when the product id and the start date's millisecond
    // value, passed as text, are both equal, so each renewal period keeps its own row.
    if (subscriptionStartDate != null) {
      String sql = "SELECT _id FROM MarketHistory WHERE productId=? AND subscriptionStartDate=?";
      cursor = db.rawQuery(sql, new String[]{productId, subscriptionStartDate.getTime() + ""});
    } else {
      // Without a start date, any row for the product matches, so a product purchase keeps a
      // single row.
      String sql = "SELECT _id FROM MarketHistory WHERE productId=?";
      cursor = db.rawQuery(sql, new String[]{productId});
    }
    // Only the first matching row's id is adopted; if none matches, _id stays null and save
    // inserts.
    if (cursor.moveToFirst()) {
      MarketHistory marketHistory = new MarketHistory();
      marketHistory.populateFromCursor(db, cursor);
      _id = marketHistory._id;
    }
    cursor.close();
  }

  /**
   * Picks the app's GA tracker when GA is enabled and passes null otherwise, which turns off event
   * tracking in the full overload.
   */
  public static MarketHistory handlePurchaseEvent(String orderId,
                                                  String productId,
                                                  PurchaseState purchaseState,
                                                  Long purchaseTime,
                                                  String developerPayload) throws DatabaseException {
    AppStudioGATracker tracker = null;
    if (AppStudioGATracker.isGAEnabled()) {
      tracker = AppStudioCore.getInstance().getGATracker();
    }

    return MarketHistory.handlePurchaseEvent(orderId, productId, purchaseState, purchaseTime, developerPayload, tracker);
  }

  public static MarketHistory handlePurchaseEvent(String orderId,
                                                  String productId,
                                                  PurchaseState purchaseState,
                                                  Long purchaseTime,
                                                  String developerPayload,
                                                  AppStudioGATracker tracker) throws DatabaseException {
    boolean purchased = false;
    // Look up the existing purchase by product id only.
    MarketHistory marketHistory = MarketHistory.marketHistoryForProductId(productId);
    if (marketHistory == null) {
      marketHistory = new MarketHistory();
    }
    // The developer payload is always overwritten, including with null.
    marketHistory.setDeveloperPayload(developerPayload);

    // The stored order id is replaced only by a non-null, different one, so events that arrive
    // without an order id keep the existing value.
    if (orderId != null && !orderId.equals(marketHistory.orderId)) {
      marketHistory.setOrderId(orderId);
    }
    marketHistory.setProductId(productId);
    marketHistory.setState(purchaseState.ordinal());
    if (purchaseState == PurchaseState.PURCHASED
        || purchaseState == PurchaseState.ALREADY_PURCHASED) {
      // The purchase time is recorded only once. Example: the first PURCHASED event with time 5000
      // on a row with no purchase time sets it and marks the purchase as new. A repeat event finds
      // the time already set, so it changes nothing here and is not tracked again.
      if (purchaseTime != null && marketHistory.purchaseTime == null) {
        purchased = true;
        marketHistory.purchaseTime = new Date(purchaseTime);
      }
    } else {
      // Any other state clears the purchase time, so a later PURCHASED event counts as a new
      // purchase and is tracked again.
      marketHistory.purchaseTime = null;
    }

    SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
    marketHistory.save(db);

    if (tracker != null) {
      // A completion is tracked only for a PURCHASED event that set the purchase time just now;
      // ALREADY_PURCHASED is never tracked.
      if (purchaseState == PurchaseState.PURCHASED && purchased) {
        tracker.trackProductPurchaseCompletedEvent(productId);
      } else if (purchaseState == PurchaseState.FAILED) {
        tracker.trackProductPurchaseFailedEvent(productId);
      }
    }

    return marketHistory;
  }

  public static MarketHistory handleSubscriptionEvent(String orderId,
                                                       String productId,
                                                       PurchaseState purchaseState,
                                                       Long purchaseTime,
                                                       Date subscriptionStartDate,
                                                       Date subscriptionEndDate,
                                                       String developerPayload) throws DatabaseException {
    AppStudioGATracker tracker = null;
    if (AppStudioGATracker.isGAEnabled()) {
      tracker = AppStudioCore.getInstance().getGATracker();
    }

    return MarketHistory.handleSubscriptionEvent(orderId, productId, purchaseState, purchaseTime, subscriptionStartDate, subscriptionEndDate, developerPayload, tracker);
  }

  public static MarketHistory handleSubscriptionEvent(String orderId,
                                                       String productId,
                                                       PurchaseState purchaseState,
                                                       Long purchaseTime,
                                                       Date subscriptionStartDate,
                                                       Date subscriptionEndDate,
                                                       String developerPayload,
                                                       AppStudioGATracker tracker) throws DatabaseException {
    boolean purchased = false;
    // If subscriptionStartDate is null, the lookup throws inside its own try block, logs the error
    // and returns null, so a new record is built.
    MarketHistory marketHistory = MarketHistory.marketHistoryForSubscription(productId, subscriptionStartDate);
    if (marketHistory == null) {
      marketHistory = new MarketHistory();
      // Product id and start date are set only on a new record, because an existing row already
      // matched on both.
      marketHistory.subscriptionStartDate = subscriptionStartDate;
      marketHistory.productId = productId;
    }
    // the update to the subscription end date
    marketHistory.subscriptionEndDate = subscriptionEndDate;

    if (orderId != null && !orderId.equals(marketHistory.orderId)) {
      marketHistory.setOrderId(orderId);
    }
    marketHistory.setDeveloperPayload(developerPayload);
    marketHistory.setState(purchaseState.ordinal());
    if (purchaseState == PurchaseState.PURCHASED
        || purchaseState == PurchaseState.ALREADY_PURCHASED) {
      // only record the purchase time if none is stored yet
      if (purchaseTime != null && marketHistory.purchaseTime == null) {
        marketHistory.purchaseTime = new Date(purchaseTime);
        purchased = true;
      }
    } else {
      marketHistory.purchaseTime = null;
    }

    SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
    marketHistory.save(db);

    // The subscription-purchased notification is inside the tracker check, so it runs only when a
    // tracker is present.
    if (tracker != null) {
      if (purchaseState == PurchaseState.PURCHASED && purchased) {
        BillingManager.notifySubscriptionPurchased(productId);
        tracker.trackSubscriptionPurchaseCompletedEvent(productId);
      } else if (purchaseState == PurchaseState.FAILED) {
        tracker.trackSubscriptionPurchaseFailedEvent(productId);
      }
    }

    return marketHistory;
  }

  public static void revokeProduct(String productId) {
    // Only the first row for the product is changed; its state becomes the FAILED ordinal, while
    // the dates and purchase time stay as stored.
    MarketHistory marketHistory = MarketHistory.marketHistoryForProductId(productId);
    if (marketHistory != null) {
      try {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
        marketHistory.setState(PurchaseState.FAILED.ordinal());
        marketHistory.save(db);
      } catch (Exception e) {
        // Failures are logged and swallowed, so callers cannot tell whether the revocation was
        // stored.
        Log.w(TAG ,"Failed to revoke a product", e);
      }
    }
  }

  /**
   * Returns the first row for the product, or null both when none exists and when the query fails.
   */
  public static MarketHistory marketHistoryForProductId(String productId) {
    Cursor cursor = null;
    MarketHistory marketHistory = null;
    try {
      SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
      String sql = "SELECT * FROM MarketHistory WHERE productId=?";
      cursor = db.rawQuery(sql, new String[]{productId});
      if (cursor.moveToNext()) {
        marketHistory = new MarketHistory();
        marketHistory.populateFromCursor(db, cursor);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to get market history data.", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return marketHistory;
  }

  public static MarketHistory marketHistoryForSubscription(String productId, Date subscriptionStartDate) {
    Cursor cursor = null;
    MarketHistory marketHistory = null;
    try {
      SQLiteDatabase db = AppStudioCore.getInstance().getWritableMarketDatabase();
      // The start date is compared as its millisecond value in text form, the same form
      // setIdFromExistingHistory uses, so both lookups find the same rows.
      String time = "" + subscriptionStartDate.getTime();
      String sql = "SELECT * FROM MarketHistory WHERE productId=? AND subscriptionStartDate=?";
      cursor = db.rawQuery(sql, new String[]{productId, time});
      if (cursor.moveToNext()) {
        marketHistory = new MarketHistory();
        marketHistory.populateFromCursor(db, cursor);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to get market history data.", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return marketHistory;
  }

  public static String getIssueIdentifier(String purchaseId) {

    String issueIdentifier = null;

    //find purchase identifier by id
    Issue issue = new Issue();
    issue.setPurchaseId(purchaseId);

    Cursor cursor = null;
    try {
      // Issues are read from the main app database, not the market database used by the other
      // queries.
      SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
      String sql = "SELECT * FROM Issue WHERE purchaseId=?";
      cursor = db.rawQuery(sql, new String[]{purchaseId});
      if (cursor.moveToNext()) {
        issue = new Issue();
        issue.populateFromCursor(db, cursor);
        issueIdentifier = issue.getIdentifier();
      }
    } catch (Exception e) {
      Log.e(TAG, "fail to get issue identifier " + e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    return issueIdentifier;
  }

  /**
   * Determines if the given productId has been purchased, i.e. has a history entry with state 0.
   */
  public static boolean isPurchased(String productId) {
    boolean purchased = false;
    try {
      MarketHistory marketHistory = new MarketHistory();
      marketHistory.setProductId(productId);
      // Any row returned for this product with state 0 counts as purchased; a caught
      // DatabaseException or NoSuchFieldException leaves the result false.
      marketHistory.setState(0);
      SQLiteDatabase db = AppStudioCore.getInstance().getReadableMarketDatabase();
      List<MarketHistory> histories = marketHistory.selectAllOnColumns(db, "productId", "state");
      if (histories.size() > 0) {
        purchased = true;
      } else {
        purchased = false;
      }
    } catch (DatabaseException | NoSuchFieldException e) {
      Log.w(TAG, "Failed to establish purchase status for product id: " + productId, e);
    }
    return purchased;
  }

  /**
   * Determines if the supplied subscription is currently valid.
   */
  public static boolean isSubscribed(Subscription subscription) {
    boolean subscribed = false;
    Cursor cursor = null;
    try {
      String productId = subscription.identifierForMarketHistory();
      SQLiteDatabase db = AppStudioCore.getInstance().getReadableMarketDatabase();
      // The current time in milliseconds, as text, is compared with the end date column.
      String now = System.currentTimeMillis() + "";
      // A row counts only if it has a start date and an end date that is missing or not yet
      // passed. Example: with end 1000 and now 999 the row qualifies, but with now 1001 it does
      // not. LIMIT 1 stops at the first such row.
      String sql = "SELECT _id FROM MarketHistory WHERE productId=? AND subscriptionStartDate IS NOT NULL AND (subscriptionEndDate IS NULL OR subscriptionEndDate >= ?) LIMIT 1";
      cursor = db.rawQuery(sql, new String[]{productId, now});
      if (cursor.getCount() > 0) {
        subscribed = true;
      } else {
        subscribed = false;
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to check subscriptions", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return subscribed;
  }

  /**
   * Checks if we have a valid subscription under which the publishedDate of the issue falls.
   * @param publishedDate the published date of the issue in question.
   */
  public static boolean isUnderSubscription(Date publishedDate, Long pubId) {
    if (publishedDate == null) {
      return false;
    }
    boolean isUnderSubscription = false;
    long time = publishedDate.getTime();
    String currentTime = time + "";
    Cursor cursor = null;
    try {
      SQLiteDatabase db = AppStudioCore.getInstance().getReadableMarketDatabase();
      // Picks every subscription row whose start is at or before the issue's publication time; the
      // end date and state are checked per row below.
      String sql = "SELECT * FROM MarketHistory WHERE subscriptionStartDate IS NOT NULL AND subscriptionStartDate <= ?";
      cursor = db.rawQuery(sql, new String[]{currentTime});

      // The loop stops at the first row that covers the issue. A row that the multi-pub check
      // rejects resets the flag, so scanning continues.
      while (cursor.moveToNext() && !isUnderSubscription) {
        MarketHistory marketHistory = new MarketHistory();
        marketHistory.populateFromCursor(db, cursor);

        PurchaseState state = PurchaseState.values()[marketHistory.state];
        // Only PURCHASED or ALREADY_PURCHASED rows count, and the period must be open-ended or end
        // at or after publication. Example: start 100, end 500, published 300 qualifies; published
        // 600 does not.
        isUnderSubscription = (state == PurchaseState.PURCHASED ||state == PurchaseState.ALREADY_PURCHASED)
            && (marketHistory.subscriptionEndDate == null || marketHistory.subscriptionEndDate.getTime() >= time);

        // If multipub is enabled then we need to determine if the sub includes anything for this pubId.
        if (isUnderSubscription && AppStudioCore.getInstance().enabledMultiPub()) {
          Subscription subscription = Subscription.subscriptionForIdentifier(marketHistory.productId, true);
          isUnderSubscription = subscription != null && subscription.coversContentForConfigId(pubId);
        }

        Log.i(TAG, "MarketHistory: state:" + state + "startDate: " + marketHistory.subscriptionStartDate + "endDate: " + marketHistory.subscriptionEndDate + "time: " + time);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to check subscriptions", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    return isUnderSubscription;
  }

  /**
   * Returns whether clearing the market history reported more than zero affected entries.
   */
  public static boolean isSubscriptionHistoryUpdated() {
    // Calling this clears the market history as a side effect; the result only reports whether
    // that cleared any entries.
    return AppStudioCore.getInstance().clearMarketHistory() > 0;
  }

  /**
   * Returns a productId found in the database that is not null for subscriptionStartDate
   */
  public static String getAvailableSubscriptionId(SQLiteDatabase db) {
    Cursor cursor = null;
    String productId = null;

    try {
      // Returns the product id of an arbitrary subscription row, since no ordering is applied, or
      // null when there are none or the query fails.
      cursor = db.rawQuery("SELECT productId FROM MarketHistory WHERE subscriptionStartDate IS NOT NULL LIMIT 1", new String[]{});
      if(cursor.moveToFirst()){
        productId = DbHelper.stringFromCursor(cursor, "productId");
      }

    } catch(Exception e) {
      Log.e(TAG, "Failed to get current subscription product id ", e);

    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    return productId;
  }
}
