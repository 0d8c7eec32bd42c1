/*
 * Replays the user's owned Play purchases, in-app items first and subscriptions second, through
 * BillingHelper.purchaseStateChanged with the nonce check skipped. Each type is paged with the
 * continuation token until the service returns none, and each page reports completion to
 * TrackingEventManager.
 */
package com.bririlin.appstudio.market.v3;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.tracking.TrackingEventManager;

import java.util.ArrayList;

public class RestoreTransactionsRequest extends AbstractBillingRequest {

    public RestoreTransactionsRequest(V3BillingService billingService) {
        super(billingService);
    }

    @Override
    protected void run() throws RemoteException {
        restoreItems("inapp");
        restoreItems("subs");
    }

    private void restoreItems(final String type) throws RemoteException {
        String lastContinuationToken = null;
        do {
            Bundle response = mService.getPurchases(3, getPackageName(), type, lastContinuationToken);
            // Keep requesting with the last returned continuation token until all purchases are returned
            lastContinuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
            ArrayList<String> purchases = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (purchases != null && purchases.size() > 0) {
                ArrayList<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Signatures are paired with purchases by index, so the two lists must have the
                // same length.
                for (int i = 0; i < purchases.size(); i++) {
                    BillingHelper.purchaseStateChanged(purchases.get(i), signatures.get(i), true);
                }
            } else {
                // A subscription page with no purchases is taken to mean none are held: the stored
                // order id is tracked as cancelled when analytics is on, and a revocation with a
                // null product id is signalled when the market history reports a change.
                if ("subs".equals(type)) {
                    String orderId = MarketHistory.getAvailableSubscriptionId(
                            AppStudioCore.getInstance().getReadableMarketDatabase());
                    if (AppStudioGATracker.isGAEnabled() && !TextUtils.isEmpty(orderId)) {
                        AppStudioCore.getInstance().getGATracker().trackSubscriptionPurchaseCancelledEvent(orderId);
                    }
                    if (MarketHistory.isSubscriptionHistoryUpdated()) {
                        AppStudioCore.getInstance().handleSubscriptionRevoked(null);
                    }
                }
            }

            // Bundle.getInt gives 0 for a missing key, so a response without RESPONSE_CODE counts
            // as success; completion is reported once per page, not once per restore.
            int responseCode = response.getInt("RESPONSE_CODE");
            TrackingEventManager.notifyRestoreTransactionComplete(responseCode == 0);

        } while (lastContinuationToken != null);
    }

}
