/*
 * Lays out the user notes saved for a page in the current app orientation, with an add-note
 * control and an empty-state text shown in place of the list when there are no notes. Child views
 * are looked up in onFinishInflate, so initializeView must run after inflation. Tapping add-note
 * or a note calls the OnNoteSwitchViewListener, which must be set first. After a note is saved,
 * refreshListView appends it or replaces it in the adapter and scrolls to it.
 */
package com.bririlin.appstudio.smartphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;

import java.text.SimpleDateFormat;
import java.util.List;

public class PhonePageNoteListView extends LinearLayout {
	protected RelativeLayout mAddNoteLayout;
	protected TextView mEmptyTextView;
	protected ListView mNoteListView;
	protected NoteListAdapter mAdapter;
	/**
	 * Formats as a two-digit day, the month's short name in the default locale, and a four-digit
	 * year.
	 */
	protected SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMM yyyy");
	protected OnNoteSwitchViewListener mOnSwitchViewListener;

	public PhonePageNoteListView(Context context) {
		super(context);
	}

	public PhonePageNoteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhonePageNoteListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mAddNoteLayout = (RelativeLayout) findViewById(R.id.add_note_container);
		mNoteListView = (ListView) findViewById(R.id.note_list_view);
		mEmptyTextView = (TextView) findViewById(R.id.empty_text);
	}

	public void initializeView(Page currentPage) {
		mAddNoteLayout.setOnClickListener(addNoteClickListener);
		List<UserNote> currentNoteList = UserNote.getCurrentPageNote(
				currentPage, PageOrientation.getAppOrientation());
		// An empty note list shows the empty text and hides the list.
		showEmptyView(currentNoteList.size() <= 0);
		// ArrayAdapter keeps the list it is given, so the adapter and its noteList field share one
		// list. Both add and updateNote therefore change the same data.
		mAdapter = new NoteListAdapter(getContext(),
				R.layout.phone_page_note_list_row, currentNoteList);
		mNoteListView.setAdapter(mAdapter);
		mNoteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Opening an existing note passes the note and true; the add-note click
						// below passes null and false.
						UserNote item = (UserNote) parent
								.getItemAtPosition(position);
						mOnSwitchViewListener.notifySwitchView(false, item,
								true);
					}
				});
	}

	public void showEmptyView(boolean showEmptyView) {
		if (showEmptyView) {
			mEmptyTextView.setVisibility(View.VISIBLE);
			mNoteListView.setVisibility(View.GONE);
		} else {
			mNoteListView.setVisibility(View.VISIBLE);
			mEmptyTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing before initializeView has created the adapter. The list view is shown in both
	 * modes.
	 */
	public void refreshListView(UserNote note, boolean editMode) {
		if (mAdapter != null) {
			showEmptyView(false);
			int position = 0;
			if (!editMode) {
				mAdapter.add(note);
				// position is the count after the add. For example, with 3 notes it becomes 4.
				position = mAdapter.getCount();
			} else {
				// Returns -1 when no list entry equals the note, and the list is then left
				// unchanged.
				position = mAdapter.updateNote(note);
			}
			mAdapter.notifyDataSetChanged();
			mNoteListView.smoothScrollToPosition(position);
		}
	}

	public void setOnSwitchViewListener(
			OnNoteSwitchViewListener onSwitchViewListener) {
		this.mOnSwitchViewListener = onSwitchViewListener;
	}

	protected OnClickListener addNoteClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// switch view
			mOnSwitchViewListener.notifySwitchView(false, null, false);

		}
	};

	/**
	 * Holds its own reference to the backing list so updateNote can replace an entry in place.
	 */
	public class NoteListAdapter extends ArrayAdapter<UserNote> {
		private List<UserNote> noteList;

		private class ViewHolder {
			private TextView noteDate;
			private TextView noteTitle;
			private TextView noteMessage;
		}

		public NoteListAdapter(Context context, int textViewResourceId,
				List<UserNote> objects) {
			super(context, textViewResourceId, objects);
			this.noteList = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			if (convertView == null) {

				viewHolder = new ViewHolder();

				LayoutInflater inflater = LayoutInflater.from(getContext());
				convertView = inflater.inflate(
						R.layout.phone_page_note_list_row, parent, false);

				viewHolder.noteDate = (TextView) convertView
						.findViewById(R.id.tag_date);
				viewHolder.noteTitle = (TextView) convertView
						.findViewById(R.id.tag_title);
				viewHolder.noteMessage = (TextView) convertView
						.findViewById(R.id.tag_message);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			UserNote note = noteList.get(position);
			// Shows the note's last update date in the format set on the outer view.
			viewHolder.noteDate
					.setText(mDateFormat.format(note.updatedDate));
			viewHolder.noteTitle.setText(note.name);
			viewHolder.noteMessage.setText(note.noteText);
			return convertView;
		}

		public int updateNote(UserNote note) {
			// indexOf matches by equals, so the passed note replaces the first entry equal to it.
			int position = noteList.indexOf(note);
			if (position >= 0) {
				noteList.set(position, note);
			}
			return position;
		}

	}
}
