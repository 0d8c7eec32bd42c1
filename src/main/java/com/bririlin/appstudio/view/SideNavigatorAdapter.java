/*
 * Builds a side-navigation list adapter with one row per content from a flat, pre-ordered list of
 * pages. The constructor walks the pages once and fills lookup maps from page id to content row,
 * to flat page index and to content, and from each row to that content's first page. getView binds
 * the title and abstract, refreshing lazy content from the readable database, and paints each
 * row's colours. Selection is driven by pages: setSelectedPage maps a page to its row, records it
 * and repaints every row view still held in a weak map, using the position tag stored on each view
 * during binding.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.ColorUtils;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Magazine side navigation adapter, listing one row per content.
 */
public class SideNavigatorAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    public final static String TAG = SideNavigatorAdapter.class.getSimpleName();

    /**
     * Tag key, distinct from the default tag that holds the ViewHolder, under which each row view
     * stores the position it was last bound to.
     */
    protected final static int INDEX_TAG = R.id.home_icon;

    protected Context mContext;
    protected int mBgColor;
    protected int mBgSelectedColor;
    /**
     * Unselected text uses the issue background colour; selected text uses theme colour 8, the
     * same as the unselected row background.
     */
    protected int mTextColor;
    protected int mTextSelectedColor;

    /**
     * Page id to content row index; setSelectedPage(Page) uses it to turn a page into a row.
     */
    protected HashMap<Long, Integer> mContentIndexForPages = new HashMap<Long, Integer>();
    /**
     * Page id to the page's position in mPages, which keeps the constructor's input order.
     */
    protected HashMap<Long, Integer> mPageIndexForPages = new HashMap<Long, Integer>();
    protected HashMap<Long, Content> mContentForPage = new HashMap<Long, Content>();
    /**
     * Content row to the page whose pageOfContent is 1; a row with no such page has no entry, so
     * getPageForSelection returns null for it.
     */
    protected SparseArray<Page> mFirstPageForContentIndex = new SparseArray<Page>();

    protected List<Content> mContents;
    protected List<Page> mPages;

    /**
     * Weak keys let row views the ListView discards be collected; setSelectedPage walks the keys
     * to repaint the views that still exist.
     */
    protected WeakHashMap<View, Integer> mChildViews = new WeakHashMap<View, Integer>();

    /**
     * -1 means no row is selected.
     */
    protected int mSelectedIndex = -1;
    protected String mDefaultArticleName;

    public SideNavigatorAdapter(Context context, List<PageContent> sortedPageContent) {
        mContext = context;

        mBgColor = ThemeManager.getColorInt(8);
        mBgSelectedColor = ThemeManager.getColorInt(9);
        mTextColor = ThemeManager.getIssueBackgroundColor();
        mTextSelectedColor = ThemeManager.getColorInt(8);
        mDefaultArticleName = mContext.getString(R.string.default_article_name);

        mContents = new ArrayList<Content>();

        mPages = new ArrayList<Page>();

        long currentContentId = -1;
        Content currentContent = null;

        // Create a mapping of <ContentId, contentIdx>
        // and <contentIdx, Content>
        int contentIndex = -1;
        // Starts a new row whenever a page's content id differs from the previous page's. Example:
        // pages p1(A), p2(A), p3(B) give rows [A, B], row indices 0, 0, 1 and page indices 0, 1,
        // 2.
        for (int i = 0; i < sortedPageContent.size(); i++) {
            PageContent pageContent = sortedPageContent.get(i);
            Page page = pageContent.getPage();

            mPages.add(page);

            Content content = pageContent.getContent();
            if (content._id != currentContentId) {
                contentIndex++;
                mContents.add(content);
                currentContent = content;
                currentContentId = currentContent._id;
            }

            // For this page, populate its content idx, page index, and content.
            mContentIndexForPages.put(page._id, contentIndex);
            mPageIndexForPages.put(page._id, i);
            // Maps the page to the Content object that opened its row, which may not be the same
            // instance that this page carries.
            mContentForPage.put(page._id, currentContent);

            // If several pages in a row have pageOfContent 1, the last one wins.
            if (pageContent.pageOfContent == 1) {
                mFirstPageForContentIndex.put(contentIndex, page);
            }

        }
    }

    @Override
    public int getCount() {
        // One row per content run, not per page.
        return mContents.size();
    }

    @Override
    public Object getItem(int position) {
        return mContents.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mContents.get(position)._id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView(parent);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // Rewritten on every bind, so a recycled view always carries the row it currently shows;
        // setSelectedPage reads this tag.
        convertView.setTag(INDEX_TAG, position);
        mChildViews.put(convertView, position);

        Content content = mContents.get(position);

        // refresh if lazy
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            // If the refresh fails, it is only logged and the row binds whatever the content
            // already holds.
            content.refreshIfLazy(db);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to refresh content.", t);
        }

        String title = content.getTitle();
        if (title == null || title.length() == 0) {
            title = mDefaultArticleName;
        }

        // The title is rendered as HTML; the abstract below is set as plain text.
        viewHolder.contentTitle.setText(Html.fromHtml(title));

        String subtitle = content.getArticleAbstract();

        // A literal "null" string counts as a missing abstract and hides the subtitle view.
        if (!TextUtils.isEmpty(subtitle) && !"null".equals(subtitle)) {
            viewHolder.contentSubTitle.setVisibility(View.VISIBLE);
            viewHolder.contentSubTitle.setText(subtitle);
        }
        else {
            viewHolder.contentSubTitle.setVisibility(View.GONE);
        }

        // Colours are redrawn on every bind because a recycled view may still show another row's
        // selection state.
        drawSelectedState(convertView, viewHolder, position == mSelectedIndex, position);

        return convertView;
    }

    protected View newView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false so the ListView attaches the row itself; the parent is passed only
        // so the layout's own parameters apply.
        View result = inflater.inflate(getLayoutId(), parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.container = (LinearLayout) result.findViewById(R.id.child_item_container_layout);
        viewHolder.contentTitle = (TextView) result.findViewById(R.id.navigation_list_member_title);
        viewHolder.contentSubTitle = (TextView) result.findViewById(R.id.navigation_list_member_subtitle);

        // The ViewHolder goes in the default tag, where getView and drawSelectedState read it
        // back.
        result.setTag(viewHolder);

        return result;
    }

    protected int getLayoutId() {
        return R.layout.tablet_expandable_list_member;
    }

    public Page getPageForPageIndex(int pageIndex) {
        return mPages.get(pageIndex);
    }

    /**
     * Turns a row into the flat index of its first page; in the p1/p2/p3 example, row 1 gives p3
     * and returns 2. The row must have a first page in mFirstPageForContentIndex.
     */
    public int getPageIndexForSelection(int position) {
        Page page = mFirstPageForContentIndex.get(position);
        return mPageIndexForPages.get(page._id);
    }

    public Page getPageForSelection(int position) {
        return mFirstPageForContentIndex.get(position);
    }

    /**
     * Takes a flat page index and, like setSelectedPage(Page), selects the row of that page's
     * content.
     */
    public void setSelectedPageIndex(int pageIndex) {
        Page page = mPages.get(pageIndex);
        setSelectedPage(page);
    }

    /**
     * Set the selected page.
     * @param page
     * @return The index of the content that the page belongs to
     */
    public int setSelectedPage(Page page) {
        int contentIdx = -1;
        if (page != null) {
            Integer idx = mContentIndexForPages.get(page._id);
            if (idx != null) {
                setSelectedPage(page, idx);
                contentIdx = idx;
            }
        }
        return contentIdx;
    }

    /**
     * Set the selected page.
     * @param page
     * @param idx
     */
    public void setSelectedPage(Page page, int idx) {
        // The page's id must be in mContentForPage; idx becomes the selected row used by later
        // getView calls.
        mSelectedIndex = idx;
        Content contentToMatch = mContentForPage.get(page._id);

        int contentIdx = -1;

        // The painted row is the first row with a matching content id, which differs from idx only
        // when the same content id forms more than one run.
        for (int i = 0; i < mContents.size() && contentIdx == -1; i++) {
            Content content = mContents.get(i);
            if (content._id.equals(contentToMatch._id)) {
                contentIdx = i;
            }
        }

        Set<View> viewSet = mChildViews.keySet();

        for (View child : viewSet) {
            if (child != null) {
                Integer tag = (Integer) child.getTag(INDEX_TAG);
                if (tag != null && tag == contentIdx) {
                    drawSelectedState(child, true, tag);
                } else {
                    // A view with no position tag still gets idx as its position, so its section
                    // colour is taken from the selected row.
                    drawSelectedState(child, false, tag != null ? tag : idx);
                }
            }
        }
    }

    /**
     * Draws relevant selected state for this view, based on the selected boolean
     * @param view
     * @param selected
     */
    protected void drawSelectedState(View view, boolean selected, int position) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        drawSelectedState(view, viewHolder, selected, position);
    }

    /**
     * Fills the outer row view with the section colour of the row's first page and then applies
     * the selection colours to the inner container and texts. A section without a usable colour
     * gives black, and no section leaves the outer background unchanged. Any exception, including
     * a row with no first page, falls back to the no-section drawable.
     */
    protected void drawSelectedState(View view, ViewHolder viewHolder, boolean selected, int position) {

        try {
            // if there is a section colour specified, the background will get filled with that.

            Page page = getPageForSelection(position);
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

            page.refreshIfLazy(db);

            Section section = page.getSection();

            if (section != null) {
                // refresh section if lazy
                section.refreshIfLazy(db);

                String colorValue = section.getColour();

                Integer backgroundColor = null;


                if (colorValue != null) {
                    backgroundColor = ColorUtils.getColorValue(colorValue);
                }

                if (backgroundColor == null) {
                    backgroundColor = Color.BLACK;
                }

                view.setBackgroundColor(backgroundColor);
            }
        }
        catch (Exception e) {
            view.setBackgroundResource(R.drawable.side_nav_background_no_section_colour);
        }

        viewHolder.container.setBackgroundColor(selected ? mBgSelectedColor : mBgColor);
        viewHolder.contentTitle.setTextColor(selected ? mTextSelectedColor : mTextColor);
        viewHolder.contentSubTitle.setTextColor(selected ? mTextSelectedColor : mTextColor);


    }

    /**
     * Holds the row's inner views, looked up once in newView, so rebinding avoids repeated
     * findViewById calls.
     */
    public static class ViewHolder {
        public LinearLayout container;
        public TextView contentTitle;
        public TextView contentSubTitle;
    }

}
