/*
 * Phone variant of the tag editor that adds a create-tag child view to the inherited tag list.
 * After the parent class sets up the list in initializeView, a listener on the create view adds
 * each new tag to the list adapter, scrolls to it and marks it checked.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.view.TabletCreateTagView;
import com.bririlin.appstudio.view.TabletEditUserTagView;

import java.util.List;

public class PhoneUserItemEditTagView extends TabletEditUserTagView {

	private TabletCreateTagView mCreateTagView;

	public PhoneUserItemEditTagView(Context context) {
		super(context);
	}

	public PhoneUserItemEditTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhoneUserItemEditTagView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Looked up once inflation finishes, so initializeView must run after inflation or this
		// field is still null.
		mCreateTagView = (TabletCreateTagView) findViewById(R.id.tag_created_view);
	}

	@Override
	public void initializeView(List<UserTag> pageUserTag) {
		super.initializeView(pageUserTag);
		// Notify new tag is created
		mCreateTagView
				.setTagCreatedListener(new TabletCreateTagView.TagCreatedListener() {

					@Override
					public void notifyTagCreated(UserTag newUserTag) {

						// Adding to tagListAdapter changes the list the parent class bound in
						// super.initializeView.
						tagListAdapter.add(newUserTag);
						tagListAdapter.notifyDataSetChanged();
						// getPosition uses equals, so a new tag equal to an existing one resolves
						// to the earlier index. Otherwise, with 3 tags, the new tag is at index 3.
						int checkIndex = tagListAdapter.getPosition(newUserTag);
						// scroll down to newly added tag list
						tagListView.smoothScrollToPosition(checkIndex);

						// set checked
						tagListView.setItemChecked(checkIndex, true);
					}
				});
	}
}
