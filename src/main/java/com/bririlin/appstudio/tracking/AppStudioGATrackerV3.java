/*
 * Sends the base tracker's page views and events to Firebase Analytics. The Firebase instance is
 * fetched lazily on the first tracking call, and that same call applies the consent-based opt-out
 * state. Each event becomes a Bundle holding the action, label, positive value, user id and any
 * dimension fields the base class has set, and it is logged with the category as its event name.
 * Issue page views are logged as "Page"/"View" events, while other page views set the current
 * screen.
 */
package com.bririlin.appstudio.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioCoreApplication;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;

public class AppStudioGATrackerV3 extends AppStudioGATracker {
    /**
     * Null until the first tracking call runs initialise.
     */
    private FirebaseAnalytics mInstance;

    public AppStudioGATrackerV3(Context context) {
        super(context);
    }

    private void initialise () {
        mInstance = FirebaseAnalytics.getInstance(context);
        SharedPreferences prefs = AppStudioCore.getAppContext().getSharedPreferences("app_preferences",
                    Context.MODE_PRIVATE);
        // Consent counts as given when Constants.ASK_USER_CONSENT is false. Otherwise the stored
        // preference decides, defaulting to false. For example, with ASK_USER_CONSENT true and no
        // stored preference, the opt-out state is true and collection is turned off.
        boolean userConsent = !Constants.ASK_USER_CONSENT || prefs.getBoolean("analytics_consent_preference", false);
        setAppOptOutState(!userConsent);
    }

    @Override
    public void setAppOptOutState(boolean state) {
        // A state of true means opted out, so collection is enabled only when state is false.
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(!state);
    }

    /**
     * Track a page view as the current screen in Firebase Analytics.
     *
     * @param viewName
     */
    @Override
    public void trackPageView(String viewName) {
         if(mInstance == null) {
            initialise ();
        }
        // Setting the current screen needs an activity; when there is no current activity the page
        // view is dropped.
        Activity activity = AppStudioCoreApplication.sInstance.getCurrentActivity();
        if (activity != null && mInstance != null) {
            try {
                mInstance.setCurrentScreen(activity, viewName, null);
            } catch (NullPointerException e) {
                Log.w(AppStudioGATracker.class.getSimpleName(), " GA track page view " + e);
            }
        }
    }

    /**
     * Track an issue page view as a "Page"/"View" event.
     *
     * @param viewName
     */
    @Override
    public void trackIssuePageView(String viewName) {
        if (mInstance == null) {
            initialise ();
        }
        if (context != null && mInstance != null) {
            try {
                // The view name becomes the label, and the dimensions set by the caller go along
                // through trackEvent.
                trackEvent("Page","View",viewName,0);
            } catch (NullPointerException e) {
                Log.w(AppStudioGATracker.class.getSimpleName(), " GA track page view " + e);
            }
        }
    }

    /**
     * Send an "event" to Firebase Analytics.
     *
     * @param category   Category of the event (event grouping)
     * @param action     Name of the action
     * @param label      Label of the event
     * @param extraValue a measurement
     */
    @Override
    public void trackEvent(String category, String action, String label, int extraValue)  {
        if (mInstance == null) {
            initialise ();
        }
        if (context != null && mInstance != null) {
            try {
                Bundle eventValues = new Bundle();
                if (action != null) {
                    eventValues.putString("event_action", action);
                }
                if (label != null) {
                    eventValues.putString("event_label", label);
                }
                // Zero or negative values are left out; a value of 30 is stored as the string
                // "30".
                if (extraValue > 0) {
                    eventValues.putString("event_value", "" + extraValue);
                }
                setEventCustomDimensions(eventValues);
                // The category string is used as the Firebase event name.
                mInstance.logEvent(category, eventValues);
            } catch (NullPointerException e) {
                Log.w(AppStudioGATracker.class.getSimpleName(), " GA track event " + e);
            }
        }
    }

    /**
     * Each helper adds its key only when its value is non-null, so the bundle holds only the
     * dimensions that are set.
     */
    protected void setEventCustomDimensions(Bundle eventValues) {
        setAccessMethodCustomDimension(eventValues);
        setUserIdCustomDimension(eventValues);
        setPageNumberCustomDimension(eventValues);
        setPageSectionCustomDimension(eventValues);
        setPageTypeCustomDimension(eventValues);
    }

    protected void setUserIdCustomDimension(Bundle eventValues) {
        // The user id from SubscriptionManager is added to every event whenever it is available.
        String userId = SubscriptionManager.getObfuscatedUserId();
        if (userId != null) {
            eventValues.putString("user_id", userId);
        }
    }

    protected void setAccessMethodCustomDimension(Bundle eventValues) {
        if (mAccessMethod != null) {
            eventValues.putString("access_method", mAccessMethod);
        }
    }

    protected void setPageTypeCustomDimension(Bundle eventValues) {
        if (mPageType != null) {
            eventValues.putString("page_type", mPageType);
        }
    }

    protected void setPageSectionCustomDimension(Bundle eventValues) {
        if (mPageSection != null) {
            eventValues.putString("section", mPageSection);
        }
    }

    protected void setPageNumberCustomDimension(Bundle eventValues) {
        if (mPageNumber != null) {
            eventValues.putString("page_number", mPageNumber);
        }
    }

}
