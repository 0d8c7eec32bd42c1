/*
 * Adapts the app's billing abstraction to the Amazon in-app purchasing service. The constructor
 * registers an AmazonPurchasingListener with PurchasingService, and each request method forwards
 * to an asynchronous PurchasingService call whose results arrive at that listener rather than as
 * return values. Product data lookups are split into bundles of at most BUNDLE_SIZE SKUs.
 */
package com.bririlin.appstudio.billing.amazon;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AmazonBillingManager extends BillingManager {

	private static final String TAG = AmazonBillingManager.class.getSimpleName();

	/**
	 * Largest number of SKUs passed to one getProductData call; getSkuDetails splits longer lists
	 * into bundles of this size.
	 */
	private static final int BUNDLE_SIZE = 100;
	private AmazonPurchasingListener purchasingListener;

	public AmazonBillingManager(Context context) {
		super();
		purchasingListener = new AmazonPurchasingListener();
		// Registered before any request is made, so that responses to the calls in the methods
		// below reach this listener.
		PurchasingService.registerListener(context, purchasingListener);
	}

	/* (non-Javadoc)
	 * @see com.bririlin.appstudio.billing.BillingManager#initialize()
	 */
	@Override
	public void initialize()
	{
		PurchasingService.getUserData();
	}

	/* (non-Javadoc)
	 * @see com.bririlin.appstudio.billing.BillingManager#restoreTransactions()
	 */
	@Override
	public void restoreTransactions()
	{
		// Passing true asks for the full purchase history rather than only changes since the last
		// request; the listener asks for further pages with false while more remain.
		PurchasingService.getPurchaseUpdates(true);
	}

	/* (non-Javadoc)
	 * @see com.bririlin.appstudio.billing.BillingManager#requestPurchase(java.lang.String)
	 */
	@Override
	public void requestPurchase(String productIdentifier)
	{
		PurchasingService.purchase(productIdentifier);
	}

	/* (non-Javadoc)
	 * @see com.bririlin.appstudio.billing.BillingManager#requestSubscriptionPurchase(java.lang.String)
	 */
	@Override
	public void requestSubscriptionPurchase(String subscriptionSKU)
	{
		PurchasingService.purchase(subscriptionSKU);
	}

	/* (non-Javadoc)
	 * @see com.bririlin.appstudio.billing.BillingManager#consumeAll()
	 */
	@Override
	public boolean consumeAll()
	{
		Log.e(TAG, "consumeAll() is not implemented in " + TAG);
		return false;
	}

	/* (non-Javadoc)
	 * @see com.bririlin.appstudio.billing.BillingManager#getSkuDetails(java.util.ArrayList, java.lang.String)
	 */
	@Override
	public boolean getSkuDetails(ArrayList<String> skuList, String productType)
	{
		// Requests product data in bundles, removing each requested bundle from the list
		do {
			int size = skuList.size();
			if (size <= 0) {
				return false;
			}

			// Example: 250 SKUs are requested as bundles of 100, 100 and 50, after which the list
			// is empty and the loop returns false, its only exit.
			List<String> skusBundle = skuList.subList(0, size > BUNDLE_SIZE ? BUNDLE_SIZE : size);
			// The set copies the bundle before it is cleared, because subList is a view into
			// skuList; clearing it removes those SKUs from the caller's list.
			PurchasingService.getProductData(new HashSet<String>(skusBundle));
			skusBundle.clear();
		} while(true);
	}

	/* (non-Javadoc)
	 * @see com.bririlin.appstudio.billing.BillingManager#getServiceClass()
	 */
	@Override
	public Class getServiceClass()
	{
		return null;
	}

	@Override
	public boolean isSubscriptionSupported()
	{
		return true;
	}

	@Override
	public boolean isInAppItemSupported()
	{
		return true;
	}

}
