package com.bririlin.appstudio.install;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * {@link AsyncTask} for issues. Additionally to defining behaviour for
 * {@link #doInBackground(Object[])} in a general way for issues, this class will listen to the
 * ISSUE_INSTALL_CANCEL_REQUEST event while running in the background. If this event is broadcast
 * for the attached Issue, this task will be cancelled.
 *
 */
public abstract class IssueAsyncTask<Params, Progress, Result> extends AppStudioAsyncTask<Params, Progress, Result> {

    /** Tag for logging purposes in this class. */
    private static final String TAG = IssueAsyncTask.class.getSimpleName();

    /**
     * The issue attached to this {@link AsyncTask}.
     */
    protected Issue mIssue;

    /**
     * Event listener for an install cancel request. If such an event is received for the attached
     * issue, this task will be cancelled.
     */
    protected EventListener mCancelListener = new IssueEventListener() {

        @Override
        public void handleIssueEvent(Event event) {
            // Passing false leaves a running background step uninterrupted; the task only stops
            // once it checks its cancelled flag.
            IssueAsyncTask.this.cancel(false);
        }

        @Override
        public String getIssueIdentifier() {
            return mIssue.identifier;
        }
    };

    /**
     * Default constructor.
     */
    public IssueAsyncTask() {
        super();
    }

    /**
     * Constructor to define thread priority.
     *
     * @param threadPriority
     */
    public IssueAsyncTask(int threadPriority) {
        super(threadPriority);
    }

    /**
     * Constructor to define thread and task priority.
     *
     * @param threadPriority
     * @param taskPriority
     */
    public IssueAsyncTask(int threadPriority, int taskPriority) {
        super(threadPriority, taskPriority);
    }

    /**
     * Final subclassing of {@link AsyncTask#doInBackground(Object[])} registers an event
     * listener for cancel events and keeps this registered until this task has been finished.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        // The listener is registered on the background thread and lives only as long as
        // doIssueTaskInBackground; a cancel request sent before or after that window is not seen.
        eventCentre.registerEventListener(mCancelListener, "ISSUE_INSTALL_CANCEL_REQUEST");

        // Implement the background task
        Result result = doIssueTaskInBackground(params);

        // Remove the cancel listener and return response
        eventCentre.unregisterEventListener("ISSUE_INSTALL_CANCEL_REQUEST", mCancelListener);
        return result;
    }

    /**
     * After having aborted or cancelled the {@link AsyncTask}, this method will ensure that the
     * given {@link Issue} is handled.
     *
     * @param result
     *            response from subclass
     */
    @Override
    protected void onCancelled(Result result) {
        // A cancelled task goes through the same post-execute path, so onIssuePostExecute and the
        // result event still run.
        onPostExecute(result);
    }

    /**
     * Issue-specific task in background process. This method can be overridden to implement the
     * threaded process for an issue task.
     *
     * @param params
     *            task-specific parameters
     * @return result of subclass' process
     */
    protected abstract Result doIssueTaskInBackground(Params... params);

    /**
     * Issue AsyncTask subclasses will always have one Issue to process or delete. This method will set
     * this entity.
     *
     * @param issue
     *            object of this process
     */
    public void setIssue(Issue issue) {
        this.mIssue = issue;
    }

    /**
     * Final subclassing runs the issue-specific post-action and then notifies listeners of the
     * result.
     */
    @Override
    protected final void onPostExecute(Result result) {
        super.onPostExecute(result);
        onIssuePostExecute(result);
        notifyAfterPostExecute(result);
    }

    /**
     * Issue-specific post-action after an issue task has finished.
     *
     * @param result
     *            result of subclass' process
     */
    protected void onIssuePostExecute(Result result) {
    }

    /**
     * Notify listeners after an issue task has finished with a non-null result. The event name is
     * the string form of the result.
     *
     * @param result
     *            result of subclass' process
     */
    protected void notifyAfterPostExecute(Result result) {
        // Send an event named after the result
        if (result != null) {
            EventCentre eventCentre = AppStudioCore.getEventCentre();

            Bundle msgBundle = new Bundle();
            msgBundle.putString("ISSUE_ID", mIssue.identifier);
            // The result's toString becomes the event name, so a result type must render as a
            // registered event name, for example one of the install events InstallManager listens
            // for.
            eventCentre.send(result.toString(), msgBundle);
        }
    }

    /**
     * Checks whether issue is installed. If the downloadedDate value of the database row
     * for this Issue is null, the Issue is considered not to be installed.
     *
     * @return true is the issue is installed
     */
    protected boolean issueIsInstalled() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Cursor cursor = null;
        boolean isInstalled = false;

        try {
            String query = "SELECT downloadedDate FROM Issue WHERE _id=?";

            // Throws if mIssue or its _id is null; the catch below then reports the issue as not
            // installed.
            cursor = db.rawQuery(query, new String[]{mIssue._id.toString()});
            // A missing row also counts as not installed.
            if (cursor.moveToFirst()) {
                // Issue is downloaded if the downloaded date is not null
                if (!cursor.isNull(0)) {
                    isInstalled = true;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Failed to determine whether issue was downloaded already", t);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return isInstalled;
    }

}
