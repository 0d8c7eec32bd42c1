/*
 * Frames the thumbnail of the selected page. setPage stores the thumbnail's page and applies the
 * current selection at once. The adapter's selection callback repeats the check whenever the
 * selected page changes.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bririlin.appstudio.db.Page;

/**
 * A page thumbnail in the scrubber strip; the thumbnail of the selected page is framed.
 */
public class ScrubberImageView extends ImageView implements ScrubberImageAdapter.OnSelectedPageListener {

    /**
     * Frame thickness in pixels, because setPadding takes pixel values.
     */
    private static final int FRAME = 6;

    private Page mPage;

    public ScrubberImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPage(Page page, Page selectedPage) {
        mPage = page;
        onSelectedPage(selectedPage);
    }

    @Override
    public void onSelectedPage(Page page) {
        // Pages are matched by id. A null id never matches, so a page without an id is never
        // framed.
        boolean selected = mPage != null && page != null && mPage.getId() != null && mPage.getId().equals(page.getId());
        // The padding is set in both states, so the image keeps the same size and only the colour
        // showing through the padding changes.
        setPadding(FRAME, FRAME, FRAME, FRAME);
        setBackgroundColor(selected ? Color.rgb(0x33, 0x99, 0xff) : Color.TRANSPARENT);
        // Sets the view's selected state, which state-based drawables and accessibility can read.
        setSelected(selected);
    }
}
