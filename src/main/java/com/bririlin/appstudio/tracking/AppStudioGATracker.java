/*
 * Collects analytics page views and events for the reader app and sends them through two
 * overridable hooks, trackPageView and trackEvent, which do nothing here, so a subclass decides
 * where the data goes. Four protected dimension fields (access method, page type, section, page
 * number) are shared state. Most event methods fill them, through setDimensions or directly, then
 * call trackEvent, then reset them, so a subclass can read them while trackEvent runs. Contents
 * page views are built on a single low-priority background thread by GAContentsPageViewTrack,
 * which writes the same fields before calling trackIssuePageView.
 */
package com.bririlin.appstudio.tracking;

import android.content.Context;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.AsyncTaskCompat;
import com.bririlin.appstudio.util.Constants;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Tracker for Google Analytics. The base implementation sends nothing; subclasses override
 * the page view and event methods.
 */
public class AppStudioGATracker {

    /**
     * Kept for subclasses, which use it to reach the analytics library; set only by the
     * constructor.
     */
    protected Context context;
    /**
     * Custom dimensions for the next event sent, where null means "not set". The Firebase subclass
     * leaves out any null value when it builds an event.
     */
    protected String mAccessMethod = null;
    protected String mPageType = null;
    protected String mPageSection = null;
    protected String mPageNumber = null;


    /**
     * Created lazily by getExecutor, so it stays null until the first contents page view is
     * tracked.
     */
    protected Executor executor;
    /**
     * Threads made for the executor run at Thread.MIN_PRIORITY, so background tracking work
     * competes less with the app's other threads.
     */
    protected ThreadFactory minimalPriorityThreadFactory = new ThreadFactory() {
        @Override public Thread newThread (Runnable r) {
            final Thread thread = new Thread(r);

            thread.setPriority(Thread.MIN_PRIORITY);

            return (thread);
        }
    };
    // cached GA enabled state
    protected static Boolean mGAEnabled = null;


    public AppStudioGATracker(Context context) {
        this.context = context;
        // Fills the static cache. If it is already set, isGAEnabled returns the stored value, so
        // this assignment does not change it.
        mGAEnabled = isGAEnabled();
    }

    /**
     * retrieve executor for the thread we run the GA Task
     * @return
     */
    public Executor getExecutor () {

        // A one-thread pool runs queued contents page view tasks one after another, in the order
        // they were submitted, never in parallel.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1, minimalPriorityThreadFactory);
        }

