/*
 * Drives the install of one issue through optional delete, download, unzip, parse and, when search
 * is enabled, indexing, with each step starting the next from its completion callback. Progress is
 * saved in an IssueTask row, so execute can resume from the last saved state; the system
 * DownloadManager fetches the zip, and a broadcast receiver matched on the enqueued id picks up
 * completion. Unzip, parse, index and tracking work run on static executors shared by every
 * manager. Lifecycle events carrying ISSUE_ID go out through the EventCentre, and the run ends by
 * deleting the task row and sending ISSUE_INSTALL_COMPLETE or ISSUE_INSTALL_ENDED.
 */
package com.bririlin.appstudio.install;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.command.IssueDownloadTrackerTask;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.IssueTask;
import com.bririlin.appstudio.install.parser.IssueParserContext;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.download.DownloadTrackingMessageBuilder;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <pre>
 * <p>
 * Flow: 1) Create the IssueTask to keep track of the state.
 * 2) Invoke execute, check the state of the IssueTask and execute the
 * appropriate AsyncTask based on the state.
 * 3) Based on the State kick off the respective Task . below is the Flow.
 * 1) DELETE if needed
 * 2) DOWNLOAD
 * 3) UNZIP
 * 4) PARSE
 * </p>
 * Note: no history is kept, all Tasks are deleted when completed.
 * </pre>
 */
public class IssueTaskManager {

    protected Context mContext;
    protected Issue mIssue;
    protected IssueTask mIssueTask;
    private static final String TAG = IssueTaskManager.class.getSimpleName();
    /**
     * Holds -1 while no download is enqueued; kickOffDownload sets it from enqueue, and the
     * download receiver compares each broadcast's id with it so completions of other downloads are
     * ignored.
     */
    private long mDownloadReferenceId;
    private DownloadManager mDownloadManager;
    /**
     * One parser context is created per manager and handed to every parse task it starts.
     */
    private IssueParserContext mParserContext;
    /**
     * Created and started only in kickOffDownload; the cancel listener interrupts it.
     */
    private IssueDownloadProgressThread mIssueDownloadProgressThread;

    public static Executor sDownloadExecutor = Executors.newFixedThreadPool(2);
    /**
     * Being single-threaded and static, each of these executors runs at most one task at a time
     * across all managers, in the order the tasks were submitted.
     */
    public static Executor sUnzipExecutor = Executors.newSingleThreadExecutor();
    public static Executor sParseExecutor = Executors.newSingleThreadExecutor();
    public static Executor sIndexExecutor = Executors.newSingleThreadExecutor();
    public static Executor sTrackExecutor = Executors.newSingleThreadExecutor();

    /**
     * A null task is replaced by a fresh IssueTask linked to the issue. If the issue changed after
     * it was downloaded, the state is saved as MODIFIED, so execute deletes the old content before
     * downloading again.
     */
    public IssueTaskManager(Context context, Issue issue, IssueTask issueTask) {
        this.mDownloadReferenceId = -1;
        this.mParserContext = new IssueParserContext();
        this.mContext = context;
        this.mIssue = issue;
        this.mIssueTask = issueTask;

        if (null == mIssueTask) {
            mIssueTask = new IssueTask();
            mIssueTask.issue = mIssue;
        }
        if (isIssueModified()) {
            updateIssueTaskState(IssueTaskState.MODIFIED);
        }
        this.mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        EventCentre eventCentre = AppStudioCore.getEventCentre();
        // Cancel requests are heard from construction onward; the listener is removed on cancel,
        // when a download broadcast finds its row, or when the install ends.
        eventCentre.registerEventListener(mCancelListener, "ISSUE_INSTALL_CANCEL_REQUEST");
    }

