package com.bririlin.appstudio.view.sponsorship;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Log;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JavascriptInterface that queries App Studio for available publication
 * subscription information, and handles the invocation of IAP purchase
 * requests related to publication subscriptions.
 */
public class SubscriptionRequestHandler extends BridgeRequestHandler {

	protected static final String HANDLER_NAME = "subscriptionsHandler";
	protected static final String CALLBACK_NAME = "subscribeCallback";
	protected static final String SUBSCRIPTIONS_CALLBACK_NAME = "subscriptionsCallback";
	
	private static final String TAG = SubscriptionRequestHandler.class.getSimpleName();
	
	/**
	 * These codes are sent to the page as the result argument of subscribeCallback.
	 */
	protected static final Integer SUBS_PURCHASE_SUCCESS = 100;
	protected static final Integer SUBS_PURCHASE_CANCELLED = 101;
	protected static final Integer SUBS_PURCHASE_FAILED = 102;

	protected Subscription mPendingSubscription = null;
	protected String mGetSubscriptionsJsonData = null;
	protected Long mConfigId = null;
	protected boolean mWaitingForSubscriptions = false;

	/**
	 * Constructor
	 * @param webView The reference to the webview.
	 */
	public SubscriptionRequestHandler(WebView webView) {
		super(webView, HANDLER_NAME);	
	}

	/**
	 * @see com.bririlin.appstudio.view.sponsorship.BridgeRequestHandler#initialize()
	 * 
	 */
	@Override
	public void initialize() {
		super.initialize();
		AppStudioCore.getEventCentre().registerEventListener(purchaseEventListener,
				"BILLED_SUBSCRIPTION_PURCHASE_EVENT",
				"PURCHASE_REQUEST_FAILED",
				"PURCHASE_REQUEST_CANCELLED",
				"ACTION_SUBSCRIPTION_REVOKED");
	}

	/**
	 * Unregisters the listener that initialize registered; called when the hosting activity is
	 * destroyed.
	 */
	public void cleanUp() {
		AppStudioCore.getEventCentre().unregisterEventListener(purchaseEventListener);
	}

	/**
	 * Requests all the available subscriptions for the current publication.
	 * Prompts a callback when the data is available.
	 */
	@JavascriptInterface
	public void getSubscriptions() {
		Log.d(TAG, "Get Subscriptions Request");
		
		// Without a config id the request is remembered, and setAppConfigId replays it when the id
		// arrives.
		if (mConfigId == null) {
			// We dont't have the publication Id yet.
			// We will get subscriptions once this value becomes available.
			mWaitingForSubscriptions = true;
		}
		else {
			mWaitingForSubscriptions = false;

			// fetch the available subscriptions from the database.
			List<Subscription> subscriptionList = Subscription.getAvailableSubscriptions(mConfigId, false);
			JSONArray jsonArray = new JSONArray();

			// add json data for the subscription list.
			for(Subscription subscription : subscriptionList) {
				JSONObject subscriptionJsonObject = buildSubscriptionJson(subscription);
				if (subscriptionJsonObject != null) {
					jsonArray.put(subscriptionJsonObject);
				}
			}

			// cache the json data for retrieval later.
			mGetSubscriptionsJsonData = jsonArray.toString();
			// tell the html
			invokeJsCallback(SUBSCRIPTIONS_CALLBACK_NAME);

		}
	}
	
	/**
	 * @return The results of the call to getSubscriptions()
	 *  The web app will retrieve this data after being prompted by the
	 *  subscriptionsCallback callback.
	 */
	@JavascriptInterface
	public String getSubscriptionsJson() {
		String result = mGetSubscriptionsJsonData;
		// clear the cache.
		mGetSubscriptionsJsonData = null;

		Log.d(TAG, "Subscriptions Json Request: " + result);
		return result;
	}
	
