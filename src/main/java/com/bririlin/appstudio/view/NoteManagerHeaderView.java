/*
 * Header for the note manager that shows either a tag filter spinner or a single note's title,
 * never both. The spinner list is built by getDisplayTagList: an "all notes" placeholder tag at
 * index 0, followed by the user-defined tags. initialiseSpinner creates the adapter, so it must
 * run before setSpinnerSelection or updateTagList, which both use mAdapter. showNoteTitle and
 * showSpinner switch between the two modes by setting their visibility.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;

import java.util.List;

public class NoteManagerHeaderView extends RelativeLayout {
    private Spinner mSpinner;
    private TextView mNoteTitle;
    private TagSpinnerAdapter mAdapter;

    public NoteManagerHeaderView(Context context) {
        super(context);
    }

    public NoteManagerHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteManagerHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSpinner = (Spinner) findViewById(R.id.spinner);
        mNoteTitle = (TextView) findViewById(R.id.note_title);
        // The prompt is set here and again in initialiseSpinner, so it is in place even before the
        // adapter exists.
        mSpinner.setPrompt(getContext().getString(R.string.all_notes));
    }

    public void initialiseSpinner() {
        //tint spinner background with the primary text colour
        mSpinner.getBackground().setColorFilter(ThemeManager.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
        mSpinner.setPrompt(getContext().getString(R.string.all_notes));

        //create adapter
        List<UserTag> tagList = getDisplayTagList();
        // The note title string is passed to the adapter along with the tag list.
        mAdapter = new TagSpinnerAdapter(getContext(), R.layout.drop_down_tag_row, tagList, getContext().getString(R.string.note_title));
        mSpinner.setAdapter(mAdapter);
    }

    /**
     * Set Spinner selected position
     * @param curTag : selected tag object
     */
    public void setSpinnerSelection(UserTag curTag) {
        if (curTag != null) {
            // indexOf depends on UserTag equality. If the tag is not in the list it returns -1,
            // the range check fails and the current selection is kept. A tag found at index 2
            // selects spinner row 2, because the placeholder occupies row 0.
            int pos = mAdapter.getTagList().indexOf(curTag);
            if(pos >=0 && pos < mAdapter.getTagList().size()) {
                mSpinner.setSelection(pos);
            }
        }
    }

    /**
     * Reload the spinner's tag list
     */
    public void updateTagList() {
        // The list is emptied and rebuilt rather than merged, so a new placeholder returns to
        // index 0 and deleted tags disappear.
        mAdapter.clear();
        mAdapter.addAll(getDisplayTagList());
        mAdapter.notifyDataSetChanged();
    }

    public List<UserTag> getDisplayTagList() {
        // The returned list must be mutable, because the placeholder is inserted into it at the
        // front.
        List<UserTag> tagList = UserTag.getAllUserDefinedTags();
        // The placeholder has only a name set, which marks the "all notes" entry.
        UserTag tag = new UserTag();
        tag.name = getContext().getString(R.string.all_notes);
        tagList.add(0, tag);
        return tagList;
    }

    public void showNoteTitle(String title) {
        mNoteTitle.setText(title);
        mNoteTitle.setTextColor(ThemeManager.getPrimaryTextColor());
        mNoteTitle.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
    }

    public void showSpinner() {
        mNoteTitle.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
    }
}
