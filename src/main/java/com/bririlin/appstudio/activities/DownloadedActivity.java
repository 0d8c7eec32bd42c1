package com.bririlin.appstudio.activities;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.GridView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.QASUtility;
import com.bririlin.appstudio.view.DownloadedManagerAdapter;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The library: the downloaded issues, of the publication given by EXTRA_KEY_CONFIG_ID or of all
 * publications. A tap on a cover reads the issue; a long press starts the delete mode.
 */
public class DownloadedActivity extends BaseLeftMenuManagerFragmentActivity {

	protected GridView mGridView;
	protected DownloadedManagerAdapter mAdapter;

	private EventListener mViewRequestListener = new EventListener() {
		@Override
		public void handleEvent(Event e) {
			QASUtility.viewIssue(e.getStringProperty("ISSUE_ID"), DownloadedActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGridView = (GridView) findViewById(R.id.downloaded_list);
		mGridView.setEmptyView(findViewById(R.id.empty_message));
	}

	@Override
	protected int getContentView() {
		return R.layout.downloaded_page;
	}

	@Override
	protected int getPageIndexCode() {
		return 4;
	}

	@Override
	protected String getPageTitle() {
		return getString(R.string.library);
	}

	@Override
	protected void trackGACurPage() {
		AppStudioCore.getInstance().getGATracker().trackDownloadedPage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppStudioCore.getEventCentre().registerEventListener(mViewRequestListener, "ISSUE_VIEW_REQUEST");
		setupListView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppStudioCore.getEventCentre().unregisterEventListener("ISSUE_VIEW_REQUEST", mViewRequestListener);
	}

	@Override
	protected void onDestroy() {
		cleanUpItems();
		super.onDestroy();
	}

	/**
	 * Reads the downloaded issues again, as issues may have been downloaded or deleted meanwhile.
	 */
	protected void setupListView() {
		cleanUpItems();
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		ApplicationConfig config = getIntent().hasExtra(EXTRA_KEY_CONFIG_ID) ? findAppConfig() : null;
		List<FeaturedItem> items = new ArrayList<FeaturedItem>();
		for (Issue issue : Issue.allIssuesBySortOrder(db)) {
			if (issue.isDownloaded() && (config == null || config._id.equals(issue.config._id))) {
				ApplicationConfig issueConfig = (config != null) ? config : ApplicationConfig.configForId(db, issue.config._id);
				items.add(new FeaturedItem(issue, issueConfig));
			}
		}
		boolean showPublications = config == null && AppStudioCore.getInstance().enabledMultiPub();
		mAdapter = new DownloadedManagerAdapter(this, items, showPublications);
		mGridView.setAdapter(mAdapter);
	}

	private void cleanUpItems() {
		if (mAdapter != null) {
			for (FeaturedItem item : mAdapter.copyOfObjects()) {
				item.cleanUp();
			}
		}
	}
}