	/**
	 * Helper method to build the json object for subscription data.
	 * @param subscription The subscription to describe.
	 * @return The json for the subscription data, or null on failure.
	 */
	private JSONObject buildSubscriptionJson(Subscription subscription) {
		JSONObject result = null;

		try {
			result = new JSONObject();
			result.put("title", subscription.title);
			result.put("identifier", subscription.identifier);

			// find if we are currently subscribed to this item.
			boolean subscribed = MarketHistory.isSubscribed(subscription);
			result.put("subscribed", subscribed);
			// show subscription price if available.
			if (subscription.price != null) {
				result.put("price", subscription.price);
			}
		}
		catch (Throwable t) {
			Log.w(TAG, "Failed to make json object for Subscription: " + subscription.title, t);
			result = null;
		}

		return result;
	}

	/**
	 * Requests a subscription purchase for the specified subscription.
	 * @param subscriptionId The identifier of the subscription to purchase.
	 */
	@JavascriptInterface
	public void subscribe(String subscriptionId) {
		Log.d(TAG, "Subscribe Request: Identifier:" + subscriptionId);

		// We don't support multiple subscriptions in progress.
		if (mPendingSubscription != null) {
			Log.d(TAG, "Subscribe Request: already awaiting purchase response for " + mPendingSubscription.identifier);
		}
		else {
			Subscription subscription = Subscription.subscriptionForIdentifier(subscriptionId, false);

			if (subscription == null) {
				Log.d(TAG, "Subscribe Request Failed: subscription does not exist");
				// Tell the web app about this issue
				invokeJsCallback(CALLBACK_NAME, subscriptionId, SUBS_PURCHASE_FAILED, NULL);
			}
			else if (MarketHistory.isUnderSubscription(new Date(), mConfigId)) {
				// Current subscription exists
				Log.d(TAG, "Subscribe Request Failed: user has a current subscription for the publication");
				invokeJsCallback(CALLBACK_NAME, subscriptionId, SUBS_PURCHASE_FAILED, NULL);
			}
			else {
				// Recorded before billing starts so purchaseEventListener can match the result to
				// this subscription.
				mPendingSubscription = subscription;
				BillingManager billingManager = AppStudioCore.getInstance().getBillingManager();
				billingManager.requestSubscriptionPurchase(subscriptionId);
			}
		}
	}

	/**
	 * Prompted when we retrieve the current App Studio Id
	 * - also prompts a subscription request if required.
	 * @param configId The App Studio config id.
	 */
	public void setAppConfigId(Long configId) {
		mConfigId = configId;
		if (mWaitingForSubscriptions) {
			getSubscriptions();
		}
	}
	
	/**
	 * Event listener to be notified of response upon an attempted
	 * subscription purchase.
	 */
	protected EventListener purchaseEventListener = new EventListener() {
		
		public void handleEvent(Event event) {
			// A revoke always refreshes the list, whether or not a purchase is pending.
			if (event.isType("ACTION_SUBSCRIPTION_REVOKED")) {
				
				// always call this.
				getSubscriptions();
			}
			else if (mPendingSubscription != null) {
				// Events other than the three handled ones are reported as failure.
				Integer purchaseResult = SUBS_PURCHASE_FAILED;

				if (event.isType("BILLED_SUBSCRIPTION_PURCHASE_EVENT")) {
					purchaseResult = SUBS_PURCHASE_SUCCESS;
				}
				else if (event.isType("PURCHASE_REQUEST_FAILED")) {
					purchaseResult = SUBS_PURCHASE_FAILED;
				}
				else if (event.isType("PURCHASE_REQUEST_CANCELLED")) {
					purchaseResult = SUBS_PURCHASE_CANCELLED;
				}

				invokeJsCallback(CALLBACK_NAME, mPendingSubscription.identifier, purchaseResult, NULL);
				// Cleared after the callback so the next subscribe request is accepted.
				mPendingSubscription = null;
			}
		}
	};
}
