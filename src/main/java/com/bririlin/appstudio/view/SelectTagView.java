/*
 * Tag picker made of two parts. One is a list of all user-defined tags, where tapping a title
 * toggles the tag's membership in the list chosen for a page. The other is a create-tag view whose
 * new tags are added to the list and selected at once. The adapter is built on the first
 * initializeView call; later calls only swap in a new selected list. isChanged and isNewTagAdded
 * record whether a toggle or a creation happened since the last reset, and callers read them
 * through tagsChanged and newTagAdded.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.theme.ThemedLinearLayout;

import java.util.List;

public class SelectTagView extends ThemedLinearLayout {

    /**
     * Set by any title tap in the adapter, even one that toggles a tag back to its earlier state;
     * cleared only by reset.
     */
    private boolean isChanged = false;
    private boolean isNewTagAdded = false;

    private ListView mTagList;
    /**
     * Assigned in onFinishInflate, so initializeView must not run before inflation completes.
     */
    private TabletCreateTagView mCreateTagView;

    protected TagsAdapter mAdapter;

    public SelectTagView(Context context) {
        super(context);
    }

    public SelectTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectTagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTagList = (ListView) findViewById(R.id.tag_list_view);
        mCreateTagView = (TabletCreateTagView) findViewById(R.id.tag_created_view);
    }

    /**
     * The selected list passed here is held by reference, so taps add to and remove from the
     * caller's list directly.
     */
    public void initializeView(List<UserTag> pageTags) {
        if (mAdapter == null) {
            mAdapter = new TagsAdapter(getContext(), R.layout.note_manager_page_tag_row,
                    UserTag.getAllUserDefinedTags(), pageTags);
            mTagList.setAdapter(mAdapter);
            mCreateTagView.setTagCreatedListener(new TabletCreateTagView.TagCreatedListener() {

                @Override
                public void notifyTagCreated(UserTag tag) {
                    // Creating a tag sets only isNewTagAdded; isChanged is left as it was.
                    isNewTagAdded = true;
                    tag.isSelected = true;
                    mAdapter.addNewTag(tag);
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else {
            mAdapter.updateData(pageTags);
        }
    }

    public void reset() {
        isNewTagAdded = false;
        isChanged = false;
    }

    public boolean newTagAdded() {
        return isNewTagAdded;
    }

    public boolean tagsChanged() {
        return isChanged;
    }

    public List<UserTag> getSelectedTags() {
        return mAdapter.getSelectedTags();
    }

    public List<UserTag> getAllTags() {
        return mAdapter.getTags();
    }

    private class TagsAdapter extends ArrayAdapter<UserTag> {
        /**
         * Same list object given to ArrayAdapter, so add() in addNewTag also extends it.
         */
        private List<UserTag> mTags;
        /**
         * Source of truth for selection: each bind recomputes a tag's isSelected from membership
         * here, overwriting whatever the tag carried.
         */
        private List<UserTag> mSelectedTags;

        /**
         * Read once at construction for selected rows, while updateViews reads the theme colour
         * afresh for unselected ones.
         */
        private int mSelectedColor;

        public TagsAdapter(Context context, int resourceId, List<UserTag> tags, List<UserTag> selectedTags) {
            super(context, resourceId, tags);
            mTags = tags;
            mSelectedTags = selectedTags;
            mSelectedColor = ThemeManager.getIssueBackgroundColor();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.note_manager_page_tag_row, parent, false);

                viewHolder.tagTitle = (TextView) convertView.findViewById(R.id.tag_title);
                viewHolder.selectedImageView = (ImageView) convertView.findViewById(R.id.selected_image);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final UserTag userTag = mTags.get(position);
            userTag.isSelected = mSelectedTags.contains(userTag);
            updateViews(viewHolder, userTag.isSelected);
            // A new click listener is attached on every bind, so a recycled row always toggles the
            // tag at its current position.
            viewHolder.tagTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userTag.isSelected = !userTag.isSelected;
                    if (userTag.isSelected) {
                        mSelectedTags.add(userTag);
                    } else {
                        mSelectedTags.remove(userTag);
                    }
                    // Redrawing makes each row's check mark and colour follow the updated selected
                    // list.
                    notifyDataSetChanged();
                    isChanged = true;
                }
            });
            viewHolder.tagTitle.setText(userTag.name);
            return convertView;
        }

        public void updateViews(ViewHolder viewHolder, boolean isSelected) {
            if (isSelected) {
                viewHolder.tagTitle.setTextColor(mSelectedColor);
                viewHolder.selectedImageView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tagTitle.setTextColor(ThemeManager.getIssueBackgroundColor());
                viewHolder.selectedImageView.setVisibility(View.GONE);
            }

        }

        /**
         * Replaces only the selected list; the full tag list from construction is kept.
         */
        public void updateData(List<UserTag> pageTags) {
            mSelectedTags = pageTags;
            notifyDataSetChanged();
        }

        /**
         * The created tag is appended to the list and selected; the caller sets isSelected and
         * refreshes the view.
         */
        public void addNewTag(UserTag tag) {
            add(tag);
            mSelectedTags.add(tag);
        }

        public List<UserTag> getTags() {
            return mTags;
        }

        public List<UserTag> getSelectedTags() {
            return mSelectedTags;
        }

        private class ViewHolder {
            TextView tagTitle;
            ImageView selectedImageView;
        }
    }
}
