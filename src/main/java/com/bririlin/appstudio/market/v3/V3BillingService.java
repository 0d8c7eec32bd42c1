/*
 * Keeps a connection to the store's billing service and holds back billing work until the binding
 * attempt has settled either way. onCreate starts the bind, and then either onServiceConnected or
 * a failed bind calls settleBinding, which sets mBindingSettled and hands every task queued by
 * execute to the shared executor in the order it arrived. Clients get the instance through
 * LocalBinder and call the request wrappers, which all go through billing(), so a missing
 * connection shows up as a RemoteException rather than a null dereference.
 */
package com.bririlin.appstudio.market.v3;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's link to the store's in-app billing service (API version 3). It binds to the store's
 * service when created; billing requests run on {@link BillingHelper#sTaskExecutor} once the
 * store has answered the binding.
 */
public class V3BillingService extends Service {

    private static final String TAG = V3BillingService.class.getSimpleName();

    public static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Volatile because the connection callbacks write it on the main thread while tasks on the
     * billing executor read it through billing().
     */
    private volatile IInAppBillingService mBilling;
    /** True once the store answered the binding, or refused it. */
    private boolean mBindingSettled;
    /**
     * Tasks handed to execute before the binding settled; this list's monitor also guards
     * mBindingSettled.
     */
    private final List<Runnable> mPendingTasks = new ArrayList<Runnable>();

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBilling = IInAppBillingService.Stub.asInterface(service);
            // mBilling is set before settling, so the released tasks already see the connection.
            settleBinding();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mBindingSettled stays true, so later tasks run at once and fail through billing()
            // instead of waiting for a reconnect.
            mBilling = null;
        }
    };

    public class LocalBinder extends Binder {
        public V3BillingService getService() {
            return V3BillingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(BILLING_BIND_ACTION);
        // Setting the package makes the intent explicit, so only the service in the package named
        // by the resource is bound.
        intent.setPackage(getString(R.string.billing_service_package));
        boolean bound = false;
        try {
            bound = bindService(intent, mConnection, BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Log.w(TAG, "billing service refused the binding: " + e);
        }
        if (!bound) {
            Log.w(TAG, "billing service unavailable");
            // Without settling here, tasks queued by execute would wait forever when no bind
            // happens; now they run and fail through billing().
            settleBinding();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // unbindService throws IllegalArgumentException for a connection that was never
            // registered, as after a failed bind.
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            // never bound
        }
        mBilling = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    private void settleBinding() {
        List<Runnable> tasks;
        synchronized (mPendingTasks) {
            mBindingSettled = true;
            // The list is copied and cleared under the lock and then run outside it, and an
            // execute call arriving meanwhile goes straight to the executor because the flag is
            // already set.
            tasks = new ArrayList<Runnable>(mPendingTasks);
            mPendingTasks.clear();
        }
        for (Runnable task : tasks) {
            BillingHelper.sTaskExecutor.execute(task);
        }
    }

    /**
     * Runs the task on the billing executor once the binding to the store is settled.
     */
    public void execute(Runnable task) {
        synchronized (mPendingTasks) {
            // The check and the add share the lock with settleBinding, so a task cannot be added
            // after the flush and then be missed.
            if (!mBindingSettled) {
                mPendingTasks.add(task);
                return;
            }
        }
        BillingHelper.sTaskExecutor.execute(task);
    }

    private IInAppBillingService billing() throws RemoteException {
        // The volatile field is read once, so a disconnect between the null check and the call
        // cannot cause a NullPointerException.
        IInAppBillingService billing = mBilling;
        if (billing == null) {
            throw new RemoteException("billing service not connected");
        }
        return billing;
    }

    public boolean isBillingSupported(String type) {
        try {
            // Only a response code of 0 counts as supported; a RemoteException from billing() or
            // from the call gives false.
            return billing().isBillingSupported(3, getPackageName(), type) == 0;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * This and the request wrappers below throw RemoteException when no connection is held.
     */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
        return billing().getSkuDetails(apiVersion, packageName, type, skusBundle);
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        return billing().getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        return billing().getPurchases(apiVersion, packageName, type, continuationToken);
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
        return billing().consumePurchase(apiVersion, packageName, purchaseToken);
    }
}
