package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.OnCABModeListener;
import com.bririlin.appstudio.view.NoteManagerEditNoteView;
import com.bririlin.appstudio.view.NoteManagerHeaderView;
import com.bririlin.appstudio.view.PhoneNoteManagerEditNoteView;

/**
 * The notes screen: notes grouped by page, filtered by the tag chosen in the header. A tapped note
 * opens in the edit pane (beside the list on a tablet, instead of it on a phone) and is saved when
 * another note is chosen or the pane is left. A long press starts the share and delete mode.
 */
public class TabletNoteActivity extends BaseLeftMenuManagerFragmentActivity
        implements TabletNotesFragment.OnNoteSelectedListener, OnCABModeListener {

    private NoteManagerHeaderView mHeaderView;
    private NoteManagerEditNoteView mEditNoteView;
    private TabletNotesFragment mNotesFragment;
    private View mNotesView;
    private UserNote mEditingNote;
    private boolean mIsSmartPhone;
    /**
     * This is set when starting the pick mode saved a note, so the list is reloaded once the mode
     * ends.
     */
    private boolean mRefreshAfterCAB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsSmartPhone = AppStudioCore.getInstance().isSmartPhone();
        mHeaderView = (NoteManagerHeaderView) findViewById(R.id.note_header);
        mHeaderView.initialiseSpinner();
        mEditNoteView = (NoteManagerEditNoteView) findViewById(R.id.note_edit_view);
        // The edit pane stays hidden until a note is tapped.
        mEditNoteView.setVisibility(View.GONE);
        mNotesView = findViewById(R.id.notes_fragment);
        mNotesFragment = (TabletNotesFragment) getFragmentManager().findFragmentById(R.id.notes_fragment);

        ((Spinner) findViewById(R.id.spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The changed note is saved without a reload, because the refresh on the next line
                // reloads the list with the new filter.
                closeEditView(false);
                mNotesFragment.refreshView((UserTag) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.tablet_note_page;
    }

    @Override
    protected int getPageIndexCode() {
        return 3;
    }

    @Override
    protected String getPageTitle() {
        return getString(R.string.notes);
    }

    @Override
    protected void trackGACurPage() {
        AppStudioCore.getInstance().getGATracker().trackNotesPage();
    }

    @Override
    public void notifyNoteSelected(UserNote note) {
        // The previous note is saved, and the list reloaded, before the pane is reused for the new
        // note.
        saveEditedNote(true);
        mEditingNote = note;
        mEditNoteView.initializeView(note);
        mEditNoteView.showEditNoteView();
        // On a phone the pane replaces the list, and the header shows the note name instead of the
        // tag spinner.
        if (mIsSmartPhone) {
            mNotesView.setVisibility(View.GONE);
            mHeaderView.showNoteTitle(note.name);
        }
    }

    /**
     * Opens the full-screen tag list of the phone's edit pane (android:onClick).
     */
    public void showTagView(View view) {
        ((PhoneNoteManagerEditNoteView) mEditNoteView).showTagView();
    }

    /**
     * Stores the note in the edit pane if it was changed; a new tag also goes into the filter.
     * Returns whether the note was stored, so that a caller that did not refresh the list can.
     */
    private boolean saveEditedNote(boolean refresh) {
        // A save happens only when a note is open and it was changed.
        boolean saved = mEditingNote != null && mEditNoteView.isChanged();
        if (saved) {
            mEditNoteView.saveNote();
            if (mEditNoteView.isNewTagAdded()) {
                mHeaderView.updateTagList();
            }
            if (refresh) {
                mNotesFragment.refreshView(null);
            }
        }
        // The pane is emptied whenever a note was open, even if nothing was saved.
        if (mEditingNote != null) {
            mEditNoteView.cleanView();
            mEditingNote = null;
        }
        return saved;
    }

    private boolean closeEditView(boolean refresh) {
        boolean saved = saveEditedNote(refresh);
        mEditNoteView.setVisibility(View.GONE);
        mNotesView.setVisibility(View.VISIBLE);
        mHeaderView.showSpinner();
        return saved;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the full-screen tag list. On a phone it then closes the edit pane.
        // Only after that does it leave the screen.
        if (mEditNoteView.getVisibility() == View.VISIBLE && mEditNoteView.isTagViewFullScreenVisible()) {
            mEditNoteView.showSingleNoteView();
        } else if (mIsSmartPhone && mEditNoteView.getVisibility() == View.VISIBLE) {
            closeEditView(true);
        } else {
            // On a tablet the open note is saved before the screen is left.
            saveEditedNote(true);
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The note is saved and the pane closed whenever the screen goes to the background.
        closeEditView(true);
        super.onPause();
    }

    /**
     * Picking notes closes the edit pane, and the drawer stays shut meanwhile. The list is reloaded
     * only after the mode ends, because a reload would drop the picked notes.
     */
    @Override
    public void startCABMode() {
        // The list is not reloaded here; the flag records whether a reload is owed.
        mRefreshAfterCAB = closeEditView(false);
        if (mMainMenuLayout != null) {
            mMainMenuLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void finishCABMode() {
        if (mMainMenuLayout != null) {
            mMainMenuLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (mRefreshAfterCAB) {
            // The flag is cleared first, so that each save causes at most one reload.
            mRefreshAfterCAB = false;
            mNotesFragment.refreshView(null);
        }
    }
}
