/*
 * Shows downloaded issues as cards and lets the user select and delete several at once. getView
 * reuses or inflates a FeaturedItemView, keeps its child views in a FeaturedViewHolder stored as a
 * tag, and setCurrentView attaches click handlers that either open the issue or toggle its
 * selection. A long press turns on edit mode, and the first toggle starts a contextual action mode
 * whose title follows the selected count and which finishes itself when that count reaches zero.
 * Deletion starts one DeleteIssueTask per selected item on a shared executor and removes each item
 * as its task reports progress. Selection state lives in each item's mIsSelected flag and is read
 * by scanning mItems.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.AccessibleArrayAdapter;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Array adapter that shows downloaded issues and lets the user select and delete them
 */
public class DownloadedManagerAdapter extends AccessibleArrayAdapter<FeaturedItem>
{
    /**
     * Read once in the constructor and passed to every setFeaturedItem call, so a later
     * configuration change is not picked up by this adapter instance.
     */
    protected PageOrientation mOrientation;
    protected boolean mShowPublications;
    protected boolean mIsSmartPhone;
    /**
     * Background for selected cards; unselected cards get Color.TRANSPARENT.
     */
    private int mPressedColor;

    /**
     * Non-null while the contextual bar is open; handleItemClick uses it to start the mode only
     * once, and setCABTitle and closeActionMode act only when it is set.
     */
    private ActionMode mActionMode;
    /**
     * Set by a long press and cleared in onDestroyActionMode; while true, plain clicks toggle
     * selection instead of opening the issue.
     */
    private boolean mIsInEditMode;

    /**
     * Static, so every adapter instance shares it; at most two delete tasks run at a time and the
     * rest wait in the queue.
     */
    public static Executor sDeleteExecutor = Executors.newFixedThreadPool(2);
    private ProgressDialog mProgressDialog;
    /**
     * Number of delete tasks that have reported progress; compared with the selected total to
     * decide when to dismiss the progress dialog, and reset to 0 when a new action mode starts.
     */
    private int mCount;
    /**
     * Same list handed to the superclass; the selection scans read it directly.
     */
    private List<FeaturedItem> mItems;

    public DownloadedManagerAdapter(Context context, List<FeaturedItem> objects, boolean showPublications)
    {
        super(context, objects);
        mItems = objects;
        mShowPublications = showPublications;
        mOrientation = PageOrientation.getPageOrientation(context.getResources().getConfiguration().orientation);
        mIsSmartPhone = AppStudioCore.getInstance().isSmartPhone();
        mPressedColor = ThemeManager.getColorInt(9);
    }

