/*
 * Supplies the featured grid with one FeaturedItemView per FeaturedItem, reusing recycled cells
 * and their view holders. Orientation and phone layout are read once at construction and passed to
 * every bind. Removing or clearing items calls cleanUp on each one, and changeFeaturedItemList
 * replaces the list only when an item's id, issue state or modified flag differs. refresh reloads
 * every item from the database off the main thread and then redraws the grid.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;

import java.util.List;

public class FeaturedManagerAdapter extends AsymmetricGridViewAdapter<FeaturedItem> 
{
	protected boolean mShowPublications = true;
	protected PageOrientation mOrientation;
	protected boolean mIsSmartPhone;
	
	
	public FeaturedManagerAdapter(Context context, AsymmetricGridView list, List<FeaturedItem> objects, boolean showPublications)
	{
		super(context, list, objects);
		mShowPublications = showPublications;
		// Captured once, so a later orientation change needs a new adapter for the cells to get
		// the new orientation.
		mOrientation = PageOrientation.getPageOrientation(context.getResources().getConfiguration().orientation);
		mIsSmartPhone = AppStudioCore.getInstance().isSmartPhone();
	}
	
	public FeaturedManagerAdapter(Context context, AsymmetricGridView list, List<FeaturedItem> objects)
	{
		this(context, list, objects, true);
	}
	
	@Override
	public View getActualView(int position, View convertView, ViewGroup parent) 
	{
		FeaturedItemView item = null;
		
		// Only a FeaturedItemView is reused; any other recycled view is ignored and a new cell is
		// inflated.
		if(convertView instanceof FeaturedItemView)
		{
			item = (FeaturedItemView) convertView;
		}
		
		FeaturedViewHolder viewHolder;
		
		if(item == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			item =  (FeaturedItemView) inflater.inflate(getItemView(), parent, false);
			
			viewHolder = new FeaturedViewHolder();
			viewHolder.mPublication = (TextView)item.findViewById(R.id.featured_publication);
			viewHolder.mCover = (FeaturedItemImageView) item.findViewById(R.id.featured_cover);
			viewHolder.mTitle = (TextView) item.findViewById(R.id.featured_title);
			viewHolder.mProgressBar = (ProgressBar) item.findViewById(R.id.featured_progress_bar);
			viewHolder.mDownload = (ImageView) item.findViewById(R.id.download_action);
			viewHolder.mUpdateIndicator = (ImageView) item.findViewById(R.id.issue_update_indicator);
			viewHolder.mNewIndicator = (ImageView) item.findViewById(R.id.issue_new_indicator);
			viewHolder.mAction = (TextView) item.findViewById(R.id.featured_action);
			viewHolder.mProgressText = (TextView) item.findViewById(R.id.featured_progress_text);
			viewHolder.mFeaturedContainer = (ViewGroup) item.findViewById(R.id.featured_container);
			
			// The holder is stored under its own tag key, so the widget lookups run once per
			// inflated cell rather than on every bind.
			item.setTag(R.id.featured_view_holder_tag, viewHolder);
		}
		else
		{
			viewHolder = (FeaturedViewHolder) item.getTag(R.id.featured_view_holder_tag);
		}
		
		//a position of -1 has no item to bind
		if(position != -1)
		{
			FeaturedItem featuredItem = getItem(position);
			
			// Edit mode and the downloaded-activity flag are always false for cells built here.
			item.setFeaturedItem(featuredItem, viewHolder, mOrientation, mShowPublications, false, mIsSmartPhone, false);
			setCurrentView(item, featuredItem, viewHolder);
		}
		
		return item;
	}
	
	/**
	 * Layout used for each new cell; it must have a FeaturedItemView root and the ids looked up
	 * above.
	 */
	public int getItemView()
	{
		return R.layout.featured_item;
	}
	
	
	/**
	 * Empty hook that runs after each bind so a subclass can adjust the cell.
	 */
	public void setCurrentView(FeaturedItemView view,  FeaturedItem featuredItem, FeaturedViewHolder viewHolder)
	{
		
	}
	
	@Override
	public void remove(FeaturedItem object) 
	{
		super.remove(object);
		object.cleanUp();
	}
	
	@Override
	public void clear()
	{
		// A copy is taken first because super.clear empties the list whose items still need
		// cleanUp.
		List<FeaturedItem> objects =  copyOfObjects();
		super.clear();
		
		for(FeaturedItem object : objects)
		{
			object.cleanUp();
		}
	}
	
	/**
	 * Returns true when the list was replaced. Different sizes always count as a change; otherwise
	 * items are compared in order and the first pair that differs stops the loop.
	 */
	public boolean changeFeaturedItemList(List<FeaturedItem> newList) 
	{
		//figure out if we need to change
		boolean change = (newList.size() != items.size());
		
		if(!change)
		{
			//compare the id, the install state and the modified flag
			List<FeaturedItem> oldList = copyOfObjects();
			
			for(int i = 0; i < oldList.size() && !change; i++)
			{
				FeaturedItem oldItem = oldList.get(i);
				FeaturedItem newItem = newList.get(i);
				
				change = !((oldItem.getItemId() == newItem.getItemId() ) && 
						   (oldItem.mIssue.getIssueState() == newItem.mIssue.getIssueState()) &&
						   (oldItem.mIssue.isModified() == newItem.mIssue.isModified()));
			}
		}
		
		if(change)
		{
			// Notifications are off during clear so the clear alone does not notify; they are
			// turned back on before setItems.
			setNotifyOnChange(false);
			clear();
			setNotifyOnChange(true);
			setItems(newList);
		}
		

		return change;
	}

	@Override
	public long getItemId(int position) 
	{
		FeaturedItem theItem = getItem(position);
		return theItem.getItemId();
	}

	/**
	 * Ids come from FeaturedItem.getItemId, so the grid can keep track of cells across data
	 * changes.
	 */
	@Override
	public boolean hasStableIds() 
	{
		return true;
	}

	public void refresh()
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
				// Works on a copy so the loop does not walk the adapter's own list while the main
				// thread may change it.
				List<FeaturedItem> items = copyOfObjects();
				for(FeaturedItem item : items)
				{
					item.refresh(db);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void unused)
			{
				// onPostExecute runs on the main thread, so redrawing the grid after all items
				// refreshed is done there.
				notifyDataSetChanged();
			}
			
		};
		
		task.execute();
	}
	
	
}
