/*
 * Backs a tablet list in which each row is one UserNoteModel: the row title comes from the model's
 * first note, and every note in the model is inflated beneath it as its own tappable line. A plain
 * tap makes one note the selection and remembers its row and note for deleteSingleNote. A long
 * tap, when edit mode is off, starts a contextual action mode in which taps toggle notes into
 * mSelectedNotes. Selection lives both in each note's isSelected flag and in mSelectedNotes, and
 * the methods keep the two in step. Deletes remove notes from the database and from mNoteModels,
 * drop models left empty and report to listeners.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.TabletItemBaseFragment;
import com.bririlin.appstudio.activities.TabletNotesFragment;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserNoteModel;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.NoteHelper;
import com.bririlin.appstudio.util.OnCABModeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabletNoteAdapter extends ArrayAdapter<UserNoteModel> {
    public static final String TAG = "TabletNoteAdapter";
    /**
     * Two-digit day, full month name and four-digit year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    private TabletNotesFragment.OnNoteSelectedListener mNoteSelectedListener;
    private TabletItemBaseFragment.OnRefreshViewListener refreshViewListener;
    private OnNotesDeleteListener mNotesDeleteListener;
    /**
     * getCount and getView read this list, and the delete methods change it in place.
     */
    private List<UserNoteModel> mNoteModels;
    private SQLiteDatabase db;
    private int resourceId;
    /**
     * In action mode this is the set of toggled notes; outside it, it holds at most the one tapped
     * note, which lets showDeleteConfirmDialog pass its empty check for a single delete.
     */
    private List<UserNote> mSelectedNotes = new ArrayList<UserNote>();

    /**
     * True from the first long-tap selection until clearSelectedNotes. It decides whether a tap
     * toggles or selects, and whether delete removes every flagged note or only curSelectedNote.
     */
    private boolean isInCABMode;
    private ActionMode mActionMode;
    private OnCABModeListener mCABModeListener;
    /**
     * curSelectedNote and mPosition are the single selected note and the index of its model in
     * mNoteModels; handleItemClicked sets them and deleteSingleNote moves them to the successor.
     */
    private UserNote curSelectedNote;
    private int mPosition;

    /**
     * Opens the page a note belongs to; the tag is the row's first note, set in getView. The
     * action mode is finished first so a pending selection does not outlive the page change. The
     * refresh loads the issue's lazy fields before its state is read, and on a failure the error
     * is logged and nothing opens.
     */
    protected View.OnClickListener articleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeActionMode();
            UserNote note = (UserNote) v.getTag();
            Issue issue = note.issue;
            try {
                issue.refreshIfLazy(db);
                // only a downloaded issue (state 2) can be opened directly
                if (issue.getIssueState() != 2) {
                    NoteHelper.showDownloadConfirmDialog(getContext(), issue);
                } else {
                    NoteHelper.saveNoteAsLastViewedPageId(issue, note.pageIdentifier);
                    NoteHelper.openPageViewActivity((Activity) getContext(), issue.getIdentifier());
                }
            } catch (DatabaseException e) {
                Log.e(TAG, "articleClickListener error " + e);
            } catch (NoSuchFieldException e1) {
                Log.e(TAG, "articleClickListener error " + e1);
            }
        }
    };

    public void setRefreshViewListener(TabletItemBaseFragment.OnRefreshViewListener listener) {
        this.refreshViewListener = listener;
    }

    public void setNoteSelectedListener(TabletNotesFragment.OnNoteSelectedListener listener) {
        this.mNoteSelectedListener = listener;
    }

    public void setOnNotesDeleteListener(OnNotesDeleteListener listener) {
        this.mNotesDeleteListener = listener;
    }

    public void setCABModeListener(OnCABModeListener listener) {
        this.mCABModeListener = listener;
    }

    public interface OnNotesDeleteListener {
        public void notifyNoteIsDeleted(UserNote nextSelectedNote);
    }

    public TabletNoteAdapter(Context context, int textViewResourceId, List<UserNoteModel> objects, boolean isEditMode) {
        super(context, textViewResourceId, objects);
        // The readable database serves the lazy issue refresh and deleteUserNote in both delete
        // paths.
        db = AppStudioCore.getInstance().getReadableDatabase();
        resourceId = textViewResourceId;
        mNoteModels = objects;
        // Field initialisers, including mIsInEditMode = false further down, run before this body,
        // so the value passed here is the one kept.
        mIsInEditMode = isEditMode;
    }

    @Override
    public int getCount() {
        // Counts mNoteModels rather than the base adapter's list, so the row count follows
        // deletions made directly on mNoteModels.
        return mNoteModels.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(resourceId, parent, false);

            viewHolder.noteContainer = (LinearLayout) convertView.findViewById(R.id.note_container);
            viewHolder.noteTitle = (TextView) convertView.findViewById(R.id.note_page_title);
            viewHolder.viewArticle = (TextView) convertView.findViewById(R.id.view_article_action);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Each model must hold at least one note, because its first note supplies the title and
        // the article link; the delete methods remove models that become empty to keep this true.
        UserNoteModel model = mNoteModels.get(position);
        UserNote userNote = model.getUserNoteList().get(0);
        viewHolder.noteTitle.setText(userNote.name);
        viewHolder.viewArticle.setTag(userNote);
        viewHolder.viewArticle.setOnClickListener(articleClickListener);


        // A recycled row still holds the note views of its previous model, so the container is
        // emptied before this model's notes are inflated; note views are never reused.
        viewHolder.noteContainer.removeAllViews();
        List<UserNote> curNotes = model.getUserNoteList();
        for (UserNote note : curNotes) {
            View noteView = LayoutInflater.from(getContext()).inflate(R.layout.note_item_row, parent, false);
            TextView dateTextView = (TextView) noteView.findViewById(R.id.note_date);
            TextView messageTextView = (TextView) noteView.findViewById(R.id.note_message);

            dateTextView.setText(dateFormat.format(note.updatedDate));
            messageTextView.setText(note.noteText);
            noteView.setTag(note);

            viewHolder.noteContainer.addView(noteView);
            // Colours follow the isSelected flag so a selection survives a rebind after
            // notifyDataSetChanged: selected lines get background colour 9 with text colour 8,
            // others background 8 with text 4.
            if (note.isSelected) {
                noteView.setBackgroundColor(ThemeManager.getColorInt(9));
                dateTextView.setTextColor(ThemeManager.getColorInt(8));
                messageTextView.setTextColor(ThemeManager.getColorInt(8));
            } else {
                noteView.setBackgroundColor(ThemeManager.getColorInt(8));
                dateTextView.setTextColor(ThemeManager.getColorInt(4));
                messageTextView.setTextColor(ThemeManager.getColorInt(4));
            }

            // A long tap starts or extends multi-selection only when edit mode is off; returning
            // false in edit mode leaves the event unconsumed.
            noteView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    boolean result = false;
                    if (mIsInEditMode == false) {
                        UserNote clickedNote = (UserNote) v.getTag();
                        handleItemsSelected(clickedNote, noteView);
                        result = true;
                    }
                    return result;
                }
            });

            noteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserNote clickedNote = (UserNote) v.getTag();
                    // Once action mode is active a tap toggles the note like a long tap; otherwise
                    // it makes the note the single selection for this row position.
                    if (isInCABMode) {
                        handleItemsSelected(clickedNote, noteView);
                    } else {
                        handleItemClicked(clickedNote, noteView, position);
                    }
                }
            });
        }
        return convertView;
    }

    public class ViewHolder {
        LinearLayout noteContainer;
        TextView noteTitle;
        TextView viewArticle;
    }

    /**
     * The listener is told first. clearSelectedNotes then resets every flag and ends isInCABMode
     * before the clicked note is flagged. The view is recoloured directly for immediate feedback,
     * and notifyDataSetChanged rebinds the rest. mPosition and curSelectedNote are stored for
     * deleteSingleNote.
     */
    public void handleItemClicked(UserNote clickedNote, View noteView, int position) {
        mNoteSelectedListener.notifyNoteSelected(clickedNote);

        clearSelectedNotes();
        clickedNote.isSelected = true;
        TextView dateTextView = (TextView) noteView.findViewById(R.id.note_date);
        TextView messageTextView = (TextView) noteView.findViewById(R.id.note_message);
        noteView.setBackgroundColor(ThemeManager.getColorInt(9));
        dateTextView.setTextColor(ThemeManager.getColorInt(8));
        messageTextView.setTextColor(ThemeManager.getColorInt(8));

        notifyDataSetChanged();
        mSelectedNotes.add(clickedNote);

        mPosition = position;
        curSelectedNote = clickedNote;
    }

    /**
     * Toggles one note in both its flag and mSelectedNotes and recolours its line; the first call
     * also creates the action mode and tells the CAB listener. setCABTitle then shows the count,
     * or finishes the mode when the last note was deselected, and onDestroyActionMode then clears
     * the selection.
     */
    public void handleItemsSelected(UserNote clickedNote, View noteView) {
        clickedNote.isSelected = !clickedNote.isSelected;
        if (clickedNote.isSelected) {
            mSelectedNotes.add(clickedNote);
        } else {
            mSelectedNotes.remove(clickedNote);
        }
        TextView dateTextView = (TextView) noteView.findViewById(R.id.note_date);
        TextView messageTextView = (TextView) noteView.findViewById(R.id.note_message);
        if (clickedNote.isSelected) {
            noteView.setBackgroundColor(ThemeManager.getColorInt(9));
            dateTextView.setTextColor(ThemeManager.getColorInt(8));
            messageTextView.setTextColor(ThemeManager.getColorInt(8));
        } else {
            noteView.setBackgroundColor(ThemeManager.getColorInt(8));
            dateTextView.setTextColor(ThemeManager.getColorInt(4));
            messageTextView.setTextColor(ThemeManager.getColorInt(4));
        }

        if (mActionMode == null) {
            mActionMode = ((Activity) getContext()).startActionMode(mActionModeCallback);
            mCABModeListener.startCABMode();
            isInCABMode = true;
        }
        setCABTitle();
    }

    /**
     * getCount and getView read mNoteModels, so reassigning it decides what is shown; clear and
     * addAll bring the base adapter's own list in line.
     */
    public void refreshDateSet(List<UserNoteModel> noteList) {
        clear();
        mNoteModels = noteList;
        addAll(noteList);
        notifyDataSetChanged();
    }

    private boolean mIsInEditMode = false;

    public void setEditMode(boolean isEditMode) {
        mIsInEditMode = isEditMode;
    }

    public void handleShareNotes() {
        NoteHelper.shareNotes(mSelectedNotes, getContext());
        closeActionMode();
    }

    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Walks every note in every model so no stale flag remains for getView to paint as selected.
     */
    public void clearSelectedNotes() {
        isInCABMode = false;
        mSelectedNotes.clear();

        for (UserNoteModel model : mNoteModels) {
            List<UserNote> curNotes = model.getUserNoteList();
            for (UserNote curNote : curNotes) {
                curNote.isSelected = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only notes not yet flagged are added, so mSelectedNotes gets no duplicates. For example,
     * with 2 of 5 notes already selected, 3 are added and the title starts with "5".
     */
    public void selectAllNotes() {
        for (UserNoteModel model : mNoteModels) {
            List<UserNote> curNotes = model.getUserNoteList();
            for (UserNote curNote : curNotes) {
                if (curNote.isSelected == false) {
                    curNote.isSelected = true;
                    mSelectedNotes.add(curNote);
                }
            }
        }
        setCABTitle();
        notifyDataSetChanged();
    }

    /**
     * An empty selection ends the mode instead of showing a zero count.
     */
    public void setCABTitle() {
        if (mActionMode != null) {
            int size = mSelectedNotes.size();
            if (size == 0) {
                mActionMode.finish();
            } else {
                String start = mSelectedNotes.size() + " ";
                mActionMode.setTitle(start + getContext().getString(R.string.selected));
            }
        }
    }

    public void showDeleteConfirmDialog() {
        if (mSelectedNotes.size() == 0) {
            Toast.makeText(getContext(), R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder alertBuilder = NoteHelper.getDeleteConfirmDialog(getContext());
            alertBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Read when the button is pressed: in action mode every flagged note is
                    // deleted, otherwise only curSelectedNote.
                    if (isInCABMode) {
                        deleteSelectedNote();
                    } else {
                        deleteSingleNote();
                    }
                }
            });
            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeActionMode();
                }
            });
            alertBuilder.show();
        }
    }

    /**
     * Nested iterators let notes and emptied models be removed during the walk without a
     * ConcurrentModificationException. Dropping a model whose last note is gone keeps getView's
     * first-note rule. Each flagged note's database row is deleted right after its list entry, and
     * one tracking event is sent per note.
     */
    public void deleteSelectedNote() {
        Iterator<UserNoteModel> iterator = mNoteModels.iterator();
        while (iterator.hasNext()) {
            UserNoteModel model = iterator.next();
            Iterator<UserNote> iter = model.getUserNoteList().iterator();
            while (iter.hasNext()) {
                UserNote note = iter.next();
                if (note.isSelected) {
                    iter.remove();
                    note.deleteUserNote(db);

                    trackDeleteNoteEvent(note.issue);
                }
            }
            if (model.getUserNoteList().size() == 0) {
                iterator.remove();
            }
        }

        mSelectedNotes.clear();
        notifyDataSetChanged();

        // The refresh listener is told, with null, only after the lists are updated; then the mode
        // closes.
        refreshViewListener.notifyRefreshView(null);
        closeActionMode();
    }

    /**
     * Tracking runs only when GA is enabled. A failed refresh of the issue is logged as a warning,
     * and the event is still sent with the issue as it stands.
     */
    public void trackDeleteNoteEvent(Issue issue) {
        boolean isGAEnabled = AppStudioGATracker.isGAEnabled();

        if (isGAEnabled) {
            AppStudioGATracker mGATracker = AppStudioCore.getInstance().getGATracker();
            try {
                issue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
            } catch (DatabaseException e) {
                Log.w(TAG, "db exception " + e);
            } catch (NoSuchFieldException e) {
                Log.w(TAG, "no such field exception " + e);
            }
            mGATracker.trackDeleteNoteEvent(issue);
        }
    }

    /**
     * Removes curSelectedNote from the row at mPosition and picks the note to select next. The
     * order is: the following note in the same row, else the first note of the next row, else the
     * previous note in the row, else the last note of the previous row, else none. For a row [a,
     * b, c] with b selected, c is chosen at the same position; with c selected and a later row
     * present, that row's first note is chosen at mPosition + 1.
     */
    public void deleteSingleNote() {
        UserNote nextSelectedNote = null;
        int nextPosition = 0;
        UserNoteModel model = mNoteModels.get(mPosition);
        List<UserNote> notes = model.getUserNoteList();

        int index = notes.indexOf(curSelectedNote);
        if (mPosition < getCount()) {
            if (index >= 0 && index < notes.size() - 1) {
                nextSelectedNote = notes.get(index + 1);
                nextSelectedNote.isSelected = true;
                nextPosition = mPosition;
            } else if (index == notes.size() - 1) {
                nextPosition = mPosition + 1;
                if (nextPosition < getCount()) {
                    UserNoteModel nextModel = mNoteModels.get(nextPosition);
                    nextSelectedNote = nextModel.getUserNoteList().get(0);
                    nextSelectedNote.isSelected = true;
                } else {
                    if (index > 0) {
                        nextSelectedNote = notes.get(index - 1);
                        nextSelectedNote.isSelected = true;
                        nextPosition = mPosition;
                    } else {
                        // This is -1 when the deleted note was the only note of the first row, and
                        // then no note is selected next.
                        nextPosition = mPosition - 1;
                        if (nextPosition >= 0) {
                            UserNoteModel nextModel = mNoteModels.get(nextPosition);
                            List<UserNote> nextNotes = nextModel.getUserNoteList();

                            nextSelectedNote = nextNotes.get(nextNotes.size() - 1);
                            nextSelectedNote.isSelected = true;
                        }
                    }
                }
            }

            // The note leaves the in-memory row before its database row is deleted, and
            // mSelectedNotes is switched to the successor so the delete dialog's empty check
            // reflects it.
            notes.remove(index);

            curSelectedNote.deleteUserNote(db);

            trackDeleteNoteEvent(curSelectedNote.issue);

            mSelectedNotes.remove(curSelectedNote);
            if (nextSelectedNote != null) {
                mSelectedNotes.add(nextSelectedNote);
            }

            if (notes.size() == 0) {
                // Once its row is empty the model is removed, which shifts later rows up one; when
                // the next row was chosen, nextPosition is moved up with it.
                mNoteModels.remove(mPosition);
                if (nextPosition > mPosition) {
                    nextPosition--;
                }
            }
        }
        // The listener gets the successor, which may be null, after the list is rebound; the
        // fields then point at it for the next single delete.
        notifyDataSetChanged();
        mNotesDeleteListener.notifyNoteIsDeleted(nextSelectedNote);

        curSelectedNote = nextSelectedNote;
        mPosition = nextPosition;
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.tablet_note_menu, menu);
            ThemeManager.clearMenuItemColorFilter(menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            setCABTitle();
            // Returning false tells the framework the menu was not changed; only the title is
            // refreshed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_note_share) {
                handleShareNotes();
            } else if (itemId == R.id.menu_note_delete) {
                showDeleteConfirmDialog();
            } else if (itemId == R.id.menu_note_select_all) {
                selectAllNotes();
            }
            // Every item is reported as handled.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends: back navigation, setCABTitle at zero or closeActionMode.
            // Setting mActionMode to null lets the next long tap start a new mode.
            clearSelectedNotes();
            mActionMode = null;
            mCABModeListener.finishCABMode();
        }
    };
}
