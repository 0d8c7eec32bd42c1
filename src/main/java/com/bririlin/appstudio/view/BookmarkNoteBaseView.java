/*
 * Sets up the tag form in two steps. onFinishInflate finds the tag list and the tag-creation row,
 * and sends the save and cancel clicks to the abstract methods. initializeView then loads the
 * tags, builds the adapter and listens for newly created tags. It relies on the views found during
 * inflation, so it must run after onFinishInflate. getSelectedItems reads the checked rows back.
 * setCurrentPage only stores the page for subclasses to use.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserTag;

import java.util.List;

/**
 * Form of a user item on a page: a multi-choice tag list with a row to create tags, and save and
 * cancel buttons. Subclasses find their own views after super.onFinishInflate and then call
 * initializeView.
 */
public abstract class BookmarkNoteBaseView extends RelativeLayout {

    protected TabletCreateTagView tagCreatedView;
    protected ListView tagListView;
    protected ArrayAdapter<UserTag> tagListAdapter;
    /**
     * This list is handed to the ArrayAdapter as its backing list. Tags added through the adapter
     * therefore also land in this list.
     */
    protected List<UserTag> allTagList;
    protected Page currentPage;

    public BookmarkNoteBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BookmarkNoteBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkNoteBaseView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tagCreatedView = (TabletCreateTagView) findViewById(R.id.tag_created_view);
        tagListView = (ListView) findViewById(R.id.tag_list_view);
        // Multiple choice makes the list keep a checked state for each position, and
        // getSelectedItems reads that state.
        tagListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        findViewById(R.id.save).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public void initializeView() {
        // Runs before the adapter is built so the adapter gets the loaded list. A subclass can
        // override initializeTagList to supply other tags.
        initializeTagList();
        tagListAdapter = new TabletEditUserTagView.TagListAdapter(getContext(), allTagList);
        tagListView.setAdapter(tagListAdapter);
        tagCreatedView.setTagCreatedListener(new TabletCreateTagView.TagCreatedListener() {
            @Override
            public void notifyTagCreated(UserTag tag) {
                // A new tag is checked for the item at once.
                tagListAdapter.add(tag);
                // getPosition finds the first row equal to the tag. That is the new row unless an
                // equal tag is already listed.
                tagListView.setItemChecked(tagListAdapter.getPosition(tag), true);
            }
        });
    }

    public void initializeTagList() {
        allTagList = UserTag.getAllUserDefinedTags();
    }

    public void setCurrentPage(Page page) {
        currentPage = page;
    }

    public List<UserTag> getSelectedItems() {
        // Returns the checked tags in list order, or an empty list when none is checked.
        return TabletEditUserTagView.checkedTags(tagListView, tagListAdapter);
    }

    public abstract void save();

    public abstract void cancel();
}