        return (executor);
    }

    /**
     * Checks if the client has Google Analytics set for the build and configuration loaded.
     *
     * @return true if GA is enabled, false otherwise.
     */
    public static boolean isGAEnabled() {
        // Worked out once per process: true only when Constants.GOOGLE_ANALYTICS_SITE equals
        // "firebase", and later calls return the cached result.
        if(mGAEnabled == null) {
            mGAEnabled = Constants.GOOGLE_ANALYTICS_SITE.equals("firebase");
        }
        return mGAEnabled;
    }

    // No-op in the base tracker
    public void setAppOptOutState(boolean state) {
    }


    /**
     * Track a page view. Does nothing in the base tracker.
     * @param viewName
     */
    public void trackPageView(String viewName) {
    }

    /**
     * Track an issue page view (see {@link #trackPageView(String)} for more information).
     * @param viewName
     */
    public void trackIssuePageView(String viewName) {
        // Default behaviour treats an issue page like any other screen. The Firebase subclass
        // overrides this to log an event instead.
        trackPageView(viewName);
    }


    /**
     * Send an "event". Does nothing in the base tracker.
     *
     * @param category   Category of the event (event grouping)
     * @param action     Name of the action
     * @param label      Label of the event
     * @param extraValue a measurement
     */
    public void trackEvent(String category, String action, String label, int extraValue) {
    }

    /**
     * Called before and after most events so that dimension values from one event are not attached
     * to the next one passed to trackEvent.
     */
    public void clearDimensions(){
        mAccessMethod = null;
        mPageSection = null;
        mPageNumber = null;
        mPageType = null;
    }

    /**
     * Screen methods like this one pass a fixed view name to trackPageView and leave the dimension
     * fields as they are.
     */
    public void trackStorePage() {
        trackPageView("Store");


    }

    public void trackDownloadedPage() {
        trackPageView("Downloaded");


    }

    public void trackBookmarksPage() {
        trackPageView("Bookmarks");
    }

    public void trackNotesPage() {
        trackPageView("Notes");


    }

    public void trackPrivacyPage() {
        trackPageView("Privacy");


    }

    public void trackHelpPage() {
        trackPageView("Help");


    }

    public void trackSubscriptionLogin() {
        trackPageView("Login");
    }

    public void trackSettingsPage() {
        trackPageView("Settings");


    }

    public void trackTagsPage(boolean userHasTags) {
        // Sends "Tags" when the user has tags, otherwise "NoTags".
        trackPageView(userHasTags ? "Tags" : "NoTags");


    }

    public void trackIssuePreviewPage(String issueName) {
        // For issueName "Spring" the view name is "IssuePreview/Spring"; a null issueName becomes
        // "IssuePreview/null" through string concatenation.
        trackPageView("IssuePreview" + "/" + issueName);


    }

    public void trackArticlesPage(Issue issue, Page page, String pageNumber) {

        // The page view is built and sent on the executor thread, so this method returns before
        // anything is tracked.
        GAContentsPageViewTrack contentsPageView = new GAContentsPageViewTrack(page, issue, pageNumber);
        contentsPageView.executeOnExecutor(getExecutor());


    }

    public void trackLaunchEvent() {

        boolean connected = AppStudioCore.getInstance().isConnected();
        String category = "Launch";
        // Connectivity is read at the moment of the call and becomes the action, "online" or
        // "offline".
        String action = connected ? "online" : "offline";
        String label = null;
        // Cleared so the launch event carries no dimensions left over from earlier calls.
        clearDimensions();
        trackEvent(category, action, label, 0);


    }

    public void trackIssueOpenedEvent(String issueName) {

        // The result is used without a null check, so issueName must match an issue stored in the
        // database.
        Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), issueName, true);
        String category = "Issue";
        String action = "View";
        String label = issueName;
        clearDimensions();
        // Access Method
        mAccessMethod = issue.getPurchaseMethod().getName();

        // Page Type
        mPageType = issue.isMultivariant() ? "Multivariant" : "Singlevariant";

        // Only access method and page type are set for this event; section and page number stay
        // null from clearDimensions.
        trackEvent(category, action, label, 0);
        // Reset after sending so these two values are not attached to the next event.
        mAccessMethod = null;
        mPageType = null;


    }

    public void trackPlayAudioEvent(Issue issue, String audioFileName, int pageNumber) {

        // Set custom dimensions
        setDimensions(issue, pageNumber);
        String category = "PlayAudio";
        String action = audioFileName;
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        // Cleared after sending. setDimensions also clears before it fills, so dimensions never
        // carry over from an earlier event in either direction.
        clearDimensions();


    }

    public void trackPlayVideoEvent(Issue issue, String videoFileName, String pageGuid, int pageNumber, int playDuration) {

        // Set custom dimensions
        setDimensions(issue, pageNumber, pageGuid);
        String category = "PlayVideo";
        String action = videoFileName;
        String label = getStandardLabel(issue);
        // The play duration goes out as the event value. The Firebase subclass includes it only
        // when it is greater than zero.
        trackEvent(category, action, label, playDuration);
        clearDimensions();


    }

    public void trackSearchEvent(String searchString) {

        String category = "Search";
        String action = "Search";
        // The user's raw search text is the label, and no dimensions are set.
        String label = searchString;
        trackEvent(category, action, label, 0);


    }

    public void trackAddBookmarkEvent(Issue issue, int pageNumber) {

        clearDimensions();
        // Set custom dimensions
        setDimensions(issue, pageNumber);
        String category = "Bookmarks";
        String action = "AddBookmark";
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();

    }

    public void trackDeleteBookmarkEvent(Issue issue) {

        clearDimensions();

        // Access method
        PurchaseMethods purchaseMethod = issue.getPurchaseMethod();
        // Delete events carry only the access method, with no page or section data. The reset
        // afterwards clears just this one field, since the others are already null.
        mAccessMethod = purchaseMethod.getName();

        String category = "Bookmarks";
        String action = "DeleteBookmark";
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);

        mAccessMethod = null;


    }

    public void trackAddNoteEvent(Issue issue, int pageNumber) {

        clearDimensions();
        // Set custom dimensions
        setDimensions(issue, pageNumber);
        String category = "Notes";
        String action = "AddNote";
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();


    }

    public void trackDeleteNoteEvent(Issue issue) {

        clearDimensions();

        // Access method
        PurchaseMethods purchaseMethod = issue.getPurchaseMethod();
        mAccessMethod = purchaseMethod.getName();

        String category = "Notes";
        String action = "DeleteNote";
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);

        mAccessMethod = null;


    }



    /**
     * Section and type come from the issue's last viewed page, not from the pageNumber argument;
     * only mPageNumber uses the argument. If the page lookup returns null, section and type stay
     * null. For example, pageNumber 12 gives mPageNumber "12".
     */
    public void setDimensions(Issue issue, int pageNumber) {
        clearDimensions();

        // Access method
        PurchaseMethods purchaseMethod = issue.getPurchaseMethod();
        mAccessMethod = purchaseMethod.getName();

        // Page Section & Content type
        AppStudioGAHelper gaHelper = AppStudioCore.getInstance().getAppStudioGAHelper();
        Page page = gaHelper.getPage(issue.getLastViewedPageId());
        if (page != null) {
            mPageSection = gaHelper.getPageSection(page);
            mPageType = gaHelper.getContentType(page);
        }


        // Page number
        mPageNumber = "" + pageNumber;
    }


    /**
     * Same as the two-argument form, but the page is looked up by the given pageGuid instead of
     * the issue's last viewed page. trackPlayVideoEvent uses this form, since it knows which page
     * holds the video.
     */
    public void setDimensions(Issue issue, int pageNumber, String pageGuid) {
        clearDimensions();

        // Access method
        PurchaseMethods purchaseMethod = issue.getPurchaseMethod();
        mAccessMethod = purchaseMethod.getName();

        // Page Section & Content type
        AppStudioGAHelper gaHelper = AppStudioCore.getInstance().getAppStudioGAHelper();
        Page page = gaHelper.getPage(pageGuid);
        if (page != null) {
            mPageSection = gaHelper.getPageSection(page);
            mPageType = gaHelper.getContentType(page);
        }

        // Page number
        mPageNumber = "" + pageNumber;
    }


    public void trackEmailOnPageLinkEvent(Issue issue, int pageNumber) {

        // Set custom dimensions
        setDimensions(issue, pageNumber);
        String category = "EmailLink";
        String action = "EmailLink";
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();


    }


    public void trackZoomImageEvent(Issue issue, String imagePath, int pageNumber) {

        // Set custom dimensions
        setDimensions(issue, pageNumber);
        String category = "ZoomableImage";
        String action = imagePath;
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();

    }

    public void trackGeoLocationEvent(Issue issue, String longLatValue, int pageNumber) {

        setDimensions(issue, pageNumber);
        String category = "GeoLocation";
        String action = longLatValue;
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();


    }


    public void trackPopupWidgetEvent(Issue issue, String targetLayerName, int pageNumber) {

        setDimensions(issue, pageNumber);
        String category = "Popup";
        String action = targetLayerName;
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();


    }

    public void trackHotSpotWidgetEvent(Issue issue, String guid, int pageNumber) {

        setDimensions(issue, pageNumber);
        String category = "Hotspot";
        String action = guid;
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();


    }

    /**
     * The caller chooses the category, and the tag becomes the action.
     */
    public void trackReportingWidgetEvent(Issue issue, String category, String tag, int pageNumber) {
        setDimensions(issue, pageNumber);
        String action = tag;
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();
    }

    public void trackFlipWidgetEvent(Issue issue, String action, int pageNumber) {

        setDimensions(issue, pageNumber);
        String category = "Flip";
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();
    }

    /**
     * Overload that takes only a page; it does nothing in the base tracker.
     */
    public void trackAddNoteEvent(Page page) {
    }


    public void trackLocalLinkEvent(Issue issue, String targetPageGuid, int pageNumber) {

        setDimensions(issue, pageNumber);
        String category = "LocalLink";
        String action = targetPageGuid;
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();


    }

    public void trackScreenShotWidgetEvent(Issue issue, int pageNumber) {

        setDimensions(issue, pageNumber);
        String category = "Screenshot";
        String action = "Screenshot";
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();


    }

    public void trackExternalWebLinkEvent(Issue issue, String externalUrl, int pageNumber) {

        setDimensions(issue, pageNumber);
        String category = "ExternalLink";
        String action = externalUrl;
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();


    }

    public void trackManualDownloadStartEvent(Issue issue) {

        String action = "IssueDownloadManualStart";
        // All download events go through trackIssueDownloadEvent with a fixed action; the label is
        // the issue identifier.
        String label = issue.getIdentifier();
        trackIssueDownloadEvent(issue, action, label);


    }

    public void trackAutoDownloadStartEvent(Issue issue) {

        String action = "IssueDownloadAutomaticStart";
        String label = issue.getIdentifier();
        trackIssueDownloadEvent(issue, action, label);

    }

    public void trackDownloadCompleteEvent(Issue issue) {

        String action = "IssueDownloadComplete";
        String label = issue.getIdentifier();
        trackIssueDownloadEvent(issue, action, label);


    }

    public void trackDownloadFailedEvent(Issue issue, String failReason) {

        String action = "IssueDownloadFailed";
        // For failReason "timeout" and issue identifier "abc" the label is "timeout/abc".
        String label = failReason + "/" + issue.getIdentifier();
        trackIssueDownloadEvent(issue, action, label);


    }

    public void trackDownloadCancelledEvent(Issue issue) {

        String action = "IssueDownloadCancelled";
        String label = issue.getIdentifier();
        trackIssueDownloadEvent(issue, action, label);


    }

    /**
     * Sets only the access method, sends the event under category "Download", then resets that
     * field. The other dimensions stay null because of the clearDimensions call at the start.
     */
    public void trackIssueDownloadEvent(Issue issue, String action, String label) {

        clearDimensions();
        mAccessMethod = issue.getPurchaseMethod().getName();
        String category = "Download";
        trackEvent(category, action, label, 0);
        mAccessMethod = null;

    }

    public void trackShareEvent(Issue issue, int sharingType, int pageNumber) {

        // Set custom dimensions
        setDimensions(issue, pageNumber);

        String category = "Share";
        String action = "Email";

        // request code 7 is a social media share
        if (sharingType == 7) {
            action = "Social Media";
        }
        String label = getStandardLabel(issue);
        trackEvent(category, action, label, 0);
        clearDimensions();

    }

    /**
     * Purchase events send the product identifier as the label and leave the dimension fields
     * unchanged.
     */
    public void trackProductPurchaseCompletedEvent(String productIdentifier) {

        String category = "Purchase";
        String action = "PurchaseSingleIssue";
        trackEvent(category, action, productIdentifier, 0);


    }

    public void trackProductPurchaseFailedEvent(String productIdentifier) {

        String category = "Purchase";
        String action = "SingleIssuePurchaseFailed";
        trackEvent(category, action, productIdentifier, 0);


    }

    public void trackProductPurchaseCancelledEvent(String productIdentifier) {

        String category = "Purchase";
        String action = "SingleIssuePurchaseCancelled";
        trackEvent(category, action, productIdentifier, 0);


    }

    public void trackSubscriptionPurchaseCompletedEvent(String productIdentifier) {

        String category = "Purchase";
        String action = "PurchaseSubscription";
        trackEvent(category, action, productIdentifier, 0);


    }

    public void trackSubscriptionPurchaseFailedEvent(String productIdentifier) {

        String category = "Purchase";
        String action = "SubscriptionPurchaseFailed";
        trackEvent(category, action, productIdentifier, 0);


    }

    public void trackSubscriptionPurchaseCancelledEvent(String productIdentifier) {

        String category = "Purchase";
        String action = "SubscriptionPurchaseCancelled";
        trackEvent(category, action, productIdentifier, 0);


    }

    public void trackRestoreTransactionsEvent(boolean result) {

        String category = "RestorePurchases";
        String action = result ? "Succeeded" : "Failed";
        // Sends a null label; the Firebase subclass leaves null labels out of the event.
        trackEvent(category, action, null, 0);


    }

    public void trackThirdPartyLoginEvent() {

        String category = "ThirdPartySubscription";
        String action = "Login";
        trackEvent(category, action, null, 0);


    }

    public void trackFontSizeChangeEvent(int fontSize) {

        String category = "Font";
        String action = "Change";
        // For fontSize 14 the label is "14".
        String label = "" + fontSize;
        trackEvent(category, action, label, 0);


    }

    /**
     * Builds "<issue identifier>/<article id>", where the article id comes from the issue's last
     * viewed page as looked up by the GA helper. A null issue gives a null label.
     */
    public String getStandardLabel(Issue issue) {

        String standardLabel = null;

        if (issue != null) {
            AppStudioGAHelper gaHelper = AppStudioCore.getInstance().getAppStudioGAHelper();
            Page page = gaHelper.getPage(issue.getLastViewedPageId());
            standardLabel = issue.getIdentifier() + "/" + gaHelper.getArticleId(page);
        }
        return standardLabel;
    }

    /**
     * Background task for one contents page view. It runs on the executor thread and writes the
     * tracker's shared dimension fields from that thread.
     */
    private class GAContentsPageViewTrack extends AsyncTaskCompat<Void, Void, Void> {
        private Issue issue;
        private Page currentPage;
        private String pageNumber;

        public GAContentsPageViewTrack(Page currentPage, Issue issue, String pageNumber) {
            this.issue = issue;
            this.currentPage = currentPage;
            this.pageNumber = pageNumber;
        }

        @Override
        protected Void doInBackground(Void... params) {
            AppStudioGAHelper gaHelper = AppStudioCore.getInstance().getAppStudioGAHelper();
            // The view name is "<issue identifier>/<article id of the current page>".
            String pageviewName = issue.getIdentifier() + "/" + gaHelper.getArticleId(currentPage);

            // Access method
            PurchaseMethods purchaseMethod = issue.getPurchaseMethod();
            // Unlike the event methods, this path checks for a null purchase method and leaves the
            // access method null in that case.
            if (purchaseMethod != null) {
                mAccessMethod = purchaseMethod.getName();
            }

            // Page type
            mPageType = gaHelper.getContentType(currentPage);

            // Page section
            mPageSection = gaHelper.getPageSection(currentPage);

            // Page number
            mPageNumber = pageNumber;

            // The dimensions are set before this call so a subclass can read them while it sends,
            // and they are cleared afterwards.
            trackIssuePageView(pageviewName);
            clearDimensions();

            return null;
        }
    }
}
