package com.bririlin.appstudio.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * List of journal issues, one JournalItemView row each.
 */
public class JournalListAdapter
{
	/**
	 * The views of one journal row, looked up once and handed to JournalItemView.
	 */
	public static class ViewHolder
	{
		/**
		 * Public fields filled by whoever inflates the row; nothing here sets them.
		 */
		public TextView issueTitle;
		public TextView issueDes;
		public TextView progressText;
		public TextView actionText;
		public TextView publishedYearText;
		public ImageView downloadableImageView;
		public ProgressBar progressBar;
		public View headerView;
		public View shadowView;
		public View showMore;
	}
}