    /**
     * Get the item view resource to use for cards
     * @return resource to use as a card
     */
    public int getItemView()
    {
        return (R.layout.downloaded_item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // check if we already have a view
        FeaturedItemView currentView = null;

        // instanceof is false for a null convertView too, so that case falls through to inflation.
        if (convertView instanceof FeaturedItemView)
        {
            currentView = (FeaturedItemView) convertView;
        }

        FeaturedViewHolder viewHolder;
        if (currentView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            currentView = (FeaturedItemView) inflater.inflate(getItemView(), parent, false);

            viewHolder = new FeaturedViewHolder();

            viewHolder.mPublication = (TextView) currentView.findViewById(R.id.featured_publication);
            viewHolder.mCover = (FeaturedItemImageView) currentView.findViewById(R.id.featured_cover);
            viewHolder.mTitle = (TextView) currentView.findViewById(R.id.featured_title);
            viewHolder.mProgressBar = (ProgressBar) currentView.findViewById(R.id.featured_progress_bar);
            viewHolder.mDownload = (ImageView) currentView.findViewById(R.id.download_action);
            viewHolder.mUpdateIndicator = (ImageView) currentView.findViewById(R.id.issue_update_indicator);
            viewHolder.mAction = (TextView) currentView.findViewById(R.id.featured_action);
            viewHolder.mProgressText = (TextView) currentView.findViewById(R.id.featured_progress_text);
            viewHolder.mFeaturedContainer = (ViewGroup)currentView.findViewById(R.id.featured_container);

            // The holder is kept under its own tag key so the findViewById lookups run once per
            // inflated view, not on every bind.
            currentView.setTag(R.id.featured_view_holder_tag, viewHolder);
        }
        else
        {
            // A recycled view still carries the holder it was given when it was inflated.
            viewHolder = (FeaturedViewHolder) currentView.getTag(R.id.featured_view_holder_tag);
        }

        // populate view from items
        final FeaturedItem item = getItem(position);
        currentView.setFeaturedItem(item, viewHolder, mOrientation, mShowPublications, true, mIsSmartPhone, true);
        // Must run on every bind, because a recycled view still holds a background colour and
        // listeners bound to the item it showed before.
        setCurrentView(currentView, item, viewHolder);

        return currentView;
    }

    public void setCurrentView(final FeaturedItemView currentView, final FeaturedItem item, final FeaturedViewHolder viewHolder)
    {
        // Restores the highlight from the item's own flag, so a recycled card does not keep
        // another item's selection colour.
        currentView.setBackgroundColor(item.mIsSelected ? mPressedColor : Color.TRANSPARENT);


        // Returning true consumes the long press, so no ordinary click is delivered after it.
        viewHolder.mFeaturedContainer.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                handleItemLongClick(item, currentView);
                return true;
            }
        });

        // Outside edit mode a tap on the container does nothing; only the cover opens the issue.
        viewHolder.mFeaturedContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsInEditMode)
                {
                    handleItemClick(item, currentView);
                }
            }
        });

        viewHolder.mCover.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mIsInEditMode)
                {
                    handleItemClick(item, currentView);
                }
                else
                {
                    // Sends an ISSUE_VIEW_REQUEST event carrying this item's issue id.
                    item.requestViewIssue();
                }
            }
        });


        viewHolder.mCover.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                handleItemLongClick(item, currentView);
                return true;
            }
        });
    }

    public void handleItemLongClick(FeaturedItem item, View view)
    {
        // Edit mode is set before the toggle, so later plain taps also select. A long press on an
        // item that is already selected deselects it.
        mIsInEditMode = true;
        handleItemClick(item, view);
    }

    public void handleItemClick(FeaturedItem item, View view)
    {
        item.mIsSelected = !item.mIsSelected;

        // The first toggle starts the contextual bar; the cast requires the adapter's context to
        // be an Activity. mCount is reset here so the next deletion counts from zero.
        if (mActionMode == null)
        {
            mActionMode = ((Activity) getContext()).startActionMode(mActionModeCallback);
            mCount = 0;
        }
        view.setBackgroundColor(item.mIsSelected ? mPressedColor : Color.TRANSPARENT);
        // If the toggle left nothing selected (for example, the only selected item was tapped
        // again), setCABTitle finishes the mode, which runs onDestroyActionMode.
        setCABTitle();
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.downloaded_menu, menu);
            ThemeManager.clearMenuItemColorFilter(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu itself did not change; only the title
            // is refreshed.
            setCABTitle();
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            final int itemId = item.getItemId();
            // Any other menu id is ignored but still reported as handled.
            if (itemId == R.id.menu_delete)
            {
                showDeleteConfirmDialog();
            }
            else if (itemId == R.id.menu_select_all)
            {
                selectAll();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Runs whenever the mode finishes, whether from closeActionMode, setCABTitle at zero,
            // or the user dismissing the bar. It clears every selection, leaves edit mode and
            // rebinds all rows so the highlights disappear.
            clearSelectedItems();
            mActionMode = null;
            mIsInEditMode = false;
            notifyDataSetChanged();
        }
    };

    public void showDeleteConfirmDialog()
    {
        // With nothing selected, a toast is shown in place of the confirmation dialog.
        if (getSelectedItemsSize() == 0)
        {
            Toast.makeText(getContext(), R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // No dialog is built when the activity is already finishing.
            if (getContext() != null && !((Activity)getContext()).isFinishing())
            {
                TypedValue value = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, value, true);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setIcon(value.resourceId);
                builder.setTitle(R.string.issue_manager_confirm_delete_title);
                builder.setMessage(R.string.issue_manager_confirm_delete_message);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // deleteIssues must run before closeActionMode, because
                        // onDestroyActionMode clears every mIsSelected flag; in the reverse order
                        // nothing would be found to delete.
                        deleteIssues();
                        closeActionMode();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancelling also leaves selection mode, which clears all selections.
                        closeActionMode();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }


    /**
     * Delete the selected issues
     */
    public void deleteIssues()
    {
        showProgressDialog();
        // The total is fixed before any task starts, so each task's callback can compare mCount
        // against it.
        final int total = getSelectedItemsSize();
        // Looked up once before the loop; it may be null, and that is checked before comparing
        // identifiers.
        final Issue issue = getCurrentReadingIssue();
        for (final FeaturedItem item : mItems)
        {
            if (item.mIsSelected)
            {
                DeleteIssueTask deleteIssue = new DeleteIssueTask(false)
                {
                    @Override
                    protected void onProgressUpdate(Void... values)
                    {
                        super.onProgressUpdate(values);
                        // Each progress callback counts one finished task and removes that item.
                        // For example, with 3 selected, the dialog is dismissed on the third
                        // callback.
                        mCount++;

                        removeFeaturedItem(item.mIssue);
                        if (total == mCount)
                        {
                            dismissProgressDialog();
                        }
                    }
                };

                deleteIssue.executeOnExecutor(sDeleteExecutor, item.mIssue);
                //Notify if deleting the current reading issue
                if (issue != null && (item.getItemIdentifier().equals(issue.getIdentifier())))
                {
                    notifyCurrentReadingDismiss();
                }
            }
        }
    }

    /**
     * Publish event to dismiss the current reading issue ui
     */
    public void notifyCurrentReadingDismiss()
    {
        AppStudioCore.getEventCentre().send("DISMISS_CURRENT_READING_VIEW");
    }


    public void removeFeaturedItem(Issue issue)
    {
        FeaturedItem itemToRemove = null;
        List<FeaturedItem> items = copyOfObjects();
        // The itemToRemove == null condition stops the scan at the first match. If nothing
        // matches, for example because the item is already gone, the adapter is left unchanged.
        for (int i = 0; i < items.size() && itemToRemove == null; i++)
        {
            FeaturedItem featuredItem = items.get(i);
            if (featuredItem.hasMatchingIssue(issue))
            {
                itemToRemove = featuredItem;
            }
        }

        if (itemToRemove != null)
        {
            // Goes through the overridden remove, so the item is also cleaned up.
            remove(itemToRemove);
        }
    }

    @Override
    public void remove(FeaturedItem featuredItem)
    {
        super.remove(featuredItem);
        // cleanUp clears the item's observers and unregisters its event listeners, so a removed
        // item stops reacting to issue events.
        featuredItem.cleanUp();
    }


    /**
     * Gets the issue that is currently being viewed (last viewed issue)
     *
     * @return The current issue being viewed.
     */
    public Issue getCurrentReadingIssue()
    {
        ApplicationConfigManager mAppConfigMgr = AppStudioCore.getInstance().getApplicationConfigManager();
        return mAppConfigMgr.getAvailableLastViewedIssue(getContext());
    }

    public void showProgressDialog()
    {
        // A new dialog is created on every call and replaces the stored reference.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getContext().getString(R.string.deleting_issue));
        mProgressDialog.show();
    }

    public void dismissProgressDialog()
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    public void setCABTitle()
    {
        if (mActionMode != null)
        {
            final int numOfCheckedItems = getSelectedItemsSize();

            if (numOfCheckedItems == 0)
            {
                // Reaching zero selections ends the mode, which triggers onDestroyActionMode.
                mActionMode.finish();
            }
            else
            {
                // For example, 2 selected items give "2 " followed by the localized selected
                // string.
                mActionMode.setTitle(getSelectedItemsSize() + " " + getContext().getString(R.string.selected));
            }
        }
    }

    /**
     * Counts the flags across mItems on every call; this is linear in the list size.
     */
    public int getSelectedItemsSize()
    {
        int size = 0;
        for (FeaturedItem item : mItems)
        {
            if (item.mIsSelected)
            {
                size++;
            }
        }
        return size;
    }

    public void clearSelectedItems()
    {
        for (FeaturedItem item : mItems)
        {
            item.mIsSelected = false;
        }
    }

    public void closeActionMode()
    {
        if (mActionMode != null)
        {
            mActionMode.finish();
        }
    }

    public void selectAll()
    {
        // Every item is flagged, then the title is updated and all rows are rebound to show the
        // highlight.
        for (FeaturedItem item : mItems)
        {
            item.mIsSelected = true;
        }
        setCABTitle();
        notifyDataSetChanged();
    }
}
