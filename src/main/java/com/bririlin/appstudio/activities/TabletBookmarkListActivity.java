/*
 * Keeps the bookmark screen's lifecycle, pick-mode drawer locking and refresh listener. It swaps
 * in a list layout and replaces refreshList so the bookmarks are grouped into UserBookmarkModel
 * rows for a BookmarkListViewAdapter.
 */
package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserBookmarkModel;
import com.bririlin.appstudio.view.BookmarkListViewAdapter;

import java.util.List;

/**
 * The bookmarks as a list grouped by issue, for apps without bookmark thumbnails.
 */
public class TabletBookmarkListActivity extends TabletBookmarkActivity {

    /**
     * Hides the parent's private grid adapter. That adapter stays null here because the parent's
     * refreshList is overridden.
     */
    private BookmarkListViewAdapter mAdapter;

    @Override
    protected int getContentView() {
        return R.layout.tablet_bookmark_list_page;
    }

    @Override
    protected void refreshList() {
        List<UserBookmarkModel> models = UserBookmarkModel.getUserBookmarkModels(
                UserBookmark.getAllBookmarks(AppStudioCore.getInstance().getReadableDatabase()));
        if (mAdapter == null) {
            mAdapter = new BookmarkListViewAdapter(this, R.layout.bookmark_list_item_container, models);
            mAdapter.setCABModeListener(this);
            mAdapter.setRefreshViewListener(mRefreshViewListener);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.refreshAdapter(models);
        }
    }
}
