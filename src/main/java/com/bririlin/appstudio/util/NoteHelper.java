/*
 * Static helpers for the notes screen that share no state. Opening a note's page takes two calls
 * in order: saveNoteAsLastViewedPageId stores the page on the issue, then openPageViewActivity
 * starts the reader for that issue. The download dialog queues an install through AppStudioCore
 * and then moves the user to the store view.
 */
package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserNote;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Actions of the notes screen: open a note's page, offer to download its issue, share and delete
 * notes.
 */
public class NoteHelper {
    private static final String TAG = "NoteHelper";

    public static void showDownloadConfirmDialog(final Context context, final Issue issue) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.issue_grid_download)
                .setMessage(R.string.download_issue_confirm_message)
                .setPositiveButton(R.string.issue_grid_download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The install is only requested here; the toast and the store view follow
                        // at once, without waiting for the download.
                        AppStudioCore.getInstance().requestInstall(issue.getIdentifier());
                        Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
                        QASUtility.viewStore(context);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The reader opens an issue on its last viewed page, so the note's page is stored there first.
     */
    public static void saveNoteAsLastViewedPageId(Issue issue, String pageIdentifier) {
        // The field is set before saving, so if the save fails the object in memory holds the new
        // page while the database keeps the old one, and the caller is not told.
        issue.setLastViewedPageId(pageIdentifier);
        try {
            issue.save(AppStudioCore.getInstance().getWritableDatabase());
        } catch (DatabaseException e) {
            Log.e(TAG, "saveNoteAsLastViewedPageId " + e);
        }
    }

    public static void openPageViewActivity(Activity activity, String issueIdentifier) {
        AppStudioCore.getInstance().startPageViewActivity(activity, issueIdentifier);
    }

    /**
     * Sends the notes as one text: for each its date, page title and text.
     */
    public static void shareNotes(List<UserNote> notes, Context context) {
        // The pattern uses the default locale, so the short month names follow the device
        // language, e.g. a day, a three-letter month and a four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
        StringBuilder text = new StringBuilder();
        for (UserNote note : notes) {
            // Each note is preceded by two line breaks, and Html.fromHtml below turns the br tags
            // into real line breaks, so the shared text is styled text rather than raw tags.
            text.append("<br/><br/>").append(dateFormat.format(note.updatedDate)).append("<br/>")
                    .append(note.name).append("<br/>").append(note.noteText).append("<br/>");
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type asks for apps that handle e-mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text.toString()));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_tags));
        // The intent is started directly, without wrapping it in a chooser.
        context.startActivity(intent);
    }

    /**
     * The caller adds the buttons.
     */
    public static AlertDialog.Builder getDeleteConfirmDialog(Context context) {
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so resourceId holds the theme's actual alert icon
        // drawable.
        context.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, outValue, true);
        return new AlertDialog.Builder(context).setIcon(outValue.resourceId)
                .setTitle(R.string.delete_note_text).setMessage(R.string.delete_note_confirm_text);
    }
}
