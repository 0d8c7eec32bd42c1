/*
 * Tracks how many activities are started but not yet stopped, so that the app as a whole is known
 * to enter the foreground or background. Each start sets up a new notification provider and
 * records the activity as current in the application singleton; each stop shuts a provider down.
 * The counter and the configuration-change flag are shared between the start and stop paths. Stops
 * and restarts caused by a configuration change are not treated as transitions. When the last
 * activity stops for real, the newest issue's featured item gets its last-seen date saved.
 */
package com.bririlin.appstudio.util;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioCoreApplication;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.plugin.handlers.NotificationProviderHandler;
import com.bririlin.appstudio.view.FeaturedItem;

public class AppStudioLifeCycle implements Application.ActivityLifecycleCallbacks {

    /**
     * Count of started but not yet stopped activities. Zero means no activity is visible.
     */
    private int mForegroundActivities;
    /**
     * Set at each stop from isChangingConfigurations and cleared at the next start. It reflects
     * only the most recently stopped activity.
     */
    private boolean mChangingConfiguration;

    @Override
    public void onActivityCreated (Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted (Activity activity) {
        handleOnStarted (activity);
        AppStudioCoreApplication.sInstance.setCurrentActivity(activity);
    }

    @Override
    public void onActivityResumed (Activity activity) {}

    @Override
    public void onActivityPaused (Activity activity) {}

    @Override
    public void onActivityStopped (Activity activity) {
        handleOnStopped (activity);
    }

    @Override
    public void onActivitySaveInstanceState (Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed (Activity activity) {}

    public void handleOnStarted(Activity currentActivity) {
        // Start the notification provider
        NotificationProviderHandler notificationProviderHandler = new NotificationProviderHandler();
        notificationProviderHandler.initialise(currentActivity);
        mForegroundActivities++;
        // Moving from activity A to B: B starts (count 2) before A stops (count 1), so no
        // transition fires. On a rotation, A stops (1→0, flag true, no background event) and the
        // recreated A starts (0→1, flag still true, no foreground event). The flag is then
        // cleared.
        if (mForegroundActivities == 1 && !mChangingConfiguration) {
            // We just became active
            applicationDidEnterForeground(currentActivity);
        }
        mChangingConfiguration = false;
    }

    public void handleOnStopped(Activity currentActivity) {
        // Shut down the notification provider
        NotificationProviderHandler notificationProviderHandler = new NotificationProviderHandler();
        notificationProviderHandler.shutdown(currentActivity);
        mForegroundActivities--;
        mChangingConfiguration = currentActivity.isChangingConfigurations();
        if (mForegroundActivities == 0 && !mChangingConfiguration) {
            // Going into the background
            applicationDidEnterBackground(currentActivity);
        }
    }

    /**
     * Empty hook for subclasses, called with the activity that brought the count from 0 to 1.
     */
    protected void applicationDidEnterForeground(Activity top) {
        // The app is entering the foreground
    }
    /**
     * Only acts when an issue exists. A DatabaseException from reading the config record or saving
     * the date is printed, and the app continues.
     */
    protected void applicationDidEnterBackground(Activity top) {
        // The app has been completely backgrounded
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        Issue latestIssue = Issue.getLatestIssue(db);
        if (latestIssue != null) {
            FeaturedItem latestFeaturedIssue;
            try {
                latestFeaturedIssue = new FeaturedItem(latestIssue, ApplicationConfig.getRecord(top.getBaseContext(), db));
                latestFeaturedIssue.saveLastSeenDate();
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
        }
    }
}
