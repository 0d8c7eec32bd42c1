/*
 * Shows a featured list with a subscription header above it, pull-to-refresh and billing hooks,
 * leaving the list body to subclasses through doSetupListView. setupListView rebuilds the header
 * with setupSubscriptionHeader and then calls the subclass, and most events and config updates end
 * by calling it again. onResume registers the event-centre and config-update listeners and starts
 * a config refresh, and onPause removes them. The billing receiver and the subscription
 * purchased/revoked listener are added in onCreate and onRestart and removed in onStop. When
 * CONFIGS_READY arrives, the spinner stops, the list is rebuilt and billing state is restored.
 */
package com.bririlin.appstudio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.OfflineHelper;
import com.bririlin.appstudio.util.QASUtility;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.bririlin.appstudio.view.SubscriptionBanner;
import com.bririlin.appstudio.view.SubscriptionLoginView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

import java.util.List;

/**
 * Has a store listview. Also shows subscriptions. 
 * Subclasses should implement their version of the listview by overriding doSetupListView.
 */
public abstract class BaseFeaturedManagerActivity extends BaseLeftMenuManagerFragmentActivity {
	@SuppressWarnings("unused")
	private static final String TAG = BaseFeaturedManagerActivity.class.getSimpleName();
	
	/**
	 * Action of the broadcast that mBillingServiceReceiver listens for; onCreate and onRestart
	 * build its IntentFilter from this value.
	 */
	public static final String BILLING_MANAGER_PURCHASE_EVENT = 
		AppStudioCore.getIntentNamespace("BILLING_MANAGER_PURCHASE_EVENT");
	public static final String BM_PENDING_INTENT_EXTRA = 
		AppStudioCore.getIntentNamespace("BM_PENDING_INTENT_EXTRA");
	
	protected FeaturedManagerAdapter mFeaturedAdapter;
	protected ListView mListView;
	protected TextView mEmptyTextView;
	protected SwipeRefreshLayout mRefreshLayout;
	protected SubscriptionLoginView mSubsLoginSection;
	
	/**
	 * Starts at 1 and onCreate replaces it from a resource; values 1 and 2 stack the subscription
	 * header vertically, and 3 or more split the header width between banners.
	 */
	protected int mNumFeaturedCols = 1;
	/** Container when we have multiple subscription items */
	protected LinearLayout mSubContainer = null;
	
	/**
	 * Its billing setup runs in onCreate and onRestart, and billingCleanUp runs in onDestroy.
	 */
	protected final BillingHelper mBillingHelper = new BillingHelper();
	
