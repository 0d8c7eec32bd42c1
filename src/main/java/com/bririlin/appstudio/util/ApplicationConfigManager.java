/*
 * Downloads the app configuration JSON from the URL in the ApplicationConfig record on an
 * AsyncTask, giving the downloader the record's last-modified date. It reacts to the HTTP status:
 * 304 broadcasts a refresh and may clean up issues with pending delete jobs, 200 parses the body
 * only if it differs from the stored JSON, and anything else broadcasts a failure and then a
 * refresh. An atomic counter tracks download and parse tasks in flight, and CONFIGS_READY is sent
 * on the event centre each time it drops to zero. Receivers must be registered through
 * registerForApplicationConfigJsonUpdates to hear the broadcasts. The class also reads and writes
 * the last-viewed issue identifier in the GlobalConfig record.
 */
package com.bririlin.appstudio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.config.ConfigParserTask;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.DeleteIssueJob;
import com.bririlin.appstudio.db.GlobalConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.issues.DeleteIssueTask;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationConfigManager {

    public static final String ACTION_APPLICATION_CONFIG_UPDATED = AppStudioCore.getIntentNamespace("intent.action.APPLICATION_CONFIG_UPDATED");

    public static final String ACTION_APPLICATION_CONFIG_UPDATE_FAILED = AppStudioCore.getIntentNamespace("intent.action.ACTION_APPLICATION_CONFIG_UPDATE_FAILED");

    public static final String ACTION_APPLICATION_CONFIG_REFRESHED = AppStudioCore.getIntentNamespace("intent.action.APPLICATION_CONFIG_REFRESHED");

    /**
     * Key of the string extra that carries the failure message, taken from the download result's
     * status message.
     */
    public static final String EXTRA_KEY_MESSAGE_FOR_ACTION_APPLICATION_CONFIG_UPDATE_FAILED = "appstudio.intent.action.ACTION_APPLICATION_CONFIG_UPDATE_FAILED.message";

    /**
     * Event name sent on the event centre when no download or parse task remains.
     */
    public static final String CONFIGS_READY = "CONFIGS_READY";

    private static final String TAG = "ApplicationConfigManager";
    protected Context mContext;
    /**
     * Static, so every instance shares one value. A setter call on any instance replaces it for
     * all of them.
     */
    public static PublicationInfo mLastViewedPublication = null;

    /**
     * Raised when a ConfigDownloaderTask is constructed and when createConfigParserTask builds a
     * parser. Lowered in each task's onPostExecute.
     */
    protected AtomicInteger mConfigCnt = new AtomicInteger(0);

    public ApplicationConfigManager(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setLastViewedPublicationInfo(PublicationInfo publicationInfo){
        mLastViewedPublication = publicationInfo;
    }

    public PublicationInfo getLastViewedPublicationInfo(){
        return mLastViewedPublication;
    }

    /**
     * The same receiver is registered once per action. One unregisterReceiver call removes all
     * three registrations.
     */
    public void registerForApplicationConfigJsonUpdates(BroadcastReceiver application) {
        mContext.registerReceiver(application, new IntentFilter(ACTION_APPLICATION_CONFIG_REFRESHED));
        mContext.registerReceiver(application, new IntentFilter(ACTION_APPLICATION_CONFIG_UPDATED));
        mContext.registerReceiver(application, new IntentFilter(ACTION_APPLICATION_CONFIG_UPDATE_FAILED));
    }

    public void unRegisterForApplicationConfigJsonUpdates(BroadcastReceiver application) {
        try {
            // Android throws if the receiver is not registered. Any such throwable is only logged.
            mContext.unregisterReceiver(application);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to unregister broadcast receiver: " + t.getMessage());
        }

    }

    public String getPrimaryConfigUrl(Context context) {
        return ApplicationConfig.getDefaultConfigUrl(context);
    }

    /**
     * A missing record or any other failure is only logged, and the caller is not told.
     */
    public void ensureAppConfigRecordIsUpToDate() {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            ApplicationConfig applicationConfig = ApplicationConfig.getRecord(mContext, db);
            applicationConfig.ensureAppConfigRecordIsUpToDate(mContext, db);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to ensure that app config record is up to date");
        }
    }

    private void incrementTaskCount() {
        mConfigCnt.incrementAndGet();
    }

    /**
     * Example: a download starts (0→1); a 200 with new JSON builds a parser (1→2) before the
     * download's own decrement (2→1); the parser finishes (1→0) and CONFIGS_READY is sent. On a
     * 304 the count goes 1→0 right away.
     */
    private void decrementTaskCount(){
        int count = mConfigCnt.decrementAndGet();
        if(count == 0){
            AppStudioCore.getEventCentre().send(CONFIGS_READY);
        }
    }

    /**
     * The record is read on the calling thread and only the download runs in the background. A
     * DatabaseException is rethrown unchecked.
     */
    public void requestRefreshApplicationConfig() {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            ApplicationConfig record = ApplicationConfig.getRecord(mContext, db);
            ConfigDownloaderTask configDownloaderTask = new ConfigDownloaderTask(record);
            configDownloaderTask.execute();
        } catch (DatabaseException de) {
            throw new RuntimeException(de);
        }
    }

    private void parseAndSaveConfig(ApplicationConfig applicationConfig, String jsonConfig) {
        // A null body logs a warning and sends no broadcast at all, though the caller still lowers
        // the task count.
        if (jsonConfig == null) {
            Log.w(TAG, "Received an empty application configuration json body with a successful request.");
        } else {
            String existingAppConfig = applicationConfig.getConfigJson();
            // Identical JSON skips parsing and leaves the counter unchanged.
            if (!jsonConfig.equals(existingAppConfig)) {
                //Store application config json response
                ConfigParserTask parserTask = createConfigParserTask(applicationConfig, jsonConfig);
                parserTask.execute();

            } else {
                //json is identical - only notify that the config was refreshed
                broadcastConfigRefreshed();
            }
        }

    }


    protected ConfigParserTask createConfigParserTask(ApplicationConfig applicationConfig, String jsonConfig) {
        // The count rises when the task is built, not when it runs, so every task built here must
        // be executed for the count to reach zero again.
        incrementTaskCount();

        ConfigParserTask parserTask = new ConfigParserTask(this, applicationConfig, jsonConfig) {
            @Override
            protected void onPostExecute(List<Issue> issues) {
                super.onPostExecute(issues);
                // The decrement follows the parser's own post-execute handling, so CONFIGS_READY
                // is sent only after it.
                decrementTaskCount();
            }
        };
        return parserTask;
    }

    public void broadcastConfigUpdated() {
        Intent configUpdatedIntent = new Intent(ACTION_APPLICATION_CONFIG_UPDATED);
        // Carries the hash code of the current AppStudioCore instance under this key.
        configUpdatedIntent.putExtra("APPSTUDIO_INSTANCE_HASH", AppStudioCore.getInstance().hashCode());
        mContext.sendBroadcast(configUpdatedIntent);
    }


    public void broadcastConfigRefreshed() {
        Intent configRefreshedIntent = new Intent(ACTION_APPLICATION_CONFIG_REFRESHED);
        mContext.sendBroadcast(configRefreshedIntent);
    }


    public void broadcastConfigUpdateError(String message) {
        Intent configUpdateFailedIntent = new Intent(ACTION_APPLICATION_CONFIG_UPDATE_FAILED);
        configUpdateFailedIntent.putExtra(EXTRA_KEY_MESSAGE_FOR_ACTION_APPLICATION_CONFIG_UPDATE_FAILED, message);
        mContext.sendBroadcast(configUpdateFailedIntent);
    }

    public void ensureRedundantContentRemoved() {
        // Ensure that any publications that are no longer in our config json are cleared
        // from the inbox and from the filesystem.
        List<DeleteIssueJob> jobs = DeleteIssueJob.getAll();
        // A delete state of 0 means the issue record still exists, so the issue and its content
        // are deleted on a background task. Any other state means only the files at issuePath
        // remain, and those are deleted right away on the calling thread.
        for (DeleteIssueJob job : jobs) {
            int issueDeleteState = job.getIssueDeleteState();
            // If the issue still has a record in the database - attempt to delete that
            if (issueDeleteState == 0) {
                Issue issue = Issue.issueForIdentifier(
                        AppStudioCore.getInstance().getReadableDatabase(),
                        job.issueIdentifier,
                        true);

                // Delete the issue and all its content
                DeleteIssueTask task = new DeleteIssueTask(true);
                task.execute(new Issue[]{issue});
            } else {
                // The issue has already been deleted from the database, but the content still persists
                // delete the SD content
                DeleteIssueTask task = new DeleteIssueTask(true);
                task.setCurrentDeleteIssueJob(job);
                task.deleteContentsOnSdCard(job.issuePath);
            }
        }
    }

    public String getLastViewedIssueIdentifier(Context ctx, SQLiteDatabase db) {
        // Stays null when no identifier is stored or reading the GlobalConfig record throws.
        String lastViewedIssueIdentifier = null;
        try {
            lastViewedIssueIdentifier =
                    GlobalConfig.getRecord(ctx, db).getLastViewedIssueIdentifier();
        } catch (Throwable t) {
            Log.w(TAG, "Failed to get last viewed issue identifier", t);
        }
        return lastViewedIssueIdentifier;
    }


    public void setLastViewedIssueIdentifier(Context ctx, SQLiteDatabase db, String lastViewedIssueIdentifier) {
        // On any failure nothing is saved and the error is only logged.
        try {
            GlobalConfig globalConfig = GlobalConfig.getRecord(ctx, db);
            globalConfig.setLastViewedIssueIdentifier(lastViewedIssueIdentifier);
            globalConfig.save(db);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to save the last visited issue to the global config record", t);
        }
    }

    public Issue getAvailableLastViewedIssue(Context ctx) {
        Issue lastViewedIssue = null;
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        String lastViewedIssueIdentifier = getLastViewedIssueIdentifier(ctx, db);
        if (lastViewedIssueIdentifier != null) {
            Issue lastViewedIssueCandidate = Issue.issueForIdentifier(db, lastViewedIssueIdentifier, true);
            // Returns null unless an identifier is stored, an issue matches it, and that issue has
            // a downloadedDate.
            if (lastViewedIssueCandidate != null && lastViewedIssueCandidate.downloadedDate != null) {
                // Only return the issue if it has been downloaded
                lastViewedIssue = lastViewedIssueCandidate;
            }
        }
        return lastViewedIssue;
    }

    public void seedApplicationConfig(SQLiteDatabase db, String configUrl) {
        // A null URL seeds nothing, and a seeding failure is only logged.
        if (configUrl != null) {
            try {
                ApplicationConfig.seedInitialRecord(db, configUrl);
            } catch (DatabaseException de) {
                Log.e(TAG, "Failed to seed the application config.", de);
            }
        }
    }

    /**
     * Downloads in doInBackground. onPostExecute handles the result and does the bookkeeping.
     */
    protected class ConfigDownloaderTask extends AsyncTask<Void, Void, DownloadResults<String>> {

        private ApplicationConfig config;

        public ConfigDownloaderTask(ApplicationConfig config) {
            this.config = config;
            // Counted at construction, before execute is called in
            // requestRefreshApplicationConfig.
            incrementTaskCount();
        }

        @Override
        protected DownloadResults<String> doInBackground(Void... params) {
            String url = config.getUrl();
            Log.e(TAG, "Downloading app config from: " + url);
            HttpClientDownloader.HttpClientStringResourceDownloader httpClientStringResourceDownloader
                    = new HttpClientDownloader.HttpClientStringResourceDownloader(url) {
                // The downloader uses the record's stored last-modified date. A 304 reply is
                // handled below as an unchanged config.
                @Override
                public Date getLastModifiedDate() {
                    return ConfigDownloaderTask.this.config.getLastModified();
                }
            };
            return httpClientStringResourceDownloader.download();
        }

        @Override
        protected void onPostExecute(DownloadResults<String> data) {
            super.onPostExecute(data);

            // 304 is HTTP Not Modified and 200 is OK.
            switch (data.getStatusCode()) {
                case 304:
                    // notify that the config was refreshed (but not updated)
                    broadcastConfigRefreshed();
                    // Cleanup runs only on a 304, and only when this constant is enabled.
                    if (Constants.ENABLE_DELETE_ISSUES_NOT_IN_JSON) {
                        // Resolve all possible issues that haven't been deleted, but
                        // don't fit with the current JSON config.
                        ensureRedundantContentRemoved();
                    }
                    break;
                case 200:
                    parseAndSaveConfig(config, data.getData());
                    break;
                // Any other status, including server errors, sends the failure broadcast followed
                // by a refresh. Listeners waiting only for a refresh still hear one.
                default:
                    broadcastConfigUpdateError(data.getStatusMessage());
                    broadcastConfigRefreshed();
                    break;
            }
            // Runs after the switch, so a parser started for a 200 has already raised the count
            // and CONFIGS_READY waits for it.
            decrementTaskCount();

        }



    }
}
