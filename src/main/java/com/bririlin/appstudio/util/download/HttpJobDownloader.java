/*
 * Background task that downloads one DownloadJob's URL into its localFilename and records progress
 * and the final status in the database. While bytes are copied, a Timer saves the job every 500 ms
 * so bytesSoFar is persisted while the copy runs. The copy loop ends at end of stream or on
 * cancel. The final status is SUCCESSFUL, NOT_ENOUGH_SPACE, CANCELLED, FAILED, or NOT_FOUND for
 * any non-200 response. The result is true only when the copy finished uncancelled and SUCCESSFUL
 * was saved.
 */
package com.bririlin.appstudio.util.download;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.AsyncTaskCompat;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class HttpJobDownloader extends AsyncTaskCompat<Void, Void, Boolean> {

    private static final String TAG = HttpJobDownloader.class.getSimpleName();
    private static final int IO_BUFFER_SIZE = 32 * 1024;
    /**
     * The copy loop and the timer thread both use this job: the loop updates bytesSoFar and the
     * timer saves whatever value is current.
     */
    private DownloadJob job;

    public HttpJobDownloader(DownloadJob job) {
        this.job = job;
    }

    public Long getJobId() {
        return this.job.getId();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        boolean downloadCompleted = false;
        String userAgent = AppStudioCore.getInstance().getUserAgent();
        InputStream inputStream = null;
        HttpURLConnection httpConnection = null;
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();

        final Timer saveTimer = new Timer();
        // If the database has closed, the task stops its own schedule and cancels the whole
        // download.
        final TimerTask saveJobTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (db.isOpen()) {
                        job.save(db);
                    } else {
                        cancel();
                        HttpJobDownloader.this.cancel(true);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to save job data.", t);
                }
            }
        };

        try {
            URL url = new URL(job.uri);
            httpConnection = (HttpURLConnection) url.openConnection();
            // Both connecting and each read give up after 5 seconds.
            httpConnection.setReadTimeout(5000);
            httpConnection.setConnectTimeout(5000);
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("User-Agent", userAgent);

            Log.i(TAG, "execute started");
            int responseCode = httpConnection.getResponseCode();
            Log.i(TAG, "execute ended");

            // Every other code, such as a redirect or a server error, is saved as NOT_FOUND.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = httpConnection.getInputStream();
                if (inputStream != null) {
                    FileOutputStream output = null;
                    try {
                        File downloadFile = new File(job.localFilename);
                        File dir = downloadFile.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // append is false, so an existing file at the path is truncated.
                        output = new FileOutputStream(downloadFile, false);

                        long fileSize = httpConnection.getContentLength();
                        long freeSpace = downloadFile.getFreeSpace();
                        // Requires free space above three times the reported length: a 100 MB file
                        // needs more than 300 MB free. An unknown length of -1 gives -3, so that
                        // download goes ahead.
                        if (3 * fileSize >= freeSpace) {
                            // not enough space on device.
                            if (db.isOpen()) {
                                job.status = DownloadManager.STATUS_NOT_ENOUGH_SPACE;
                                job.save(db);
                            }
                            output.close();
                        } else {
                            job.totalSize = fileSize;
                            // The first save runs at once, then every 500 ms.
                            saveTimer.scheduleAtFixedRate(saveJobTask, 0, 500);

                            long total = 0;
                            byte b[] = new byte[IO_BUFFER_SIZE];
                            int read;
                            // Cancellation is checked after each read, so a cancelled download
                            // leaves a partial file on disk.
                            while ((read = inputStream.read(b)) != -1 && !HttpJobDownloader.this.isCancelled()) {
                                output.write(b, 0, read);
                                total += read;
                                job.bytesSoFar = total;
                            }

                            // Periodic saves stop before the final status is written.
                            saveJobTask.cancel();
                            output.flush();
                            output.close();

                            if (!HttpJobDownloader.this.isCancelled() && db.isOpen()) {
                                job.status = DownloadManager.STATUS_SUCCESSFUL;
                                job.save(db);
                                downloadCompleted = true;
                            }
                        }
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to close output file.", e);
                            }
                        }
                        // An unfinished download becomes CANCELLED if the task was cancelled,
                        // keeps NOT_ENOUGH_SPACE if that was set, and otherwise becomes FAILED.
                        if (!downloadCompleted) {
                            if (HttpJobDownloader.this.isCancelled()) {
                                job.status = DownloadManager.STATUS_CANCELLED;
                            } else if (job.status != DownloadManager.STATUS_NOT_ENOUGH_SPACE) {
                                job.status = DownloadManager.STATUS_FAILED;
                            }
                            try {
                                if (db.isOpen()) {
                                    job.save(db);
                                }
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to update job status.", e);
                            }
                        }
                    }
                }
            } else {
                job.status = DownloadManager.STATUS_NOT_FOUND;
                try {
                    job.save(db);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to update job status.", e);
                }
            }
        } catch (Throwable t) {
            try {
                job.status = DownloadManager.STATUS_FAILED;
                job.reason = t.getMessage();
                job.save(db);
            } catch (Throwable t2) {
                Log.w(TAG, "Failed to set job to failed state", t2);
            }
            if (!isCancelled()) {
                Log.e(TAG, "Error while retrieving issue data from " + job.uri, t);
            }
        } finally {
            // Timer.cancel ends the timer's thread, so this runs on every path out of the method.
            saveJobTask.cancel();
            saveTimer.cancel();
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return downloadCompleted;
    }

    /**
     * Records CANCELLED for a cancelled task and saves it, logging a failed save instead of
     * throwing.
     */
    @Override
    public void onCancelled() {
        super.onCancelled();
        job.status = DownloadManager.STATUS_CANCELLED;
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        try {
            job.save(db);
        } catch (Exception e) {
            Log.w(TAG, "Failed to update job status.", e);
        }
    }
}