    /**
     * A failed refresh is only logged, and the fields already loaded are compared. The result is
     * true only when both dates are set and lastModified is strictly later: lastModified 2000 ms
     * and downloadedDate 1500 ms gives true, equal times give false, and a never-downloaded issue
     * (null date) gives false.
     */
    public boolean isIssueModified() {
        boolean valid = false;
        try {
            mIssue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
        } catch (DatabaseException | NoSuchFieldException e) {
            Log.e(TAG, "refresh error");
        }
        if (mIssue.lastModified != null) {
            long lastModified = mIssue.lastModified.getTime();
            if (mIssue.downloadedDate != null) {
                long downloadedDate = mIssue.downloadedDate.getTime();
                if (lastModified > downloadedDate) {
                    // issue has been modified
                    valid = true;
                }
            }
        }
        return valid;
    }

    /**
     * Resumes from the saved state: DOWNLOAD_COMPLETE or UNZIPPING reruns the unzip,
     * UNZIP_COMPLETE or PARSING reruns the parse, and MODIFIED deletes and then downloads. Every
     * other state, PARSING_COMPLETE included, falls to the default and starts a fresh download.
     */
    public void execute() {
        switch (mIssueTask.getIssueTaskState()) {
            case DOWNLOAD_COMPLETE:
            case UNZIPPING:
                kickOffUnzip();
                break;
            case UNZIP_COMPLETE:
            case PARSING:
                kickOffParse();
                break;
            case MODIFIED:
                kickOffDelete();
                break;
            case DOWNLOADING:
            case NOT_STARTED:
            default:
                kickOffDownload();
                break;
        }

    }

    /**
     * Handles a cancel request for this issue: it removes the download, stops the progress thread,
     * queues a failed-download tracking message, ends the install and drops the receivers.
     */
    protected EventListener mCancelListener = new IssueEventListener() {
        @Override
        public void handleIssueEvent(Event event) {
            mDownloadManager.remove(mDownloadReferenceId);
            mDownloadReferenceId = -1;
            // The progress thread exists only once kickOffDownload has run.
            if (mIssueDownloadProgressThread != null) {
                mIssueDownloadProgressThread.interrupt();
            }
            trackIssueDownloadStatus(false);
            handleFailEvent();
            unregisterReceivers();
        }

        @Override
        public String getIssueIdentifier() {
            return mIssue.identifier;
        }
    };

