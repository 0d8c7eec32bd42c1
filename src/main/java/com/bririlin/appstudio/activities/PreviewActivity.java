package com.bririlin.appstudio.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.util.QASUtility;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedViewHolder;
import com.bririlin.appstudio.view.PreviewFeaturedItemView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * Preview of one issue before it is bought or downloaded: preview image, title, subtitle,
 * description, size and the action its state allows. Started with the issue identifier
 * (page_view_activity_extra_issue) and its config id (EXTRA_KEY_CONFIG_ID).
 */
public class PreviewActivity extends AppStudioActivity {

	public static final String EXTRA_KEY_ISSUE = "page_view_activity_extra_issue";

	protected FeaturedItem mFeaturedItem;
	protected PreviewFeaturedItemView mPreviewView;

	private EventListener mViewRequestListener = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			QASUtility.viewIssue(e.getStringProperty("ISSUE_ID"), PreviewActivity.this);
		}
	};

	private EventListener mPurchaseRequestListener = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			String purchaseId = e.getStringProperty("ISSUE_PURCHASE_ID");
			if (purchaseId != null) {
				BillingManager bm = AppStudioCore.getInstance().getBillingManager();
				bm.requestPurchase(purchaseId);
				BillingHelper.mActiveProductId = purchaseId;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_page);

		AppStudioCore core = AppStudioCore.getInstance();
		SQLiteDatabase db = core.getReadableDatabase();
		Issue issue = Issue.issueForIdentifier(db, getIntent().getStringExtra(EXTRA_KEY_ISSUE), true);
		long configId = getIntent().getLongExtra(BaseLeftMenuManagerFragmentActivity.EXTRA_KEY_CONFIG_ID, -1);
		mFeaturedItem = new FeaturedItem(issue, ApplicationConfig.configForId(db, configId));

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(mFeaturedItem.getTitle());
		}

		mPreviewView = (PreviewFeaturedItemView) findViewById(R.id.preview_item);
		mPreviewView.setFeaturedItem(mFeaturedItem, new FeaturedViewHolder(), getOrientation(), false, false,
				core.isSmartPhone(), false);
	}

	@Override
	protected void trackGACurPage() {
		AppStudioCore.getInstance().getGATracker().trackIssuePreviewPage(mFeaturedItem.getTitle());
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.registerEventListener(mViewRequestListener, "ISSUE_VIEW_REQUEST");
		eventCentre.registerEventListener(mPurchaseRequestListener, "ISSUE_PURCHASE_REQUEST");
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.unregisterEventListener("ISSUE_VIEW_REQUEST", mViewRequestListener);
		eventCentre.unregisterEventListener("ISSUE_PURCHASE_REQUEST", mPurchaseRequestListener);
	}

	@Override
	protected void onDestroy() {
		mPreviewView.dismissSubscriptionList();
		mFeaturedItem.cleanUp();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
