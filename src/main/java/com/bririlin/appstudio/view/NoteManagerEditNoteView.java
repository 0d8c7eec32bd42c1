/*
 * Edit pane for one user note. onFinishInflate must run first to resolve the date label, message
 * field and tag selector, because every later method uses them. initializeView then loads a note
 * into those widgets. isChanged compares the widgets against the loaded note, and saveNote writes
 * the text, a fresh timestamp and the tag membership back to the database. cleanView drops the
 * note, so initializeView must be called again before saveNote or isChanged. The last three public
 * methods are hooks with tablet defaults that the phone subclass overrides.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserNote;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NoteManagerEditNoteView extends RelativeLayout {
    private TextView tagDate;
    private EditText tagMessage;
    protected SelectTagView mTagView;
    protected UserNote currentNote;
    /**
     * Read handle taken once when the view is constructed. It is used to load the note's tags and
     * is also passed to addTag and removeTag in saveNote.
     */
    protected SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
    /**
     * Pattern gives a two-digit day, a short month name and a four-digit year in the default
     * locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    public NoteManagerEditNoteView(Context context) {
        super(context);
    }

    public NoteManagerEditNoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteManagerEditNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tagDate = (TextView) findViewById(R.id.tag_date_edit);
        tagMessage = (EditText) findViewById(R.id.tag_message_edit);
        mTagView = (SelectTagView) findViewById(R.id.tag_view);
    }

    /**
     * The note must have updatedDate and noteText set, because both are shown directly and
     * noteText is compared later in isChanged.
     */
    public void initializeView(UserNote note ) {
        currentNote = note;
        mTagView.setBackgroundColor(ThemeManager.getColorInt(8));
        tagDate.setText(dateFormat.format(note.updatedDate));
        tagDate.setTextColor(ThemeManager.getIssueBackgroundColor());
        tagMessage.setTextColor(ThemeManager.getIssueBackgroundColor());
        tagMessage.setText(note.noteText);
        tagMessage.setSelection(tagMessage.getText().length()); //always focus on the end of the string
        // The tag selector is filled from the database using the note's current tag links, so
        // isChanged and saveNote measure edits against this state.
        mTagView.initializeView(currentNote.getUserTags(db));
    }

    /**
     * The note's text and date are changed in memory before the save is tried. If save throws
     * DatabaseException, the tag loop is skipped and only a log line records it.
     */
    public void saveNote() {
        currentNote.noteText = tagMessage.getText().toString();
        currentNote.updatedDate = new Date();
        try {
            currentNote.save(AppStudioCore.getInstance().getWritableDatabase());
            //update tag list
            List<UserTag> selectedTags = mTagView.getAllTags();
            // Every known tag is visited, not only the changed ones, so a deselected tag is
            // removed even if the note never had it. The selected list decides, as isSelected is
            // only refreshed for rows that were drawn.
            for (UserTag userTag : selectedTags) {
                if (mTagView.getSelectedTags().contains(userTag)) {
                    currentNote.addTag(db, userTag);
                }
                else {
                    currentNote.removeTag(db, userTag);
                }
            }
        } catch (DatabaseException e) {
            Log.e("TabletOneNoteFragment", "fail to save note " + e);
        }
    }

    public boolean isChanged() {
        // True if the tag selector reports a change or the text differs from the loaded note.
        // Editing the text and then restoring it exactly counts as unchanged.
        return mTagView.tagsChanged() || !currentNote.noteText.equals(tagMessage.getText().toString());
    }

    public boolean isNewTagAdded() {
        return mTagView.newTagAdded();
    }

    /**
     * After this call currentNote is null, and the tag selector is reset for the next note.
     */
    public void cleanView() {
        currentNote = null;
        mTagView.reset();
    }

    /**
     * To show edit note view. Overriding for smartphone
     */
    public void showEditNoteView() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Empty on tablets; the phone subclass uses it to leave the full-screen tag view.
     */
    public void showSingleNoteView() {

    }

    public boolean isTagViewFullScreenVisible() {
        return false;
    }
}
