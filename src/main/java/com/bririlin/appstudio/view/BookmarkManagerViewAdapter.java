/*
 * Backs a list of user bookmarks and runs a contextual action bar selection mode over it.
 * Selection is kept in two places that must stay in step: the isSelected flag on each
 * UserBookmark, and the position-keyed mSelectedBookmarks array, whose size drives the title and
 * the empty-selection checks. The action mode callback inflates the bookmark menu and routes
 * select-all and delete. Delete goes through a confirmation dialog, then removes rows from the
 * list, the adapter and the database, and ends the mode. The mode's destroy callback then resets
 * both selection stores and notifies the CAB listener.
 */
package com.bririlin.appstudio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.TabletItemBaseFragment;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.OnCABModeListener;

import java.util.Iterator;
import java.util.List;

public class BookmarkManagerViewAdapter extends ArrayAdapter<UserBookmark>{
    /**
     * Same list object passed to the constructor; deleteSelectedBookmark iterates over it and
     * removes from it directly.
     */
    protected List<UserBookmark> mBookmarkList;
    protected OnCABModeListener mCABModeListener;

    /**
     * Positions marked selected; only true is ever put here, so size() is the count of selected
     * entries recorded.
     */
    protected SparseBooleanArray mSelectedBookmarks;
    protected TabletItemBaseFragment.OnRefreshViewListener refreshViewListener;
    protected ActionMode mActionMode;
    protected UserTag mCurrentTag;
    protected SQLiteDatabase db;

    protected boolean isInCABMode;

    public BookmarkManagerViewAdapter(Context context, int textViewResourceId,
            List<UserBookmark> objects) {
        super(context, textViewResourceId, objects);

        // Readable database from the core singleton, used later to delete bookmark rows.
        db = AppStudioCore.getInstance().getReadableDatabase();
        this.mBookmarkList = objects;
    }

    public void setRefreshViewListener(TabletItemBaseFragment.OnRefreshViewListener listener) {
        refreshViewListener = listener;
    }

    public void setCABModeListener(OnCABModeListener listener) {
        this.mCABModeListener = listener;
    }

    public void selectAll() {
        for(int i = 0; i < mBookmarkList.size(); i++) {
            UserBookmark userBookmark = mBookmarkList.get(i);
            // Bookmarks already flagged are skipped, so nothing is counted twice; e.g. with 5
            // items of which 2 are already recorded, 3 new keys are added and the title then shows
            // 5.
            if (!userBookmark.isSelected) {
                userBookmark.isSelected = true;
                mSelectedBookmarks.put(i, true);
            }
        }
        setCABTitle();
        notifyDataSetChanged();
    }

    //shows the number of selected items
    public void setCABTitle() {
        // With no active mode nothing happens; when the count drops to zero, finishing the mode
        // triggers onDestroyActionMode, which resets the selection.
        if(mActionMode != null) {
            int size = mSelectedBookmarks.size();
            if (size == 0){
                mActionMode.finish();
            } else {
                // Title is the count, a space, then the localized selected string, e.g. 3
                // selections give "3 " followed by that string.
                mActionMode.setTitle(mSelectedBookmarks.size() + " " + getContext().getString(R.string.selected));
            }
        }
    }

    public void closeActionMode() {
        if(mActionMode != null) {
            mActionMode.finish();
        }
    }

    protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {    
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.tablet_bookmark_menu, menu);
            ThemeManager.clearMenuItemColorFilter(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Refreshes the title each time the mode is prepared; returning false tells the
            // framework the menu itself was not changed.
            setCABTitle();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_bookmark_delete) {
                showDeleteConfirmDialog();
            } else if (itemId == R.id.menu_bookmark_select_all) {
                selectAll();
            }
            // Every item id is reported as handled, including ids matched by neither branch.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing both the per-bookmark flags and the sparse array keeps them consistent for
            // the next mode; mActionMode is nulled so later setCABTitle and closeActionMode calls
            // do nothing.
            for(UserBookmark userBookmark: mBookmarkList){
                userBookmark.isSelected = false;
            }
            mSelectedBookmarks.clear();
            notifyDataSetChanged();
            mActionMode = null;
            // Called without a null check, so a CAB listener must be set before any mode ends.
            mCABModeListener.finishCABMode();
            isInCABMode = false;
        }
    };

    public int getSelectedCount() {
        return mSelectedBookmarks.size();
    }

    public void showDeleteConfirmDialog() {
        // With nothing selected only a toast is shown and the mode stays open.
        if (mSelectedBookmarks.size() == 0) {
            Toast.makeText(getContext(), R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
        } else {
            TypedValue typedValue = new TypedValue();
            // Resolves the theme's alert dialog icon attribute to a resource id so the dialog icon
            // follows the current theme.
            getContext().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedValue, true);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setIcon(typedValue.resourceId)
                    .setTitle(R.string.remove_bookmark_text)
                    .setMessage(R.string.remove_bookmark_confirm_text)
                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteSelectedBookmark();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling ends the action mode, which also clears the selection.
                            closeActionMode();
                        }
                    });
            builder.show();
        }
    }

    public void deleteSelectedBookmark() {
        // Deletion follows each bookmark's isSelected flag, not the position array.
        Iterator<UserBookmark> iter = mBookmarkList.iterator();
        while (iter.hasNext()) {
            UserBookmark userBookmark = iter.next();
            if (userBookmark.isSelected) {
                iter.remove();
                this.remove(userBookmark);
                // The database row is matched by the bookmark's page identifier and issue.
                UserBookmark.removeBookmark(db, userBookmark.pageIdentifier, userBookmark.issue);
            }
        }
        notifyDataSetChanged();
        // Called without a null check, so a refresh listener must be set before deleting; null is
        // passed as the argument.
        refreshViewListener.notifyRefreshView(null);
        // The mode is closed only after the loop, since its destroy callback clears the isSelected
        // flags the loop reads.
        closeActionMode();
    }
}
