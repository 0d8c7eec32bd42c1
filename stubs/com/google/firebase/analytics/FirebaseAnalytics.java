/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): only the
 * members AppStudioGATrackerV3 calls. It sends nothing; while collection is enabled (the SDK's
 * default) it records the screens and events it is given, and while disabled it records nothing.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private boolean collectionEnabled = true;
    private final List<String> screens = new ArrayList<String>();
    private final List<String> eventNames = new ArrayList<String>();
    private final List<Bundle> eventParams = new ArrayList<Bundle>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /**
     * The activity and screenClassOverride are ignored here; the SDK takes the screen class from
     * them, the activity's class when the override is null.
     */
    public synchronized void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) {
            screens.add(screenName);
        }
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            eventNames.add(name);
            eventParams.add(params == null ? new Bundle() : new Bundle(params));
        }
    }

    /** Recorded screen names, oldest first. */
    public synchronized List<String> getRecordedScreens() {
        return new ArrayList<String>(screens);
    }

    /** Recorded event names, oldest first. */
    public synchronized List<String> getRecordedEvents() {
        return new ArrayList<String>(eventNames);
    }

    /** Recorded event parameters, in the order of getRecordedEvents(). */
    public synchronized List<Bundle> getRecordedEventParams() {
        return new ArrayList<Bundle>(eventParams);
    }
}
