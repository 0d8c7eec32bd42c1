package com.bririlin.appstudio.install;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.IssueTask;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Handler for downloading and installing issues.
 *
 */
public class InstallManager {

    private static final String TAG = InstallManager.class.getSimpleName();

    /** Currently active download tasks. This is a map from the issue identifier to the task for downloading it. */
    private Map<String, IssueTaskManager> mInstallTasks = new HashMap<String, IssueTaskManager>();

    /**
     * Event listener for ISSUE_INSTALL_REQUEST events. This event is sent when a download is
     * requested for a certain issue. The issue is downloaded if there is no active download for that
     * issue.
     */
    private EventListener installRequestListener = new EventListener() {

        @Override
        public void handleEvent(Event event) {

            // Start download if there is no active download already
            String issueId = event.getStringProperty("ISSUE_ID");
            // The key is only added in executeIssueDownload, so a request arriving while the
            // database lookup or an update's delete is still running passes this check; the second
            // check there is what prevents a duplicate task.
            if (!mInstallTasks.containsKey(issueId)) {
                kickoffIssueDownload(issueId);
            }
        }
    };

    /**
     * Event listener for install complete and install ended events. The issue is removed from the
     * active download tasks, so it can be requested again later.
     *
     */
    private EventListener installCompleteListener = new EventListener() {

        @Override
        public void handleEvent(Event event) {
            // Remove this issue from the install map
            String issueId = event.getStringProperty("ISSUE_ID");
            // Runs for both completion and ended events, so a failed or cancelled install frees
            // the identifier as well; removing an identifier that is absent does nothing.
            mInstallTasks.remove(issueId);
        }
    };

    /**
     * Event listener for an update request. This event is sent when an update is requested
     * for a certain issue. The issue is updated if there is no active download for that issue.
     *
     */
    private EventListener updateRequestListener = new EventListener() {

        @Override
        public void handleEvent(Event event) {

            // Start update if there is no active download already
            String issueId = event.getStringProperty("ISSUE_ID");
            if (!mInstallTasks.containsKey(issueId)) {
                kickoffIssueUpdate(issueId);
            }
        }
    };

    private Context mContext;

    /**
     * Default constructor. Registers the event listeners.
     */
    public InstallManager () {
        mContext = AppStudioCore.getAppContext();
        // Register for the different events
        AppStudioCore.getEventCentre().registerEventListener(installRequestListener, "ISSUE_INSTALL_REQUEST");
        AppStudioCore.getEventCentre().registerEventListener(updateRequestListener, "ISSUE_UPDATE_REQUEST");
        AppStudioCore.getEventCentre().registerEventListener(installCompleteListener, "ISSUE_INSTALL_COMPLETE");
        // The same listener object is registered for two event names; it must stay idempotent
        // because both events can arrive for one issue.
        AppStudioCore.getEventCentre().registerEventListener(installCompleteListener, "ISSUE_INSTALL_ENDED");
    }

    /**
     * Retrieves the task state for a certain issue with identifier
     *
     * @param issueIdentifier
     * @return the task state for the issue, or null if there is no active task
     */
    public IssueTaskState getIssueTaskState(String issueIdentifier){
        IssueTaskState state = null;

        IssueTaskManager taskManager = mInstallTasks.get(issueIdentifier);
        if (taskManager != null){
            state = taskManager.getIssueTaskState();
        }

        return state;
    }

    /**
     * Convenience function for issues where the install is requested. Checks that the issue is not
     * downloaded yet and calls the {@link IssueTaskManager} to install the issue.
     *
     * @param issueId the identifier of the issue to be downloaded
     */
    private void kickoffIssueDownload(String issueId) {

        // Load issue data from the database
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Issue issue = Issue.issueForIdentifier(db, issueId, true);

        if (issue != null) {
            // Only an issue whose state is 0 is downloaded; any other state makes the request a
            // silent no-op.
            if (issue.getIssueState() == 0) {
                executeIssueDownload(db, issue);
            }
        }
    }

    /**
     * Convenience function for issues where the update is requested. First deletes the current issue
     * version, then reinstalls the issue.
     *
     * @param issueId the identifier of the issue to be downloaded
     */
    private void kickoffIssueUpdate(final String issueId) {
        // Load issue data from the database
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Issue issue = Issue.issueForIdentifier(db, issueId, true);

        // Delete the current version of the issue
        DeleteIssueTask deleteIssueTask = new DeleteIssueTask(DeleteIssueTask.DeleteType.UPDATE) {

            @Override
            protected void onPostExecute(Boolean response) {
                super.onPostExecute(response);
                // Reinstall the issue if the delete is successful
                if (response) {
                    SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
                    Issue issue = Issue.issueForIdentifier(db, issueId, true);

                    if (issue != null) {
                        executeIssueDownload(db, issue);
                    }
                }
            }
        };
        // The issue may be null here; unlike the download path, nothing checks it before the
        // delete runs.
        deleteIssueTask.execute(issue);
    }

    /**
     * Executes the issue download. A new {@link IssueTaskManager} is created and executed for
     * the passed issue. The issue task is added to the list of tasks if no current task exists. This
     * request is ignored if there is a current task for the issue.
     *
     * @param db the database where the data will be loaded
     * @param issue the issue to be downloaded
     */
    private void executeIssueDownload(SQLiteDatabase db, Issue issue) {

        // Obtain the mapping of the issue and the issue tasks
        Map<Long, IssueTask> issueTaskMap = IssueTask.allIssueTasks(db);
        // The issue may have no stored task, in which case a null task is passed on to
        // IssueTaskManager.
        IssueTask issueTask = issueTaskMap.get(issue._id);

        // If there is no current task active for this issue, execute a new task
        if (!mInstallTasks.containsKey(issue.getIdentifier())) {
            IssueTaskManager task = new IssueTaskManager(mContext, issue, issueTask);
            // The map entry is put before execute so that requests arriving while the task starts
            // see it as active.
            mInstallTasks.put(issue.getIdentifier(), task);
            task.execute();
        }
    }

    /**
     * Returns the download URL of the issue.
     *
     * @param issue the issue being installed
     */
    public static String getIssueUrl(Issue issue){
        return issue.getUrl();
    }
}
