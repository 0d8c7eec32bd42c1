/*
 * Shows the saved bookmarks in a grid and keeps the grid current. onCreate binds the list view and
 * its empty view, and every onResume reloads the bookmarks from the readable database through
 * refreshList. The first reload builds the adapter and wires it to this activity as the pick-mode
 * listener and to mRefreshViewListener, so deletions made in the adapter call back into
 * refreshList. Later reloads hand the new list to the same adapter. While the adapter's pick mode
 * runs, startCABMode and finishCABMode lock and unlock the side drawer.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.AbsListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.OnCABModeListener;
import com.bririlin.appstudio.view.TabletBookmarkGridViewAdapter;

import java.util.List;

/**
 * The bookmarks as a grid of page thumbnails. A tap opens the page, a long press starts the
 * delete mode.
 */
public class TabletBookmarkActivity extends BaseLeftMenuManagerFragmentActivity implements OnCABModeListener {

    /**
     * Looked up in onCreate, which runs before the first onResume, so refreshList can rely on it
     * being set.
     */
    protected AbsListView mListView;
    private TabletBookmarkGridViewAdapter mAdapter;

    /**
     * Ignores the tag and reloads the whole list. TabletBookmarkListActivity passes this same
     * listener to its own adapter.
     */
    protected TabletItemBaseFragment.OnRefreshViewListener mRefreshViewListener = new TabletItemBaseFragment.OnRefreshViewListener() {
        @Override
        public void notifyRefreshView(UserTag tag) {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = (AbsListView) findViewById(R.id.bookmark_list);
        mListView.setEmptyView(findViewById(R.id.empty_message));
    }

    @Override
    protected int getContentView() {
        return R.layout.tablet_bookmark_page;
    }

    @Override
    protected int getPageIndexCode() {
        return 2;
    }

    @Override
    protected String getPageTitle() {
        return getString(R.string.bookmarks);
    }

    @Override
    protected void trackGACurPage() {
        AppStudioCore.getInstance().getGATracker().trackBookmarksPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bookmarks may have been added or removed in the reader meanwhile.
        refreshList();
    }

    /**
     * Each call reads a new list: the adapter clears the one it holds.
     */
    protected void refreshList() {
        List<UserBookmark> bookmarks = UserBookmark.getAllBookmarks(AppStudioCore.getInstance().getReadableDatabase());
        if (mAdapter == null) {
            // Built only on the first reload, so isPortrait() is read once, when the adapter is
            // created.
            mAdapter = new TabletBookmarkGridViewAdapter(this, R.layout.tablet_bookmark_grid_item, bookmarks, null, isPortrait());
            mAdapter.setCABModeListener(this);
            mAdapter.setRefreshViewListener(mRefreshViewListener);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.refreshAdapter(bookmarks);
        }
    }

    /**
     * The drawer stays shut while items are being picked.
     */
    @Override
    public void startCABMode() {
        if (mMainMenuLayout != null) {
            mMainMenuLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void finishCABMode() {
        if (mMainMenuLayout != null) {
            mMainMenuLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
}
