/*
 * Lists the user's notes as one row per issue page and reloads them when the host changes the tag
 * filter or an adapter deletion asks for it. onCreateView inflates the list. onActivityCreated
 * builds the adapter from loadNoteModels and casts the host activity to both listener interfaces,
 * so a host lacking either fails with a ClassCastException. refreshView updates mCurrentTag and
 * reloads; a call made before the adapter exists only changes the filter.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserNoteModel;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.OnCABModeListener;
import com.bririlin.appstudio.view.TabletNoteAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes list: all notes, or those of one tag, one row per page. The host activity must
 * implement OnNoteSelectedListener and OnCABModeListener.
 */
public class TabletNotesFragment extends TabletItemBaseFragment {

    public interface OnNoteSelectedListener {
        void notifyNoteSelected(UserNote note);
    }

    private ListView mListView;
    private TabletNoteAdapter mAdapter;
    /**
     * Null means all notes. refreshView(null) leaves it unchanged.
     */
    private UserTag mCurrentTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_notes_fragment, container, false);
        mListView = (ListView) view.findViewById(R.id.note_list);
        mListView.setEmptyView(view.findViewById(R.id.empty_message));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new TabletNoteAdapter(getActivity(), R.layout.tablet_note_row, loadNoteModels(), false);
        mAdapter.setNoteSelectedListener((OnNoteSelectedListener) getActivity());
        mAdapter.setCABModeListener((OnCABModeListener) getActivity());
        mAdapter.setRefreshViewListener(mRefreshViewListener);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void refreshView(UserTag tag) {
        if (tag != null) {
            // The "all notes" entry of the filter has no id.
            mCurrentTag = (tag._id == null) ? null : tag;
        }
        // Before onActivityCreated the adapter is still null, but the new filter is used when the
        // adapter is built.
        if (mAdapter != null) {
            mAdapter.refreshDateSet(loadNoteModels());
        }
    }

    /**
     * Both queries order the notes by issue and page, so the notes of a page are adjacent.
     */
    private List<UserNoteModel> loadNoteModels() {
        List<UserNote> notes = (mCurrentTag == null) ? UserNote.getAllNote()
                : mCurrentTag.getCurrentNotes(AppStudioCore.getInstance().getReadableDatabase());
        List<UserNoteModel> models = new ArrayList<UserNoteModel>();
        UserNoteModel model = null;
        for (UserNote note : notes) {
            // A new row starts whenever the issue or page differs from the previous note's. For
            // notes A(issue 1, page p1), B(1, p1) and C(1, p2), A and B share one model and C
            // starts a second one.
            if (model == null || !model.issue._id.equals(note.issue._id)
                    || !model.pageIdentifier.equals(note.pageIdentifier)) {
                model = new UserNoteModel();
                model.issue = note.issue;
                model.pageIdentifier = note.pageIdentifier;
                models.add(model);
            }
            model.getUserNoteList().add(note);
        }
        return models;
    }
}
