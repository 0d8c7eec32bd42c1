/*
 * Binds one row of a journal list to a Journal and its Issue, using widgets held by the adapter's
 * ViewHolder. The row registers itself as an observer of its Journal. State events and download
 * progress then redraw the action text, download image and progress bar without the adapter
 * rebinding. updateViewState maps the journal's numeric issue state to one of several state
 * methods. Each state method sets its widgets and attaches a click handler that calls back into
 * the Journal.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Journal;
import com.bririlin.appstudio.util.OfflineHelper;
import com.bririlin.selvevio.common.event.Event;

public class JournalItemView extends LinearLayout implements FeaturedItemObserver{

    protected TextView mTitle;
    protected TextView mDescription;
    protected ImageView mDownloadImage;
    protected ProgressBar mProgressBar;
    protected TextView mProgressText;
    protected TextView mAction;
    protected Journal mJournal;

    public JournalItemView(Context context) {
        super(context);
    }

    public JournalItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public JournalItemView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    /**
     * Rows are recycled, so a row first unregisters from the journal it showed before and then
     * registers with the new one. Without this, an old journal would keep updating a row that now
     * shows another issue. Rebinding the same journal skips re-registration to avoid duplicate
     * callbacks.
     */
    public void setJournalItemView(JournalListAdapter.ViewHolder viewHolder, Journal journal) {
        mTitle = viewHolder.issueTitle;
        mDescription = viewHolder.issueDes;
        mDownloadImage = viewHolder.downloadableImageView;
        mProgressBar = viewHolder.progressBar;
        mProgressText = viewHolder.progressText;
        mAction = viewHolder.actionText;

        if (mJournal != journal) {
            if (mJournal != null) {
                mJournal.removeFeaturedItemObserver(this);
            }
            mJournal = journal;
            mJournal.addFeaturedItemObserver(this);
        }

        int headerVis = (journal.hasHeader) ? View.VISIBLE : View.GONE;
        int shadowViewVis = (journal.isLast) ? View.VISIBLE : View.GONE;
        int showMoreVis = (journal.showMoreEnabled) ? View.VISIBLE : View.GONE;
        viewHolder.headerView.setVisibility(headerVis);

        Issue issue = mJournal.mIssue;
        String title = issue.getTitle();
        if (issue.getSubtitle() != null) {
            title = title + " - " + issue.getSubtitle();
        }
        mTitle.setText(title);

        String des = issue.getDescription();
        // The literal string "null" is also treated as having no description.
        if(des != null && !"null".equals(des)) {
            mDescription.setVisibility(VISIBLE);
            mDescription.setText(des);
        } else {
            mDescription.setVisibility(GONE);
        }

        String year = "";
        // Concatenating onto an empty string turns the year into text, so setText does not take it
        // as a resource id.
        year += issue.getPublishedYear();
        viewHolder.publishedYearText.setText(year);
        viewHolder.shadowView.setVisibility(shadowViewVis);

        viewHolder.showMore.setVisibility(showMoreVis);

        updateViewState();
    }

    @Override
    public void notifyObserverAdded(FeaturedItemObserver observer) {

    }

    public void updateViewState() {
        // Any state not listed, for example 3, falls through to the buy state.
        switch (mJournal.getIssueState()) {
            case 2: // installed
                setInstalledState();
                break;
            case 0: // downloadable
                setDownloadableState();
                break;
            case 1: // installing
                setInstallingState();
                break;
            case 4: // unzipping
                setUnzippingState();
                break;
            case 5: // parsing
                setParsingState();
                break;
            case 6: // updating
                setUpdatingState();
                break;
            default:
                setBuyState();
        }
    }

    /**
     * Clears the progress bar so a later determinate state starts from zero.
     */
    public void setInstalledState() {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(GONE);
        mProgressText.setVisibility(GONE);
        mDownloadImage.setVisibility(GONE);
        mAction.setVisibility(View.VISIBLE);
        mAction.setText(R.string.view);
        mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mJournal.requestViewIssue();
            }
        });
    }

    /**
     * The bar spins indeterminately with no percentage, and the action offers to cancel the
     * install.
     */
    public void setInstallingState() {
        mProgressBar.setIndeterminate(true);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.GONE);
        mDownloadImage.setVisibility(GONE);
        mAction.setVisibility(View.VISIBLE);
        mAction.setText(R.string.cancel);
        mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mJournal.requestCancelInstall();
            }
        });
    }

    /**
     * The unzipping, parsing and updating states reuse the installing layout and add a status line
     * under the bar.
     */
    public void setUnzippingState() {
        setInstallingState();
        mProgressText.setVisibility(View.VISIBLE);
        mProgressText.setText(R.string.processing);
    }

    public void setParsingState() {
        setInstallingState();
        mProgressText.setVisibility(View.VISIBLE);
        mProgressText.setText(R.string.saving);
    }

    public void setUpdatingState() {
        setInstallingState();
        mProgressText.setVisibility(View.VISIBLE);
        mProgressText.setText(R.string.deleting);
    }

    /**
     * Only the action's text and click handler change here. Visibility stays as an earlier state
     * left it. A known price replaces the generic buy label.
     */
    public void setBuyState() {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(0);
        mProgressText.setVisibility(View.GONE);
        String price = mJournal.getPrice();
        if (price != null) {
            mAction.setText(price);
        } else {
            mAction.setText(R.string.issue_grid_buy);
        }
        mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public void setDownloadableState() {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(0);
        mProgressBar.setVisibility(GONE);
        mProgressText.setVisibility(View.GONE);
        mAction.setVisibility(View.GONE);
        mDownloadImage.setVisibility(View.VISIBLE);
        // Taps made while offline are ignored, so no install request is sent.
        mDownloadImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!OfflineHelper.isOffline()) {
                    mJournal.requestInstall();
                }
            }
        });
    }

    @Override
    public void notifyStateUpdated(Event event) {
        updateViewState();
    }

    @Override
    public void notifyDownloadProgressIndeterminate() {
        mProgressBar.setIndeterminate(true);
    }

    @Override
    public void notifyDownloadProgress(long current, long total, boolean showText) {
        // Show Progress Bar
        mProgressText.setVisibility(View.VISIBLE);
        // The progress views are shown on every update, even if a state method hid them earlier.
        mProgressBar.setVisibility(View.VISIBLE);

         if(mProgressBar != null)
             mProgressBar.setIndeterminate(false);

         // Get Progress
         long totalMbInt = total / (1024 * 1024);

         // Show Progress Values
        if(showText) {

            // The prefix string stays empty while the progress bar exists, so the text is just the
            // amounts.
            String progressText = "";
            if(mProgressBar == null)
              progressText = getResources().getString(R.string.downloading);

            // Below 1 MB the downloaded amount is shown in KB, otherwise in MB, and the total is
            // always whole MB from integer division. For example, 512000 of 10485760 bytes shows
            // "500 KB / 10 MB".
            if (current < 1024 * 1024) {
                float kbDownloaded = current / 1024f;
                progressText = String.format(progressText + "%d KB / %d MB", (int) kbDownloaded, (int) totalMbInt);
                mProgressText.setText(progressText);
            } else {
                float mbDownloaded = current / (1024f * 1024f);
                progressText = String.format(progressText + "%d MB / %d MB", (int) mbDownloaded, (int) totalMbInt);
                mProgressText.setText(progressText);
            }
        }

        // Computed in float before truncating. 512000 of 10485760 bytes gives 4.88, shown as 4
        // percent.
        int progressPercent = (int) ((((float) current) / ((float) total)) * 100.0f);
        if(mProgressBar != null)
            mProgressBar.setProgress(progressPercent);
    }
}
