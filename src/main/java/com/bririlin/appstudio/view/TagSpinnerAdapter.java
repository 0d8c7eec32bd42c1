/*
 * Supplies UserTag rows to a spinner. The closed view and the drop-down rows both inflate the same
 * layout and write into its tag_title TextView. Only the closed view prefixes the title and sets
 * the theme's primary text color.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;

import java.util.List;

/**
 * Tag filter of the notes screen. The closed spinner shows the title and the chosen tag, the
 * drop-down shows the tag names.
 */
public class TagSpinnerAdapter extends ArrayAdapter<UserTag> {
    private final int mResource;
    private final List<UserTag> mTagList;
    private final String mTitle;

    public TagSpinnerAdapter(Context context, int resource, List<UserTag> tags, String title) {
        super(context, resource, tags);
        mResource = resource;
        mTagList = tags;
        mTitle = title;
    }

    /**
     * The adapter's own list, so it follows clear and addAll.
     */
    public List<UserTag> getTagList() {
        return mTagList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = bind(position, convertView, parent);
        // For example, a title of "Tags" and a tag named "Work" show as "Tags: Work".
        view.setText(mTitle + ": " + getItem(position).name);
        view.setTextColor(ThemeManager.getPrimaryTextColor());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = bind(position, convertView, parent);
        view.setText(getItem(position).name);
        return view;
    }

    /**
     * A recycled convertView is reused as it is, and only a null one is inflated. The result is
     * the tag_title child rather than the row itself, so the layout passed as resource must
     * contain that id.
     */
    private TextView bind(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(mResource, parent, false);
        }
        return (TextView) convertView.findViewById(R.id.tag_title);
    }
}
