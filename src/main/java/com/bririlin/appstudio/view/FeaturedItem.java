package com.bririlin.appstudio.view;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.install.IssueEventListener;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;

import java.util.Date;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Encapsulates an issue from the API.
 * 
 */
public class FeaturedItem implements AsymmetricItem
{
    private static final String TAG = FeaturedItem.class.getSimpleName();

    /**
     * Issue this item represents
     */
    protected Issue mIssue;

    /**
     * Configuration for this issue
     */
    protected ApplicationConfig mConfig;

    /**
     * Observers to notify when values have been updated
     */
    protected WeakHashMap<FeaturedItemObserver, Void> mObservers = new WeakHashMap<FeaturedItemObserver, Void>();

    /**
     * Flag to indicate that listeners have been registered
     */
    protected boolean mRegisteredListeners;

    /**
     * Forwards byte counts to every observer; while either count is zero or less it reports
     * indeterminate progress instead.
     */
    private IssueEventListener progressListener = new IssueEventListener()
    {
        public void handleIssueEvent(Event evt)
        {
            long expected = evt.getLongProperty("BYTES_EXPECTED");
            long soFar = evt.getLongProperty("BYTES_SO_FAR");

            // notify the observers
            Set<FeaturedItemObserver> observers = mObservers.keySet();
            for (FeaturedItemObserver o : observers)
            {
                // Both counts must be positive before a fraction is sent, which avoids dividing by
                // an unknown total.
                if (expected > 0 && soFar > 0)
                {
                    // notify the observer
                    o.notifyDownloadProgress(soFar, expected, evt.isType("DOWNLOAD_PROGRESS"));
                }
                else
                {
                    // don't have a value yet, notify indeterminate
                    o.notifyDownloadProgressIndeterminate();
                }
            }
        }

        @Override
        public String getIssueIdentifier()
        {
            return mIssue.identifier;
        }
    };

    private IssueEventListener installProcessListener = new IssueEventListener()
    {
        public void handleIssueEvent(Event evt)
        {
            // notify the observers
            Set<FeaturedItemObserver> observers = mObservers.keySet();
            for (FeaturedItemObserver o : observers)
            {
                // notify the observer
                o.notifyStateUpdated(evt);
            }
        }

        @Override
        public String getIssueIdentifier()
        {
            return mIssue.identifier;
        }
    };

    /**
     * Reloads the issue from the database before notifying, so observers see the new state; a
     * failed reload still notifies with the old data.
     */
    private IssueEventListener issueStateChangeListener = new IssueEventListener()
    {
        public void handleIssueEvent(Event evt)
        {
            // issue state has changed, refresh it
            try
            {
                // get DB
                SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

                // refresh issue
                mIssue.refresh(db);
            }
            catch (Throwable e)
            {
                Log.w(TAG, "Failed to refresh issue.");
            }

            // notify the observers
            Set<FeaturedItemObserver> observers = mObservers.keySet();
            for (FeaturedItemObserver o : observers)
            {
                // notify the observer
                o.notifyStateUpdated(evt);
            }
        }

        @Override
        public String getIssueIdentifier()
        {
            return mIssue.identifier;
        }
    };

    public static final Parcelable.Creator<FeaturedItem> CREATOR = new Parcelable.Creator<FeaturedItem>()
    {
        public FeaturedItem createFromParcel(Parcel source)
        {
            return new FeaturedItem(source);
        }

        public FeaturedItem[] newArray(int size)
        {
            return new FeaturedItem[size];
        }
    };

    protected boolean mIsSelected;

    /**
     * Nothing is read from the parcel, so an item built this way has no issue or config and most
     * methods would fail on it.
     */
    public FeaturedItem(Parcel source)
    {
    }

    /**
     * Creates an item for the given issue
     * 
     * @param issue
     *            Issue to display in this item
     * @param config
     *            Configuration of this item
     */
    public FeaturedItem(Issue issue, ApplicationConfig config)
    {
        mIssue = issue;
        mConfig = config;

        // listen for issue state changes
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        // Only the state listener is registered here; progress and install listeners wait until
        // the first observer is added.
        eventCentre.registerEventListener(issueStateChangeListener, "ISSUE_INSTALL_START", "ISSUE_INSTALL_COMPLETE", "ISSUE_INSTALL_ENDED", "ISSUE_SAVED", "ISSUE_PURCHASED");

    }

    /**
     * Clean up data associated with FeaturedItem
     */
    public void cleanUp()
    {
        // Observers are cleared before listeners are dropped so no late event reaches a stale
        // view.
        mObservers.clear();
        unregisterListeners();
    }

    public long getItemId()
    {
        // The id comes from the identifier's hash, so two distinct identifiers can share an id.
        return mIssue.identifier.hashCode();
    }

    public String getItemIdentifier()
    {
        return mIssue.getIdentifier();
    }

    /**
     * Register an observer to the featured item
     * 
     * @param observer
     *            Observer of this item
     */
    public void addFeaturedItemObserver(FeaturedItemObserver observer)
    {
        Set<FeaturedItemObserver> observers = mObservers.keySet();
        // Existing observers hear about the newcomer before it joins, so it is not told about
        // itself.
        for (FeaturedItemObserver o : observers)
        {
            o.notifyObserverAdded(observer);
        }

        // put the observer in the hash
        mObservers.put(observer, null);

        // register listeners
        registerListeners();
    }

