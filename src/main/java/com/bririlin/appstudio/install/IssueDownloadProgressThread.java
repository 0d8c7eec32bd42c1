/*
 * Watches one DownloadManager download for an issue on its own thread and rebroadcasts its state
 * through the app's event centre. start() launches the polling loop and then makes sure
 * AppStudioService is running. Each 300 ms poll reads the download's row and sends a
 * DOWNLOAD_PROGRESS event, reports a failure reason to the analytics tracker, or treats a missing
 * row as a cancellation. The loop ends through interrupt(): the next sleep throws, and the catch
 * breaks out. The overridden interrupt() also stops the service once DownloadManager's queue query
 * returns no rows.
 */
package com.bririlin.appstudio.install;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioService;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.tracking.AppStudioGATracker;

import java.util.List;

class IssueDownloadProgressThread extends Thread {

    private Issue mIssue;
    private final long mDownloadReferenceId;

    /**
     * Default Constructor.
     *
     * @param downloadReferenceId Reference Id associated with the running download.
     * @param issue Issue object being downloaded.
     */
    public IssueDownloadProgressThread(long downloadReferenceId, Issue issue) {
        mIssue = issue;
        mDownloadReferenceId = downloadReferenceId;
    }

    @Override
    public synchronized void start() {
        // The service check runs on the thread that called start(), after the polling thread is
        // already running.
        super.start();
        startAppStudioServiceIfNotRunning();
    }

    public void run() {
        long bytesExpected = 0;
        long bytesSoFar = 0;

        // The reference id is final, so this condition never changes: an id of zero or less skips
        // polling entirely, and otherwise the only exit is the break in the catch.
        while (mDownloadReferenceId > 0) {
            try {
                // Poll interval; an interrupt ends the loop here
                Thread.sleep(300);
                int downloadStatus;

                // Obtain the DownloadManager system service.
                DownloadManager dm = (DownloadManager) AppStudioCore.getAppContext().getSystemService
                        (Context.DOWNLOAD_SERVICE);

                // Create a new DownloadManager.Query object and use it to retrieve download progress
                // information for the previously enqueued download.
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(mDownloadReferenceId);
                Cursor cursor = dm.query(query);

                if (cursor.moveToFirst()) {
                    // The total size is re-read on each poll while it is zero or negative, which
                    // DownloadManager reports before the size is known. After the first positive
                    // value it stays fixed.
                    if (bytesExpected <= 0) {
                        bytesExpected = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    }

                    bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int downloadErrorStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                    switch (downloadStatus) {
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_PAUSED:
                            // Pending and paused downloads report zeros for both counts, not the
                            // cursor's values.
                            sendProgress(0, 0);
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            sendProgress(bytesExpected, bytesSoFar);
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // interrupt() does not throw here. It sets the flag and may stop the
                            // service, and the next Thread.sleep then throws, which ends the loop.
                            this.interrupt();
                            break;
                        case DownloadManager.STATUS_FAILED:
                            // The failure reason is tracked before the interrupt, so the analytics
                            // event is sent even when the loop stops.
                            handleFailedStatus(downloadErrorStatus);
                            this.interrupt();
                            break;
                        default:
                            break;
                    }
                } else {
                    //Download is already cancelled from DownloadManager so release resources.
                    this.interrupt();
                    // No row for this id means the download is no longer in DownloadManager. The
                    // cancel event lets the task listening for this issue cancel itself.
                    requestCancelInstall();
                }
                // This is still reached after the interrupt calls above, so the cursor is closed
                // on those paths too.
                cursor.close();
            } catch (Exception e) {
                // Any exception ends the thread, including the InterruptedException that sleep
                // throws after an interrupt.
                break;
            }
        }
    }

