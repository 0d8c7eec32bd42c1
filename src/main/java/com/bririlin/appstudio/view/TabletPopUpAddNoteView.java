/*
 * Shows a popup for writing a note on the current page, used both to add a new note and to edit an
 * existing one. After inflation the views are bound and initializeView sets the tag heading and
 * the email button. reInitializeView must then be called, with a note for edit mode or null for
 * add mode, because it sets editMode and currentUserNote, which save reads. save rejects blank
 * text and otherwise updates or creates the note and its tags; both outcomes, like cancel, are
 * reported to the switch-view listener.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.OnNoteSwitchViewListener;
import com.bririlin.appstudio.util.UserItemTitleProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * This class is used by add note and edit note, the label for the view will be different 
 * depends on the usage
 */
public class TabletPopUpAddNoteView extends BookmarkNoteBaseView {
    /**
     * Abbreviated month name, unlike the notes list.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    private OnNoteSwitchViewListener onSwitchViewListener;

    protected EditText noteMessageText;
    protected TextView mNoteTitle;
    protected TextView mNoteDate;

    private TextView viewTitle;
    private ImageView emailImage;
    private boolean editMode = false;
    private UserNote currentUserNote = null;
    private List<UserTag> currentUserTagList;

    public TabletPopUpAddNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TabletPopUpAddNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletPopUpAddNoteView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        noteMessageText = (EditText) findViewById(R.id.note_message);
        viewTitle = (TextView) findViewById(R.id.view_title);
        emailImage = (ImageView) findViewById(R.id.email_note);
        mNoteTitle = (TextView) findViewById(R.id.note_title);
        mNoteDate = (TextView) findViewById(R.id.note_date);
        initializeView();
    }

    @Override
    public void initializeView() {
        super.initializeView();
        tagCreatedView.setTitleText(getContext().getResources().getString(R.string.tag_note_uppercase));
        emailImage.setOnClickListener(emailClickListener);
    }

    @Override
    public void initializeTagList() {
        // Only user-defined tags are listed; reInitializeView checks items by their index in this
        // list.
        allTagList = UserTag.getAllUserDefinedTags();
    }

    /**
     * Choices are cleared first so checks from a previous note don't remain. In edit mode the
     * note's saved tags are looked up in allTagList and their rows are checked. In add mode the
     * title comes from the title provider for currentPage. The date shown is always today's.
     */
    public void reInitializeView(UserNote userNote) {
        currentUserNote = userNote;
        tagListView.clearChoices();
        if (userNote != null) {
            editMode = true;
            viewTitle.setText(R.string.edit_note);
            mNoteTitle.setText(userNote.name);
            noteMessageText.setText(userNote.noteText);
            currentUserTagList = userNote.getUserTags(AppStudioCore.getInstance().getReadableDatabase());
            for (UserTag userTag : currentUserTagList) {
                int position = allTagList.indexOf(userTag);
                tagListView.setItemChecked(position, true);
            }
        } else {
            editMode = false;
            viewTitle.setText(R.string.add_note);
            noteMessageText.setText("");
            mNoteTitle.setText(AppStudioCore.getInstance().getUserItemTitleProvider().getUserItemTitle(currentPage));
        }
        mNoteDate.setText(dateFormat.format(new Date()));
        // Puts the cursor after the existing text.
        noteMessageText.setSelection(noteMessageText.getText().toString().length());
    }

    public void setOnSwitchViewListener(OnNoteSwitchViewListener listener) {
        this.onSwitchViewListener = listener;
    }

    private transient OnClickListener emailClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            emailNote();
        }
    };

    /**
     * Each line ends with a break that Html.fromHtml turns into a line break, after two leading
     * blank lines; the title comes from currentPage even when editing. The message/rfc822 type
     * asks for an email-capable app.
     */
    public void emailNote() {
        String dateLine = dateFormat.format(new Date()) + "<br/>";
        String titleLine = AppStudioCore.getInstance().getUserItemTitleProvider().getUserItemTitle(currentPage) + "<br/>";
        String messageLine = noteMessageText.getText().toString() + "<br/>";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br/><br/>" + dateLine + titleLine + messageLine));
        intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.share_tags));

        getContext().startActivity(intent);
    }

    @Override
    public void save() {
        // Whitespace-only text counts as empty, and then nothing is saved.
        if (noteMessageText.getText().toString().trim().length() == 0) {
            Toast.makeText(getContext(), R.string.note_message_empty, Toast.LENGTH_SHORT).show();
        } else {
            if (editMode)
                updateNote();
            else
                saveNewNote();
        }
    }

    /**
     * The note text and updated date are saved first; a save error is printed and the tag sync
     * still runs. Tags are then compared with those loaded in reInitializeView: with saved {A, B}
     * and checked {B, C}, C is added and A removed. The listener gets true as its last argument
     * here and false for a new note.
     */
    public void updateNote() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (currentUserNote != null) {
            currentUserNote.noteText = noteMessageText.getText().toString();
            currentUserNote.updatedDate = new Date();
            try {
                currentUserNote.save(db);
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
            List<UserTag> selectedList = getSelectedItems();
            for (UserTag userTag : selectedList) {
                if (currentUserTagList.contains(userTag) == false)
                    currentUserNote.addTag(db, userTag);
            }
            for (UserTag userTag : currentUserTagList) {
                if (selectedList.contains(userTag) == false)
                    currentUserNote.removeTag(db, userTag);
            }

        }
        onSwitchViewListener.notifySwitchView(true, currentUserNote, true);

    }

    public void saveNewNote() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        UserItemTitleProvider provider = AppStudioCore.getInstance().getUserItemTitleProvider();

        // The new note's name is the page title at save time.
        UserNote userNote = UserNote.addUserNote(db, currentPage, provider.getUserItemTitle(currentPage), noteMessageText.getText().toString());
        List<UserTag> selectedTags = getSelectedItems();
        for (UserTag userTag : selectedTags)
            userNote.addTag(db, userTag);

        onSwitchViewListener.notifySwitchView(true, userNote, false);

        // The add event is tracked after the listener has been told.
        AppStudioCore.getInstance().getGATracker().trackAddNoteEvent(currentPage);

    }

    @Override
    public void cancel() {
        // Nothing is written; the listener gets false and no note.
        onSwitchViewListener.notifySwitchView(false, null, false);
    }
}
