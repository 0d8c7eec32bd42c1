/*
 * Adapts a list of bookmarks to TabletBookmarkGridView cells and tracks multi-selection for a
 * contextual action bar. getView recycles cells through a ViewHolder kept in the cell's tag, then
 * rebinds the bookmark and sets click handlers for the current position again. A long click
 * toggles selection at that position, both in mSelectedBookmarks and in the bookmark's isSelected
 * flag, and the first selection starts the action mode. While that mode is active, plain clicks
 * toggle selection instead of opening the bookmark.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;

import java.util.List;

public class TabletBookmarkGridViewAdapter extends BookmarkManagerViewAdapter {

    public static final String TAG = "TabletBookmarkGridViewAdapter";
    private int resourceId;
    private boolean mIsPortrait;
    private int mSelectedColor;

    public TabletBookmarkGridViewAdapter(Context context, int textViewResourceId,
                                         List<UserBookmark> objects, UserTag currentTag,
                                         boolean isPortrait) {
        super(context, textViewResourceId, objects);
        this.resourceId = textViewResourceId;
        this.mCurrentTag = currentTag;
        this.mIsPortrait = isPortrait;
        this.mSelectedBookmarks = new SparseBooleanArray();
        mSelectedColor = ThemeManager.getColorInt(9);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TabletBookmarkGridView bookmarkView = null;
        // A convertView of any other type is not reused; a new cell is inflated instead.
        if (convertView instanceof TabletBookmarkGridView) {
            bookmarkView = (TabletBookmarkGridView)convertView;
        }
        final ViewHolder viewHolder;
        if (bookmarkView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            bookmarkView = (TabletBookmarkGridView) inflater.inflate(resourceId, parent, false);
            viewHolder.bookmarkImage = (ImageView) bookmarkView.findViewById(R.id.bookmark_image);
            viewHolder.bookmarkName = (TextView) bookmarkView.findViewById(R.id.bookmark_name);
            viewHolder.viewAction = (TextView) bookmarkView.findViewById(R.id.view_action);
            // With the holder stored as the cell's tag, a recycled cell skips the findViewById
            // lookups.
            bookmarkView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)bookmarkView.getTag();
        }
        final UserBookmark bookmark = mBookmarkList.get(position);
        bookmarkView.initializeView(bookmark, viewHolder, mIsPortrait);
        // The image view keeps a reference back to its cell, so its click handler can reach
        // handleBookmarkItemClick through the clicked view.
        viewHolder.bookmarkImage.setTag(R.id.bookmark_image, bookmarkView);

        //Apply a background highlight color on selected items.
        bookmarkView.setBackgroundColor( bookmark.isSelected ? mSelectedColor : 0);

        // Listeners are set on every bind because a recycled cell would otherwise keep listeners
        // that capture an earlier position and bookmark. Returning true consumes the long press,
        // so no ordinary click follows it. The cell and its image get the same handlers, so a
        // press on the image acts like one on the rest of the cell.
        bookmarkView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handleItemLongClick(position);
                return true;
            }
        });
        viewHolder.bookmarkImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                handleItemLongClick(position);
                return true;
            }
        });
        viewHolder.bookmarkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInCABMode) {
                    handleItemLongClick(position);
                } else {
                    TabletBookmarkGridView bookmarkView = (TabletBookmarkGridView)v.getTag(R.id.bookmark_image);
                    bookmarkView.handleBookmarkItemClick(bookmark);
                }
            }
        });
        bookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInCABMode) {
                    handleItemLongClick(position);
                } else {
                    ((TabletBookmarkGridView)v).handleBookmarkItemClick(bookmark);
                }
            }
        });
        return bookmarkView;

    }

    /**
     * The old list is emptied before being replaced, then the adapter's own items are cleared,
     * refilled from the new list and observers notified.
     */
    public void refreshAdapter(List<UserBookmark> objects) {
        mBookmarkList.clear();
        this.clear();
        mBookmarkList = objects;
        this.addAll(mBookmarkList);
        this.notifyDataSetChanged();
    }

    /**
     * Example: a first long press on position 3 finds it unselected, stores true under 3 and marks
     * the bookmark selected; the selected count is now positive, so the action mode starts. A
     * second long press on 3 deletes the entry, and because mActionMode is already set no new mode
     * starts. The title is refreshed on every toggle.
     */
    public void handleItemLongClick(int position) {
        //Reverse the selection of an item. Reflect this change on the background of
        //the UserBookmark View and instantiate actionBar/contextual mode if not already done.
        boolean wasSelected = mSelectedBookmarks.get(position);
        final UserBookmark bookmark = mBookmarkList.get(position);

        // If this item was selected (prior to this method being called), it should
        // now be unselected and vice-versa. Therefore we negate 'wasSelected' to
        // get the new (post-click) selection status.
        bookmark.isSelected = !wasSelected;
        selectView(position, !wasSelected);

        // Start a Contextual Action Bar if at least one item is selected
        boolean startAction = (getSelectedCount()>0) ? true : false ;
        if(startAction && mActionMode == null) {
            //Start new CAB
            mActionMode = ((Activity) getContext()).startActionMode(mActionModeCallback);
            mCABModeListener.startCABMode();
            isInCABMode = true;
        }

        setCABTitle();

    }

    /**
     * Unselected positions are deleted rather than stored as false, so the array holds only
     * selected entries and a missing key reads back as false. notifyDataSetChanged makes getView
     * run again for visible cells and repaint the highlight.
     */
    public void selectView(int position, boolean value) {
        if(value) {
            mSelectedBookmarks.put(position, value);
        }
        else {
            mSelectedBookmarks.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the three child views looked up once for each inflated cell;
     * TabletBookmarkGridView.initializeView fills them in.
     */
    public class ViewHolder {
        ImageView bookmarkImage;
        TextView bookmarkName;
        TextView viewAction;
    }

}
