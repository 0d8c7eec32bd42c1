/*
 * Asks the Play billing service (API version 3) for a buy intent for one product and routes the
 * answer. A returned pending intent is broadcast under BILLING_MANAGER_PURCHASE_EVENT for
 * BillingHelper.startStore to launch, while cancel, failure and already-owned codes go to
 * BillingManager or BillingHelper.
 */
package com.bririlin.appstudio.market.v3;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.bririlin.appstudio.activities.BaseFeaturedManagerActivity;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.market.BillingHelper;

public class PurchaseRequest extends AbstractBillingRequest {

    public final String mProductId;

    public final String mDeveloperPayload;

    public final String mProductType;

    public PurchaseRequest(V3BillingService billingService, String productId, String productType, String developerPayload) {
        super(billingService);

        mProductId = productId;
        mDeveloperPayload = developerPayload;
        mProductType = productType;
    }

    @Override
    protected void run() throws RemoteException {

        Bundle bundle = mService.getBuyIntent(3, getPackageName(), mProductId, mProductType, mDeveloperPayload);
        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");

        // Code 1 reports a cancel, 0 and 7 raise no failure, and every other code, including -1,
        // reports failure.
        long response = getResponseCode(bundle);
        if (response == 1) {
            BillingManager.notifyPurchaseCancelled(mProductId, mProductType);
        } else if (response != 0 && response != 7) {
            BillingManager.notifyPurchaseFailure();
        }

        // 7: item already owned
        if (7 == response) {
            BillingHelper.handleAlreadyOwnedItem(mProductId);
        } else if (pendingIntent != null) {
            Intent intent = new Intent(BaseFeaturedManagerActivity.BILLING_MANAGER_PURCHASE_EVENT);
            intent.putExtra(BaseFeaturedManagerActivity.BM_PENDING_INTENT_EXTRA, pendingIntent);
            mService.sendBroadcast(intent);
        }
    }

    /**
     * The code may arrive as an Integer or a Long; both widen to long, and anything else,
     * including null, gives -1.
     */
    protected long getResponseCode(Bundle bundle) {
        Object responseCode = bundle.get("RESPONSE_CODE");

        long result = -1;
        if (responseCode instanceof Integer) {
            result = ((Integer) responseCode).longValue();
        } else if (responseCode instanceof Long) {
            result = ((Long) responseCode).longValue();
        }

        return result;
    }

}
