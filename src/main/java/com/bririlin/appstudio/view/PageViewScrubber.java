/*
 * Defines the page list of a scrubber with methods named like those of AdapterView, so a list view
 * can meet most of the contract through the methods it already has. Item callbacks pass the
 * PageViewScrubber rather than the raw list. The nested listener bridges the framework's selection
 * callbacks to that form.
 */
package com.bririlin.appstudio.view;

import android.net.Uri;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.AdapterView;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Page;

import java.util.List;

/**
 * The page list of a Scrubber (e.g. SideNavigatorView); positions are flat page indexes.
 */
public interface PageViewScrubber {

    void initializeWithPages(List<Page> pages, Uri[] thumbnailUris, PageOrientation orientation);

    void notifyPageChange(Page page);

    void setSelection(int position);

    /** Returns the Page at a flat page index. */
    Object getItemAtPosition(int position);

    void setOnItemClickListener(OnItemClickListener listener);

    void setOnItemSelectedListener(OnItemSelectedListener listener);

    ScrubberDelegate createCustomScrubberDelegate();

    void startAnimation(Animation animation);

    void setVisibility(int visibility);

    int getVisibility();

    void setFocusableInTouchMode(boolean focusableInTouchMode);

    interface OnItemClickListener {
        void onItemClick(PageViewScrubber parent, View view, int position, long id);
    }

    /**
     * Takes the list's selection callbacks and hands them on with the scrubber holding the list.
     */
    abstract class OnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public abstract void onItemSelected(PageViewScrubber parent, View view, int position, long id);

        public abstract void onNothingSelected(PageViewScrubber parent);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The scrubber passed on is the adapter view itself when it implements
            // PageViewScrubber. Otherwise it is its nearest ancestor that does.
            onItemSelected(scrubberOf(parent), view, position, id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            onNothingSelected(scrubberOf(parent));
        }

        /**
         * Walks up the parent chain until it meets a PageViewScrubber. It returns null when no
         * ancestor implements it, so a listener can receive a null scrubber.
         */
        private static PageViewScrubber scrubberOf(View view) {
            Object v = view;
            while (v != null && !(v instanceof PageViewScrubber)) {
                // getParent returns a ViewParent, and not every ViewParent is a View, so each step
                // uses the type that the current object actually has.
                v = (v instanceof View) ? ((View) v).getParent() : ((ViewParent) v).getParent();
            }
            return (PageViewScrubber) v;
        }
    }
}
