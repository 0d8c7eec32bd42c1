package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.install.IssueTaskState;
import com.bririlin.appstudio.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored install state of an issue, so that an interrupted install resumes where it stopped.
 */
public class IssueTask extends ActiveRecord {

    private static final String TAG = "IssueTask";

    @DbColumn(cascadeDelete = true)
    public Issue issue;

    /** The {@link IssueTaskState} code. */
    @DbColumn
    public Integer issueTaskState;

    public IssueTaskState getIssueTaskState() {
        // A null column, or a code stateForCode maps to null, reads as NOT_STARTED.
        IssueTaskState state = issueTaskState != null ? IssueTaskState.stateForCode(issueTaskState) : null;
        return state != null ? state : IssueTaskState.NOT_STARTED;
    }

    public void setIssueTaskState(IssueTaskState state) {
        // The state must not be null.
        this.issueTaskState = state.getCode();
    }

    /**
     * All stored tasks, keyed by the _id of their issue.
     */
    public static Map<Long, IssueTask> allIssueTasks(SQLiteDatabase db) {
        Map<Long, IssueTask> tasks = new HashMap<Long, IssueTask>();
        try {
            List<IssueTask> all = new IssueTask().selectAll(db);
            for (IssueTask task : all) {
                // Tasks without an issue are left out; if two tasks share an issue, the one read
                // last is kept.
                if (task.issue != null) {
                    tasks.put(task.issue._id, task);
                }
            }
        } catch (Throwable t) {
            // A failure is logged and gives the tasks read so far, possibly none.
            Log.w(TAG, "Failed to query issue tasks", t);
        }
        return tasks;
    }
}
