/*
 * Extracts a downloaded issue archive on a worker thread, writing each entry under the issue's
 * base path and skipping entries whose canonical path leaves it. After each extracted file it
 * sends a UZIP_PROGRESS event with byte counts. The returned string tells the caller whether
 * extraction finished, was cancelled between entries, or hit an I/O error.
 */
package com.bririlin.appstudio.install;

import android.os.Bundle;
import android.os.Process;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts the downloaded issue zip (&lt;files&gt;/&lt;identifier as directory&gt;.zip) into the
 * issue's base path. The result is "UZIP_COMPLETE", or "UZIP_FAILED" followed by the reason.
 */
public class UnzipAsyncTask extends IssueAsyncTask<Void, Void, String> {

    private static final String TAG = UnzipAsyncTask.class.getSimpleName();

    public UnzipAsyncTask() {
        super(Process.THREAD_PRIORITY_BACKGROUND, Process.THREAD_PRIORITY_LESS_FAVORABLE);
    }

    @Override
    protected String doIssueTaskInBackground(Void... params) {
        File zipFile = new File(AppStudioCore.getInstance().getAppStudioFilesDirectory(null),
                mIssue.identifierAsDirectoryName() + ".zip");
        File targetDir = new File(mIssue.baseIssuePath(AppStudioCore.getAppContext()));
        long bytesExpected = zipFile.length();
        long bytesSoFar = 0;
        byte[] buffer = new byte[16 * 1024];
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            // The trailing separator keeps a sibling folder from passing the prefix test below:
            // with a target of .../issue-1/, a path .../issue-10/x does not start with it.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            while (null != (zipEntry = zipInputStream.getNextEntry())) {
                // Checked only between entries, so a large file that is being copied is written
                // out fully before the task stops.
                if (isCancelled()) {
                    return "UZIP_FAILED" + "cancelled";
                }
                File entryFile = new File(targetDir, zipEntry.getName());
                // entries that would land outside the issue folder are skipped
                if (!entryFile.getCanonicalPath().startsWith(targetPath)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    // Parent folders are made here because an archive need not hold a directory
                    // entry for each file's folder, or may list it after the file.
                    entryFile.getParentFile().mkdirs();
                    OutputStream outputStream = new FileOutputStream(entryFile);
                    try {
                        int bytesRead;
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so this loop copies exactly one file.
                        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        outputStream.close();
                    }
                    // Progress adds compressed sizes and compares them with the zip file's length,
                    // so headers keep it below the total. getCompressedSize gives -1 when the size
                    // is unknown, which counts as 0. Example: a 1,000,000-byte zip with entries of
                    // 400,000 and 500,000 compressed bytes reports 400,000 and then 900,000.
                    bytesSoFar += Math.max(zipEntry.getCompressedSize(), 0);
                    sendProgress(bytesExpected, bytesSoFar);
                }
                zipInputStream.closeEntry();
            }
            return "UZIP_COMPLETE";
        } catch (IOException e) {
            Log.e(TAG, "Failed to unzip " + zipFile, e);
            return "UZIP_FAILED" + e.getMessage();
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close " + zipFile);
                }
            }
        }
    }

    private void sendProgress(long bytesExpected, long bytesSoFar) {
        Bundle msgBundle = new Bundle();
        msgBundle.putLong("BYTES_EXPECTED", bytesExpected);
        msgBundle.putLong("BYTES_SO_FAR", bytesSoFar);
        msgBundle.putString("ISSUE_ID", mIssue.identifier);
        AppStudioCore.getEventCentre().send("UZIP_PROGRESS", msgBundle);
    }
}
