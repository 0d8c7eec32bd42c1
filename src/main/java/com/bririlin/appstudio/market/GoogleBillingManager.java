/*
 * Sends purchase, restore, price and consume requests to Google Play through a bound
 * V3BillingService. Requests made before the binding is answered wait in mPendingTasks.
 * settleBinding runs on connection or when binding is refused, then releases them, and later
 * requests are dispatched at once. Each task runs on the service when there is one, otherwise on
 * BillingHelper.sTaskExecutor, and reads mService itself, so with no service it reports failure or
 * returns quietly. Results arrive asynchronously, and the boolean methods return true once the
 * request is queued.
 */
package com.bririlin.appstudio.market;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.v3.PurchaseRequest;
import com.bririlin.appstudio.market.v3.RestoreTransactionsRequest;
import com.bririlin.appstudio.market.v3.V3BillingService;
import com.bririlin.appstudio.tracking.TrackingEventManager;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing through Google Play (in-app billing API version 3). Binds to {@link V3BillingService}
 * and runs every request there; the developer payload is the product type followed by a nonce,
 * which {@link BillingHelper} checks when the purchase comes back.
 */
public class GoogleBillingManager extends BillingManager {

    private static final String TAG = GoogleBillingManager.class.getSimpleName();

    private final Context mContext;
    private final Intent mStartBillingIntent;

    /**
     * Volatile because the connection callbacks write it while queued tasks read it on worker
     * threads. Tasks copy it to a local once, so a disconnect cannot null it between the check and
     * the use.
     */
    private volatile V3BillingService mService;
    private boolean mBound;
    /** True once the binding to V3BillingService was answered or refused. */
    private boolean mBindingSettled;
    /**
     * Guarded by its own monitor, together with mBindingSettled.
     */
    private final List<Runnable> mPendingTasks = new ArrayList<Runnable>();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder of any other type leaves mService null, but the binding is still settled so
            // that waiting tasks run and report failure rather than stay queued.
            if (service instanceof V3BillingService.LocalBinder) {
                mService = ((V3BillingService.LocalBinder) service).getService();
            }
            settleBinding();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service is dropped and mBindingSettled stays true, so tasks made after a
            // disconnect are dispatched at once and find no service.
            mService = null;
        }
    };

    public GoogleBillingManager(Context context, Intent startBillingIntent) {
        mContext = context;
        mStartBillingIntent = startBillingIntent;
    }

    @Override
    public void initialize() {
        mBound = mContext.bindService(mStartBillingIntent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            Log.w(TAG, "could not bind the billing service");
            // When bindService refuses, no connection callback follows, so the queue is released
            // here.
            settleBinding();
        }
    }

    @Override
    public void cleanup() {
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }

    private void settleBinding() {
        List<Runnable> tasks;
        synchronized (mPendingTasks) {
            mBindingSettled = true;
            // The queue is copied and cleared under the lock and then dispatched outside it, so
            // running tasks never hold the lock that execute needs.
            tasks = new ArrayList<Runnable>(mPendingTasks);
            mPendingTasks.clear();
        }
        for (Runnable task : tasks) {
            dispatch(task);
        }
    }

    private void execute(Runnable task) {
        synchronized (mPendingTasks) {
            if (!mBindingSettled) {
                mPendingTasks.add(task);
                return;
            }
        }
        dispatch(task);
    }

    private void dispatch(Runnable task) {
        if (mService != null) {
            mService.execute(task);
        } else {
            BillingHelper.sTaskExecutor.execute(task);
        }
    }

    @Override
    public void requestPurchase(String sku) {
        purchase(sku, "inapp");
    }

    @Override
    public void requestSubscriptionPurchase(String sku) {
        purchase(sku, "subs");
    }

    private void purchase(final String sku, final String type) {
        execute(new Runnable() {
            @Override
            public void run() {
                V3BillingService service = mService;
                // The developer payload is the product type followed by the nonce, so "subs" and
                // 42 give "subs42". generateNonce also records the nonce in the set kept by
                // Security.
                if (service == null
                        || !new PurchaseRequest(service, sku, type, type + Security.generateNonce()).runRequest()) {
                    notifyPurchaseFailure();
                }
            }
        });
    }

    @Override
    public void restoreTransactions() {
        execute(new Runnable() {
            @Override
            public void run() {
                V3BillingService service = mService;
                if (service == null || !new RestoreTransactionsRequest(service).runRequest()) {
                    TrackingEventManager.notifyRestoreTransactionComplete(false);
                }
            }
        });
    }

    @Override
    public boolean getSkuDetails(ArrayList<String> skus, final String type) {
        final Bundle query = new Bundle();
        // The SKU list is copied at call time, so later changes to the caller's list do not alter
        // the queued query.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        execute(new Runnable() {
            @Override
            public void run() {
                V3BillingService service = mService;
                if (service == null) {
                    return;
                }
                try {
                    Bundle details = service.getSkuDetails(3, service.getPackageName(), type, query);
                    ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
                    // A response code other than 0, Play's OK code, or a missing list ends the
                    // task without saving a price or notifying anyone.
                    if (details.getInt("RESPONSE_CODE") != 0 || list == null) {
                        return;
                    }
                    for (String item : list) {
                        JSONObject json = new JSONObject(item);
                        String productId = json.getString("productId");
                        String price = json.optString("price", null);
                        if ("subs".equals(type)) {
                            Subscription.savePrice(productId, price);
                        } else {
                            Issue.savePrice(productId, price);
                        }
                    }
                    // The app is told on the main thread, and only after every price is saved. A
                    // JSON error partway through leaves the earlier prices saved and sends no
                    // notice.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AppStudioCore.getInstance().handleSkuDetailsReceived();
                        }
                    });
                } catch (RemoteException | JSONException e) {
                    Log.w(TAG, "sku details failed: " + e);
                }
            }
        });
        // true means only that the request was queued; the outcome arrives later through
        // handleSkuDetailsReceived.
        return true;
    }

    @Override
    public boolean consumeAll() {
        execute(new Runnable() {
            @Override
            public void run() {
                V3BillingService service = mService;
                if (service == null) {
                    return;
                }
                try {
                    String packageName = service.getPackageName();
                    ArrayList<String> owned = service.getPurchases(3, packageName, "inapp", null)
                            .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (owned != null) {
                        for (String purchase : owned) {
                            // Consumes each in-app purchase returned for the package by its
                            // purchaseToken. A failing call throws, which ends the loop and leaves
                            // the remaining purchases owned.
                            service.consumePurchase(3, packageName, new JSONObject(purchase).optString("purchaseToken"));
                        }
                    }
                } catch (RemoteException | JSONException e) {
                    Log.w(TAG, "consume failed: " + e);
                }
            }
        });
        return true;
    }

    @Override
    public Class getServiceClass() {
        return V3BillingService.class;
    }

    @Override
    public boolean isSubscriptionSupported() {
        V3BillingService service = mService;
        // false until the service is connected, and again after a disconnect or cleanup.
        return service != null && service.isBillingSupported("subs");
    }

    @Override
    public boolean isInAppItemSupported() {
        V3BillingService service = mService;
        return service != null && service.isBillingSupported("inapp");
    }
}