    private void handleFailedStatus(int downloadErrorStatus) {
        String downloadFailReason = "";
        // Codes not listed here are tracked with an empty reason string. For a failed download,
        // COLUMN_REASON can also hold an HTTP status code.
        switch (downloadErrorStatus) {
            case DownloadManager.ERROR_UNKNOWN:
                downloadFailReason = "ERROR_UNKNOWN";
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                downloadFailReason = "ERROR_FILE_ERROR";
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                downloadFailReason = "ERROR_UNHANDLED_HTTP_CODE";
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                downloadFailReason = "ERROR_HTTP_DATA_ERROR";
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                downloadFailReason = "ERROR_TOO_MANY_REDIRECTS";
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                downloadFailReason = "ERROR_INSUFFICIENT_SPACE";
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                downloadFailReason = "ERROR_DEVICE_NOT_FOUND";
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                downloadFailReason = "ERROR_CANNOT_RESUME";
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                downloadFailReason = "ERROR_FILE_ALREADY_EXISTS";
                break;
            default:
                break;
        }

        trackFailedEvent(downloadFailReason);
    }

    /**
     * Requests to cancel the issue download by sending an ISSUE_INSTALL_CANCEL_REQUEST event.
     */
    public void requestCancelInstall() {
        Bundle msgBundle = new Bundle();
        msgBundle.putString("ISSUE_ID", mIssue.identifier);
        AppStudioCore.getEventCentre().send("ISSUE_INSTALL_CANCEL_REQUEST", msgBundle);

        // The cancel event is always sent; analytics tracking happens only when it is enabled.
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackDownloadCancelledEvent(mIssue);
        }
    }

    private void trackFailedEvent(String downloadFailReason) {
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackDownloadFailedEvent(mIssue, downloadFailReason);
        }
    }

    /**
     * Send download progress broadcast.
     *
     * @param bytesExpected Total file size
     * @param bytesSoFar Bytes downloaded so far
     */

    protected void sendProgress(long bytesExpected, long bytesSoFar) {
        // Listeners match the event to their issue by ISSUE_ID, for example through
        // IssueEventListener. For a running 4000-byte download that is half done, this sends 4000
        // and 2000.
        Bundle msgBundle = new Bundle();
        msgBundle.putLong("BYTES_EXPECTED", bytesExpected);
        msgBundle.putLong("BYTES_SO_FAR", bytesSoFar);
        msgBundle.putString("ISSUE_ID", mIssue.identifier);
        AppStudioCore.getEventCentre().send("DOWNLOAD_PROGRESS", msgBundle);
    }

    private void startAppStudioServiceIfNotRunning() {
        ActivityManager manager = (ActivityManager) AppStudioCore.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE places no limit on how many running services are returned.
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);

        // An empty list starts the service directly; otherwise the service starts only if no
        // entry's class name matches AppStudioService.
        if (list.size() > 0) {
            boolean isRunning = false;
            for (ActivityManager.RunningServiceInfo runningServiceInfo : list) {
                if (runningServiceInfo.service.getClassName().equals(AppStudioService.class.getName())) {
                    isRunning = true;
                    break;
                }
            }
            if (!isRunning) {
                startAppStudioService();
            }
        } else {
            startAppStudioService();
        }
    }

    private void startAppStudioService() {
        //Build.VERSION_CODES.O == 26
        if (Build.VERSION.SDK_INT >= 26) {
            AppStudioCore.getAppContext().startForegroundService(new Intent(AppStudioCore.getAppContext(), AppStudioService.class));
        } else {
            AppStudioCore.getAppContext().startService(new Intent(AppStudioCore.getAppContext(), AppStudioService.class));
        }
    }

    private void stopAppStudioService() {
        DownloadManager dm = (DownloadManager) AppStudioCore.getAppContext().getSystemService
                (Context.DOWNLOAD_SERVICE);
        DownloadManager.Query downloadInQueue = IssueTaskManager.IssueDownloadInQueue();
        Cursor queueCursor = dm.query(downloadInQueue);

        // The service is stopped only when the shared in-queue query from IssueTaskManager returns
        // no downloads, so a running AppStudioService stays up while any other download is still
        // queued.
        if (queueCursor.getCount() == 0) {
            AppStudioCore.getAppContext().stopService(new Intent(AppStudioCore.getAppContext(), AppStudioService.class));
        }
    }

    @Override
    public void interrupt() {
        // The interrupt flag is set first, then the queue check runs on the calling thread. In
        // run() that caller is this polling thread itself.
        super.interrupt();
        stopAppStudioService();
    }
}
