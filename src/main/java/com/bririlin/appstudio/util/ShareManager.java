package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.smartphone.util.OnlineImageDownloadTask;

import java.io.File;

public class ShareManager {
    public static void shareContentByGmail(Context context, Issue issue,View flipper ) {

        PageEmailShare pageEmailShare = new PageEmailShare(context, issue);
        // The URI points at "<title>.jpg" in the screenshot folder, shared through this app's
        // ".provider" FileProvider authority. The file is written below, after the folder is
        // cleaned.
        Uri uri = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider" ,new File( Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.screen_shot_folder) +"/" + pageEmailShare.getContentTitle()+".jpg"));


        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to email apps.
        emailIntent.setType("message/rfc822");
        pageEmailShare.cleanScreenShotFolder();
        pageEmailShare.saveScreenShotToSdCard(pageEmailShare.takeScreenShot(flipper));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(pageEmailShare.getEmailBody()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, pageEmailShare.getEmailSubject());
        // The read grant lets the receiving mail app open the FileProvider URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        ((Activity) context).startActivityForResult(Intent.createChooser(emailIntent,context.getString(R.string.send_email)),PageViewActivity.REQUEST_CODE_SHARE_BY_EMAIL);

    }


    public static void shareContentByShareIntent(final Activity context, Issue issue, Content content) {

        // Get the image url from content object
        String socialImageUrl = content.getSocialImageUrl();

        // Get the text from content object
        String socialText = content.getSocialComment() + " " + content.getSocialUrl();

        // If ImageUrl is present then download the image and share. If not, just share the text.
        if (!TextUtils.isEmpty(socialImageUrl)) {
            // With an image URL the share waits for the download. Without one the text is shared
            // at once.
            attemptSharingPageWithImage(context, socialText, socialImageUrl, issue.getTitle(), content.getTitle());
        } else {
            shareContentByShareIntent(context, socialText, null, issue.getTitle(), content.getTitle());
        }
    }

    protected static void attemptSharingPageWithImage(final Activity context, final String socialText, String socialImageUrl,
                                               final String issueTitle, final String contentTitle) {
        // Initialize the dialog
        final ProgressDialog dialog = ProgressDialog.show(context, "",
                context.getString(R.string.progressing), false);

        // Download the image from url and then share the text and image
        OnlineImageDownloadTask onlineImageDownloadTask = new OnlineImageDownloadTask() {

            @Override
            protected void onPostExecute(String path) {
                // The share starts with whatever path the download returns. An empty or null path
                // falls back to a text-only share.
                super.onPostExecute(path);

                // Share the text and image after downloading image
                ShareManager.shareContentByShareIntent(context, socialText, path, issueTitle, contentTitle);

                // Dismiss the dialog
                if (dialog != null) {
                    // The progress dialog is dismissed only after the chooser has been started.
                    dialog.dismiss();
                }
            }
        };

        // Initiate the download
        onlineImageDownloadTask.execute(socialImageUrl);

    }

    protected static void shareContentByShareIntent(Activity context, String socialText, String imagePath,
                                      String issueTitle, String contentTitle) {
        // The subject has the form "App name: issue title: content title".
        String mSubject = "" + context.getString(R.string.app_name) + ": " + issueTitle + ": " + contentTitle;
        Intent shareIntent = null;
        if (!TextUtils.isEmpty(imagePath)) {
            // The image is passed through this app's ".provider" FileProvider authority.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(imagePath));

            // Share the text with subject and add image URI as a stream in intent
            shareIntent =
                    ShareCompat.IntentBuilder.from(context).setType("image/jpeg").setSubject(mSubject).setText(socialText)
                            .setStream(uri).getIntent();
            // The read grant lets the receiving app open the FileProvider URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            // Share text with subject
            shareIntent =
                    ShareCompat.IntentBuilder.from(context).setType("text/plain")
                            .setSubject(mSubject).setText(socialText).getIntent();
        }

        // Start activity for the share intent
        context.startActivityForResult(Intent.createChooser(shareIntent, context.getString(R.string.share)),
                PageViewActivity.REQUEST_CODE_SHARE_BY_INTENT);
    }

}
