/*
 * Supplies thumbnail cells for a page scrubber, one for each Page in the list given at
 * construction. The constructor works out which positions start a new section, so getView shows
 * the caption only on the first page of each run of pages sharing a title. On every getView call,
 * the thumbnail, caption text and caption background are read from the readable database through
 * the page's section.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.ColorUtils;
import com.bririlin.appstudio.util.Log;

import java.util.List;

public class PhonePageGalleryAdapter extends BaseAdapter {
	private static final String TAG = "PhonePageGalleryAdapter";
	private Context context;
	private List<Page> pageList;
	/**
	 * Parallel to pageList and sized from it at construction. pageList must keep that size for
	 * getView to index this array.
	 */
	private boolean[] sectionAtIndex;

	/**
	 * Cached in the view tag so a recycled cell skips its findViewById lookups.
	 */
	private class ViewHolder {
		ImageView pageImage;
		TextView sectionText;
		LinearLayout textContainer;
	}

	public PhonePageGalleryAdapter(Context context, List<Page> pageList) {
		this.context = context;
		this.pageList = pageList;
		assignSectionTitlePositions(pageList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.e(TAG, "RECYCLE VIEW: " + convertView);
		ViewHolder viewHolder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.smartphone_scrubber_item,
					null);

			viewHolder = new ViewHolder();
			viewHolder.pageImage = (ImageView) convertView
					.findViewById(R.id.scrubber_image_item);
			TextView txtView = ((TextView) convertView
					.findViewById(R.id.scrubber_caption));
			viewHolder.sectionText = txtView;
			viewHolder.textContainer = (LinearLayout) convertView
					.findViewById(R.id.text_container);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Page info = pageList.get(position);
		if (sectionAtIndex[position] == true) {
			viewHolder.sectionText.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the caption's layout space, so cells with and
			// without a caption take the same room.
			viewHolder.sectionText.setVisibility(View.INVISIBLE);
		}
		// The text is set even when the caption is hidden.
		viewHolder.sectionText.setText(getSectionTitle(info.getIdentifier()));
		Bitmap imageBM = null;
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

		// Any failure is logged and imageBM stays null, so the line below clears a recycled cell
		// instead of leaving the previous page's bitmap.
		try {
			imageBM = getImageView(db, info);
		} catch (Exception e) {
			Log.e(TAG, "getImageView " + e);
		}
		viewHolder.pageImage.setImageBitmap(imageBM);

		// caption background takes the section colour, black by default
		String colorStr = getBackgroundColor(info.getIdentifier());
		Integer colorInt = null;

		if (colorStr != null) {
			colorInt = ColorUtils.getColorValue(colorStr);
		}

		// Black is used when there is no section colour string or ColorUtils returned null for it.
		if (colorInt == null) {
			colorInt = Color.BLACK;
		}
		viewHolder.textContainer.setBackgroundColor(colorInt);

		return convertView;
	}

	@Override
	public int getCount() {
		return pageList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the Page.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * This will detect if a section starts at this {@link Page} item.
	 * 
	 * @param pageList
	 */
	private void assignSectionTitlePositions(List<Page> pageList) {

		sectionAtIndex = new boolean[pageList.size()];
		String lastTitle = null;

		for (int i = 0; i < pageList.size(); i++) {
			String title = getSectionTitle(pageList.get(i).getIdentifier());
			// Titles are compared ignoring case, and a null title resets lastTitle. Example:
			// titles A, A, null, A, B give true, false, false, true, true.
			if (title != null
					&& (lastTitle == null || !title.equalsIgnoreCase(lastTitle))) {
				sectionAtIndex[i] = true;
			} else {
				sectionAtIndex[i] = false;
			}
			lastTitle = title;
		}
	}

	/**
	 * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
	 * callers may get null without an exception.
	 */
	private Bitmap getImageView(SQLiteDatabase db, Page page) throws Exception {
		Bitmap imageBM = null;
		page.refreshIfLazy(db);
		String filePath = page.getThumbnailPath(AppStudioCore.getAppContext(),
				db);
		imageBM = BitmapFactory.decodeFile(filePath);
		return imageBM;
	}

	// colour of the section the page belongs to
	public String getBackgroundColor(String pageIdentifier) {
		String color = null;
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

		// String.valueOf turns a null identifier into the text "null" before the lookup.
		Page page = Page.pageForIdentifier(db, String.valueOf(pageIdentifier));
		Section section = page.getSection();
		if (section != null) {
			try {
				section.refreshIfLazy(db);
				color = section.getColour();
			} catch (DatabaseException | NoSuchFieldException e) {
				Log.e(TAG, "getBackgroundColor " + e);
			}

		}
		return color;
	}

	// title of the section the page belongs to
	public String getSectionTitle(String pageIdentifier) {
		String title = null;
		SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
		Page page = Page.pageForIdentifier(db, String.valueOf(pageIdentifier));
		Section section = page.getSection();
		if (section != null) {

			try {
				section.refreshIfLazy(db);
				title = section.getTitle();
			} catch (DatabaseException | NoSuchFieldException e) {
				Log.e(TAG, "getSectionTitle " + e);
			}
		}
		return title;
	}
}
