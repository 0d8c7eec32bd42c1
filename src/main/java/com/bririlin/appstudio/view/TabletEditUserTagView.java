/*
 * Lets the user edit which tags a page carries. onFinishInflate finds the list and makes it
 * multi-choice. initializeView then reloads all user-defined tags and checks those the page
 * already has, so it must run after inflation. getCheckedTags reads the result back through
 * checkedTags. BookmarkNoteBaseView uses checkedTags and TagListAdapter as well.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-choice list of all user tags, with the given tags checked.
 */
public class TabletEditUserTagView extends LinearLayout {

    protected ArrayAdapter<UserTag> tagListAdapter;
    protected ListView tagListView;

    public TabletEditUserTagView(Context context) {
        super(context);
    }

    public TabletEditUserTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletEditUserTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tagListView = (ListView) findViewById(R.id.tag_list_view);
        tagListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }

    public void initializeView(List<UserTag> pageUserTag) {
        // Each call builds a new adapter from a fresh load of the tags.
        tagListAdapter = new TagListAdapter(getContext(), UserTag.getAllUserDefinedTags());
        tagListView.setAdapter(tagListAdapter);
        // Clears the check marks left by an earlier call, so they do not stay on positions of the
        // new adapter.
        tagListView.clearChoices();
        // pageUserTag must not be null. An empty list leaves every row unchecked.
        for (UserTag tag : pageUserTag) {
            // getPosition matches tags by equals. A tag that is not among the loaded tags gives -1
            // and is skipped.
            int position = tagListAdapter.getPosition(tag);
            if (position >= 0) {
                tagListView.setItemChecked(position, true);
            }
        }
    }

    public List<UserTag> getCheckedTags() {
        return checkedTags(tagListView, tagListAdapter);
    }

    /**
     * Walks the adapter positions in order and collects the rows that the list reports as checked.
     * It returns a new list, which is empty when nothing is checked.
     */
    static List<UserTag> checkedTags(ListView listView, ArrayAdapter<UserTag> adapter) {
        List<UserTag> result = new ArrayList<UserTag>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (listView.isItemChecked(i)) {
                result.add(adapter.getItem(i));
            }
        }
        return result;
    }

    /**
     * Checkable rows showing the tag names.
     */
    static class TagListAdapter extends ArrayAdapter<UserTag> {
        TagListAdapter(Context context, List<UserTag> tags) {
            // The root of this platform layout is a CheckedTextView. The cast in getView therefore
            // holds, and the list's checked state shows as a tick.
            super(context, android.R.layout.simple_list_item_multiple_choice, tags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // Shows the tag's name in place of the toString text that ArrayAdapter would show by
            // default.
            view.setText(getItem(position).name);
            return view;
        }
    }
}
