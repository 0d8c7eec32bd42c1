package com.bririlin.appstudio.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.bririlin.appstudio.view.sponsorship.AccessIssuesRequestHandler;
import com.bririlin.appstudio.view.sponsorship.LoginRequestHandler;
import com.bririlin.appstudio.view.sponsorship.SponsorshipBannerView;
import com.bririlin.appstudio.view.sponsorship.SubscriptionRequestHandler;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The issue store: a grid of the publication's issues, each with its cover, title and the action
 * its state allows (download, buy, view, cancel). In a multi-publication app it shows the
 * publication given by EXTRA_KEY_CONFIG_ID.
 */
public class StoreActivity extends BaseFeaturedManagerActivity {

	/** The banner page's bridges; null while the banner is off. */
	protected AccessIssuesRequestHandler mAccessIssuesHandler;
	protected LoginRequestHandler mLoginHandler;
	protected SubscriptionRequestHandler mSubscriptionHandler;

	@Override
	protected int getContentView() {
		return R.layout.store_page;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SponsorshipBannerView banner = (SponsorshipBannerView) findViewById(R.id.sponsorship_banner);
		banner.initializeAdBanner();
		if (banner.isBannerEnabled()) {
			mLoginHandler = new LoginRequestHandler(banner, this);
			mLoginHandler.initialize();
			mSubscriptionHandler = new SubscriptionRequestHandler(banner);
			mSubscriptionHandler.initialize();
			mSubscriptionHandler.setAppConfigId(getApplicationConfigId());
			mAccessIssuesHandler = new AccessIssuesRequestHandler(banner);
			mAccessIssuesHandler.initialize();
			mAccessIssuesHandler.setFeaturedItemList(mFeaturedAdapter.copyOfObjects());
		}
	}

	@Override
	protected int getPageIndexCode() {
		return 1;
	}

	@Override
	protected String getPageTitle() {
		return getString(R.string.store);
	}

	@Override
	protected void trackGACurPage() {
		AppStudioCore.getInstance().getGATracker().trackStorePage();
	}

	/**
	 * The id of the publication config this store shows.
	 */
	public Long getApplicationConfigId() {
		return findAppConfig()._id;
	}

	/**
	 * Issues of this store, newest first by the user's sort order.
	 */
	protected List<FeaturedItem> getFeaturedItems(SQLiteDatabase db) {
		ApplicationConfig config = findAppConfig();
		List<FeaturedItem> items = new ArrayList<FeaturedItem>();
		for (Issue issue : Issue.allIssuesBySortOrder(db)) {
			if (issue.config == null || issue.config._id.equals(config._id)) {
				items.add(new FeaturedItem(issue, config));
			}
		}
		return items;
	}

	@Override
	protected void doSetupListView(ListView listView) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		List<FeaturedItem> items = getFeaturedItems(db);
		if (mFeaturedAdapter == null) {
			AsymmetricGridView grid = (AsymmetricGridView) listView;
			grid.setRequestedColumnCount(mNumFeaturedCols);
			mFeaturedAdapter = new FeaturedManagerAdapter(this, grid, items, false);
			listView.setAdapter(mFeaturedAdapter);
		} else if (!mFeaturedAdapter.changeFeaturedItemList(items)) {
			// The grid keeps its items, so the new ones stop listening for events.
			for (FeaturedItem item : items) {
				item.cleanUp();
			}
		} else if (mAccessIssuesHandler != null) {
			mAccessIssuesHandler.setFeaturedItemList(items);
		}
	}

	@Override
	protected void setEmptyTextMessage() {
		mEmptyTextView.setText(R.string.no_issues_available);
	}

	@Override
	protected void onDestroy() {
		if (mFeaturedAdapter != null) {
			mFeaturedAdapter.clear();
		}
		if (mAccessIssuesHandler != null) {
			mLoginHandler.cleanUp();
			mSubscriptionHandler.cleanUp();
			mAccessIssuesHandler.cleanUp();
		}
		super.onDestroy();
	}
}
