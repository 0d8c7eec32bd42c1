package com.bririlin.appstudio.view.sponsorship;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedItemObserver;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Handles issue access requests from the web content and reports
 * the issue state back through the access issue callback.
 */
public class AccessIssuesRequestHandler extends BaseIssuesRequestHandler implements FeaturedItemObserver {

	protected static final String HANDLER_NAME = "accessIssuesHandler";
	protected static final String CALLBACK_NAME = "accessIssueCallback";
	
	protected static final String STATE_PURCHASE_COMPLETE = "purchaseComplete";
	protected static final String STATE_PURCHASE_FAILED = "purchaseFailed";
	
	private static final String TAG = IssuesRequestHandler.class.getSimpleName();
	
	protected WeakReference<FeaturedItem> mFeaturedItemRef;
	protected String mCurrentIdentifier;
	protected boolean mInPurchaseFlow = false;
	
	/**
	 * Constructor
	 * @param webView the webview reference.
	 */
	public AccessIssuesRequestHandler(WebView webView) {
		super(webView, HANDLER_NAME);
	}

	/**
	 * Call to initialize the handler.
	 */
	@Override
	public void initialize() {
		super.initialize();

		AppStudioCore.getEventCentre().registerEventListener(purchaseFailureListener,
				"PURCHASE_REQUEST_FAILED",
				"PURCHASE_REQUEST_CANCELLED");
	}

	/**
	 * Unregisters the listener that initialize registered; called when the hosting activity is
	 * destroyed.
	 */
	public void cleanUp() {
		AppStudioCore.getEventCentre().unregisterEventListener(purchaseFailureListener);
	}

	/**
	 * Requests that an issue is accessed.
	 * Depending on the state of the issue
	 * this could mean:
	 * - Downloading the issue
	 * - Viewing the issue
	 * - Purchasing the issue
	 * 
	 * @param identifier the identifier of the issue requested.
	 */
	@JavascriptInterface
	public void accessIssue(String identifier) {
		// The identifier is kept so that setFeaturedItemList can replay this request if the list
		// arrives later; it is never cleared, so every later list update re-runs the last request.
		mCurrentIdentifier = identifier;
		doAccessIssue(identifier);
	}
	
	protected void doAccessIssue(String identifier) {
		Log.d(TAG, "Access Issue Request: Identifier:" + identifier);

		// get the featured item from the cache or the cached list
		if (mFeaturedItemList != null) {

			FeaturedItem featuredItem = null;
			
			// check out our cached featured item weak ref
			if (mFeaturedItemRef != null) {

				FeaturedItem testFeaturedItem = mFeaturedItemRef.get();

				// if we have a cached item - is it the same issue?
				if (testFeaturedItem != null) {

					// A cached item for another issue is dropped and unobserved, so state updates
					// for it no longer reach this page.
					if (testFeaturedItem.getItemIdentifier().equals(identifier) == true) {
						featuredItem = testFeaturedItem;
					}
					else {
						// remove the existing featured item observer
						testFeaturedItem.removeFeaturedItemObserver(this);
						mFeaturedItemRef = null;
					}
				}
			}

			if (featuredItem == null) {

				// The loop keeps running after a match but takes only the first item with the
				// identifier.
				for(int i = 0; i < mFeaturedItemList.size(); i++) {

					if (featuredItem == null) {
						FeaturedItem testFeaturedItem = mFeaturedItemList.get(i);

						if (testFeaturedItem.getItemIdentifier().equals(identifier) == true) {
							featuredItem = testFeaturedItem;
						}
					}
				}

				// Observing the item lets notifyStateUpdated push later state changes back to the
				// web content.
				if (featuredItem != null) {
					mFeaturedItemRef = new WeakReference<FeaturedItem>(featuredItem);
					// attach a weak ref observer
					featuredItem.addFeaturedItemObserver(this);
				}
				
			}

			// call and tell it we performed the action.
			handleFeaturedItemState(featuredItem, true);

		}
	}
	
	private void handleFeaturedItemState(FeaturedItem featuredItem, boolean invokeActionForState) {
		// invoke the correct callback
		if (featuredItem != null) {

			int state = featuredItem.getIssueState();

			// States 1, 4 and 5 only report "download" and start nothing; any other unlisted state
			// reports a null state.
			switch (state) {
			case 0:
				invokeJsCallback(CALLBACK_NAME, "download", NULL, NULL);
				if (invokeActionForState) {
					featuredItem.requestInstall();
				}
				break;
			case 3:
				invokeJsCallback(CALLBACK_NAME, "purchase", NULL, NULL);
				if (invokeActionForState) {
					// Set before the purchase request so a failure or cancel event can tell the
					// page to close its purchase UI.
					mInPurchaseFlow = true;
					featuredItem.requestPurchase();
				}
				break;
			case 2:
				invokeJsCallback(CALLBACK_NAME, "view", NULL, NULL);
				if (invokeActionForState) {
					featuredItem.requestViewIssue();
				}
				break;
			case 1:
			case 4:
			case 5:
				invokeJsCallback(CALLBACK_NAME, "download", NULL, NULL);
				break;
			default:
				invokeJsCallback(CALLBACK_NAME, NULL, NULL, NULL);
				break;
			}
		}
	}

	/**
	 * Overridden method to handle the case where the featured item list is set AFTER
	 * we've called for access to an identifier.
	 */
	@Override
	public void setFeaturedItemList(List<FeaturedItem> featuredItemList) {
		super.setFeaturedItemList(featuredItemList);
		// if we have an access issue request waiting to be serviced, service it.
		if (mCurrentIdentifier != null) {
			doAccessIssue(mCurrentIdentifier);
		}
	}
	
	/**
	 * Notifies the callback of download progress.
	 */
	@Override
	public void notifyDownloadProgress(long currentProgress, long totalProgress, boolean dispatchEvent) {
		invokeJsCallback(CALLBACK_NAME, "download", totalProgress, currentProgress);
	}

	@Override
	public void notifyDownloadProgressIndeterminate() {

	}

	/**
	 * Used to notify of an update to the featured item state.
	 */
	@Override
	public void notifyStateUpdated(Event event) {
		if (mFeaturedItemRef != null) {
			FeaturedItem featuredItem = mFeaturedItemRef.get();
			if (featuredItem != null) {
				if(event.isType("ISSUE_PURCHASED")) {
					mInPurchaseFlow = false;
					invokeJsCallback(CALLBACK_NAME, STATE_PURCHASE_COMPLETE, NULL, NULL);
				}
				// Passing false only re-reports the state, so an update never starts another
				// install, purchase or view.
				handleFeaturedItemState(featuredItem, false);
			}
		}
	}

	@Override
	public void notifyObserverAdded(FeaturedItemObserver observer) {
		// NOT USED
	}
	
	protected EventListener purchaseFailureListener = new EventListener() {
		
		@Override
		public void handleEvent(Event event) {
			// if purchase flow - callback to kill ui.
			if (mInPurchaseFlow && mCurrentIdentifier != null) {
				invokeJsCallback(CALLBACK_NAME, STATE_PURCHASE_FAILED, NULL, NULL);
			}
			mInPurchaseFlow = false;
		}
		
	};
}