	/**
	 * Broadcast receiver class to receive billing events.
	 */
	private BroadcastReceiver mBillingServiceReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context c, Intent i) {
	        // Broadcast intent received - start store
	        mBillingHelper.startStore(BaseFeaturedManagerActivity.this, i);
	    }
	};
	
	/**
	 * Does nothing when the core returns no subscription implementation for this activity.
	 */
	public void checkingLatestIssues(){
		SubscriptionInterface subsInterface = AppStudioCore.getInstance().getSubscriptionImplementation(this);
		if(subsInterface != null){
			subsInterface.handleLatestIssuesAvailability();
		}
	}
	
	/**
	 * Registered for both ACTION_SUBSCRIPTION_PURCHASED and ACTION_SUBSCRIPTION_REVOKED, so either
	 * event rebuilds the header and list.
	 */
	private EventListener mSubscriptionPurchasedReceiver = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			setupListView(mListView);
		}
	};
	
	/**
	 * Ends a refresh started by refreshAppConfig: it clears the spinner, rebuilds the list, then
	 * restores transactions and requests SKU details.
	 */
	private EventListener mConfigsReadyListener = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			mRefreshLayout.setRefreshing(false);
			setupListView(mListView);
			
			mBillingHelper.restoreTransactions();
			mBillingHelper.invokeSkuDetailRequest();
			
			// Some of the issues can become latest or expire so just refresh it
			checkingLatestIssues();
		}
	};
	
	/**
	 * Receives application config JSON updates: it redraws the left menu for the current
	 * orientation and attaches the empty view 1000 ms later, posted on the list.
	 */
	private BroadcastReceiver mConfigListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mLeftMenu.refreshMenuView(getOrientation());
			
			long timeDelay = 1000;
			mListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mListView.setEmptyView(mEmptyTextView);
				}
			}, timeDelay);
		}
	};
	
	private EventListener mViewRequestListener = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			String issueIdentifier = e.getStringProperty("ISSUE_ID");
			QASUtility.viewIssue(issueIdentifier, BaseFeaturedManagerActivity.this);
		}
	};
	
	private EventListener mStoreRequestListener = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			// The boxed Long is null when the event has no CONFIG_ID, and then the event is
			// ignored.
			Long configId = e.getLongProperty("CONFIG_ID");
			if(configId != null) {
				viewStore(configId);
			}
		}
	};
	
	private EventListener mPurchaseRequestListener = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			// Starts the purchase and records the id in the static BillingHelper.mActiveProductId;
			// an event without ISSUE_PURCHASE_ID does nothing.
			String purchaseId = e.getStringProperty("ISSUE_PURCHASE_ID");
			if(purchaseId != null) {
				BillingManager bm = AppStudioCore.getInstance().getBillingManager();
				bm.requestPurchase(purchaseId);
				BillingHelper.mActiveProductId = purchaseId;
			}
		}
	};
	
	private EventListener mAuthoriseIssuesDone = new EventListener() {
		@Override
		public void handleEvent(Event event) {
			setupListView(mListView);
		}
	};
	
	/**
	 * Override this function to implement the correct listview.
	 */
	protected abstract void doSetupListView(ListView listView);
	
	protected abstract void setEmptyTextMessage();
	
	/**
	 * Removes the login section from the subscription header; mSubsLoginSection keeps its
	 * reference, and the header is rebuilt on the next setupListView.
	 */
	@Override
	public void handleSubsLoginEvent() {
		super.handleSubsLoginEvent();
		
		// User is logged in now, so the login section is removed from the subscriptions header.
		if(mSubsLoginSection != null && mSubContainer != null) {
			mSubContainer.removeView(mSubsLoginSection);
		}
		
		if(mLeftMenu != null){
			mLeftMenu.initializeAccount();
		}
	}
	
	/**
	 * Resets an existing login section to its login state; a section already removed from the
	 * header is not added back here.
	 */
	@Override
	public void handleLogout() {
		super.handleLogout();
		
		if(mSubsLoginSection != null) {
			mSubsLoginSection.setLoginView();
			mSubsLoginSection.invalidate();
		}
		
		if(mLeftMenu != null){
			mLeftMenu.initializeAccount();
		}
	}
	
	/**
	 * Opens the core's issue manager activity for one config; findAppConfig reads
	 * EXTRA_KEY_CONFIG_ID there, and REORDER_TO_FRONT brings a running instance forward.
	 */
	public void viewStore(Long configId) {
		Class<?> storeClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
		Intent intent = new Intent(this, storeClass);
		intent.putExtra(EXTRA_KEY_CONFIG_ID, configId);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	/**
	 * The column count must be read before createListView builds the header from it, and
	 * createListView must run before preparePullToRefresh, which sets a scroll listener on
	 * mListView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setNumFeaturedCols();
		createListView();
		
		preparePullToRefresh();
		
		getApplicationContext().registerReceiver(mBillingServiceReceiver, 
				new IntentFilter(BILLING_MANAGER_PURCHASE_EVENT));
		mBillingHelper.initializeBillingIfEnabled();
		
		AppStudioCore.getEventCentre().registerEventListener(mSubscriptionPurchasedReceiver, 
				"ACTION_SUBSCRIPTION_PURCHASED");
		AppStudioCore.getEventCentre().registerEventListener(mSubscriptionPurchasedReceiver,
				"ACTION_SUBSCRIPTION_REVOKED");
	}

	/**
	 * Call to get the <b>R.integer.issue_num_of_column</b> value
	 */
	public void setNumFeaturedCols() {
		mNumFeaturedCols = getResources().getInteger(R.integer.issue_num_of_column);
	}
	
	/**
	 * mRefreshLayout is still null at this point; the empty message is set after the first list
	 * setup.
	 */
	protected void createListView() {
		mListView = (ListView) findViewById(R.id.featured_list);
		mEmptyTextView = (TextView) findViewById(R.id.empty_message);
		setupListView(mListView);
		//Set this here because the text view may need to be smaller
		setEmptyTextMessage();
	}
	
	/**
	 * Returns 25 dp on tablets and 15 dp on phones, converted to pixels; the header width
	 * subtracts this value.
	 */
	public int getMargin() {
		int marginDp = 25;
		if(AppStudioCore.getInstance().isSmartPhone()){
			marginDp = 15;
		}
		return AppStudioCore.getInstance().convertDipToPixels(marginDp);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.unregisterEventListener("CONFIGS_READY", mConfigsReadyListener);
		eventCentre.unregisterEventListener("ISSUE_VIEW_REQUEST", mViewRequestListener);
		eventCentre.unregisterEventListener("STORE_VIEW_REQUEST", mStoreRequestListener);
		eventCentre.unregisterEventListener("ISSUE_PURCHASE_REQUEST", mPurchaseRequestListener);
		eventCentre.unregisterEventListener("AUTHORISE_ISSUES_END", mAuthoriseIssuesDone);
		getAppConfigManager().unRegisterForApplicationConfigJsonUpdates(mConfigListener);
	}
	
	/**
	 * Listeners are registered before refreshAppConfig so that the CONFIGS_READY event from that
	 * refresh reaches mConfigsReadyListener.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.registerEventListener(mConfigsReadyListener, "CONFIGS_READY");
		eventCentre.registerEventListener(mViewRequestListener, "ISSUE_VIEW_REQUEST");
		eventCentre.registerEventListener(mStoreRequestListener, "STORE_VIEW_REQUEST");
		eventCentre.registerEventListener(mPurchaseRequestListener, "ISSUE_PURCHASE_REQUEST");
		eventCentre.registerEventListener(mAuthoriseIssuesDone, "AUTHORISE_ISSUES_END");
		
		ApplicationConfigManager configManager = getAppConfigManager();
		configManager.registerForApplicationConfigJsonUpdates(mConfigListener);
		refreshAppConfig();
		
		/* Refresh date periodically in case status of an issue may change */
		if(mFeaturedAdapter != null) {
			mFeaturedAdapter.refresh();
		}
	}
	
	/**
	 * Undoes the registrations made in onCreate or onRestart.
	 */
	@Override
	protected void onStop() {
		getApplicationContext().unregisterReceiver(mBillingServiceReceiver);
		AppStudioCore.getEventCentre().unregisterEventListener("ACTION_SUBSCRIPTION_PURCHASED", 
				mSubscriptionPurchasedReceiver);
		AppStudioCore.getEventCentre().unregisterEventListener("ACTION_SUBSCRIPTION_REVOKED", 
				mSubscriptionPurchasedReceiver);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBillingHelper.billingCleanUp();
	}
	
	/**
	 * onCreate does not run again after a stop, so the registrations removed in onStop are
	 * repeated here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		getApplicationContext().registerReceiver(mBillingServiceReceiver, 
				new IntentFilter(BILLING_MANAGER_PURCHASE_EVENT));
		
		AppStudioCore.getEventCentre().registerEventListener(mSubscriptionPurchasedReceiver, 
				"ACTION_SUBSCRIPTION_PURCHASED");
		AppStudioCore.getEventCentre().registerEventListener(mSubscriptionPurchasedReceiver, 
				"ACTION_SUBSCRIPTION_REVOKED");
		mBillingHelper.initializeBillingIfEnabled();
	}

	/**
	 * Shows the spinner until mConfigsReadyListener clears it; a null refresh layout only skips
	 * the spinner.
	 */
	public void refreshAppConfig() {
		ApplicationConfigManager configManager = AppStudioCore.getInstance().getApplicationConfigManager();
		configManager.requestRefreshApplicationConfig();
		if (mRefreshLayout != null) {
			mRefreshLayout.setEnabled(true);
			mRefreshLayout.setRefreshing(true);
		}
	}
	
	private void preparePullToRefresh() {
		mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Offline, no refresh can complete, so the spinner is stopped at once.
				if (OfflineHelper.isOffline()) {
					mRefreshLayout.setRefreshing(false);
				} else {
					refreshAppConfig();
				}
			}
		});
		
		mRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				updateRefreshLayoutState(firstVisibleItem, visibleItemCount);
			}
		});
	}

	/**
	 * Enables swipe-to-refresh only when the list is at its very top. Example: with first position
	 * 0 and the first child's top at -12 px, the layout is disabled and a downward swipe scrolls
	 * the list. Header views count as positions, so position 0 is the subscription header.
	 */
	public void updateRefreshLayoutState(int firstVisibleItem, int visibleItemCount) {
		boolean enable = false;
		if(firstVisibleItem == 0 && visibleItemCount > 0) {
			View firstChild = mListView.getChildAt(0);
			if(firstChild.getTop() >= 0) {
				enable = true;
			}
		}
		mRefreshLayout.setEnabled(enable);
	}
	
	/**
	 * Helper function to show or hide the header content
	 */
	protected boolean shouldPopulateHeaderContent() {
		return true;
	}
	
	/**
	 * Creates the subscription view
	 */
	protected void setupSubscriptionHeader() {
		// Creates the header container once and then empties and refills it on every call. It is
		// hidden when shouldPopulateHeaderContent is false, or when there are no subscriptions and
		// Constants.underSubscription is false.
		LayoutInflater inflater = getLayoutInflater();
		
		if(mSubContainer == null) { // Ensure there's only one subheader present when creating grid view
			// Set the parent container to hold the section item that shows subscription details
			LinearLayout subContainerParentContainer = (LinearLayout) inflater.inflate( 
					((AppStudioCore.getInstance().isSmartPhone()) ? R.layout.featured_subscription_item_container 
							: R.layout.featured_subscription_item_container_tablet), null);
			mListView.addHeaderView(subContainerParentContainer);
			
			// Retrieve the view that will hold the subscription details. Name is still set to mSubContainer
			// in case its reference is needed later otherwise 'mSubContainer' just represents the linear 
			// layout container view for the subscription details.
			mSubContainer = (LinearLayout)subContainerParentContainer.
					findViewById(R.id.subs_header_content_container);
		}
		
		mSubContainer.removeAllViews();
		if(!this.shouldPopulateHeaderContent()) {
			mSubContainer.setVisibility(View.GONE);
			return;
		}
		List<Subscription> subs = getAvailableSubscriptions();
		final int numSubs = subs.size();
		
		if(numSubs == 0 && !Constants.underSubscription()) {
			mSubContainer.setVisibility(View.GONE);
			return;
		}
		
		mSubContainer.setVisibility(View.VISIBLE);
		
		// Banners sit side by side only when the column count is neither 1 nor 2 and there is at
		// least one subscription.
		if(mNumFeaturedCols != 1 && mNumFeaturedCols != 2 && numSubs != 0) {
			mSubContainer.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			mSubContainer.setOrientation(LinearLayout.VERTICAL);
		}
		
		// Example: a 1280 px width minus a 50 px margin gives 1230; with 2 subscriptions and 3
		// columns each banner gets 615, or 410 under subscription, which leaves a third slot for
		// the login section.
		mSubWidth = AppStudioCore.getInstance().getDeviceWidth() - getMargin();
    	
		// The numSubs check avoids dividing by zero when there are no subscriptions.
		if(numSubs != 0 && mNumFeaturedCols >= 3) {
			mSubWidth /= numSubs;
		}
		if(Constants.underSubscription()) {
			if(mNumFeaturedCols >= 3) {
				// Plus 1 for the login section
				mSubWidth = (AppStudioCore.getInstance().getDeviceWidth() - getMargin()) / (numSubs + 1);
			}
			insertSubscriptionLogin(mSubContainer);
		}
		
		for(final Subscription subData: subs) {
			// Multi-column layouts use vertical banners; one or two columns use horizontal ones.
			SubscriptionBanner sub = new SubscriptionBanner((mNumFeaturedCols != 1 && mNumFeaturedCols != 2) ? 
					SubscriptionBanner.VERTICAL : SubscriptionBanner.HORIZONTAL);
			ViewGroup subscription = sub.getLayout(inflater, subData.title, subData.description, subData.price);
			
			AbsListView.LayoutParams sectionLayoutParms = new AbsListView.LayoutParams(mSubWidth,
					AbsListView.LayoutParams.MATCH_PARENT);
			subscription.setLayoutParams(sectionLayoutParms);
    		
    		// A tap requests the subscription purchase and records its identifier as the active
    		// product.
    		subscription.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppStudioCore core = AppStudioCore.getInstance();
					core.getBillingManager().requestSubscriptionPurchase(subData.identifier);
					BillingHelper.mActiveProductId = subData.identifier;					
				}
			});
    		
    		mSubContainer.addView(subscription);
		}
	}
	
	/**
	 * Shared by setupSubscriptionHeader and insertSubscriptionLogin; it stays 0 until the first
	 * header build, and at 0 the login section keeps its inflated layout params.
	 */
	private int mSubWidth = 0;
	
	protected List<Subscription> getAvailableSubscriptions() {
		return Subscription.getAvailableSubscriptions(null, true);
	}
	
	/**
	 * Called before the banner loop, so the login section comes first in the container; it is
	 * skipped when the account is logged in.
	 */
	public void insertSubscriptionLogin(LinearLayout container) {
		if(AppStudioCore.getInstance().getAccountManager().isLogin()) {
			// No need to show login section.
			return;
		}
		
		LayoutInflater inflater = this.getLayoutInflater();
		mSubsLoginSection = (SubscriptionLoginView) inflater.inflate(
				(AppStudioCore.getInstance().isSmartPhone() ? R.layout.phone_subscription_login_view 
						: R.layout.tablet_subscription_login_view), null);
		AbsListView.LayoutParams sectionLayoutParms = new AbsListView.LayoutParams(mSubWidth, 
				AbsListView.LayoutParams.MATCH_PARENT);
		
		if(mSubWidth > 0) {
			mSubsLoginSection.setLayoutParams(sectionLayoutParms);
		}
		
		container.addView(mSubsLoginSection);
	}
	
	/**
	 * Passes the result to super only when the billing helper did not handle it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check if billing was handled in the helper class
		if (!mBillingHelper.handleBillingActivityResult(this, data)) {
			// Not handled, continue
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The header is rebuilt before the subclass sets up the list.
	 */
	protected void setupListView(ListView listView) {
		setupSubscriptionHeader();
		doSetupListView(listView);
	}
}
