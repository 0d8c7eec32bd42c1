/*
 * Runs as an async task whose background step opens one HTTP connection, writes the JSON body as
 * UTF-8 and reads the status code. Any exception, such as a bad URL or a timeout, is logged with
 * the issue identifier and reported as false. A connection that was opened is disconnected in
 * every case.
 */
package com.bririlin.appstudio.command;

import android.content.Context;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.AsyncTaskCompat;
import com.bririlin.appstudio.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts one queued download tracking message (JSON) to the tracking URL of the string resource
 * download_tracker_url. The result is true when the server accepted it (a 2xx answer), so the
 * caller can drop the message from its queue.
 */
public class IssueDownloadTrackerTask extends AsyncTaskCompat<Void, Void, Boolean> {

    private static final String TAG = IssueDownloadTrackerTask.class.getSimpleName();

    /**
     * The context only supplies the URL string, and the issue only names the message in the log.
     */
    private final Context mContext;
    private final Issue mIssue;
    private final String mJsonMessage;

    public IssueDownloadTrackerTask(Context context, Issue issue, String jsonMessage) {
        mContext = context;
        mIssue = issue;
        mJsonMessage = jsonMessage;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mContext.getString(R.string.download_tracker_url));
            connection = (HttpURLConnection) url.openConnection();
            // Both limits are 5000 ms, so a stalled server makes the post fail as false after
            // about five seconds per phase.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(mJsonMessage.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Reading the status code sends the request and waits for the answer. For example, 204
            // gives true, while 304 or 500 gives false.
            int responseCode = connection.getResponseCode();
            return responseCode >= 200 && responseCode < 300;
        } catch (Exception e) {
            Log.w(TAG, "Failed to post the download tracking message of " + mIssue.identifier, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
