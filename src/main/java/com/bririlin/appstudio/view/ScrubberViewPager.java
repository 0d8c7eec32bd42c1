/*
 * ViewPager that ignores move events while it has three or fewer children, so a drag does not
 * scroll it then. Other actions, and moves with more children, fall through to normal ViewPager
 * handling.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrubberViewPager extends ViewPager {

    private static final int VISIBLE_THUMBNAILS = 3;

    public ScrubberViewPager(Context context) {
        super(context);
    }

    public ScrubberViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false for a move means the pager neither intercepts it from its children nor
        // reports it as handled.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (getChildCount() <= VISIBLE_THUMBNAILS) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (getChildCount() <= VISIBLE_THUMBNAILS) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
}
