package com.bririlin.appstudio.activities;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.view.FeaturedItem;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The featured page of a multi-publication app: the latest issue of each publication, labelled
 * with its publication; the label opens that publication's store.
 */
public class FeaturedManagerActivity extends BaseFeaturedManagerActivity {

	@Override
	protected int getContentView() {
		return R.layout.store_page;
	}

	@Override
	protected int getPageIndexCode() {
		return 5;
	}

	@Override
	protected String getPageTitle() {
		return getString(R.string.featured);
	}

	@Override
	protected void doSetupListView(ListView listView) {
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		List<FeaturedItem> items = new ArrayList<FeaturedItem>();
		for (ApplicationConfig config : ApplicationConfig.allConfigs(db)) {
			Issue latest = null;
			for (Issue issue : Issue.allIssuesForPublication(db, config)) {
				if (latest == null || (issue.publishedDate != null
						&& (latest.publishedDate == null || issue.publishedDate.after(latest.publishedDate)))) {
					latest = issue;
				}
			}
			if (latest != null) {
				items.add(new FeaturedItem(latest, config));
			}
		}

		if (mFeaturedAdapter == null) {
			AsymmetricGridView grid = (AsymmetricGridView) listView;
			grid.setRequestedColumnCount(mNumFeaturedCols);
			mFeaturedAdapter = new FeaturedManagerAdapter(this, grid, items, true);
			listView.setAdapter(mFeaturedAdapter);
		} else if (!mFeaturedAdapter.changeFeaturedItemList(items)) {
			// The grid keeps its items, so the new ones stop listening for events.
			for (FeaturedItem item : items) {
				item.cleanUp();
			}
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
		super.onDestroy();
	}
}
