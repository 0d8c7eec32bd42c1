/*
 * Unpacks the app's expansion zip on a background thread into a directory named after the current
 * expansion, inside the app files directory. Before extracting, it deletes the directory of the
 * expansion name stored in SharedPreferences and the previously recorded OBB file when their names
 * differ from the current ones, then stores the new expansion name. The zip is read from the
 * downloaded OBB file when CHECK_EXPANSION_FILE is set, otherwise from the bundled asset named
 * after the expansion. A UZIP_PROGRESS event is sent before each file is written, and
 * onPostExecute posts the result string as a UZIP_COMPLETE event.
 */
package com.bririlin.appstudio.expansion;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.Helpers;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.selvevio.common.event.EventCentre;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class ExpansionFileUnzipTask extends AsyncTask<Void, Void, String> {

    /**
     * Taken from the core when the task object is created.
     */
    protected EventCentre mEventCentre = AppStudioCore.getEventCentre();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        File appDir = AppStudioCore.getInstance().getAppStudioFilesDirectory(null);
        String currentExpansionFileName = AppStudioCore.getInstance().getExpansionFileName();
        File expansionFileDir = new File(appDir.getAbsolutePath() + File.separator + currentExpansionFileName);
        final SharedPreferences preferences = AppStudioCore.getAppContext().getSharedPreferences("EXPANSION_FILE", Context.MODE_PRIVATE);
        // The default equals the key itself, so on first run the names usually differ and the
        // cleanup looks for a directory with that literal name.
        final String savedExpansionFileName = preferences.getString("CURRENT_EXPANSION_FILE_NAME", "CURRENT_EXPANSION_FILE_NAME");
        if (!currentExpansionFileName.equals(savedExpansionFileName)) { // clean folder of previous expansions
            File oldExpansionFileDir = new File(appDir.getAbsolutePath() + File.separator + savedExpansionFileName);
            if (oldExpansionFileDir.exists()) {
                try {
                    FileUtils.deleteDirectory(oldExpansionFileDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } // end of block to clean old folder

        // Cleaning OBB folder File
        String currentFileName = Helpers.getExpansionAPKFileName(AppStudioCore.getAppContext(), true, Integer.parseInt(Constants.APP_VERSION_CODE));
        // Compares the OBB name for the current version code with the stored one; when they
        // differ, the file at the old name's path is deleted.
        final String savedFileName = preferences.getString("CURRENT_EXPANSION_OBB_FILE_NAME", "CURRENT_EXPANSION_OBB_FILE_NAME");
        if (!currentFileName.equals(savedFileName)) { // delete previously saved OBB file
            File savedFile = new File(Helpers.generateSaveFileName(AppStudioCore.getAppContext(), savedFileName));
            if (savedFile.exists())
                savedFile.delete();
        } // end of block to delete previously saved OBB files

        // The name is stored before extraction, so if extraction fails, the next run sees the same
        // name and does not delete the partly filled directory.
        preferences.edit().putString("CURRENT_EXPANSION_FILE_NAME", currentExpansionFileName).apply();
        try {
            InputStream zipStream;
            if (Constants.CHECK_EXPANSION_FILE) {
                String fileName = Helpers.getExpansionAPKFileName(AppStudioCore.getAppContext(), true, Integer.parseInt(Constants.APP_VERSION_CODE));
                fileName = Helpers.generateSaveFileName(AppStudioCore.getAppContext(), fileName);
                zipStream = new FileInputStream(fileName);
            } else {
                String fileName = currentExpansionFileName + ".zip";
                AssetManager manager = AppStudioCore.getAppContext().getAssets();
                zipStream = manager.open(fileName);
            }

            ZipInputStream zipInputStream = new ZipInputStream(zipStream);

            // The raw stream's remaining byte count at the start serves as the total; progress is
            // the total minus what remains. For example, 1000 at start and 400 remaining gives
            // 600.
            int fileBytes = zipStream.available();

            // One 4096-byte buffer is reused for every entry.
            byte[] buffer = new byte[4096];
            ZipEntry zipEntry;
            while (null != (zipEntry = zipInputStream.getNextEntry())) {
                String fullPath = expansionFileDir.getAbsolutePath() + File.separator + zipEntry.getName();
                try {
                    // skip entries that would land outside the target directory
                    if (!new File(fullPath).getCanonicalPath().startsWith(expansionFileDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // Directory entries are only created; files also create their parent, since an
                    // archive may list a file without a directory entry before it.
                    if (zipEntry.isDirectory()) {
                        File unzipFile = new File(fullPath);
                        unzipFile.mkdirs();
                    } else {
                        sendProgress(fileBytes, fileBytes - zipStream.available());

                        File unzipFile = new File(fullPath);
                        unzipFile.getParentFile().mkdirs();
                        FileOutputStream outputStream = new FileOutputStream(unzipFile);

                        int bytesRead;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while ((bytesRead = zipInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }

                        zipInputStream.closeEntry();
                        outputStream.close();
                    }
                } catch (Exception e) {
                    // A failure on any entry stops the whole extraction and returns the exception
                    // text; files already written stay on disk.
                    return e.toString();
                }
            }
            zipInputStream.close();

            // The success value matches the key used in onPostExecute, so on success the bundle
            // holds "UZIP_COMPLETE" under "UZIP_COMPLETE".
            return "UZIP_COMPLETE";
        } catch (IOException e) {
            return e.toString();
        }
    }

    /**
     * Sends byte counts under BYTES_EXPECTED and BYTES_SO_FAR through the shared event centre.
     */
    protected void sendProgress(int bytesTotal, int bytesCurrent) {
        Bundle bundle = new Bundle();
        bundle.putInt("BYTES_EXPECTED", bytesTotal);
        bundle.putInt("BYTES_SO_FAR", bytesCurrent);
        mEventCentre.send("UZIP_PROGRESS", bundle);
    }

    @Override
    protected void onPostExecute(String result) {
        Bundle bundle = new Bundle();
        bundle.putString("UZIP_COMPLETE", result);
        mEventCentre.send("UZIP_COMPLETE", bundle);
        super.onPostExecute(result);
    }
}
