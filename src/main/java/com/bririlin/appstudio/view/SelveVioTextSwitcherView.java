package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextSwitcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one option of a list at a time; each click moves on to the next option (after the last
 * comes the first again) and reports it to the click listener.
 */
public class SelveVioTextSwitcherView extends TextSwitcher {

    private List<String> mOptions = new ArrayList<String>();
    private int mSelection;
    private ClickListener mClickListener;

    public SelveVioTextSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The layout's root must be a TextView; it is inflated for both of the switcher's text views.
     */
    public void setTextView(final int layout) {
        // The switcher makes both of its text views from this factory, so call this before
        // setSelection or click.
        setFactory(new ViewFactory() {
            @Override
            public View makeView() {
                // attachToRoot is false because the switcher adds the view itself; the parent only
                // supplies layout params.
                return LayoutInflater.from(getContext()).inflate(layout, SelveVioTextSwitcherView.this, false);
            }
        });
    }

    public void setOptions(List<String> options) {
        // The selection is kept as it is; set it again if the new list is shorter.
        mOptions = options;
    }

    /**
     * This overloads View's setOnClickListener with another type, so it does not replace View's
     * listener and taps do not call click.
     */
    public void setOnClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Shows the option at the index without reporting it.
     */
    public void setSelection(int index) {
        mSelection = index;
        // setCurrentText changes the text with no animation. An index outside the list throws.
        setCurrentText(mOptions.get(index));
    }

    public void click() {
        // Wraps to the start: with 3 options, 2 goes to 0. An empty list makes % divide by zero.
        mSelection = (mSelection + 1) % mOptions.size();
        String item = mOptions.get(mSelection);
        // Unlike setSelection, this animates the change.
        setText(item);
        if (mClickListener != null) {
            mClickListener.onClickListener(mSelection, item);
        }
    }

    public interface ClickListener {
        void onClickListener(int index, String item);
    }
}
