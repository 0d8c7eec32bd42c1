/*
 * Receives the Amazon purchasing callbacks and turns them into local records. Product data becomes
 * saved prices and ProductDetail rows. Purchase and restore results pass through handleReceipt to
 * subscription or issue handling, which updates MarketHistory, marks issues purchased and reports
 * fulfillment back to Amazon. Purchase and restore responses are each processed on a new
 * background thread, where a DatabaseException is logged rather than propagated. Product data is
 * processed on the callback thread. BillingHelper's active product id is read for failure tracking
 * and cleared after each purchase response.
 */
package com.bririlin.appstudio.billing.amazon;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.ProductDetail;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.tracking.TrackingEventManager;
import com.bririlin.appstudio.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AmazonPurchasingListener implements PurchasingListener {

	private final static String TAG	= AmazonPurchasingListener.class.getSimpleName();

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		
		// Database work runs off the callback thread; each response gets its own thread, so two
		// responses can be handled at the same time.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				try
				{
					Receipt receipt = purchaseResponse.getReceipt();
					PurchaseState purchaseState = null;

					if (receipt != null) {

						purchaseState = getPurchaseState(purchaseResponse.getRequestStatus());
						String orderId	= purchaseResponse.getRequestId().toString();

						handleReceipt(receipt, purchaseState, orderId);

					}

					// A null receipt counts as a failure without a state being computed;
					// ALREADY_PURCHASED is not treated as a failure.
					if(receipt == null || purchaseState == PurchaseState.FAILED || purchaseState == PurchaseState.INVALID_PRODUCT_ID)
					{
						BillingManager.notifyPurchaseFailure();

						// The type of the product being bought comes from BillingHelper's active
						// id; "inapp" is tracked as a product failure, any other non-empty type as
						// a subscription failure.
						String productType = BillingHelper.getProductType(BillingHelper.mActiveProductId);
						if(!TextUtils.isEmpty(productType) && AppStudioGATracker.isGAEnabled()) {
							AppStudioGATracker tracker	= AppStudioCore.getInstance().getGATracker();
							if("inapp".equals(productType)) {
								tracker.trackProductPurchaseFailedEvent(BillingHelper.mActiveProductId);
							}
							else {
								tracker.trackSubscriptionPurchaseFailedEvent(BillingHelper.mActiveProductId);
							}
						}
					}

					// Cleared after success and failure alike, but skipped when handleReceipt
					// throws a DatabaseException.
					BillingHelper.clearActiveProductInfo();
				}
				catch (DatabaseException de)
				{
					Log.e(TAG, "Failed to handle a purchase response", de);
				}			
			}			
		}).start();
		
	}



	/* (non-Javadoc)
	 * @see com.amazon.device.iap.PurchasingListener#onProductDataResponse(com.amazon.device.iap.model.ProductDataResponse)
	 */
	@Override
	public void onProductDataResponse(final ProductDataResponse itemDataResponse) {

		Map<String, Product> skus = itemDataResponse.getProductData();

		// An empty map saves nothing and does not call handleSkuDetailsReceived.
		if(skus.size() > 0)
		{
			for(Map.Entry<String, Product> sku : skus.entrySet())
			{
				ProductDetail productDetail = new ProductDetail();

				productDetail.identifier = sku.getValue().getSku();
				productDetail.description = sku.getValue().getDescription();
				productDetail.price = sku.getValue().getPrice();
				productDetail.title = sku.getValue().getTitle();

				// Only SUBSCRIPTION maps to "subs"; every other Amazon product type is stored as
				// "inapp" with its price saved through Issue.
				switch (sku.getValue().getProductType())
				{
				case SUBSCRIPTION:
					productDetail.type = "subs";
					Subscription.savePrice(sku.getValue().getSku(), sku.getValue().getPrice());
					break;

				default:
					productDetail.type = "inapp";
					Issue.savePrice(sku.getValue().getSku(), sku.getValue().getPrice());
					break;
				}

				SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
				try
				{
					// A failed save is logged and the loop goes on with the remaining SKUs.
					productDetail.save(db);
				}
				catch (DatabaseException e)
				{
					Log.d("Amazon item data response", "Cannot save product detail");
				}				
			}

			//register product price received
			AppStudioCore.getInstance().handleSkuDetailsReceived();
		}

	}

	/* (non-Javadoc)
	 * @see com.amazon.device.iap.PurchasingListener#onPurchaseUpdatesResponse(com.amazon.device.iap.model.PurchaseUpdatesResponse)
	 */
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
					// FAILED and NOT_SUPPORTED are only logged, and no restore completion is
					// reported for them.
					switch (status)
					{
					case FAILED:
					case NOT_SUPPORTED:
						android.util.Log.d(TAG, "onProductDataResponse: failed, should retry request");
						break;
					case SUCCESSFUL:
						List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
						if(receipts != null)
						{
							PurchaseState purchaseState;
							String productIdentifier;

							for(Receipt receipt : receipts)
							{
								// Canceled receipts revoke the product in MarketHistory and in the
								// core; all others are handled as PURCHASED with no order id.
								if(receipt.isCanceled())
								{
									productIdentifier = receipt.getSku();
									MarketHistory.revokeProduct(productIdentifier);	
									AppStudioCore.getInstance().handleSubscriptionRevoked(productIdentifier);	
								}
								else
								{
									purchaseState = PurchaseState.PURCHASED;
									handleReceipt(receipt, purchaseState, null);
								}
							}
						}

						// This branch runs only for SUCCESSFUL, so the value passed here is true.
						TrackingEventManager.notifyRestoreTransactionComplete(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL.ordinal() == purchaseUpdatesResponse.getRequestStatus().ordinal());
						break;
					default:
						break;

					}

				}
				catch (DatabaseException de)
				{
					Log.e(TAG, "Failed to handle a purchase response", de);
				}			
			}
			
		}).start();

		// Fetch more purchases if any
		if(purchaseUpdatesResponse.hasMore())
		{
			PurchasingService.getPurchaseUpdates(false);
		}
	}

	/* (non-Javadoc)
	 * @see com.amazon.device.iap.PurchasingListener#onUserDataResponse(com.amazon.device.iap.model.UserDataResponse)
	 */
	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}

	/**
	 * Handles a receipt as a subscription or an issue purchase, depending on its product type.
	 */
	private void handleReceipt(Receipt receipt, PurchaseState purchaseState, String orderId) throws DatabaseException
	{
		String productId	= receipt.getSku();
		// The local clock at handling time is used, not a date from the receipt; for restored
		// receipts this is the time of the restore.
		long purchaseTime = System.currentTimeMillis();

		switch (receipt.getProductType())
		{
		case SUBSCRIPTION:
			handleSubscriptionPurchase(purchaseState, productId, receipt, purchaseTime);
			break;
		default:
			handleIssuePurchase(purchaseState, orderId, productId, receipt, purchaseTime);
			break;
		}

	}

	private void handleSubscriptionPurchase(PurchaseState purchaseState, String productId, Receipt receipt, long purchaseTime) throws DatabaseException {

		boolean isValid = true;

		// When a Subscription matches, its MarketHistory identifier replaces the SKU for the event
		// and for the core notifications below.
		Subscription subscription = Subscription.subscriptionForIdentifier(productId, true);
		if(subscription != null) {
			productId	= subscription.identifierForMarketHistory();
		}

		Date startDate =  receipt.getPurchaseDate();
		Date endDate = receipt.getCancelDate();

		MarketHistory.handleSubscriptionEvent(null, productId, purchaseState, Long.valueOf(purchaseTime), startDate, endDate, null);
		// Example: a cancel date of yesterday makes the receipt invalid, so even a PURCHASED state
		// leads to revocation and an UNAVAILABLE fulfillment; a future cancel date keeps it valid.
		if(endDate != null && endDate.getTime() <= System.currentTimeMillis()) {
			isValid	= false;
		}

		AppStudioCore appStudioCore = AppStudioCore.getInstance();
		// PURCHASED and ALREADY_PURCHASED both grant the subscription and mark matching issues up
		// to the start date as purchased.
		if(isValid && (purchaseState == PurchaseState.PURCHASED || purchaseState == PurchaseState.ALREADY_PURCHASED))
		{
			Issue.setMostRecentBeforeDateAsPurchased(startDate, subscription, PurchaseMethods.AMAZON);
			appStudioCore.handleSubscriptionPurchased(productId);
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		}
		else
		{
			appStudioCore.handleSubscriptionRevoked(productId);
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
		}
	}

	private void handleIssuePurchase(PurchaseState purchaseState, String orderId, String productId, Receipt receipt, long purchaseTime) throws DatabaseException {

		// The event is recorded before the state check, so failed purchases are also written to
		// MarketHistory.
		MarketHistory.handlePurchaseEvent(orderId, productId, purchaseState, Long.valueOf(purchaseTime), null);

		if(purchaseState != PurchaseState.PURCHASED && purchaseState != PurchaseState.ALREADY_PURCHASED)
		{
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
			return;
		}

		Issue issue = Issue.issueForPurchaseId(productId);
		// Only a known issue without a purchase date is marked and fulfilled; for an unknown
		// product or an issue already purchased, no fulfillment is sent at all.
		if(issue != null && issue.getPurchaseDate() == null)
		{
			SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
			Date purchaseDate = new Date(purchaseTime);
			issue.markAsPurchased(db, purchaseDate, PurchaseMethods.AMAZON);
			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		}		
	}

	/**
	 * Gets the {@link PurchaseState} from an Amazon purchase request status
	 * @param amazonStatus
	 * @return the corresponding {@link PurchaseState}
	 */
	private PurchaseState getPurchaseState(PurchaseResponse.RequestStatus amazonStatus) {
		// Any status not listed below also maps to FAILED through the default branch.
		PurchaseState state = PurchaseState.FAILED;
		switch (amazonStatus) {
		case SUCCESSFUL:
			state = PurchaseState.PURCHASED;
			break;
		case FAILED:
			state = PurchaseState.FAILED;
			break;
		case ALREADY_PURCHASED:
			state = PurchaseState.ALREADY_PURCHASED;
			break;
		case INVALID_SKU:
			state = PurchaseState.INVALID_PRODUCT_ID;
			break;
		default:
			state = PurchaseState.FAILED;
			break;
		}
		return state;
	}

}
