/*
 * Host part for Robolectric: the system download service, which Robolectric's own
 * ShadowDownloadManager leaves out (it fetches nothing). This shadow of android.app.DownloadManager
 * fetches each enqueued request's URL over HTTP into the request's destination file on a thread of
 * its own, broadcasts DownloadManager.ACTION_DOWNLOAD_COMPLETE with the download id when the fetch
 * ends (successful or failed), and reports status, reason and byte counts through query().
 * remove() stops a download and deletes its file. Use with @Config(shadows = ShadowHttpDownloadManager.class)
 * or the "shadows" entry of robolectric.properties.
 */
package com.bririlin.stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@Implements(DownloadManager.class)
public class ShadowHttpDownloadManager {

    private static final Map<Long, Download> sDownloads = new ConcurrentHashMap<Long, Download>();
    private static final AtomicLong sNextId = new AtomicLong(1);
    private static final AtomicInteger sRunning = new AtomicInteger();

    @Resetter
    public static void reset() {
        for (Download download : sDownloads.values()) {
            download.removed = true;
        }
        sDownloads.clear();
    }

    /** Whether a fetch, or the broadcast that ends it, is still under way. */
    public static boolean running() {
        return sRunning.get() > 0;
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        // Only the URI and destination are read from the request. Request headers, titles, allowed
        // network types and the other settings the system service honours are ignored here.
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        Uri destination = ReflectionHelpers.getField(request, "mDestinationUri");
        Download download = new Download(sNextId.getAndIncrement(), uri, new File(destination.getPath()));
        sDownloads.put(download.id, download);
        sRunning.incrementAndGet();
        new Thread(download, "download-" + download.id).start();
        return download.id;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Download download = sDownloads.remove(id);
            if (download != null) {
                download.removed = true;
                download.file.delete();
                removed++;
            }
        }
        return removed;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        // The cursor has only these four columns, unlike the system service's, which also holds
        // COLUMN_ID, COLUMN_LOCAL_URI and others. Asking for any other column here gives -1 from
        // getColumnIndex, or an exception from getColumnIndexOrThrow.
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        for (Download d : sDownloads.values()) {
            if ((ids == null || contains(ids, d.id)) && (statusFlags == null || (statusFlags & d.status) != 0)) {
                cursor.addRow(new Object[]{d.status, d.reason, d.totalSize, d.bytesSoFar});
            }
        }
        return cursor;
    }

    private static boolean contains(long[] ids, long id) {
        for (long candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    private static class Download implements Runnable {
        final long id;
        final Uri uri;
        final File file;
        volatile boolean removed;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile int reason;
        volatile long totalSize = -1;
        volatile long bytesSoFar;

        Download(long id, Uri uri, File file) {
            this.id = id;
            this.uri = uri;
            this.file = file;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // as the system service does, an HTTP error status is the failure reason
                    reason = code;
                    status = DownloadManager.STATUS_FAILED;
                } else {
                    totalSize = connection.getContentLength();
                    status = DownloadManager.STATUS_RUNNING;
                    file.getParentFile().mkdirs();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while (!removed && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            bytesSoFar += read;
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    status = DownloadManager.STATUS_SUCCESSFUL;
                }
            } catch (Exception e) {
                // Any exception, a dropped connection or a file write included, ends the download
                // as failed with ERROR_HTTP_DATA_ERROR, and there is no retry. The system service
                // instead pauses and retries on network loss, and reports file problems with
                // reasons of their own.
                reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
                status = DownloadManager.STATUS_FAILED;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (removed) {
                file.delete();
                sRunning.decrementAndGet();
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                }
            });
            sRunning.decrementAndGet();
        }
    }
}
