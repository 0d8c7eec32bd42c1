package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.db.UserTag;

/**
 * Base of the user-item list panes. Their adapters ask for a reload through OnRefreshViewListener
 * after deleting items.
 */
public abstract class TabletItemBaseFragment extends AppStudioFragment {

    public interface OnRefreshViewListener {
        /**
         * @param tag the tag to filter by; null keeps the current filter.
         */
        void notifyRefreshView(UserTag tag);
    }

    /**
     * Adapters are given this listener, and it forwards each request to the subclass's
     * refreshView.
     */
    protected OnRefreshViewListener mRefreshViewListener = new OnRefreshViewListener() {
        @Override
        public void notifyRefreshView(UserTag tag) {
            refreshView(tag);
        }
    };

    /**
     * Implementations reload their list here. A null tag keeps the current filter.
     */
    public abstract void refreshView(UserTag tag);
}
