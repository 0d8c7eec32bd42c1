/*
 * Layout base for bookmark views that turns a bookmark click into either opening the bookmarked
 * page or offering to download its issue. handleBookmarkItemClick loads the issue and checks its
 * state. It then either shows the download dialog, or stores the bookmark's page as the issue's
 * last viewed page before launching the page view activity. All three constructors fetch the
 * readable database used for these loads and saves.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.QASUtility;

public class BookmarkView extends  RelativeLayout {

    public static final String TAG = "TabletBookmarkGridView";

    protected SQLiteDatabase db;

    public BookmarkView(Context context) {
        super(context);
        db = AppStudioCore.getInstance().getReadableDatabase();
    }

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        db = AppStudioCore.getInstance().getReadableDatabase();
    }

    public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        db = AppStudioCore.getInstance().getReadableDatabase();
    }

    public void openPageViewActivity(String newIssueIdentifier) {
        // The view's context must be an Activity, since it is cast before starting the page view.
        AppStudioCore.getInstance().startPageViewActivity((Activity) getContext(), newIssueIdentifier);
    }

    public void showDownloadConfirmDialog(final Issue issue) {
        // Confirming requests install of the issue, shows a downloading toast, then opens the
        // store; the cancel button has no listener and only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
        .setTitle(R.string.issue_grid_download)
        .setMessage(R.string.download_issue_confirm_message)
        .setPositiveButton(R.string.issue_grid_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppStudioCore.getInstance().requestInstall(issue.getIdentifier());
                Toast.makeText(getContext(), R.string.downloading, Toast.LENGTH_SHORT).show();
                QASUtility.viewStore(getContext());
            }
        })
        .setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    //save the bookmark page identifier as the issue's last viewed page in the DB
    public void saveBookmarkAsLastViewedPageId(Issue currentIssue, String bookmarkPageIdentifier) {
        currentIssue.setLastViewedPageId(bookmarkPageIdentifier);
        // A failed save is only logged; the in-memory last viewed page has already changed and is
        // not rolled back.
        try {
            currentIssue.save(db);
        } catch (DatabaseException e) {
            Log.e(TAG, "saveBookmarkAsLastViewedPageId " + e);
        }
    }

    public void handleBookmarkItemClick(UserBookmark userBookmark) {
        Issue selectedIssue = userBookmark.issue;
        try {
            // Loads the issue's fields from the database if needed, before its state is read.
            selectedIssue.refreshIfLazy(db);
            // Any state other than 2 leads to the download prompt instead of opening the page.
            if (selectedIssue.getIssueState() != 2) {
                showDownloadConfirmDialog(selectedIssue);
            } else {
                // The save happens before launch, so the stored last viewed page already matches
                // the bookmark when the page view starts.
                saveBookmarkAsLastViewedPageId(selectedIssue, userBookmark.pageIdentifier);
                openPageViewActivity(selectedIssue.getIdentifier());
            }
        } catch (DatabaseException | NoSuchFieldException e) {
            Log.e(TAG, "image view click error " + e);
        }
    }
}
