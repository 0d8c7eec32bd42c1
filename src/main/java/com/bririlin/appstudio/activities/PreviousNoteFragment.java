package com.bririlin.appstudio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;
import com.bririlin.appstudio.view.TabletPopUpAddNoteView;

/**
 * An earlier note on the page, in AddNoteActivity's pager, open for editing. Like AddNoteFragment,
 * a save finishes the host with RESULT_OK and a cancel just finishes it.
 */
public class PreviousNoteFragment extends Fragment {

    private TabletPopUpAddNoteView mNoteView;

    public static Fragment newInstance(Long noteId) {
        PreviousNoteFragment fragment = new PreviousNoteFragment();
        Bundle args = new Bundle();
        args.putLong("note_id", noteId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNoteView = (TabletPopUpAddNoteView) inflater.inflate(R.layout.previous_note_view, container, false);
        return mNoteView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserNote note = UserNote.getNoteById(getArguments().getLong("note_id"));
        mNoteView.setCurrentPage(Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), note.pageIdentifier));
        mNoteView.reInitializeView(note);
        mNoteView.setOnSwitchViewListener(new OnNoteSwitchViewListener() {
            @Override
            public void notifySwitchView(boolean saved, UserNote userNote, boolean editMode) {
                if (saved) {
                    getActivity().setResult(Activity.RESULT_OK);
                }
                getActivity().finish();
            }
        });
    }
}
