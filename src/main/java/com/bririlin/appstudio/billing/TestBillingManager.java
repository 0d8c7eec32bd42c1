/*
 * Simulates billing without talking to a store. Most operations do nothing or return fixed
 * answers. requestSubscriptionPurchase records a ten-minute subscription on a background task and
 * then runs the same follow-up steps as a confirmed purchase.
 */
package com.bririlin.appstudio.billing;

import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;

import java.util.ArrayList;
import java.util.Date;

public class TestBillingManager extends BillingManager {

  @Override
  public void initialize() {

  }

  @Override
  public void restoreTransactions() {
    return;
  }

  @Override
  public void requestPurchase(String productId) {

  }

  // This simulates a successful subscription purchase and notifies the app
  @Override
  public void requestSubscriptionPurchase(final String productId) {
    // Runs on a background task because handleSubscriptionEvent and the follow-up calls write to
    // the databases.
    AsyncTask<Object, Void, Object> purchase = new AsyncTask<Object, Void, Object>() {
      @Override
      protected Object doInBackground(Object[] objects) {
        long time = System.currentTimeMillis();
        // 600000 milliseconds is ten minutes, so the simulated subscription expires shortly after
        // it starts.
        long end = time + 600000;
        Date start = new Date(time);
        Date stop = new Date(end);

        try {
          // A null order id and payload leave those fields unset on a new row; the PURCHASED state
          // with a fresh time makes the event count as a new purchase.
          MarketHistory.handleSubscriptionEvent(null,
            productId,
            PurchaseState.PURCHASED,
            time,
            start,
            stop,
            null);
          // Issues are marked as purchased only after the subscription row is saved; a
          // DatabaseException from either step skips the app notification.
          Issue.setMostRecentBeforeDateAsPurchased(start, productId, PurchaseMethods.GOOGLE);
          AppStudioCore.getInstance().handleSubscriptionPurchased(productId);
        } catch (DatabaseException e) {
          e.printStackTrace();
        }
        return null;
      }
    };
    purchase.execute();
  }

  @Override
  public boolean getSkuDetails(ArrayList<String> itemList, String type) {
    return false;
  }

  @Override
  public boolean consumeAll() {
    return true;
  }

  @Override
  public boolean isSubscriptionSupported() {
    return true;
  }

  @Override
  public boolean isInAppItemSupported() {
    return true;
  }

  @Override
  public Class getServiceClass() {
    return null;
  }
}
