/*
 * Rebuilds an issue from the issue JSON stored on disk and saves it to SQLite as the installed
 * issue. A new Issue is parsed from the file, stamped with the current download date, given the
 * purchase, image, URL, config and flag fields of the issue already known locally, then saved. The
 * result is the string "PARSE_COMPLETE" or "PARSE_FAILED", and a failure caused by an exception
 * has the exception message appended.
 */
package com.bririlin.appstudio.install;

import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.install.parser.IssueJsonParser;
import com.bririlin.appstudio.install.parser.IssueParserContext;
import com.bririlin.appstudio.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * A task for parsing an issue.
 * 
 */
public class ParseAsyncTask extends IssueAsyncTask<Void, Void, String> {

    private static final String TAG = ParseAsyncTask.class.getSimpleName();

    /**
     * The parser context to be used
     */
    private IssueParserContext mParserContext;

    public ParseAsyncTask() {
        super(Process.THREAD_PRIORITY_BACKGROUND, Process.THREAD_PRIORITY_LESS_FAVORABLE);
    }

    public void setParserContext(IssueParserContext context) {
        this.mParserContext = context;
    }

    @Override
    protected String doIssueTaskInBackground(Void... args) {
        // A context is created here when none was set, so the task also runs without
        // setParserContext.
        if (null == mParserContext) {
            mParserContext = new IssueParserContext();
        }
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        String result;

        // An issue that is already installed fails with the bare "PARSE_FAILED", so the caller
        // tracks an empty error message.
        if (issueIsInstalled()) {
            result = "PARSE_FAILED";
        } else {
            try {
                // parse the on-disk issue JSON and save it to SQLite
                IssueJsonParser parser = new IssueJsonParser(mParserContext);
                String json = loadIssueJson(mIssue);
                Issue issue = parser.parse(json);
                // Update new download date
                issue.setDownloadedDate(new Date());
                // Copy over the fields kept from the local db issue
                issue.setDescription(mIssue.getDescription());
                issue.setPublishedDate(mIssue.getPublishedDate());
                issue.setLandscapeThumbnailImageUrl(mIssue.getLandscapeThumbnailImageUrl());
                issue.setPortraitThumbnailImageUrl(mIssue.getPortraitThumbnailImageUrl());
                issue.setLandscapePreviewImageUrl(mIssue.getLandscapePreviewImageUrl());
                issue.setPortraitPreviewImageUrl(mIssue.getPortraitPreviewImageUrl());
                issue.setUrl(mIssue.getUrl());
                issue.setMinAppVersion(mIssue.getMinAppVersion());
                issue.setModified(false);
                issue.setLastModified(mIssue.getLastModified());
                // Keep the purchase info
                issue.setPurchaseDate(mIssue.getPurchaseDate());
                issue.setPurchaseMethod(mIssue.getPurchaseMethod());
                issue.setPurchaseId(mIssue.getPurchaseId());
                issue.setFree(mIssue.isFree());
                // Cached prefixes from the original issue.
                issue.setLandscapeThumbnailImageAssetsPrefix(mIssue.getLandscapeThumbnailImageAssetsPrefix());
                issue.setPortraitThumbnailImageAssetsPrefix(mIssue.getPortraitThumbnailImageAssetsPrefix());
                issue.setLandscapePreviewImageAssetsPrefix(mIssue.getLandscapePreviewImageAssetsPrefix());
                issue.setPortraitPreviewImageAssetsPrefix(mIssue.getPortraitPreviewImageAssetsPrefix());
                issue.setDeleted(mIssue.isDeleted());
                issue.setMultivariant(mIssue.isMultivariant());

                // The config object is shared by reference with the local issue, not rebuilt from
                // the JSON.
                issue.config = mIssue.config;
                issue.save(db);

                result = "PARSE_COMPLETE";
            } catch (Exception e) {
                // The message is appended with no separator, for example "PARSE_FAILED" followed
                // by "bad json" gives "PARSE_FAILEDbad json"; IssueTaskManager strips the prefix
                // to get the error text.
                result = "PARSE_FAILED" + e.getMessage();
                Log.e( TAG,  "Parse and save failed", e);
            }
        }
        return result;
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset; the stream
     * is closed in finally whether or not decoding succeeds.
     */
    private String loadIssueJson(Issue issue) throws IOException {
        String filePath = issue.issueJsonPath(AppStudioCore.getAppContext());
        FileInputStream stream = new FileInputStream(new File(filePath));
        try {
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            return Charset.defaultCharset().decode(bb).toString();
        } finally {
            stream.close();
        }
    }
}
