package com.bririlin.appstudio.market.v3;

import android.os.RemoteException;

import com.bririlin.appstudio.util.Log;

/**
 * One call to the store's billing service, made through {@link V3BillingService}.
 */
public abstract class AbstractBillingRequest {

    private static final String TAG = AbstractBillingRequest.class.getSimpleName();

    protected final V3BillingService mService;

    public AbstractBillingRequest(V3BillingService service) {
        mService = service;
    }

    protected String getPackageName() {
        return mService.getPackageName();
    }

    /**
     * A RemoteException thrown here, including the one V3BillingService throws while no store is
     * connected, makes runRequest log a warning and return false.
     */
    protected abstract void run() throws RemoteException;

    /**
     * @return false when the billing service could not be reached.
     */
    public boolean runRequest() {
        try {
            run();
            return true;
        } catch (RemoteException e) {
            Log.w(TAG, getClass().getSimpleName() + " failed: " + e.getMessage());
            return false;
        }
    }
}