    /**
     * Stop observing usage of this featured item
     * 
     * @param observer
     *            Observer to be removed
     */
    public void removeFeaturedItemObserver(FeaturedItemObserver observer)
    {
        // remove the observer from the hash
        mObservers.remove(observer);
    }

    /**
     * Register event listeners to listen for feature item updates
     */
    public void registerListeners()
    {
        // Guards against registering the same listeners twice when more observers are added.
        if (!mRegisteredListeners)
        {
            // registered
            mRegisteredListeners = true;

            // register listeners
            EventCentre eventCentre = AppStudioCore.getEventCentre();
            eventCentre.registerEventListener(progressListener, "DOWNLOAD_PROGRESS", "UZIP_PROGRESS");

            eventCentre.registerEventListener(installProcessListener, "ISSUE_INSTALL_REQUEST", "DOWNLOAD_ENDED", "DOWNLOAD_COMPLETE", "UZIP_COMPLETE");

            eventCentre.registerEventListener(issueStateChangeListener, "ISSUE_INSTALL_START", "ISSUE_INSTALL_COMPLETE", "ISSUE_INSTALL_ENDED", "ISSUE_SAVED", "ISSUE_PURCHASED");
        }

    }

    /**
     * Unregister the event listeners for this featured item
     */
    public void unregisterListeners()
    {
        // unregistered
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.unregisterEventListener(progressListener);
        eventCentre.unregisterEventListener(installProcessListener);
        eventCentre.unregisterEventListener(issueStateChangeListener);
        // Clears the flag so a later observer can register the listeners again.
        mRegisteredListeners = false;
    }

    /**
     * Get the name of the publication for this issue
     * 
     * @return Publication name for this issue
     */
    public String getPublication()
    {
        return mConfig.displayName;
    }

    /**
     * Get an image url of the thumbnail image
     * 
     * @return The url of the thumbnail image
     */
    public String getImageUrl(PageOrientation orientation)
    {
        String url;

        if (orientation == PageOrientation.PORTRAIT)
        {
            // first try for portrait, may be null
            url = mIssue.getPortraitThumbnailImageUrl();

            // try for landscape if we don't have
            if (url == null)
            {
                url = mIssue.getLandscapeThumbnailImageUrl();
            }
        }
        else
        {
            // first try for landscape
            url = mIssue.getLandscapeThumbnailImageUrl();

            // try for portrait if we don't have
            if (url == null)
            {
                url = mIssue.getPortraitThumbnailImageUrl();
            }
        }

        return url;
    }

    /**
     * Get an image url of the preview image
     * 
     * @param orientation
     *            Orientation of the device
     * @return The url of the preview image
     */
    public String getImagePreviewUrl(PageOrientation orientation)
    {
        String url;

        // see if we're portrait or landscape
        if (orientation == PageOrientation.PORTRAIT)
        {
            // first try for portrait
            url = mIssue.getPortraitPreviewImageUrl();

            // try for landscape if we don't have
            if (url == null)
            {
                url = mIssue.getLandscapePreviewImageUrl();
            }
        }
        else
        {
            // first try for landscape
            url = mIssue.getLandscapePreviewImageUrl();

            // try for portrait if we don't have
            if (url == null)
            {
                url = mIssue.getPortraitPreviewImageUrl();
            }
        }

        return url;
    }

    /**
     * Get the title of this issue.
     * 
     * @return Issue title
     */
    public String getTitle()
    {
        return mIssue.getTitle();
    }

    /**
     * Get the sub title of the issue
     * 
     * @return Issue sub title
     */
    public String getSubTitle()
    {
        return mIssue.getSubtitle();
    }

    public Long getBundleSize()
    {
        return mIssue.getBundleSize();
    }

    /**
     * Get the description of this issue
     * 
     * @return Description of the issue
     */
    public String getDescription()
    {
        return mIssue.getDescription();
    }

    /**
     * Get the price for this issue
     * 
     * @return Price of this issue
     */
    public String getPrice()
    {
        return mIssue.getDisplayPrice();
    }

    /**
     * Get the date on which this issue was published.
     * 
     * @return The date this issue was published
     */
    public Date getPublishedDate()
    {
        return mIssue.getPublishedDate();
    }

    /**
     * Request to purchase the issue
     */
    public void requestPurchase()
    {
        // issue to purchase
        Bundle msgBundle = new Bundle();
        msgBundle.putString("ISSUE_ID", mIssue.identifier);
        msgBundle.putString("ISSUE_PURCHASE_ID", mIssue.purchaseId);

        // send out a message to initiate the purchase
        AppStudioCore.getEventCentre().send("ISSUE_PURCHASE_REQUEST", msgBundle);
    }

    /**
     * Request to install this issue
     */
    public void requestInstall()
    {
        // send event
        sendEvent("ISSUE_INSTALL_REQUEST");
    }

