/*
 * Phone variant of the note edit pane that holds the note view and a full-screen tag view in a
 * ViewSwitcher. Child 1 counts as the tag view. showTagView moves forward to it, and the note-view
 * methods step back to child 0 only when child 1 is showing.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewSwitcher;

import com.bririlin.appstudio.core.R;

public class PhoneNoteManagerEditNoteView extends NoteManagerEditNoteView {

    private ViewSwitcher mViewSwitcher;

    public PhoneNoteManagerEditNoteView(Context context) {
        super(context);
    }

    public PhoneNoteManagerEditNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneNoteManagerEditNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mViewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
    }

    public void showTagView() {
        // A ViewSwitcher with two children wraps around, so calling this while the tag view is
        // showing goes back to child 0.
        mViewSwitcher.showNext();
    }

    @Override
    public void showSingleNoteView() {
        if (mViewSwitcher.getDisplayedChild() == 1) {
            mViewSwitcher.showPrevious();
        }
    }

    @Override
    public void showEditNoteView() {
        // Stepping back first means the pane always becomes visible on the note view, not the tag
        // view.
        if (mViewSwitcher.getDisplayedChild() == 1) {
            mViewSwitcher.showPrevious();
        }
        setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isTagViewFullScreenVisible() {
        return mViewSwitcher.getDisplayedChild() == 1;
    }

}
