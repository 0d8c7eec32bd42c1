/*
 * Sizes scrubber thumbnails to fill a grid. Each row from ScrubberImageAdapter is given layout
 * params computed from the current display size and the column count of the orientation.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;

import java.util.List;

/**
 * Scrubber thumbnails for a grid: three to a row in portrait, five in landscape.
 */
public class GridScrubberImageAdapter extends ScrubberImageAdapter {

    private final PageOrientation mOrientation;

    public GridScrubberImageAdapter(Context context, List<Page> pages, Uri[] thumbnailURIs, PageOrientation orientation) {
        super(context, pages, thumbnailURIs, orientation);
        // Kept here because the column count depends on the orientation.
        mOrientation = orientation;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
        View row = super.getView(position, convertview, parent);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The display metrics are read on every call, so rows built after a rotation get the new
        // dimensions.
        row.setLayoutParams(getLayoutParams(metrics.widthPixels, metrics.heightPixels));
        return row;
    }

    public int getColumnCount() {
        return mOrientation == PageOrientation.LANDSCAPE ? 5 : 3;
    }

    @Override
    protected ViewGroup.LayoutParams getLayoutParams(int screenWidth, int screenHeight) {
        // Example for a 1080×1920 portrait screen: width = 1080/3 = 360 and height = 360×1920/1080
        // = 640. Multiplying before dividing keeps the integer result exact in this case.
        int width = screenWidth / getColumnCount();
        // Thumbnails keep the screen's proportions.
        return new AbsListView.LayoutParams(width, width * screenHeight / screenWidth);
    }
}