    /**
     * Request to cancel issue installation
     */
    public void requestCancelInstall()
    {
        // send event
        sendEvent("ISSUE_INSTALL_CANCEL_REQUEST");

        // tracking
        if(AppStudioGATracker.isGAEnabled())
        {
            AppStudioCore.getInstance().getGATracker().trackDownloadCancelledEvent(mIssue);
        }
    }

    /**
     * Request to view the issue
     */
    public void requestViewIssue()
    {
        // send event
        sendEvent("ISSUE_VIEW_REQUEST");
    }

    /**
     * Request to update the issue
     */
    public void requestUpdateIssue()
    {
        // send event
        sendEvent("ISSUE_UPDATE_REQUEST");
    }

    /**
     * Request to view the issues store
     */
    public void requestViewStore()
    {
        // configuration of the store
        Bundle msgBundle = new Bundle();
        msgBundle.putLong("CONFIG_ID", mConfig._id);

        // send event
        AppStudioCore.getEventCentre().send("STORE_VIEW_REQUEST", msgBundle);
    }

    /**
     * Send an event for this issue
     * 
     * @param type
     *            Type of event to send
     */
    private void sendEvent(String type)
    {
        // issue the event applies to
        Bundle msgBundle = new Bundle();
        msgBundle.putString("ISSUE_ID", mIssue.identifier);

        // send event
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.send(type, msgBundle);
    }

    public void requestDeleteIssue()
    {
        Bundle msgBundle = new Bundle();
        msgBundle.putString("ISSUE_ID", mIssue.getIdentifier());

        // send event
        AppStudioCore.getEventCentre().send("ISSUE_DELETE_REQUEST", msgBundle);
    }

    /**
     * Get the issue's state
     * 
     * @return issue's state
     */
    public int getIssueState()
    {
        return mIssue.getIssueState();
    }

    /**
     * Refresh the data for the featured item
     * 
     * @param db
     *            Database to get new values from
     */
    public void refresh(SQLiteDatabase db)
    {
        try
        {
            mIssue.refresh(db);
            mConfig.refresh(db);
        }
        catch (Throwable t)
        {
            Log.w(TAG, "Failed to refresh featured item.", t);
        }
    }

    /**
     * Get the epoch time of when this issue was published.
     * 
     * @return The time of when this issue was published
     */
    public long getPublishedTime()
    {
        long time;
        Date publishedDate = mIssue.getPublishedDate();
        if (publishedDate != null)
        {
            time = publishedDate.getTime();
        }
        else
        {
            time = System.currentTimeMillis();
        }
        return time;
    }

    /**
     * Get the shared preferences key used to store the publishing time of this featured item.
     * 
     * @return The shared preferences key for this featured item.
     */
    private String getLastSeenDateKey()
    {
        String identifier = mConfig.identifier;
        if (identifier == null && mConfig.url != null)
        {
            // Falls back to the config URL's hash when there is no identifier; if both are missing
            // the key ends in "null".
            identifier = "" + mConfig.url.hashCode();
        }
        return "lastSeenDate" + identifier;
    }

    /**
     * Save the publishing time of this featured item.
     */
    public void saveLastSeenDate()
    {
        String key = getLastSeenDateKey();
        SharedPreferences sharedPreference = SharedPreferencesHelper.getNewBadgePreferences(AppStudioCore.getAppContext());
        SharedPreferences.Editor editor = sharedPreference.edit();
        // Stores this issue's publish time, or the current time when it has none.
        editor.putLong(key, getPublishedTime());
        editor.commit();
    }

    /**
     * Returns if this featured item is "new". Featured items are new if they have been published more recently than the last seen date stored for their publication.
     * 
     * @return True if the featured item is "new", false otherwise.
     */
    public boolean featuredItemIsNew()
    {
        boolean isNew = false;
        Date publishedDate = mIssue.getPublishedDate();

        if (publishedDate != null)
        {
            // get this issue's published time
            long publishedTime = publishedDate.getTime();
            String key = getLastSeenDateKey();

            SharedPreferences sharedPreference = SharedPreferencesHelper.getNewBadgePreferences(AppStudioCore.getAppContext());
            // With no stored value the default is now, so an issue is not new before a last-seen
            // date has been saved.
            long lastSeenTime = sharedPreference.getLong(key, System.currentTimeMillis());

            // Strictly later only; an issue published exactly at the last-seen time is not new.
            isNew = publishedTime > lastSeenTime;
        }
        return isNew;
    }

    /**
     * Does this featured item represent the given issue.
     * 
     * @param issue
     *            Issue to match against
     * @return True if this featured item represents the given issue, false otherwise.
     */
    public boolean hasMatchingIssue(Issue issue)
    {
        // Matches on the database id, not the identifier string, and assumes this item's issue id
        // is not null.
        return mIssue._id.equals(issue._id);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

    }

    public Issue getIssue()
    {
        return mIssue;
    }

    @Override
    public int getColumnSpan() {
        // Read from resources each call, so the span can differ per device configuration.
        return AppStudioCore.getAppContext().getResources().getInteger(R.integer.issue_column_span);
    }

    @Override
    public int getRowSpan() {
        return 1;
    }
}
