/*
 * Deletes an issue's stored data in the background, then its files under the issue's base path,
 * and tracks progress in a DeleteIssueJob record. doInBackground clears search data, bookmarks and
 * contents and pages. For FULL it then removes the issue row with the user's bookmarks and notes;
 * for CONTENT and UPDATE it resets the issue's download fields and keeps the row. The job is set
 * to state 1 after a full database delete and to state 2 before file deletion, and it is deleted
 * once the files are gone. The task returns whether file deletion succeeded.
 */
package com.bririlin.appstudio.util.issues;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.FileCacheManager;
import com.bririlin.appstudio.util.Log;

import java.io.File;

/**
 * DeleteIssueTask manages deletion of issue from SQLite DB and its entire contents from SD card.
 * Issue state is updated after its contents are completely deleted from SD card.
 *
 */
public class DeleteIssueTask extends AsyncTask<Issue, Void, Boolean> {

    private static final String TAG = "DeleteIssueTask";

    private DeleteType mDeleteType;

    /**
     * Set by doInBackground or setCurrentDeleteIssueJob; while it is null, updateDeleteState and
     * removeDeleteIssueJob do nothing.
     */
    private DeleteIssueJob mDeleteIssueJob;

    /**
     * FULL removes the issue row; CONTENT keeps the row and also clears the purchase method;
     * UPDATE clears only the download date and id.
     */
    public enum DeleteType {
        FULL, CONTENT ,UPDATE
    }

    /**
     * true maps to FULL and false maps to CONTENT; UPDATE can only be chosen through the other
     * constructor.
     */
    public DeleteIssueTask(boolean purgeIssueAsWell) {
        if (purgeIssueAsWell) {
            mDeleteType = DeleteType.FULL;
        } else {
            mDeleteType = DeleteType.CONTENT;
        }
    }

    public DeleteIssueTask(DeleteType deleteType) {
        this.mDeleteType = deleteType;
    }

    @Override
    protected Boolean doInBackground(Issue... params) {
        // A null issue counts as success with nothing deleted. Only the first argument is used.
        if (params[0] == null) {
            return Boolean.TRUE;
        }

        final Issue deletingIssue = params[0];
        final SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            boolean deleteStatus = false;
        try {
            // The issue is loaded in full before its base path and identifier are read, because
            // the job lookup needs both.
            deletingIssue.refreshIfLazy(db);
            String baseIssuePath = deletingIssue.baseIssuePath(AppStudioCore.getAppContext());
            mDeleteIssueJob = DeleteIssueJob.getOrCreateDeleteJob(deletingIssue.getIdentifier(), baseIssuePath);
            if (Constants.ENABLE_SEARCH) {
                deletingIssue.deleteSearchData();
            }

            deletingIssue.deleteBookmarks(db);
            deletingIssue.deleteContentsAndPages(db);
            // Only FULL deletes the user's bookmarks and notes and the issue row. The other types
            // save the cleared fields and delete the job at once.
            if (mDeleteType == DeleteType.FULL) {
                deletingIssue.deleteUserBookmarks(db);
                deletingIssue.deleteUserNotes(db);
                deletingIssue.delete(db);
                updateDeleteState(1);
            } else {
                if (mDeleteType == DeleteType.CONTENT) {
                    deletingIssue.setPurchaseMethod(null);
                }
                deletingIssue.setDownloadedDate(null);
                deletingIssue.setDownloadManagerId(null);
                deletingIssue.save(db);
                removeDeleteIssueJob();
            }
            // Called both after the database work and in the catch block, so the progress callback
            // runs on the UI thread in either case.
            publishProgress();

            // Delete contents from SD card
            deleteStatus = deleteContentsOnSdCard(baseIssuePath);
        } catch (DatabaseException | NoSuchFieldException e) {
            // A database failure skips file deletion, so the task returns false and the files stay
            // on the card.
            Log.e(TAG, "Delete failed", e);
            publishProgress();
        }

        return deleteStatus;
    }

    public void updateDeleteState(int status) {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (mDeleteIssueJob != null) {
            mDeleteIssueJob.setIssueDeleteState(status);
            try {
                mDeleteIssueJob.save(db);
            } catch (DatabaseException e) {
                Log.e(TAG, "updateDeleteState failed", e);
            }
        }
    }

    public void removeDeleteIssueJob() {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (mDeleteIssueJob != null) {
            try {
                mDeleteIssueJob.delete(db);
            } catch (DatabaseException e) {
                Log.e(TAG, "removeDeleteIssueJob failed", e);
            }
        }
    }

    /**
     * An empty path counts as success with nothing deleted. When the zip exists, the result is
     * true only if both the folder and the zip were deleted. If the folder delete fails, the &&
     * stops early and the zip is not attempted. The job is removed only on success, so after a
     * failed attempt it stays stored with state 2.
     */
    public boolean deleteContentsOnSdCard(String baseIssuePath) {
        updateDeleteState(2);
        boolean deleteStatus = true;
        try {
            if (!TextUtils.isEmpty(baseIssuePath)) {
                final File mainContent = new File(baseIssuePath);
                deleteStatus = FileCacheManager.deleteRecursive(mainContent);
                final File mainContentZip = new File(baseIssuePath + ".zip");
                if (mainContentZip.exists()) {
                    if (deleteStatus && FileCacheManager.deleteRecursive(mainContentZip)) {
                        deleteStatus = true;
                    } else {
                        deleteStatus = false;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "deleteContentsOnSdCard failed " + ex);
            deleteStatus = false;
        }

        if (deleteStatus) {
            removeDeleteIssueJob();
        }

        return deleteStatus;
    }

    /**
     * Lets a caller attach an existing job, so updateDeleteState, removeDeleteIssueJob and
     * deleteContentsOnSdCard act on it without running doInBackground.
     */
    public void setCurrentDeleteIssueJob(DeleteIssueJob deleteJob) {
        this.mDeleteIssueJob = deleteJob;
    }
}
