package com.bririlin.appstudio.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The views of one featured item card or preview page, looked up once and kept with the view. A
 * layout that lacks a view leaves its field null.
 */
public class FeaturedViewHolder
{
	/**
	 * Any field may be null when the layout lacks that view; check before use.
	 */
	public TextView mPublication;
	public TextView mTitle;
	public TextView mSubTitle;
	public TextView mDescription;
	public TextView mAction;
	public TextView mProgressText;
	public TextView mIssueSize;
	public TextView mSubscribe;
	public FeaturedItemImageView mCover;
	/**
	 * Can show a loading ring while the preview image is fetched.
	 */
	public CustomizedImageView mPreview;
	public ProgressBar mProgressBar;
	public ImageView mDownload;
	public ImageView mUpdateIndicator;
	public ImageView mNewIndicator;
	public ViewGroup mFeaturedContainer;
	public View mDivider;
}
