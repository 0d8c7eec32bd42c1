/*
 * Defines the operations each store backend provides and picks the backend at runtime.
 * createInstance reads Constants.BILLING_MANAGER on each call and returns the matching subclass.
 * The static notify methods let any backend report purchase outcomes through the app's event
 * centre under fixed event names, and report cancellations to analytics.
 */
package com.bririlin.appstudio.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.amazon.AmazonBillingManager;
import com.bririlin.appstudio.market.GoogleBillingManager;
import com.bririlin.appstudio.market.v3.V3BillingService;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.selvevio.common.event.EventCentre;

import java.util.ArrayList;

public abstract class BillingManager {
	
	public static final String GOOGLE_V3 = "google";
	public static final String TEST = "test";
	
	public abstract void initialize();
	/** Requests to purchase an product from IAP. */
	public abstract void requestPurchase(String sku);
	/** Requests to restore user's past purchase(s). */
	public abstract void restoreTransactions();
	public abstract Class getServiceClass();
	public abstract boolean isSubscriptionSupported();
	public abstract boolean isInAppItemSupported();
	public abstract boolean getSkuDetails(ArrayList<String> skus, String type);
	
	public abstract void requestSubscriptionPurchase(String sku);
	
	public abstract boolean consumeAll();
	
	/**
	 * "google" builds a Google manager with an intent aimed at V3BillingService, "test" builds a
	 * test manager, and any other value falls back to the Amazon manager.
	 */
	public static BillingManager createInstance(Context context) {
		if (Constants.BILLING_MANAGER.equals(GOOGLE_V3)) {
			Intent startBillingIntent = new Intent(context, V3BillingService.class);
			return new GoogleBillingManager(context, startBillingIntent);
		} else if (Constants.BILLING_MANAGER.equals(TEST)) {
			return new TestBillingManager();
		} else {
			return new AmazonBillingManager(context);
		}
	}
	
	/**
	 * No-op by default, so subclasses override it only when they hold something to release.
	 */
	public void cleanup() {}
	
	public static void notifySubscriptionPurchased(String productId) {
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		Bundle bundle = new Bundle();
		// The purchased product ID travels in the bundle under the key SUBSCRIPTION_ID.
		bundle.putString("SUBSCRIPTION_ID", productId);
		eventCentre.send("BILLED_SUBSCRIPTION_PURCHASE_EVENT", bundle);
	}
	
	public static void notifyPurchaseFailure() {
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.send("PURCHASE_REQUEST_FAILED");
	}
	
	public static void notifyPurchaseCancelled(String unsafeProductId, String itemType) {
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.send("PURCHASE_REQUEST_CANCELLED");
		// The cancel event is sent every time, but tracking runs only when itemType is non-empty
		// and GA is enabled; "inapp" counts as a product cancellation and any other type, such as
		// "subs", as a subscription cancellation.
		if (!TextUtils.isEmpty(itemType) && AppStudioGATracker.isGAEnabled()) {
			AppStudioGATracker tracker = AppStudioCore.getInstance().getGATracker();
			if ("inapp".equals(itemType)) {
				tracker.trackProductPurchaseCancelledEvent(unsafeProductId);
			} else {
				tracker.trackSubscriptionPurchaseCancelledEvent(unsafeProductId);
			}
		}
	}
}
