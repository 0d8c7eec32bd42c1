/*
 * Runs downloads with no queue: each enqueued request becomes a DownloadJob row in status RUNNING
 * and starts at once as an HttpJobDownloader on the given executor. An in-memory map from job id
 * to running downloader is the only record of which jobs this instance is still running. A
 * downloader removes its own entry in onPostExecute, and remove cancels the downloader of any row
 * it deletes. cleanupKilledDownloads compares the database with that map, marking RUNNING rows
 * with no live downloader as failed and clearing issues' download ids that have no live
 * downloader.
 */
package com.bririlin.appstudio.util.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Holds only downloaders started by this instance that have not yet reached onPostExecute. A
     * fresh instance starts empty, so after a restart every stored job counts as killed.
     */
    private HashMap<Long, HttpJobDownloader> issueDownloaderMap = new HashMap<Long, HttpJobDownloader>();

    private Executor executor;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_LOCAL_FILENAME = "localFilename";
    public static final String COLUMN_BYTES_DOWNLOADED_SO_FAR = "bytesSoFar";
    public static final String COLUMN_TOTAL_SIZE_BYTES = "totalSize";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_REASON = "reason";

    /**
     * Each status is a distinct single bit, for example RUNNING = 2 and SUCCESSFUL = 8; the shown
     * code compares them only with ==.
     */
    public static final int STATUS_FAILED = 1 << 4;
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_PENDING = 1 << 0;
    public static final int STATUS_RUNNING = 1 << 1;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_CANCELLED = 1 << 5;
    public static final int STATUS_NOT_FOUND = 1 << 6;
    public static final int STATUS_NOT_ENOUGH_SPACE = 1 << 7;

    public DownloadManager(Executor executor) {
        this.executor = executor;
    }

    /**
     * Jobs are cleaned before issues. Each step catches and logs its own failure, so a failing
     * first step does not skip the second.
     */
    public void cleanupKilledDownloads() {
        cleanupKilledDownloadJobs();
        cleanupIssuesWithKilledDownloadIds();
    }

    private void cleanupKilledDownloadJobs() {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            // selectAll is called on a DownloadJob whose only set field is status RUNNING.
            DownloadJob query = new DownloadJob();
            query.status = DownloadManager.STATUS_RUNNING;
            List<DownloadJob> results = query.selectAll(db);

            for (DownloadJob job : results) {
                // A RUNNING row whose id is missing from the map has lost its downloader, so it is
                // saved as FAILED.
                if (!issueDownloaderMap.containsKey(job.getId())) {
                    job.status = DownloadManager.STATUS_FAILED;
                    job.save(db);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to clean up download jobs.", e);
        }
    }

    private void cleanupIssuesWithKilledDownloadIds() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

            String query = "SELECT * FROM Issue WHERE downloadManagerId IS NOT NULL";

            cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {
                final Issue issue = new Issue();
                issue.populateFromCursor(db, cursor);

                final Long downloadManagerId = issue.downloadManagerId;

                // An issue whose download has already finished is cleared too, because
                // onPostExecute removes the finished job from the map.
                if (!issueDownloaderMap.containsKey(downloadManagerId)) {
                    issue.downloadManagerId = null;
                    issue.save(db);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to clean up issue download jobs.", e);
        } finally {
            // Closed in finally so that an exception part way through the rows still releases the
            // cursor.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the new job id, or -1 if saving the row or starting the download throws.
     */
    public long enqueue(Request request) {
        long downloadJobId = -1;
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            Uri uri = request.uri;
            DownloadJob job = new DownloadJob();
            job.uri = uri.toString();
            job.localFilename = request.path;
            // immediately start the download, as we have no queue.
            job.status = STATUS_RUNNING;
            // -1 marks the size as unknown until the downloader reads the content length.
            job.totalSize = -1L;
            job.bytesSoFar = 0L;
            job.save(db);

            downloadJobId = job.getId();

            startDownload(job);
        } catch (Exception e) {
            Log.e(TAG, "Failed to enqueue a download job for " + request.uri, e);
        }

        return downloadJobId;
    }

    /**
     * The anonymous subclass removes its own map entry when the task finishes.
     */
    private void startDownload(DownloadJob job) {
        final Long jobId = job.getId();

        HttpJobDownloader downloader = new HttpJobDownloader(job) {
            @Override
            protected void onPostExecute(Boolean downloadSuccess) {
                super.onPostExecute(downloadSuccess);
                issueDownloaderMap.remove(jobId);
            }
        };

        // The entry is added before execution starts, so remove and the cleanup methods already
        // see the job as running.
        issueDownloaderMap.put(jobId, downloader);
        downloader.executeOnExecutor(executor);
    }

    /**
     * Returns the total number of rows deleted. Each id is removed separately, and an id whose
     * removal throws adds 0.
     */
    public int remove(long... downloadIds) {
        int i = 0;
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        for (long downloadId : downloadIds) {
            i += doRemove(db, downloadId);
        }

        return i;
    }


    /**
     * Goes through doRemove for each id rather than one bulk delete, so running downloaders are
     * cancelled as well.
     */
    public int removeAll() {
        int j = 0;
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + COLUMN_ID + " FROM DownloadJob", null);
        while (cursor.moveToNext()) {
            j += doRemove(db, cursor.getLong(0));
        }
        cursor.close();
        return j;
    }

    private int doRemove(SQLiteDatabase db, long downloadId) {

        int i = 0;
        try {
            i += db.delete("DownloadJob", COLUMN_ID + " = " + downloadId, null);
            // The downloader is cancelled only when a row was actually deleted. cancel(true) also
            // asks to interrupt the running task.
            if (i > 0) {
                HttpJobDownloader downloader = issueDownloaderMap.remove(downloadId);
                if (downloader != null) {
                    downloader.cancel(true);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to remove a download job.", e);
        }

        return i;
    }

    /**
     * Returns the open cursor for the single filtered id; the caller must close it.
     */
    public Cursor query(Query query) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        return db.query("DownloadJob", null,
                COLUMN_ID + " = " + query.id, null,
                null, null, null);
    }

    /**
     * Returns null unless the row exists and its status is SUCCESSFUL. localFilename holds the
     * absolute path built by Request.
     */
    public Uri getUriForDownloadedFile(long id) {
        Uri uri = null;
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            DownloadJob query = new DownloadJob();
            query._id = id;
            List<DownloadJob> results = query.selectAll(db);

            if (results.size() > 0) {
                DownloadJob job = results.get(0);
                job.refreshIfLazy(db);
                if (job.status == STATUS_SUCCESSFUL) {
                    uri = Uri.parse(job.localFilename);
                }
            }
        } catch (DatabaseException | NoSuchFieldException e) {
            Log.w(TAG, "Failed to get uri for download file.", e);
        }
        return uri;
    }

    /**
     * Keeps only the first id passed to setFilterById. An empty call throws
     * ArrayIndexOutOfBoundsException.
     */
    public static class Query {
        private long id;

        public Query setFilterById(long... id) {
            this.id = id[0];
            return this;
        }
    }

    public static class Request {

        private Uri uri;
        private String path;

        public Request(Uri uri) {
            this.uri = uri;
        }

        public Request setDestinationInExternalFilesDir(Context context, String dirType, String filename) {

            File base = AppStudioCore.getInstance().getAppStudioFilesDirectory(dirType);
            // A base of "/files/issues" and a filename of "a.zip" give "/files/issues/a.zip".
            this.path = base.getAbsolutePath() + File.separator + filename;

            return this;
        }
    }

}
