/*
 * Shows bookmarks grouped into sets: each list row is titled from the issue of its set's first
 * bookmark and holds one child row per bookmark, rebuilt on every getView. Tapping a child opens
 * its issue at the bookmarked page, or offers a download when the issue is not local. A long press
 * starts a contextual action mode in which taps toggle selection; selection lives both in each
 * bookmark's isSelected flag and in mSelectedBookmarks, and the two are kept in step. Deleting
 * removes selected bookmarks from the database and the in-memory sets, then asks the refresh
 * listener to redraw, so setCABModeListener and setRefreshViewListener must be called before the
 * user can select or delete.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.TabletItemBaseFragment;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserBookmarkModel;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.OnCABModeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BookmarkListViewAdapter extends ArrayAdapter<UserBookmarkModel> {

    /**
     * Fetched once when the adapter is built and used for both issue saves and bookmark deletes.
     */
    private SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

    /**
     * getCount and getView read from this list rather than the superclass's storage, so it decides
     * what is shown.
     */
    private List<UserBookmarkModel> mBookmarkModelList;

    /**
     * Mirrors the isSelected flags; its size drives the action mode title and ends the mode when
     * it reaches zero.
     */
    private List<UserBookmark> mSelectedBookmarks = new ArrayList<UserBookmark>();

    protected ActionMode mActionMode;

    protected OnCABModeListener mCABModeListener;

    protected TabletItemBaseFragment.OnRefreshViewListener refreshViewListener;

    /**
     * True from the first selection until the action mode is destroyed; while true, a plain tap
     * toggles selection instead of opening the bookmark.
     */
    private boolean isInCABMode;

    protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {


        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.tablet_bookmark_menu, menu);

            ThemeManager.clearMenuItemColorFilter(menu);

            return true;

        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Set the title to display how many bookmarks are selected

            setCABTitle();

            // Returning false tells the framework the menu was not changed; setCABTitle may also
            // finish the mode here if nothing is selected.
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            int itemId = item.getItemId();

            if (itemId == R.id.menu_bookmark_delete) {

                showDeleteConfirmDialog();

            } else if (itemId == R.id.menu_bookmark_select_all) {
                selectAll();

            }


            // Every item, recognised or not, is reported as handled.
            return true;

        }

        // Runs on every way the mode ends (empty selection, cancel, delete, back), so selection
        // state is always reset here.
        public void onDestroyActionMode(ActionMode mode) {
            clearSelectedBookmarks();
            mActionMode = null;
            mCABModeListener.finishCABMode();
        }
    };

    /**
     * Toggles one bookmark's selection and its highlight. With two selected, toggling one of them
     * leaves one and the title reads "1" plus the selected label; toggling the last one off makes
     * setCABTitle finish the mode.
     */
    public void handleItemLongClick(UserBookmark userBookmark, View bookmarkItemView) {

        userBookmark.isSelected = !userBookmark.isSelected;

        if (userBookmark.isSelected) {
            mSelectedBookmarks.add(userBookmark);
        } else {

            mSelectedBookmarks.remove(userBookmark);
        }

        int color;

        if (userBookmark.isSelected) {
            color = R.color.light_blue;

        } else {
            color = android.R.color.transparent;
        }

        bookmarkItemView.setBackgroundColor(getContext().getResources().getColor(color));

        // The action mode is started only on the first selection, and the adapter's context must
        // be an Activity for the cast to hold.
        if (mActionMode == null) {
            mActionMode = ((Activity) getContext()).startActionMode(mActionModeCallback);
            mCABModeListener.startCABMode();
            isInCABMode = true;
        }

        setCABTitle();
    }

    public void setRefreshViewListener(TabletItemBaseFragment.OnRefreshViewListener listener) {
        refreshViewListener = listener;
    }

    public void setCABModeListener(OnCABModeListener listener) {
        mCABModeListener = listener;
    }

    public BookmarkListViewAdapter(Context context, int resource, List<UserBookmarkModel> objects) {
        super(context, resource, objects);
        mBookmarkModelList = objects;

    }

    @Override
    public int getCount() {
        return mBookmarkModelList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only the outer row is recycled through the holder; child rows are inflated anew below on
        // every call.
        if (convertView == null) {

            holder = new ViewHolder();

            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.bookmark_list_item_container, parent, false);

            holder.bookmarkName = (TextView) convertView.findViewById(R.id.bookmark_name);
            holder.bookmarkContainer = (LinearLayout) convertView.findViewById(R.id.bookmark_container);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();

        }


        UserBookmarkModel userBookmarkModel = mBookmarkModelList.get(position);
        // Assumes each set holds at least one bookmark; deleteSelectedBookmarks drops sets that
        // become empty to keep this true.
        Issue issue = userBookmarkModel.getUserBookmarkList().get(0).issue;
        holder.bookmarkName.setText(issue.getTitle());

        // A recycled row still holds the previous position's child rows, so they are removed
        // before adding this set's rows.
        holder.bookmarkContainer.removeAllViews();

        // Add a view for each bookmark within the bookmark set
        for (UserBookmark userBookmark : userBookmarkModel.getUserBookmarkList()) {

            final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_list_item_row, parent, false);

            TextView bookmarkTextView = (TextView) itemView.findViewById(R.id.bookmark_text);
            TextView viewTextView = (TextView) itemView.findViewById(R.id.view_action);

            bookmarkTextView.setText(userBookmark.name);

            int color;

            if (userBookmark.isSelected) {
                color = R.color.light_blue;

            } else {
                color = android.R.color.transparent;
            }

            itemView.setBackgroundColor(getContext().getResources().getColor(color));

            // The bookmark is stored on both the row and its view action so each listener reads it
            // back from the view it was given.
            itemView.setTag(userBookmark);

            viewTextView.setTag(userBookmark);

            viewTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    handleBookmarkItemClick((UserBookmark) v.getTag());

                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View bookmarkView) {
                    handleItemLongClick((UserBookmark) bookmarkView.getTag(), itemView);
                    return true;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    // In selection mode a tap acts like a long press, adding or removing the
                    // bookmark from the selection.
                    if (isInCABMode) {
                        handleItemLongClick((UserBookmark) v.getTag(), itemView);

                    } else {

                        // Highlights the row as tap feedback and clears it 1000 ms later, after
                        // the open has been requested.
                        itemView.setBackgroundColor(getContext().getResources().getColor(R.color.light_blue));

                        handleBookmarkItemClick((UserBookmark) v.getTag());

                        itemView.postDelayed(new Runnable() {
                            public void run() {
                                itemView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

                            }
                        }, 1000);
                    }

                }


            });

            holder.bookmarkContainer.addView(itemView);

        }

        return convertView;
    }

    public void refreshAdapter(List<UserBookmarkModel> objects) {
        clear();
        mBookmarkModelList.clear();

        mBookmarkModelList = objects;
        addAll(objects);

        notifyDataSetChanged();
    }

    /**
     * Stores the bookmarked page as the issue's last viewed page so the page view opens there; a
     * database failure is only logged and the open still proceeds.
     */
    public void saveBookmarkAsLastViewedPageId(Issue issue, String lastViewedPageId) {

        issue.setLastViewedPageId(lastViewedPageId);
        try {
            issue.save(db);
        } catch (DatabaseException e) {
            Log.e("BookmarkListViewAdapter", "saveBookmarkAsLastViewedPageId " + e);
        }

    }

    public void handleBookmarkItemClick(UserBookmark userBookmark) {

        Issue issue = userBookmark.issue;

        // State 2 means the issue is available locally
        if (issue.getIssueState() != 2) {
            showDownloadConfirmDialog(issue);

        } else {

            saveBookmarkAsLastViewedPageId(userBookmark.issue, userBookmark.pageIdentifier);
            AppStudioCore.getInstance().startPageViewActivity((Activity) getContext(), issue.getIdentifier());


        }
    }

    /**
     * The positive button requests install of the issue and shows a toast; cancelling does nothing
     * else.
     */
    public void showDownloadConfirmDialog(final Issue issue) {

        new AlertDialog.Builder(getContext()).setTitle(R.string.issue_grid_download).setMessage(R.string.download_issue_confirm_message).setPositiveButton(R.string.issue_grid_download,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        AppStudioCore.getInstance().requestInstall(issue
                                .getIdentifier());
                        Toast.makeText(getContext(), R.string.downloading, Toast.LENGTH_SHORT).show();

                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * With three selected the title becomes "3" followed by the selected string; with none, the
     * mode is finished, which in turn clears selection.
     */
    public void setCABTitle() {
        if (mActionMode != null) {

            int numMessages = mSelectedBookmarks.size();

            if (numMessages == 0) {
                mActionMode.finish();
            } else {
                mActionMode.setTitle(mSelectedBookmarks.size() + " " + getContext().getString(R.string.selected));
            }
        }
    }

    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();

        }
    }

    /**
     * With nothing selected only a warning is shown; cancelling the dialog closes the action mode,
     * which also clears the selection.
     */
    public void showDeleteConfirmDialog() {

        if (mSelectedBookmarks.size() == 0) {
            Toast.makeText(getContext(), R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
        } else {

            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, outValue, true);
            new AlertDialog.Builder(getContext())
                    .setIcon(outValue.resourceId).setTitle(R.string.remove_bookmark_text).setMessage(R.string.remove_bookmark_confirm_text)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            deleteSelectedBookmarks();

                        }

                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            closeActionMode();

                        }
                    })
                    .show();
        }

    }

    /**
     * Iterator removal lets bookmarks and sets be dropped while walking the lists. A set of three
     * bookmarks with two selected keeps one; with all three selected the whole set is removed, and
     * each removed bookmark is also deleted from the database by page identifier and issue.
     */
    public void deleteSelectedBookmarks() {

        for (Iterator<UserBookmarkModel> iter = mBookmarkModelList.iterator(); iter.hasNext(); ) {

            UserBookmarkModel bookmarkModel = iter.next();

            for (Iterator<UserBookmark> it = bookmarkModel.getUserBookmarkList().iterator(); it.hasNext(); ) {

                UserBookmark userBookmark = it.next();

                if (userBookmark.isSelected) {
                    it.remove();
                    UserBookmark.removeBookmark(db, userBookmark.pageIdentifier, userBookmark.issue);

                }

            }

            if (bookmarkModel.getUserBookmarkList().size() == 0) {
                iter.remove();

            }

        }

        // Selection is cleared before closing the mode so the title update finds nothing selected;
        // the refresh listener must already be set.
        mSelectedBookmarks.clear();
        notifyDataSetChanged();

        // Make sure to refresh the view to not show empty bookmarks
        refreshViewListener.notifyRefreshView(null);
        closeActionMode();


    }

    /**
     * Resets both selection records and the mode flag, then redraws so highlights disappear.
     */
    public void clearSelectedBookmarks() {
        isInCABMode = false;

        mSelectedBookmarks.clear();

        // Unselect bookmarks
        for (UserBookmarkModel bookmarkModel : mBookmarkModelList) {
            for (UserBookmark userBookmark : bookmarkModel.getUserBookmarkList()) {
                userBookmark.isSelected = false;
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Already-selected bookmarks are skipped so mSelectedBookmarks gains no duplicates: with two
     * of five selected, three are added and the title reads "5" plus the selected label.
     */
    public void selectAll() {

        for (UserBookmarkModel bookmarkModel : mBookmarkModelList) {
            for (UserBookmark userBookmark : bookmarkModel.getUserBookmarkList()) {

                if (!userBookmark.isSelected) {

                    userBookmark.isSelected = true;
                    mSelectedBookmarks.add(userBookmark);
                }
            }

        }

        setCABTitle();

        notifyDataSetChanged();

    }

    /**
     * Caches the title and child container of an outer row so a recycled row skips the lookups.
     */
    public class ViewHolder {
        TextView bookmarkName;
        LinearLayout bookmarkContainer;


    }
}
