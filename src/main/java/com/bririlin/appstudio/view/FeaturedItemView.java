/*
 * Binds one FeaturedItem to a recycled grid cell and keeps the cell's controls in step with that
 * item's issue state. setFeaturedItem registers the view as the item's observer, fills the
 * FeaturedViewHolder widgets, starts the cover image load and then calls updateViewState.
 * updateViewState picks one of the set...State methods, which show, hide and relabel the progress,
 * download, action and cover controls and attach their click handlers. The item calls back through
 * notifyStateUpdated and the download-progress methods, so mFeaturedItem and mFeaturedViewHolder
 * must be set before any callback arrives.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PreviewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.theme.ThemedLinearLayout;
import com.bririlin.appstudio.util.OfflineHelper;
import com.bririlin.selvevio.common.event.Event;

public class FeaturedItemView extends ThemedLinearLayout implements FeaturedItemObserver{

	/**
	 * Widgets of this cell, found once by the adapter and handed in on each bind; every state
	 * method reads them.
	 */
	protected FeaturedViewHolder mFeaturedViewHolder;
	protected FeaturedItem mFeaturedItem;
	protected PageOrientation mOrientation;
	protected boolean mIsEdit;
	
	/**
	 * A single shared listener, so setPreviewIssueListener can reattach it without allocating a
	 * new one per bind.
	 */
	private OnClickListener previewIssueListener  = new OnClickListener(){

		@Override
		public void onClick(View v) 
		{
			handlePreviewIssue();
		}
	};	
	public FeaturedItemView(Context context) {
		super(context);
	}

	public FeaturedItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeaturedItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void notifyObserverAdded(FeaturedItemObserver observer)
	{
		//when another featured item view starts observing our item,
		//this view lets go of it
		if(observer instanceof FeaturedItemView && observer != this)
		{
			// The field is cleared before the view unregisters, so the view stops referring to an
			// item that another cell now shows.
			final FeaturedItem ourItem = mFeaturedItem;
			mFeaturedItem = null;
			ourItem.removeFeaturedItemObserver(this);
		}
	}

	/**
	 * Binding may happen many times on one recycled view; observer registration only changes when
	 * a different item arrives, so rebinding the same item does not register twice.
	 */
	public void setFeaturedItem(final FeaturedItem featuredItem, FeaturedViewHolder viewHolder, 
			PageOrientation orientation, boolean showPublication, boolean isEdit, boolean isSmartPhone, Boolean isDownloadedActivity) 
	{
		mIsEdit = isEdit;
		
		if(mFeaturedItem != featuredItem)
		{
			if(mFeaturedItem != null)
			{
				// Unregister from the previous item so its state callbacks no longer redraw a cell
				// that shows something else.
				mFeaturedItem.removeFeaturedItemObserver(this);
			}
			mFeaturedItem = featuredItem;
			mFeaturedItem.addFeaturedItemObserver(this);
		}
		
		mFeaturedViewHolder = viewHolder;
		mOrientation = orientation;
		

		if(mFeaturedViewHolder.mPublication != null)
		{
			if(showPublication)
			{
				mFeaturedViewHolder.mPublication.setVisibility(View.VISIBLE);
				mFeaturedViewHolder.mPublication.setText(featuredItem.getPublication());
				
				mFeaturedViewHolder.mPublication.setTextColor(ThemeManager.getColorInt(8));
				mFeaturedViewHolder.mPublication.setBackgroundColor(ThemeManager.getIssueBackgroundColor());
				
				// The listener reads mFeaturedItem when clicked, not the item passed here, so
				// after a rebind it acts on the current item.
				mFeaturedViewHolder.mPublication.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						mFeaturedItem.requestViewStore();
					}
				});
			}
			else
			{
				mFeaturedViewHolder.mPublication.setVisibility(View.GONE);
			}
		}
		
		
		mFeaturedViewHolder.mProgressText.setBackgroundColor(ThemeManager.getActionBarBackgroundColor());
		
		mFeaturedViewHolder.mTitle.setText(featuredItem.getTitle());
		// Each bind resets the cover to not installed and hides the update indicator;
		// updateViewState below sets them again if the item is installed.
		mFeaturedViewHolder.mCover.setViewState(orientation, isSmartPhone);
		mFeaturedViewHolder.mCover.setIssueIsInstalled(false);
		mFeaturedViewHolder.mUpdateIndicator.setVisibility(View.GONE);
	
		// Runs while the cover is still marked not installed, so on bind the new indicator follows
		// featuredItemIsNew alone.
		checkIssueIsNew();
		
		downloadFeaturedItemImageView(isDownloadedActivity);
		
		updateViewState();
	}

	public void checkIssueIsNew()
	{
		if(mFeaturedViewHolder.mNewIndicator != null)
		{
			boolean isNewIssue = mFeaturedItem.featuredItemIsNew() && !mFeaturedViewHolder.mCover.isIssueInstalled();
			int visibility = (isNewIssue) ? View.VISIBLE : View.GONE;
			mFeaturedViewHolder.mNewIndicator.setVisibility(visibility);
		}
		
	}
		
	@Override
	public void notifyStateUpdated(Event e)
	{
		updateViewState();
	}
	
	/**
	 * Maps the item's issue state to a display: 0 downloadable, 1 installing, 2 installed, 4
	 * unzipping, 5 parsing, 6 updating. Any other value, including 3, falls through to the buy
	 * state.
	 */
	public void updateViewState()
	{
		int state = mFeaturedItem.getIssueState();
		switch(state)
		{
		case 0:
			setDownloadableState();
			break;
		case 1:
			setInstallingState();
			break;
		case 2:
			setInstalledState();
			break;
		case 4:
			setUnzippingState();
			break;
		case 5:
			setParsingState();
			break;
		case 6:
			setUpdatingState();
			break;
		default:
			setBuyState();
			break;
		}
	}
	
	/**
	 * Clears any progress display and offers a view action; the update indicator, when the issue
	 * is modified, starts an issue update on click.
	 */
	public void setInstalledState()
	{
		dismissProgressViews();
		mFeaturedViewHolder.mCover.setIssueIsInstalled(true);
		//show the update indicator only when the issue has been modified
		if(mFeaturedItem.mIssue.isModified())
		{
			mFeaturedViewHolder.mUpdateIndicator.setVisibility(View.VISIBLE);
			mFeaturedViewHolder.mUpdateIndicator.setImageResource(R.drawable.ic_issue_update);
		}
		else
		{
			mFeaturedViewHolder.mUpdateIndicator.setVisibility(View.GONE);
		}
		
		mFeaturedViewHolder.mDownload.setVisibility(View.GONE);
		if(mFeaturedViewHolder.mIssueSize != null)
		{
			mFeaturedViewHolder.mIssueSize.setVisibility(View.GONE);
		}
		mFeaturedViewHolder.mAction.setVisibility(View.VISIBLE);
		mFeaturedViewHolder.mAction.setText(R.string.view);
		mFeaturedViewHolder.mAction.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mFeaturedItem.requestViewIssue();
			}
		});	
		
		mFeaturedViewHolder.mUpdateIndicator.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				mFeaturedItem.requestUpdateIssue();
			}
		});
		
		// In edit mode the cover's click listener is left as it was, so tapping it does not open
		// the issue.
		if(!mIsEdit)
		{
			mFeaturedViewHolder.mCover.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					mFeaturedItem.requestViewIssue();
				}
			});
		}
		
	}
	
	
	/**
	 * The bar starts indeterminate until notifyDownloadProgress supplies real byte counts; the
	 * action button becomes a cancel button.
	 */
	public void setInstallingState()
	{
		mFeaturedViewHolder.mProgressBar.setIndeterminate(true);
		mFeaturedViewHolder.mProgressText.setText(R.string.downloading);
	    mFeaturedViewHolder.mProgressText.setVisibility(View.VISIBLE);
	    mFeaturedViewHolder.mProgressBar.setVisibility(View.VISIBLE);

	    mFeaturedViewHolder.mDownload.setVisibility(View.GONE);
		if(mFeaturedViewHolder.mIssueSize != null)
		{
			mFeaturedViewHolder.mIssueSize.setVisibility(View.GONE);
		}
	    mFeaturedViewHolder.mAction.setVisibility(View.VISIBLE);
	    mFeaturedViewHolder.mAction.setText(R.string.cancel);
	    mFeaturedViewHolder.mAction.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				handleCancelInstall();
			}
		});
	}

	public void handleCancelInstall()
	{
		mFeaturedViewHolder.mUpdateIndicator.setVisibility(View.GONE);
		mFeaturedItem.requestCancelInstall();
	}
	
	/**
	 * Reuses the installing layout and cancel action, changing only the label; the parsing and
	 * updating states below follow the same pattern.
	 */
	public void setUnzippingState()
	{
		setInstallingState();
		mFeaturedViewHolder.mProgressText.setText(R.string.processing);
	}
	
	public void setParsingState()
	{
		setInstallingState();
		mFeaturedViewHolder.mProgressText.setText(R.string.saving);
	}
	
	public void setUpdatingState()
	{
		setInstallingState();
		mFeaturedViewHolder.mProgressText.setVisibility(View.VISIBLE);
		mFeaturedViewHolder.mProgressText.setText(R.string.deleting);
	}
	
	/**
	 * Resets the bar to determinate at 0 so a later download starts from an empty bar rather than
	 * the last value.
	 */
	public void dismissProgressViews()
	{
		mFeaturedViewHolder.mProgressBar.setIndeterminate(false);
		mFeaturedViewHolder.mProgressBar.setProgress(0);
		mFeaturedViewHolder.mProgressText.setVisibility(View.GONE);
		mFeaturedViewHolder.mProgressBar.setVisibility(View.GONE);
	}
	
	public void setBuyState()
	{
		dismissProgressViews();
		mFeaturedViewHolder.mDownload.setVisibility(View.GONE);
		if(mFeaturedViewHolder.mIssueSize != null)
		{
			mFeaturedViewHolder.mIssueSize.setVisibility(View.GONE);
		}
	    mFeaturedViewHolder.mAction.setVisibility(View.VISIBLE);
	    // A null price shows the generic buy label instead of a price.
	    String price = mFeaturedItem.getPrice();
	    if(price != null)
	    {
	    	mFeaturedViewHolder.mAction.setText(price);
	    }
	    else
	    {
	    	mFeaturedViewHolder.mAction.setText(R.string.issue_grid_buy);
	    }
	    
	    mFeaturedViewHolder.mAction.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				mFeaturedItem.requestPurchase();
			}
		});
	    setPreviewIssueListener();
	}
	
	public void setDownloadableState()
	{
		dismissProgressViews();
		mFeaturedViewHolder.mDownload.setVisibility(View.VISIBLE);
		if(mFeaturedViewHolder.mIssueSize != null)
		{
			mFeaturedViewHolder.mIssueSize.setVisibility(View.VISIBLE);
		}
	    mFeaturedViewHolder.mAction.setVisibility(View.GONE);
	    
	    mFeaturedViewHolder.mDownload.setOnClickListener(new OnClickListener() 
	    {
			@Override
			public void onClick(View v) 
			{
				//only install while the device is online
				if (!OfflineHelper.isOffline())
				{
					mFeaturedItem.requestInstall();
				}
			}
		});
	    setPreviewIssueListener();
	}
	
	public void setPreviewIssueListener()
	{
		mFeaturedViewHolder.mCover.setOnClickListener(previewIssueListener);
	}

	@Override
	public void notifyDownloadProgress(final long totalSoFar, final long totalToDownload, boolean setText) 
	{
		
	    mFeaturedViewHolder.mProgressText.setVisibility(View.VISIBLE);
	    mFeaturedViewHolder.mProgressBar.setVisibility(View.VISIBLE);
	    if(mFeaturedViewHolder.mProgressBar != null)
            mFeaturedViewHolder.mProgressBar.setIndeterminate(false);
	    
	    // Byte counts are shown in KB below 1 MB (1048576 bytes) and in MB at or above it.
	    final float ONE_MB = 1024f * 1024f;
	    float totalSoFarF = totalSoFar;
	    float totalToDownloadF = totalToDownload;
	    float totalDownloadTempF = totalToDownloadF/ONE_MB;
	    if(setText)
	    {

	    	String format = "";
	    	
	    	if(mFeaturedViewHolder.mProgressBar == null)
	    	{
	    		format = getResources().getString(R.string.downloading);
	    	}
	    	String totalSoFarText;

	    	// For example, 512000 of 2097152 bytes: 512000 is under one MB, so it shows as 500 KB;
	    	// the total is 2.0 MB, so the text is "500 KB / 2.0 MB".
	    	if(totalSoFar < ONE_MB )
	    	{

	    		float totalSoFarTempKBF = totalSoFarF/1024f;
	    		if(totalDownloadTempF < 1f)
	    		{
	    			// totalToDownload is a long, so this is integer division and the KB value is
	    			// truncated before the float conversion: 700000 bytes gives 683, not 683.59.
	    			float totalToDownloadKB = totalToDownload/1024;
	    			totalSoFarText = String.format(format + "%d KB / %d KB", (int) totalSoFarTempKBF, (int) totalToDownloadKB);
	    		}
	    		else
	    		{
	    			totalSoFarText = String.format(format + "%d KB / %.1f MB", (int) totalSoFarTempKBF, totalDownloadTempF);
	    		}

	    	}
	    	else
	    	{	
	    		float totalDownloadTempSoFarF = totalSoFarF/ONE_MB;
	    		totalSoFarText = String.format(format + "%.1f MB / %.1f MB", totalDownloadTempSoFarF, totalDownloadTempF);

	    	}

	    	mFeaturedViewHolder.mProgressText.setText(totalSoFarText);
	    }
	    //determine percentage complete
        int percentComplete = (int)(((totalSoFarF / totalToDownloadF) * 100));
        if(mFeaturedViewHolder.mProgressBar != null)
        {
        	
        	mFeaturedViewHolder.mProgressBar.setProgress(percentComplete);
        }
	    	
	}

	@Override
	public void notifyDownloadProgressIndeterminate() {
		// Used when no byte counts are known: the bar spins and shows the waiting label.
		mFeaturedViewHolder.mProgressText.setText(getResources().getString(R.string.waiting));
		mFeaturedViewHolder.mProgressBar.setIndeterminate(true);
	}
	
	
	/**
	 * Opens the preview screen with the item's identifier and its config's _id as extras; the same
	 * key strings must be read on the receiving side.
	 */
	public void handlePreviewIssue()
    {
    	Intent intent =  new Intent(getContext(), PreviewActivity.class);
    	intent.putExtra("page_view_activity_extra_issue", mFeaturedItem.getItemIdentifier());
    	intent.putExtra("EXTRA_KEY_CONFIG_ID", mFeaturedItem.mConfig._id);
    	getContext().startActivity(intent);
    }
	
	/**
	 * The downloaded-issues path loads the cover with the loader's default options. Other screens
	 * show the splash image for this orientation while loading, for an empty url and on failure,
	 * and cache the image in memory and on disk.
	 */
	public void downloadFeaturedItemImageView(Boolean isDownloadedActivity)
	{
		 
		 String imageUrl = mFeaturedItem.getImageUrl(mOrientation);
		 int splashImageResourceId = AppStudioCore.getInstance().getSplashImageResourceId(mOrientation);

		 if ( isDownloadedActivity )
		 {
			 ImageLoader.getInstance().displayImage(imageUrl, mFeaturedViewHolder.mCover);
		 } else {

			 //show the splash image while loading, for empty urls and on failure
			 DisplayImageOptions options = new DisplayImageOptions.Builder()
			 .showImageOnLoading(splashImageResourceId)
			 .showImageForEmptyUri(splashImageResourceId)
			 .showImageOnFail(splashImageResourceId)
			 .cacheInMemory(true)
			 .cacheOnDisk(true)
			 .build();

			 ImageLoader.getInstance().displayImage(imageUrl, mFeaturedViewHolder.mCover, options);
			 
		 }
 
		 
	}

}
