package com.bririlin.appstudio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * E-mail share of the page the issue was last viewed on: a screenshot of the page saved as
 * "<content title>.jpg" in the screenshot folder of external storage, a subject and an HTML body.
 */
public class PageEmailShare {
    private static final String TAG = PageEmailShare.class.getSimpleName();

    private final Context mContext;
    private final Issue mIssue;

    public PageEmailShare(Context context, Issue issue) {
        mContext = context;
        mIssue = issue;
    }

    /**
     * Title of the first content on the last viewed page, or null when there is none.
     */
    public String getContentTitle() {
        // The page is found through the issue's last viewed page id, so the share follows where
        // the reader stopped.
        Page page = Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), mIssue.getLastViewedPageId());
        return page == null ? null : page.getFirstContentTitle(AppStudioCore.getInstance().getReadableDatabase());
    }

    public String getEmailSubject() {
        return mContext.getString(R.string.app_name) + ": " + mIssue.getTitle() + ": " + getContentTitle();
    }

    public String getEmailBody() {
        // The arguments are, in order, the content title, the issue title and the app name, and
        // they must match the placeholders of share_email_body.
        return mContext.getString(R.string.share_email_body, getContentTitle(), mIssue.getTitle(),
                mContext.getString(R.string.app_name));
    }

    /**
     * Draws the view, at its current size, into a new bitmap.
     */
    public Bitmap takeScreenShot(View view) {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Deletes the screenshots of earlier shares.
     */
    public void cleanScreenShotFolder() {
        File[] files = getScreenShotFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                // Only files directly in the folder go; subfolders and the folder itself stay.
                file.delete();
            }
        }
    }

    /**
     * Writes the bitmap as "<content title>.jpg" into the screenshot folder, creating the folder
     * when needed; a failed write is logged.
     */
    public void saveScreenShotToSdCard(Bitmap bitmap) {
        File folder = getScreenShotFolder();
        folder.mkdirs();
        // The name comes from the content title, so sharing the same page again overwrites one
        // file.
        File file = new File(folder, getContentTitle() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality is 90 on a scale of 0 to 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                // Closing in finally releases the file even when compress throws.
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to save the screenshot", e);
        }
    }

    private File getScreenShotFolder() {
        return new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.screen_shot_folder));
    }
}