    /**
     * Reacts to a click on the download notification, which is shown only on the pre-O path in
     * kickOffDownload.
     */
    private BroadcastReceiver mNotificationClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context p_Context, Intent p_Intent) {
            // Open the app's launch activity
            Intent l_Intent = mContext.getPackageManager().getLaunchIntentForPackage(AppStudioCore.getAppContext().getPackageName());
            mContext.startActivity(l_Intent);
        }
    };

    /**
     * The in-memory state changes before the save, and a failed save is only logged, so after an
     * error the object and the stored row can disagree.
     */
    protected void updateIssueTaskState(IssueTaskState state) {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            mIssueTask.setIssueTaskState(state);
            mIssueTask.save(db);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to update issue task state to " + state);
        }
    }

    /**
     * Returns null once deleteIssueTask has cleared the task at the end of an install.
     */
    public IssueTaskState getIssueTaskState() {
        IssueTaskState state = null;
        if (null != mIssueTask) {
            state = mIssueTask.getIssueTaskState();
        }

        return state;
    }

    /**
     * ACTION_DOWNLOAD_COMPLETE is delivered for every DownloadManager download, so only the id
     * saved by kickOffDownload is handled here.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == mDownloadReferenceId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = mDownloadManager.query(query);
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // An empty cursor means the download row is gone, for example after a cancel
                // removed it. A failed download ends the install, so it can be requested again.
                if (c.moveToFirst()) {
                    // Once the row is found, the cancel listener and both receivers are removed
                    // before the status is read, so a later cancel request no longer reaches this
                    // manager.
                    unregisterEvents();
                    unregisterReceivers();

                    int status = c.getInt(columnIndex);
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            trackIssueDownloadStatus(true);
                            sendIssueEvent("DOWNLOAD_COMPLETE");
                            // Success sends DOWNLOAD_COMPLETE and moves straight on to the unzip
                            // of the file at getTargetZipFileLocation.
                            kickOffUnzip();
                            break;
                        case DownloadManager.STATUS_FAILED:
                            trackIssueDownloadStatus(false);
                            handleFailEvent();
                            break;
                    }
                }
                c.close();

            }
        }
    };

    /**
     * Sleeps on the calling thread when less than 60% of the current heap is free. With 100 MB
     * total and 40 MB free, the ratio 0.4 triggers System.gc() and a wait of (1 - 0.4) * 50 = 30
     * ms. An interrupt only cuts the wait short.
     */
    private void pauseTask() {
        try {
            float totalMem = Runtime.getRuntime().totalMemory();
            float freeMem = Runtime.getRuntime().freeMemory();
            float percentage = freeMem / totalMem;
            if (percentage < 0.6) {
                System.gc();

                int mGcDelayFactor = 50;
                long wait = (long) ((1 - percentage) * mGcDelayFactor);
                Log.i(TAG, "waiting for garbage collector: " + wait);
                Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "GC pause interrupted");
        }
    }

    private void unregisterEvents() {
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.unregisterEventListener("ISSUE_INSTALL_CANCEL_REQUEST", mCancelListener);
    }

    /**
     * Each unregister catches IllegalArgumentException, so this can run more than once or before
     * the receivers were registered.
     */
    private void unregisterReceivers() {
        try {
            mContext.unregisterReceiver(mDownloadReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        try {
            mContext.unregisterReceiver(mNotificationClickReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    /**
     * The path is the AppStudio files directory plus the issue's directory name with ".zip".
     * kickOffDownload uses it as the download destination, and it is removed after the unzip.
     */
    private File getTargetZipFileLocation() {
        String relativeFilename = mIssue.identifierAsDirectoryName() + ".zip";
        File issueDir = AppStudioCore.getInstance().getAppStudioFilesDirectory(null);
        return new File(issueDir.getAbsolutePath() + File.separator + relativeFilename);
    }

    private void removeTargetZipFile() {
        File targetZipFile = getTargetZipFileLocation();
        if (targetZipFile.exists()) {
            targetZipFile.delete();
        }
    }

    /**
     * The status constants are bit flags, so OR-ing them matches downloads that are pending,
     * running or paused.
     */
    public static DownloadManager.Query IssueDownloadInQueue() {
        DownloadManager.Query downloadInQueue = new DownloadManager.Query();
        downloadInQueue.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        return downloadInQueue;
    }

    /**
     * Both receivers are registered before enqueue, so the completion broadcast of this download
     * cannot arrive before someone is listening.
     */
    protected void kickOffDownload() {

        pauseTask();
        sendIssueEvent("ISSUE_INSTALL_START");

        IntentFilter filter = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mContext.registerReceiver(mDownloadReceiver, filter);

        IntentFilter l_NotificationClickFilter = new IntentFilter(android.app.DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mContext.registerReceiver(mNotificationClickReceiver, l_NotificationClickFilter);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mIssue.getUrl()));
        request.setTitle(mIssue.title);
        request.setDescription(mIssue.description);
        request.setDestinationUri(Uri.fromFile(getTargetZipFileLocation()));
        request.setVisibleInDownloadsUi(false);
        // From Android O onward the system notification is hidden; on earlier versions it is
        // visible and can be clicked.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        } else {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }

        // The same id is used by the receiver filter, the cancel listener and the progress thread.
        mDownloadReferenceId = mDownloadManager.enqueue(request);
        mIssueDownloadProgressThread = new IssueDownloadProgressThread(mDownloadReferenceId, mIssue);
        mIssueDownloadProgressThread.start();
        if (AppStudioGATracker.isGAEnabled()) {
            // depends on whether this is an autodownload, we trigger a different tracker here
            if (mIssue.isAutoDownload()) {
                AppStudioCore.getInstance().getGATracker().trackAutoDownloadStartEvent(mIssue);
            } else {
                AppStudioCore.getInstance().getGATracker().trackManualDownloadStartEvent(mIssue);
            }
        }
    }

    /**
     * The new message is first added to the persisted pending set. Then every pending message,
     * including older unsent ones, is sent when a connection is available, and each is removed
     * only after its task reports it as sent, so failed sends are retried on the next call.
     */
    private void trackIssueDownloadStatus(boolean bCompleted) {
        saveIssuesForTracking(DownloadTrackingMessageBuilder.createMessage(mContext, mIssue, bCompleted), true);
        Set<String> messages = getPendingIssuesForTracking();
        for (String message: messages) {
            if (AppStudioCore.getInstance().isConnected()) {
                IssueDownloadTrackerTask trackerTask = new IssueDownloadTrackerTask(mContext, mIssue, message) {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return super.doInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Boolean sent) {
                        super.onPostExecute(sent);
                        if (sent) {
                            saveIssuesForTracking(message, false);
                        }
                    }
                };
                trackerTask.executeOnExecutor(sTrackExecutor);
            }
        }
    }

    /**
     * Clears the stored content, pages, downloaded date and download manager id, plus search data
     * when enabled. A DatabaseException is only logged and the task still returns true, so
     * onPostExecute always goes on to kickOffDownload.
     */
    protected void kickOffDelete() {

        sendIssueEvent("ISSUE_INSTALL_START");

        DeleteIssueTask asyncTask = new DeleteIssueTask(false) {
            @Override
            protected Boolean doInBackground(Issue... issues) {
                Issue issue = issues[0];
                SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                try {
                    issue.deleteContentsAndPages(db);
                    issue.setDownloadedDate(null);
                    issue.setDownloadManagerId(null);
                    issue.save(db);
                    if (Constants.ENABLE_SEARCH ){
                        issue.deleteSearchData();
                    }
                } catch (DatabaseException e) {
                    Log.e(TAG, "Delete failed", e);
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                kickOffDownload();
            }
        };
        asyncTask.execute(mIssue);
    }

    /**
     * UNZIPPING is saved before the task starts, so an interrupted unzip is rerun by execute. Only
     * "UZIP_COMPLETE" goes on to parse; a result that starts with "UZIP_FAILED" passes the rest of
     * the text to the failure tracker. The zip is removed after either outcome, so a retry after a
     * failure has to download again.
     */
    private void kickOffUnzip() {
        updateIssueTaskState(IssueTaskState.UNZIPPING);

        UnzipAsyncTask asyncTask= new UnzipAsyncTask(){
            @Override
            protected String doIssueTaskInBackground( Void... params ) {
                pauseTask();
                return super.doIssueTaskInBackground( params );
            }

            @Override
            protected void onIssuePostExecute(String result) {
                super.onIssuePostExecute(result);
                if ("UZIP_COMPLETE".equals(result)) {
                    kickOffParse();
                } else {
                    handleFailEvent();
                }
                if (result.startsWith("UZIP_FAILED")) {
                    trackFailedEvent(result.substring("UZIP_FAILED".length()));
                }
                removeTargetZipFile();
            }
        };
        setTaskData(asyncTask);

        asyncTask.executeOnExecutor(sUnzipExecutor);

    }

    /**
     * PARSING is saved first so that execute can rerun the parse. Only "PARSE_COMPLETE" finishes
     * the install; any other result ends it, and the text after a leading "PARSE_FAILED" is
     * tracked as the error.
     */
    protected void kickOffParse() {
        updateIssueTaskState(IssueTaskState.PARSING);
        ParseAsyncTask asyncTask = new ParseAsyncTask(){
            @Override
            protected String doIssueTaskInBackground( Void... params ) {
                pauseTask();
                return super.doIssueTaskInBackground( params );
            }

            @Override
            protected void onIssuePostExecute(String result) {
                super.onIssuePostExecute(result);
                if ("PARSE_COMPLETE".equals(result)) {
                    handleParserCompleteEvent();
                } else {
                    // parse failed
                    handleFailEvent();
                }

                if (result.startsWith("PARSE_FAILED")) {
                    trackFailedEvent(result.substring("PARSE_FAILED".length()));
                }
            }
        };
        setTaskData(asyncTask);
        asyncTask.setParserContext(mParserContext);

        asyncTask.executeOnExecutor(sParseExecutor);

    }

    protected void setTaskData(IssueAsyncTask task) {
        task.setIssue(mIssue);
    }

    /**
     * Ends the install: it stops listening for cancel, deletes the task row, then announces
     * ISSUE_INSTALL_ENDED.
     */
    protected void handleFailEvent() {
        unregisterEvents();
        deleteIssueTask();

        sendIssueEvent("ISSUE_INSTALL_ENDED");
    }

    protected void trackFailedEvent(String errorMessage) {
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackDownloadFailedEvent(mIssue, errorMessage);
        }
    }

    /**
     * ISSUE_INSTALL_COMPLETE is sent before indexing is queued, so listeners learn of completion
     * without waiting for the search index.
     */
    protected void handleParserCompleteEvent() {
        unregisterEvents();
        deleteIssueTask();

        sendIssueEvent("ISSUE_INSTALL_COMPLETE");

        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackDownloadCompleteEvent(mIssue);
        }
        if (Constants.ENABLE_SEARCH) {
            IndexAsyncTask indexAsyncTask = new IndexAsyncTask() {
                @Override
                protected Void doIssueTaskInBackground(Void... params) {
                    pauseTask();
                    return super.doIssueTaskInBackground(params);
                }
            };
            setTaskData(indexAsyncTask);
            indexAsyncTask.executeOnExecutor(sIndexExecutor);
        }
    }

    /**
     * Every event carries the issue identifier under ISSUE_ID, so listeners can tell which issue
     * it concerns.
     */
    private void sendIssueEvent(String event) {
        Bundle extra = new Bundle();
        extra.putString("ISSUE_ID", mIssue.identifier);
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.send(event, extra);
    }

    /**
     * Acts only when the task has a database id, that is, when it was saved. The field is then set
     * to null even if the delete threw, so getIssueTaskState returns null afterwards.
     */
    protected void deleteIssueTask () {
        if (null != mIssueTask._id) {
            try {
                SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                mIssueTask.delete(db);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to delete issue task.");
            }
            // No history need to keep of the tasks being completed
            mIssueTask = null;
        }
    }

    /**
     * Null or empty messages are ignored. The set is stored under "trackingIssues" and written
     * with commit, which saves before returning, so the change is stored before the next tracking
     * call.
     */
    protected void saveIssuesForTracking(String issueMessage, boolean bAddToList) {
        if (null != issueMessage && issueMessage.length() > 0) {
            SharedPreferences preferences = AppStudioCore.getAppContext().getSharedPreferences ("downloadTrackingData", 0);
            // Copy, since the set returned by the preferences must not be modified
            Set<String> trackingIssues = new HashSet<String>(preferences.getStringSet("trackingIssues", new HashSet<String>()));
            if (bAddToList) {
                trackingIssues.add(issueMessage);
            } else {
                trackingIssues.remove(issueMessage);
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet("trackingIssues", trackingIssues);
            editor.commit();
        }
    }

    /**
     * Returns the set held by the preferences, which callers must not modify;
     * saveIssuesForTracking copies it before making changes.
     */
    protected Set<String> getPendingIssuesForTracking() {
        SharedPreferences preferences = AppStudioCore.getAppContext().getSharedPreferences ("downloadTrackingData", 0);
        Set<String> trackingIssues = preferences.getStringSet("trackingIssues", new HashSet<String>());
        return trackingIssues;
    }
}
