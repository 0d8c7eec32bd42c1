/*
 * Adapter for the thumbnail strip that pairs each page with the thumbnail file URI at the same
 * index. It builds one row per page with the decoded image, a section title and a section-coloured
 * background. Section boundaries are computed once at construction by loading each page's section,
 * so a title shows only on the first page of each run of same-titled pages. Each row's image view
 * created here is registered as a selected-page listener. notifyPageChange pushes the current page
 * to all of them and also stores it for rows bound later. Subclasses supply layout parameters for
 * a given screen size.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.ColorUtils;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class ScrubberImageAdapter extends ArrayAdapter {

    public static final String TAG = "ScrubberImageAdapter";
    List<Page> pages;
    Uri[] thumbnailURIs;
    /**
     * Grows by one for each row inflated in getView; recycled rows are not added again, so each
     * image view is notified once per change.
     */
    private List<OnSelectedPageListener> selectedListeners = new ArrayList<OnSelectedPageListener>();
    /**
     * Last page passed to notifyPageChange, null until the first call; getView hands it to each
     * row's image view through setPage.
     */
    private Page currentSelectedPage;
    /**
     * For each index, true where a new section title starts; sized to the page list at
     * construction.
     */
    private boolean[] sectionAtIndex;
    private List<String> sectionTitleList = new ArrayList<String>();

    public ScrubberImageAdapter(Context context, List<Page> pages,
                                Uri[] thumbnailURIs, PageOrientation orientation) {
        // ArrayAdapter is given thumbnailURIs, but getCount, getItem and getItemId read
        // thumbnailURIs' length and pages, so both must describe the same pages in the same order.
        super(context, R.layout.scrubber_image_view, thumbnailURIs);
        this.pages = pages;
        this.thumbnailURIs = thumbnailURIs;
        assignSectionTitlePositions(pages);
    }

    public int getCount() {
        return thumbnailURIs.length;
    }

    public Object getItem(int position) {
        return pages.get(position);
    }

    public long getItemId(int position) {
        return pages.get(position).getId();
    }

    /**
     * Returns null both when the page has no section and when loading fails; failures are only
     * logged.
     */
    public String getSectionTitle(Page page) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        try {
            page.refreshIfLazy(db);
            Section section = page.getSection();
            if (section != null) {
                section.refreshIfLazy(db);
                return section.getTitle();
            }
        } catch (DatabaseException | NoSuchFieldException e) {
            Log.e(TAG, "getSectionTitle " + e);
        }
        return null;
    }

    /**
     * Same lookup as getSectionTitle, but it returns the section's colour string, or null.
     */
    public String getBackgroundColor(Page page) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        try {
            page.refreshIfLazy(db);
            Section section = page.getSection();
            if (section != null) {
                section.refreshIfLazy(db);
                return section.getColour();
            }
        } catch (DatabaseException | NoSuchFieldException e) {
            Log.e(TAG, "getBackgroundColor " + e);
        }
        return null;
    }

    /**
     * Example: titles "News", "news", "Sport", null, "Sport" give true, false, true, false, true.
     * Comparison ignores case, and a null title never starts a section but does reset the previous
     * title. sectionTitleList keeps every title, null included, so it stays index-aligned with the
     * pages.
     */
    private void assignSectionTitlePositions(List<Page> entities) {
        sectionAtIndex = new boolean[entities.size()];
        String currentChar = null;
        for (int i = 0; i < entities.size(); i++) {
            String title = getSectionTitle(entities.get(i));
            if (title != null && !title.equalsIgnoreCase(currentChar)) {
                sectionAtIndex[i] = true;
            } else {
                sectionAtIndex[i] = false;
            }
            currentChar = title;
            sectionTitleList.add(title);
        }
    }

    public View getView(int position, View convertview, ViewGroup parent) {

        ViewHolder viewHolder = null;
        View row = convertview;
        if (row == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            row = inflater.inflate(R.layout.scrubber_image_view, parent, false);
            viewHolder.scrubberImageView = (ScrubberImageView) row.findViewById(R.id.scrubber_image);
            viewHolder.sectionTitleText = (TextView) row.findViewById(R.id.section_text);
            viewHolder.titleTextContainer = (LinearLayout) row.findViewById(R.id.text_container);
            row.setTag(viewHolder);
            // Only freshly inflated image views are registered, so the listener list grows to the
            // number of distinct rows ever created.
            selectedListeners.add(viewHolder.scrubberImageView);
        } else {
            viewHolder = (ViewHolder) row.getTag();
        }
        // Any exception while binding is printed, and the row is returned partly bound.
        try {
            Uri androidUri = thumbnailURIs[position];
            // The thumbnail is decoded on every bind; a null bitmap from a failed decode is passed
            // to the image view as is.
            Bitmap bm = getImageView(androidUri);
            viewHolder.scrubberImageView.setImageBitmap(bm);
            viewHolder.scrubberImageView.setPage(pages.get(position), currentSelectedPage);
            if (sectionAtIndex[position]) {
                viewHolder.sectionTitleText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.sectionTitleText.setVisibility(View.GONE);
            }
            viewHolder.sectionTitleText.setText(sectionTitleList.get(position));
            Integer pageSectionColor = null;
            String color = getBackgroundColor(pages.get(position));
            if (color != null) {
                pageSectionColor = ColorUtils.getColorValue(color);
            }
            // default to black when the section has no usable colour
            if (pageSectionColor == null) {
                pageSectionColor = Color.BLACK;
            }
            viewHolder.titleTextContainer.setBackgroundColor(pageSectionColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return row;
    }

    /**
     * Decodes the image at the Uri's path. The first pass, with inJustDecodeBounds, only reads the
     * dimensions into bfoOptions without allocating pixels. On OutOfMemoryError it requests
     * garbage collection and retries once with inSampleSize 3 for a smaller bitmap, returning null
     * if that also fails.
     */
    Bitmap getImageView(Uri androidUri) {

        Bitmap bitmap = null;
        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
        bfoOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(androidUri.getPath(), bfoOptions);
        BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
        try {
            bitmap = BitmapFactory.decodeFile(androidUri.getPath(), btmapOptions);
        } catch (OutOfMemoryError error) {
            System.gc();
            Runtime.getRuntime().gc();
            btmapOptions.inSampleSize = 3;
            try {
                bitmap = BitmapFactory.decodeFile(androidUri.getPath(), btmapOptions);
            } catch (OutOfMemoryError r) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    protected abstract ViewGroup.LayoutParams getLayoutParams(int screenWidth, int screenHeight);

    /**
     * Stores the page before notifying, so rows bound afterwards also receive it.
     */
    public void notifyPageChange(Page page) {
        currentSelectedPage = page;
        for (OnSelectedPageListener listener : selectedListeners) {
            listener.onSelectedPage(page);
        }
    }

    public interface OnSelectedPageListener {
        public void onSelectedPage(Page page);
    }

    public class ViewHolder {
        public ScrubberImageView scrubberImageView;
        public TextView sectionTitleText;
        public LinearLayout titleTextContainer;
    }
}
