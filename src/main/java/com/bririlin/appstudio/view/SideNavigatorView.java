/*
 * Presents the pages as a PageViewScrubber backed by a list of content rows. onFinishInflate finds
 * or creates the ListView and sets its top margin, initializeWithPages builds the adapter through
 * the factory and attaches it, and page-change and selection calls are forwarded to the adapter.
 * Row clicks are turned into the flat index of that content's first page before they reach the
 * scrubber listener. mList exists only after onFinishInflate, and the adapter-backed calls need
 * initializeWithPages to have set mAdapter.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.List;

public class SideNavigatorView extends RelativeLayout implements PageViewScrubber {
    private static final String TAG = SideNavigatorView.class.getSimpleName();

    /**
     * Subclasses can supply a different adapter by overriding getAdapterFactory.
     */
    protected final AdapterFactory mAdapterFactory = new SideNavigationAdapterFactory();

    /**
     * Used only when the inflated layout has no R.id.nav_list child.
     */
    protected ListViewFactory mListViewFactory = new ListViewFactory() {
        @Override
        public ListView getListView(Context context) {
            return new ListView(context);
        }
    };

    protected SideNavigatorAdapter mAdapter;

    protected ListView mList;

    protected PageViewScrubber.OnItemClickListener mPageViewScrubberOnItemClickListener;

    public SideNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mList = (ListView) findViewById(R.id.nav_list);

        if (mList == null) {
            mList = getListViewFactory().getListView(getContext());
            addView(mList);
        }

        // The cast needs RelativeLayout parameters, which both an inflated child and a child added
        // through addView without parameters carry.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mList.getLayoutParams();

        // Single-issue apps use the table-of-contents item height as the top margin; others use
        // the left menu item height.
        if(Constants.SINGLE_ISSUE_APP) {
            lp.topMargin = (int) getResources().getDimension(R.dimen.toc_menu_item_height);
        }
        else {
            lp.topMargin = (int) getResources().getDimension(R.dimen.left_menu_item_height);
        }

        mList.setLayoutParams(lp);

        mList.setOnItemClickListener(mListViewOnItemClickListener);
    }

    public interface AdapterFactory {
        SideNavigatorAdapter getAdapter(Context context, List<Page> pages, Uri[] thumbUris, PageOrientation orientation);
    }

    public interface ListViewFactory {
        ListView getListView(Context context);
    }

    protected AdapterFactory getAdapterFactory() {
        return mAdapterFactory;
    }

    protected ListViewFactory getListViewFactory() {
        return mListViewFactory;
    }

    @Override
    public void initializeWithPages(List<Page> pages, Uri[] thumbUrls, PageOrientation orientation) {
        try {
            // Any failure is only logged, so the list can be left without a new adapter.
            mAdapter = getAdapterFactory().getAdapter(getContext(), pages, thumbUrls, orientation);
            mList.setAdapter(mAdapter);
            configureWidth();
        } catch (Throwable e) {
            Log.e(TAG, "initializeWithPages " + e.getMessage());
        }
    }


    /**
     * In multi-publication mode the list's parameters are replaced with a fixed width and a new
     * top margin, discarding the margin set in onFinishInflate.
     */
    public void configureWidth() {
        if (AppStudioCore.getInstance().enabledMultiPub()) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.left_menu_width), LayoutParams.MATCH_PARENT);

            lp.setMargins(0, (int)getResources().getDimension(R.dimen.left_browse_menu_item_margin), 0, 0);
            mList.setLayoutParams(lp);
        }
    }

    @Override
    public void notifyPageChange(Page newPage) {
        // setSelectedPage returns the content row, or -1 for an unknown page, and that value goes
        // straight to the ListView.
        final int pos = mAdapter.setSelectedPage(newPage);
        final ListView listView = mList;
        listView.setSelection(pos);
    }

    @Override
    public void setSelection(int position) {
        // position is a flat page index, not a list row.
        mAdapter.setSelectedPageIndex(position);
    }

    @Override
    public Object getItemAtPosition(int position) {
        // Looks items up by flat page index even though the list rows are contents.
        return mAdapter.getPageForPageIndex(position);
    }

    @Override
    public void setOnItemClickListener(PageViewScrubber.OnItemClickListener l) {
        mPageViewScrubberOnItemClickListener = l;
    }

    /**
     * Hands the scrubber listener this view, the first page index of the clicked content row and
     * the row's content id.
     */
    protected AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mPageViewScrubberOnItemClickListener != null) {
                int pageIndex = mAdapter.getPageIndexForSelection(position);
                mPageViewScrubberOnItemClickListener.onItemClick(SideNavigatorView.this, view, pageIndex, id);
            }

        }
    };

    @Override
    public void setOnItemSelectedListener(PageViewScrubber.OnItemSelectedListener spinnerListener) {
        // Selection events go straight to the ListView, so their positions are content rows,
        // unlike click positions.
        mList.setOnItemSelectedListener(spinnerListener);
    }

    @Override
    public ScrubberDelegate createCustomScrubberDelegate() {
        return new ScrubberDelegate();
    }

}
