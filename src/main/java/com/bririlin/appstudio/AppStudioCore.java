/*
 * Holds one process-wide object that lazily creates and caches the app's services (config manager,
 * install manager, database helpers, tracker, downloaders, billing, search and account helpers)
 * and forwards Context-style calls to AppStudioCoreApplication.sInstance, which must exist before
 * nearly any method runs. initializeApplication performs the one-time startup: it sets the static
 * appContext, registers a config-update receiver, copies JavaScript resources to disk, caches the
 * user agent and may enable WebView debugging. Work such as issue installs and subscription
 * changes is not done here but sent as named bundles through the EventCentre. A config-update
 * broadcast tagged with this instance's hash leads to an auto-download check of the latest issue.
 * resetApplicationState clears cached managers, closes and deletes the main database, and clears
 * preferences so the next accesses rebuild them.
 */
package com.bririlin.appstudio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.bririlin.appstudio.activities.AppStudioSettingsActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SplashActivity;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.TabletBookmarkActivity;
import com.bririlin.appstudio.activities.TabletBookmarkListActivity;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.AppStudioDatabaseHelper;
import com.bririlin.appstudio.db.AppStudioMarketHistoryDatabaseHelper;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.db.SearchResult;
import com.bririlin.appstudio.install.InstallManager;
import com.bririlin.appstudio.notification.NotificationConstants;
import com.bririlin.appstudio.smartphone.activity.SmartPhonePageViewActivity;
import com.bririlin.appstudio.tracking.AppStudioGAHelper;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.tracking.AppStudioGATrackerV3;
import com.bririlin.appstudio.util.AppStudioBuild;
import com.bririlin.appstudio.util.AppStudioUserItemTitleProvider;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.FileCacheManager;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.LazyMediaPlayer;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.MultiPubConfigManager;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.util.UserItemTitleProvider;
import com.bririlin.appstudio.util.subscription.AccountManager;
import com.bririlin.appstudio.util.subscription.DovetailSubscription;
import com.bririlin.appstudio.util.subscription.SelveVioSubscription;
import com.bririlin.appstudio.util.subscription.SubscriptionAccount;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.selvevio.common.event.EventCentre;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Several members are empty or return their input unchanged (onCreate, handleSkuDetailsReceived,
 * appSpecificPageMunge, interceptWebResourceRequest), and getInstance returns whatever subclass
 * the application supplies, so a subclass can give these members real behaviour.
 */
public class AppStudioCore {
    /**
     * Intent extra read by the config-update receiver; its int value is compared with this
     * object's hashCode, and a broadcast without the extra reads as 0.
     */
    public static final String EXTRA_KEY_INSTANCE_HASH = "APPSTUDIO_INSTANCE_HASH";

    private final static String TAG = AppStudioCore.class.getSimpleName();

    /**
     * Size of the fixed thread pool built by getIssueImageExecutor, so at most five issue image
     * tasks run at once.
     */
    protected final static int MAX_ISSUE_IMAGE_DOWNLOAD_THREADS = 5;

    /**
     * Set by the constructor or by getInstance; the constructor throws once this is non-null, so
     * only one instance can be constructed per process.
     */
    public static AppStudioCore instance = null;

    public static int mCurrentTopLevelActivityIndex;	//index of the top level activity for the purpose of navigation visibility.
    /**
     * Static flag that resetApplicationState sets back to false.
     */
    public static boolean mShouldCurrentlyReadingVisible = false;

    public static String searchQuery = null;

    /**
     * Held weakly so a view from a finished activity can be garbage collected;
     * getMediaControllerAnchor then returns null.
     */
    protected WeakReference<View> mediaControllerAnchor;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so this
     * object must be created on a thread that has one or construction throws.
     */
    protected Handler handler = new Handler();


    /**
     * Guards initializeApplication so its startup steps run once; resetApplicationState clears it
     * so the next call runs them again.
     */
    protected boolean isAppInitialized = false;


    /**
     * Each instance has its own EventCentre, but the static getEventCentre always goes through
     * getInstance, so events reach the current singleton's centre.
     */
    protected EventCentre mEventCentre = new EventCentre();
    /**
     * Static cache filled by the first getUserAgent call; resetApplicationState does not clear it,
     * so the value lasts for the process.
     */
    private static String userAgent;

    /**
     * Prefixes the application package name, for example "SYNC" becomes "<package>.SYNC"; the bare
     * name is returned only when getInstance yields null.
     */
    public static String getIntentNamespace(String intentName) {
        final AppStudioCore applicationInstance = getInstance();
        if (applicationInstance != null) {
            return AppStudioCoreApplication.sInstance.getPackageName() + "." + intentName;
        } else {
            return intentName;
        }
    }

    public static EventCentre getEventCentre() {
        return getInstance().mEventCentre;
    }

    /**
     * Array of pages held for the current view; read and written only through the accessors
     * further down.
     */
    protected Page[] currentPageSet;

    protected AppStudioGATracker tracker;
    protected AppStudioGAHelper trackerHelper;

    /**
     * Only initializeApplication assigns this, so getAppContext returns null before that call;
     * isSmallTablet, resetApplicationState, getExpansionFileName and getContentDisplayWidth all
     * depend on it.
     */
    protected static Context appContext;
    /**
     * Separate static helpers for writing and reading, each created on first use by
     * createDbHelper; both open the same database name for the same config URL, and
     * resetApplicationState closes and clears both.
     */
    protected static SelveVioDatabaseHelper writableDatabaseHelper;
    protected static SelveVioDatabaseHelper readableDatabaseHelper;

    /**
     * Market history helpers are created by createMarketDbHelper and are not touched by
     * resetApplicationState.
     */
    protected static SelveVioDatabaseHelper writableMarketDatabaseHelper;
    protected static SelveVioDatabaseHelper readableMarketDatabaseHelper;

    protected ApplicationConfigManager mApplicationConfigManager;
    protected InstallManager mInstallManager;
    protected HistoryManager historyManager;
    protected ImageDownloader imageDownloader;
    protected FileCacheManager fileCacheManager;
    protected SearchDatabaseHelper mSearchDatabaseHelper;
    protected UserItemTitleProvider mUserItemTitleProvider;
    protected AccountManager mAccountManager;

    protected Executor issueImageExecutor;

    protected BillingManager billingManager;

    /**
     * onCreate runs inside this constructor, so an overriding onCreate executes before a
     * subclass's own field initialisers and constructor body.
     */
    public AppStudioCore() {
        if (instance != null) {
            throw new IllegalStateException("AppStudio Application should be a singleton");
        }
        instance = this;
        onCreate();
    }


    public void onCreate() {
    }

    /**
     * getInstallManager comes first so the install manager exists before the config receiver can
     * fire; appContext is set before later steps and other callers use getAppContext.
     */
    public void initializeApplication() {
        if (!isAppInitialized) {
            getInstallManager();
            appContext = AppStudioCoreApplication.sInstance.getApplicationContext();
            getApplicationConfigManager().registerForApplicationConfigJsonUpdates(getConfigUpdateReceiver());
            saveJavascript();
            //Log build info first time app is launched
            AppStudioBuild appStudioBuild = new AppStudioBuild(AppStudioCoreApplication.sInstance);
            appStudioBuild.logGitProperties();

            //Get user agent string and store
            getUserAgent();

            //Initialize WebView debugging if applicable
            if (Constants.ENABLE_WEBVIEW_DEBUG) {
                // setWebContentsDebuggingEnabled is looked up by reflection and invoked statically
                // with a null receiver; any Throwable, including a missing method, is logged and
                // startup continues.
                if (Build.VERSION.SDK_INT >= 19) {
                    try {
                        Method enableDebug = WebView.class.getMethod("setWebContentsDebuggingEnabled", new Class[]{ Boolean.TYPE });
                        //noinspection ConstantConditions
                        enableDebug.invoke(null, new Object[]{ Boolean.TRUE });
                    } catch (Throwable e) {
                        Log.w(TAG, "Failed to initialize WebView debug.", e);
                    }
                }
            }

            // Set only after every step above has returned, so an exception escaping an earlier
            // step leaves the flag false and the next call retries all steps.
            isAppInitialized = true;
        }
    }

    /**
     * Asks the application to recompute its screen dimensions on every call, so the width reflects
     * the current orientation.
     */
    public int getDeviceWidth() {
        AppStudioCoreApplication.sInstance.initialiseScreenDimensions();
        return AppStudioCoreApplication.sInstance.mWidth;
    }

    // TODO: Instead of global methods of determining sizing, we can consider getting the target viewport width via javascript
    public int getEightyPercentWidth() {
        // Truncates toward zero, for example a 1080 pixel width gives (int) 864.0 = 864, and 1001
        // gives 800.
        return (int) (getDeviceWidth() * 0.8);
    }

    public boolean isSmartPhone() {
        return AppStudioCoreApplication.sInstance.isSmartPhone;
    }


    /**
     * Chooses the phone or tablet orientation constant by device type and returns true only when
     * that one string equals "sensor" exactly.
     */
    public boolean isSensor() {
        return (getInstance().isSmartPhone() && Constants.PHONE_ORIENTATION.equals("sensor")) ||
                (!getInstance().isSmartPhone() && Constants.TABLET_ORIENTATION.equals("sensor"));
    }

    /**
     * Boolean.parseBoolean returns true only for "true" ignoring case, so any other resource value
     * means not a small tablet; needs appContext, so only after initializeApplication.
     */
    public boolean isSmallTablet() {
        boolean smallTablet = Boolean.parseBoolean(getAppContext().getResources().getString(
                R.string.is_small_tablet));
        return smallTablet;
    }

    /**
     * Factory that getGATracker calls once and then caches, so an override of this method chooses
     * the tracker type for the process.
     */
    public AppStudioGATracker createTracker() {
        return new AppStudioGATrackerV3(AppStudioCoreApplication.sInstance);
    }

    public AppStudioGATracker getGATracker() {
        if (tracker == null) {
            tracker = createTracker();
        }
        return tracker;
    }

    public AppStudioGAHelper getAppStudioGAHelper() {
        if (trackerHelper == null) {
            trackerHelper = new AppStudioGAHelper();
        }
        return trackerHelper;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * A non-empty config URL is reduced to the absolute value of its String hashCode, for example
     * a hash of -73512 gives suffix "73512", so each primary config URL gets its own database;
     * Math.abs(Integer.MIN_VALUE) stays negative, so that one hash keeps its minus sign.
     */
    protected synchronized SelveVioDatabaseHelper createDbHelper() {
        Context context = getApplicationContext();
        SelveVioDatabaseHelper databaseHelper = null;

        String identifierSuffix = getDbIdentifierSuffix();
        if (identifierSuffix != null && identifierSuffix.length() > 0) {
            identifierSuffix = "" + Math.abs(identifierSuffix.hashCode());
            databaseHelper = new AppStudioDatabaseHelper(context, identifierSuffix);
        } else {
            // A null or empty config URL falls back to the helper's default database name.
            databaseHelper = new AppStudioDatabaseHelper(context);
        }

        return databaseHelper;
    }

    /**
     * Builds the config manager on demand, so calling this can create mApplicationConfigManager.
     */
    protected String getDbIdentifierSuffix() {
        ApplicationConfigManager appConfigMgr = getApplicationConfigManager();
        return appConfigMgr.getPrimaryConfigUrl(AppStudioCoreApplication.sInstance);
    }

    /**
     * Built on first use and cached in the static field; later calls reuse the helper and only ask
     * it for a readable handle.
     */
    public SQLiteDatabase getReadableMarketDatabase() {
        if (readableMarketDatabaseHelper == null) {
            readableMarketDatabaseHelper = createMarketDbHelper();
        }
        return readableMarketDatabaseHelper.getReadableDatabase();
    }

    /**
     * Synchronized on this instance, so two threads cannot both see a null helper and build two.
     */
    public synchronized SQLiteDatabase getWritableMarketDatabase() {
        if (writableMarketDatabaseHelper == null) {
            writableMarketDatabaseHelper = createMarketDbHelper();
        }
        return writableMarketDatabaseHelper.getWritableDatabase();
    }

    protected synchronized SelveVioDatabaseHelper createMarketDbHelper() {
        SelveVioDatabaseHelper databaseHelper = new AppStudioMarketHistoryDatabaseHelper(getApplicationContext());
        return databaseHelper;
    }

    /**
     * Synchronized on this instance like the market variant; the helper is created once and reused
     * for every writable handle.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (writableDatabaseHelper == null) {
            writableDatabaseHelper = createDbHelper();
        }
        return writableDatabaseHelper.getWritableDatabase();
    }

    /**
     * Builds its own helper through createDbHelper, separate from the writable one, though both
     * resolve to the same database name.
     */
    public SQLiteDatabase getReadableDatabase() {
        if (readableDatabaseHelper == null) {
            readableDatabaseHelper = createDbHelper();

        }
        return readableDatabaseHelper.getReadableDatabase();
    }

    /**
     * enabledMultiPub is consulted only when no manager is cached, so changing that answer has no
     * effect until resetApplicationState clears the field.
     */
    public ApplicationConfigManager getApplicationConfigManager() {
        if (mApplicationConfigManager == null) {
            if (enabledMultiPub()) {
                mApplicationConfigManager = new MultiPubConfigManager(getApplicationContext());
            } else {
                mApplicationConfigManager = new ApplicationConfigManager(getApplicationContext());
            }
        }

        return mApplicationConfigManager;
    }

    public InstallManager getInstallManager() {
        if (mInstallManager == null) {
            mInstallManager = new InstallManager();
        }

        return mInstallManager;
    }

    public ImageDownloader getImageDownloader() {
        if (imageDownloader == null) {
            imageDownloader = new ImageDownloader();
        }
        return imageDownloader;
    }

    public HistoryManager getHistoryManager() {
        if (historyManager == null) {
            historyManager = new HistoryManager();
        }
        return historyManager;
    }

    public FileCacheManager getFileCacheManager() {
        if (fileCacheManager == null) {
            fileCacheManager = new FileCacheManager(getApplicationContext()) ;
        }
        return fileCacheManager;
    }

    /**
     * This method will be invoked to start the download of an issue.
     * Note that this is not equivalent to what the user understands by download.
     * It actually downloads the zip and unzips it to the right location.
     *
     * @param issueIdentifier The identifier for the issue
     */
    public void requestInstall(String issueIdentifier) {
        // Only posts ISSUE_INSTALL_REQUEST with the identifier under ISSUE_ID; the download and
        // unzip are done by whatever listens on the EventCentre, and this method returns without
        // waiting.
        Bundle bundle = new Bundle();
        bundle.putString("ISSUE_ID", issueIdentifier);
        mEventCentre.send("ISSUE_INSTALL_REQUEST", bundle);
    }

    /**
     * Built once with a fixed pool of MAX_ISSUE_IMAGE_DOWNLOAD_THREADS threads and then shared by
     * every caller.
     */
    public Executor getIssueImageExecutor() {
        // TODO: Decide whether this is the correct place to set up issue image executor, or should this be at package loading
        if (issueImageExecutor == null) {
            issueImageExecutor = Executors.newFixedThreadPool(MAX_ISSUE_IMAGE_DOWNLOAD_THREADS);
        }

        return issueImageExecutor;
    }

    public LazyMediaPlayer getMediaPlayer() {
        // A new player is built on every call; nothing is cached here.
        return new LazyMediaPlayer();
    }

    /**
     * Get the instance of AppStudioCore.
     * If not yet set, it is obtained from the AppStudioCoreApplication instance.
     * @return The instance
     * @see com.bririlin.appstudio.AppStudioCoreApplication
     */
    @SuppressWarnings("unchecked")
    public static <T extends AppStudioCore> T getInstance() {
        // The cast is unchecked: the caller's T must match the runtime class from
        // getAppStudioCoreInstance, or a ClassCastException occurs where the result is used as T.
        if (instance == null) {
            instance = AppStudioCoreApplication.sInstance.getAppStudioCoreInstance();
        }

        return (T) instance;
    }

    /**
     * Resets the state of the application.
     * This will void writable/readable database so they will be recreated at next access.
     * Also shared preferences will be cleared.
     */
    public void resetApplicationState() {
        // Clearing these cached managers makes their getters build fresh ones on next use; the
        // install manager, downloaders, billing and market helpers are kept.
        mApplicationConfigManager = null;
        historyManager = null;
        isAppInitialized = false;
        mShouldCurrentlyReadingVisible = false;

        // The name is taken from the writable helper first, else from the readable one, so one
        // deleteDatabase call removes the shared file after both helpers are closed.
        String databaseName = null;
        if (writableDatabaseHelper != null) {
            databaseName = writableDatabaseHelper.getDatabaseName();
            writableDatabaseHelper.close();
            writableDatabaseHelper = null;
        }
        if (readableDatabaseHelper != null) {
            if (databaseName == null) {
                databaseName = readableDatabaseHelper.getDatabaseName();
            }
            readableDatabaseHelper.close();
            readableDatabaseHelper = null;
        }

        if (databaseName != null) {
            // Uses the static appContext, so this branch requires initializeApplication to have
            // run.
            AppStudioCore.getAppContext().deleteDatabase(databaseName);
        }

        //Clear shared preferences
        SharedPreferencesHelper.clearUsedPreferences(AppStudioCoreApplication.sInstance);
    }

    public View getMediaControllerAnchor() {
        View anchor = null;
        if (mediaControllerAnchor != null) {
            anchor = mediaControllerAnchor.get();
        }
        return anchor;
    }

    public void setMediaControllerAnchor(View view) {
        // Clears the old reference before replacing it; passing null stores a reference whose get
        // returns null.
        if (mediaControllerAnchor != null) {
            mediaControllerAnchor.clear();
        }

        mediaControllerAnchor = new WeakReference<View>(view);
    }

    public BillingManager getBillingManager() {

        // With in-app purchase disabled this returns null; once created, the manager is reused
        // until unBindBillingService clears it.
        if(Constants.ENABLE_IN_APP_PURCHASE && billingManager == null) {
            billingManager = BillingManager.createInstance(getApplicationContext());
            billingManager.initialize();
            Log.i(TAG, "BillingManager initialized()");
        }else {
            Log.i(TAG, "BillingManager not initialized while flag is:"+Constants.ENABLE_IN_APP_PURCHASE);
        }
        return billingManager;
    }

    /**
     * Publishes ACTION_SUBSCRIPTION_PURCHASED with the SKU under SUBSCRIPTION_ID for EventCentre
     * listeners.
     */
    public void handleSubscriptionPurchased(String purchaseSku) {
        EventCentre eventCentre = getEventCentre();
        Bundle bundle = new Bundle();
        bundle.putString("SUBSCRIPTION_ID", purchaseSku);
        eventCentre.send("ACTION_SUBSCRIPTION_PURCHASED", bundle);
    }

    public void handleSubscriptionRevoked(String revokedSku) {
        EventCentre eventCentre = getEventCentre();
        Bundle bundle = new Bundle();
        // A null SKU still sends the revoked event, but with an empty bundle and no
        // SUBSCRIPTION_ID key.
        if(revokedSku != null) {
            bundle.putString("SUBSCRIPTION_ID", revokedSku);
        }

        eventCentre.send("ACTION_SUBSCRIPTION_REVOKED", bundle);
    }

    public void handleSkuDetailsReceived() {
    }

    public Class getIssueManagerActivityClass() {
        return StoreActivity.class;
    }

    public Class getBookmarkActivityClass() {
        // ENABLE_BOOKMARK_THUMBNAIL picks the thumbnail screen; otherwise the list screen is used.
        return Constants.ENABLE_BOOKMARK_THUMBNAIL ? TabletBookmarkActivity.class : TabletBookmarkListActivity.class;
    }

    public Class getSettingsActivityClass() {
        return AppStudioSettingsActivity.class;
    }

    public Class getPageViewActivityClass() {
        // Phones get the smartphone page view and all other devices the tablet page view.
        return isSmartPhone() ? SmartPhonePageViewActivity.class : PageViewActivity.class;
    }

    public void startPageViewActivity(final Activity activity, final String issueIdentifier, final String pageIdentifier, final PageProperties.AccelerationCallback... callbacks) {
        // Asynchronous: the activity is started only when PageProperties reports whether to
        // accelerate; the extra callbacks, which may be none, are then told the same result in
        // argument order, after the start call.
        PageProperties.shouldAccelerateIssue(activity.getApplicationContext(), getReadableDatabase(), issueIdentifier, new PageProperties.AccelerationCallback() {
            @Override
            public void notifyAcceleration(boolean shouldAccelerate) {
                startPageViewActivity(activity, issueIdentifier, pageIdentifier, shouldAccelerate);
                for (PageProperties.AccelerationCallback callback : callbacks) {
                    callback.notifyAcceleration(shouldAccelerate);
                }
            }
        });
    }

    public void startPageViewActivity(Activity activity, String issueIdentifier, String pageIdentifier, boolean accelerate) {
        Log.d(TAG, "Starting page view with acceleration=" + accelerate);
        Intent intent = new Intent(activity, getPageViewActivityClass());
        intent.putExtra("page_view_activity_extra_issue", issueIdentifier);
        intent.putExtra("page_view_activity_extra_accelerate", accelerate);
        // REORDER_TO_FRONT brings an existing page view instance forward instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Without a page identifier the PAGE_ID extra is left out entirely.
        if (pageIdentifier != null) {
            intent.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageIdentifier);
        }
        // Request code 100 is what the calling activity sees in onActivityResult.
        activity.startActivityForResult(intent, 100);
        // In a single-issue app the caller is finished, so Back from the page view does not return
        // to it.
        if (Constants.SINGLE_ISSUE_APP) {
            activity.finish();
        }
    }

    public void startPageViewActivity(Activity activity, String issueIdentifier, PageProperties.AccelerationCallback... callbacks) {
        // Passes a null page identifier, so the page view opens without a PAGE_ID extra.
        startPageViewActivity(activity, issueIdentifier, null, callbacks);
    }

    public Class getNotificationLaunchActivityClass() {
        return SplashActivity.class;
    }

    public void onTerminate() {
        // Releases the billing connection through unBindBillingService.
        unBindBillingService();
    }

    public void unBindBillingService() {
        // After cleanup the field is nulled, so a later getBillingManager builds and initialises a
        // new manager.
        if(billingManager != null) {
            billingManager.cleanup();
            billingManager = null;
        }
    }

    /**
     * Returns true as soon as any reported network is connected; an empty network list gives
     * false.
     */
    public boolean isConnected() {

        boolean connectedFlag = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netWorksAll = connectivityManager.getAllNetworkInfo();

        for (int i = 0; i < netWorksAll.length && !connectedFlag; i++) {
            NetworkInfo info = netWorksAll[i];
            connectedFlag = info.isConnected();
        }

        return connectedFlag;
    }

    /**
     * Plain holder for the last search result; nothing here fills it except setSearchResult.
     */
    protected SearchResult searchResult;

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(SearchResult result) {
        this.searchResult = result;
    }

    public SearchDatabaseHelper getSearchDatabaseHelper()  {
        if(mSearchDatabaseHelper == null) {
            mSearchDatabaseHelper = SearchDatabaseHelper.createSearchDatabaseHelper(AppStudioCoreApplication.sInstance);
        }
        return mSearchDatabaseHelper;
    }

    /**
     * The standard subscription flag is checked first and wins when both flags are set; with
     * neither flag set this returns null, so callers must handle null.
     */
    public SubscriptionInterface getSubscriptionImplementation(Context context){
        SubscriptionInterface subscriptionImpl = null;
        // Set implementation  here like selveVio, dovetail etc.
        if(Constants.ENABLE_STANDARD_SUBSCRIPTION){
            subscriptionImpl = new SelveVioSubscription(context);
        }else if(Constants.DOVETAIL_ENABLED){
            subscriptionImpl = new DovetailSubscription(context);
        }
        return subscriptionImpl;
    }


    /**
     * Save js files from raw resources to the AppStudio files directory
     *
     * */
    public void saveJavascript() {
        // Runs on every initializeApplication, rewriting the three files from the raw resources
        // each time the app starts.
        streamJavascript("poll_can_scroll.js", R.raw.poll_can_scroll);
        streamJavascript("play_video.js", R.raw.play_video);
        streamJavascript("page_stack_helper.js",R.raw.page_stack_helper);
    }

    /**
     * Copy Js file to a location
     * */
    public void streamJavascript(String jsName, int id) {

        OutputStream out;
        InputStream in;
        // The target folder is the app files directory plus the js_folder string, created with
        // parents when missing.
        String fileRoot = getAppStudioFilesDirectory(null)
                + File.separator;
        File js = new File(fileRoot + getString(R.string.js_folder));

        if (!js.exists()) {
            js.mkdirs();
        }

        File jsFile = new File(js + File.separator + jsName);

        try {
            in = getApplicationContext().getResources().openRawResource(id);
            out = new FileOutputStream(jsFile);

            // The whole resource is read in one call into a buffer sized by available() and
            // written only if that read did not report end of stream; an IOException is logged and
            // the method returns normally.
            byte[] b = new byte[in.available()];
            if (in.read(b) != -1)
                out.write(b);
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "fail to write javascript " + e);
        }
    }


    /**
     * Returns the page source unchanged for every file.
     */
    public String appSpecificPageMunge(File htmlFile, String pageSource) {
        return pageSource;
    }


    public Page[] getCurrentPageSet() {
        return currentPageSet;
    }

    public void setCurrentPageSet(Page[] currentPageSet) {
        if (currentPageSet != null) {
            this.currentPageSet = new Page[currentPageSet.length];
            System.arraycopy(currentPageSet, 0, this.currentPageSet, 0, currentPageSet.length);
        } else {
            this.currentPageSet = null;
        }
        this.currentPageSet = currentPageSet;
    }

    public File getAppStudioFilesDirectory(String type) {
        // Prefers app-specific external storage and falls back to internal files when
        // getExternalFilesDir returns null, as it does when external storage is unavailable.
        File dir = getExternalFilesDir(type);
        if (dir == null) {
            dir = getFilesDir();
        }
        return dir;
    }

    public String getExpansionFileName() {
        // Builds "main.<versionCode>.<package>", for example version 42 in package com.example.app
        // gives "main.42.com.example.app".
        return "main." + Constants.APP_VERSION_CODE + "." + AppStudioCore.getAppContext().getPackageName();
    }

    public int getSplashImageResourceId(PageOrientation orientation) {

        // Device type picks phone or tablet images, then PORTRAIT picks the portrait image; any
        // other orientation, null included, gets the landscape image.
        return AppStudioCore.getInstance().isSmartPhone() ?

                (orientation == PageOrientation.PORTRAIT) ?
                        R.drawable.phone_portrait_splash : R.drawable.phone_landscape_splash :

                (orientation == PageOrientation.PORTRAIT) ?
                        R.drawable.tablet_portrait_splash : R.drawable.tablet_landscape_splash;
    }

    /**
     * Set the orientation of an activity based on the configured phone or tablet orientation
     * @param activity
     */
    public void setActivityOrientation(Activity activity) {
        // Orientation values other than portrait or landscape, such as "sensor", make
        // setOrientation leave the activity unchanged.
        if (isSmartPhone()) {
            setOrientation(activity, Constants.PHONE_ORIENTATION);
        } else {
            setOrientation(activity, Constants.TABLET_ORIENTATION);
        }
    }

    /**
     * This method will set the orientation based on the string passed
     * @param activity
     * @param orientationStr
     */
    public void setOrientation(Activity activity, String orientationStr) {
        //Any value other than portrait or landscape leaves the requested orientation unchanged
        if (orientationStr.equals("portrait")) {
            // The sensor variants lock to portrait or landscape while still allowing the
            // upside-down form of that orientation; a null string throws NullPointerException at
            // the first equals.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (orientationStr.equals("landscape")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * This method will auto download the issue (if appropriate) when app config is refreshed.
     * App config will auto refresh when the user signs in/out.
     *
     * @param updatedIssue The issue to be updated
     */
    public void autoDownloadIssue(Issue updatedIssue) {
        // Any exception, including one from the database or save, is logged and swallowed, so a
        // failed refresh never reaches the receiver.
        try {
            if (updatedIssue != null) {
                SQLiteDatabase db = getWritableDatabase();
                // The issue is refreshed from the writable database before its state is read, so a
                // lazily loaded issue is compared using current values.
                updatedIssue.refreshIfLazy(db);
                // Only an issue whose getIssueState() is 0 and with the auto-download flag enabled
                // is marked, saved, then handed to requestInstall; the save comes first so the
                // flag is stored before listeners react.
                if (updatedIssue.getIssueState() == 0) {
                    if (Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE) {
                        updatedIssue.setAutoDownload(true);
                        updatedIssue.save(db);
                        requestInstall(updatedIssue.getIdentifier());
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to refresh issue", e);
        }
    }

    /**
     * This method will return a BroadcastReceiver which listens to a signal that app config is updated.
     * App config will auto refresh when the user signs in/out for example.
     *
     * @return The BroadcastReceiver to be registered with.
     */
    protected BroadcastReceiver getConfigUpdateReceiver() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Both the action and the instance hash must match; a broadcast carrying another
                // instance's hash, or none, which reads as 0, is ignored.
                if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED.equals(action)) {
                    final int appCoreHash = intent.getIntExtra(EXTRA_KEY_INSTANCE_HASH, 0);
                    if (AppStudioCore.this.hashCode() == appCoreHash) {
                        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                        // Only the latest issue is checked; autoDownloadIssue accepts null, which
                        // covers an empty issue table.
                        Issue latestIssue = Issue.getLatestIssue(db);
                        autoDownloadIssue(latestIssue);
                    }
                }
            }
        };

        return broadcastReceiver;
    }

    /**
     * This method will convert dip to pixel
     *
     * @param dipValue The DIP value
     * @return converted pixel value
     */

    public int convertDipToPixels(int dipValue) {

        // Multiplies by the display density and truncates, for example 16 dip at density 2.0 gives
        // 32 px and 10 dip at 1.5 gives 15 px.
        Resources r = getResources();
        //converting to px value
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());

    }


    /**
     * This method will filter the issue pages based on the page type and return the list
     *
     * @param cursor,
     * @param startValue,
     * @param pageCount
     * @param isTocPage, true if filtering for only toc pages else false
     * @return list of issue pages with specified page type
     */
    public List<Page> filterIssuePages(Cursor cursor, int startValue, int pageCount, boolean isTocPage) {
        SQLiteDatabase database = getReadableDatabase();
        List<Page> pageList = new ArrayList<Page>();
        // Starts at row (pageCount - 1) + startValue and walks backwards; for startValue 10 and
        // pageCount 3 it examines rows 12, 11, 10 and 9 if each page has a previous page, since
        // the counter allows pageCount backward steps after the first row.
        if (cursor.moveToPosition((pageCount - 1) + startValue)) {

            try {
                Page page = new Page();
                page.populateFromCursor(database, cursor);
                Content firstContent = page.getFirstContent(database);
                ContentType contentType = firstContent.getContentType();
                // isTocPage keeps only pages whose first content is TOC; false keeps every other
                // page.
                if (isTocPage) {
                    if (contentType == ContentType.TOC) {
                        pageList.add(page);
                    }
                } else {
                    if (contentType != ContentType.TOC) {
                        pageList.add(page);
                    }
                }

                int i = 0;
                // The walk stops early when the current page has no previous page or the cursor
                // cannot move back further.
                while (page.previous != null && i < pageCount) {
                    if (cursor.moveToPrevious()) {
                        i++;
                    } else {
                        break;
                    }

                    page = new Page();
                    page.populateFromCursor(database, cursor);
                    firstContent = page.getFirstContent(database);
                    contentType = firstContent.getContentType();
                    if (isTocPage) {
                        if (contentType == ContentType.TOC) {
                            pageList.add(page);
                        }
                    } else {
                        if (contentType != ContentType.TOC) {
                            pageList.add(page);
                        }
                    }
                }
            } catch (DatabaseException de) {
                Log.e(TAG, "filterIssuePages" + de);
            }finally {
                // The cursor is closed here, so callers must not reuse it after this method.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        //Collections.reverse to show the page in the correct order
        //Since, we are fetching the Toc page till the Current page ordered from Current page to Toc page
        //Where as in Card View, TOC page should be at the top
        Collections.reverse(pageList);
        return pageList;
    }

    /**
     * Get the user agent to be sent along with HTTP requests.
     * @return The user agent.
     */
    public String getUserAgent() {
        // The first call builds a WebView to read its default user agent and resolves the app
        // label, then caches the joined string statically; later calls skip all of that.
        if (userAgent == null) {
            WebView webView = new WebView(AppStudioCoreApplication.sInstance);
            WebSettings webSettings = webView.getSettings();
            String webviewUserAgent = webSettings.getUserAgentString();

            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = getApplicationInfo();
            //this value is the app name
            CharSequence appName = packageManager.getApplicationLabel(applicationInfo);

            //Use "<app_name>/<model>/<release_name>/<webview_user_agent>" format
            StringBuilder ua = new StringBuilder();
            //append app name
            ua.append(appName);
            ua.append("/");
            //append model of device
            ua.append(Build.MODEL);
            ua.append("/");
            //append release version
            ua.append(Build.VERSION.RELEASE);
            //append user agent from webview
            ua.append("/");
            ua.append(webviewUserAgent);
            // For example app label Reader on model ModelX with release 11 yields
            // "Reader/ModelX/11/" followed by the WebView's own user agent string.
            userAgent = ua.toString();
        }

        // Logged on every call, not only when first built.
        Log.i("User-Agent", userAgent);
        return userAgent;
    }

    public UserItemTitleProvider getUserItemTitleProvider() {
        if (mUserItemTitleProvider == null) {
            mUserItemTitleProvider = new AppStudioUserItemTitleProvider();
        }
        return mUserItemTitleProvider;
    }


    /**
     * These forwarders all go through AppStudioCoreApplication.sInstance, so each requires that
     * instance to be set and behaves exactly like the matching Context call.
     */
    public Context getBaseContext(){
        return AppStudioCoreApplication.sInstance.getBaseContext();
    }

    public AssetManager getAssets(){
        return AppStudioCoreApplication.sInstance.getAssets();
    }

    public Resources getResources(){
        return AppStudioCoreApplication.sInstance.getResources();
    }

    public PackageManager getPackageManager(){
        return AppStudioCoreApplication.sInstance.getPackageManager();
    }

    public String getPackageName(){
        return AppStudioCoreApplication.sInstance.getPackageName();
    }

    public ContentResolver getContentResolver(){
        return AppStudioCoreApplication.sInstance.getContentResolver();
    }

    public Context getApplicationContext(){
        return AppStudioCoreApplication.sInstance.getApplicationContext();
    }

    public String getString(int resId){
        return AppStudioCoreApplication.sInstance.getString(resId);
    }

    @Deprecated
    public SharedPreferences getSharedPreferences(String name, int mode){
        // AppStudioCore modules should use SharedPreferencesHelper class instead.
        throw new UnsupportedOperationException("Use SharedPreferencesHelper instead");
    }

    public File getFilesDir(){
        return AppStudioCoreApplication.sInstance.getFilesDir();
    }

    public File getExternalFilesDir(String type){
        return AppStudioCoreApplication.sInstance.getExternalFilesDir(type);
    }

    public ApplicationInfo getApplicationInfo(){
        return AppStudioCoreApplication.sInstance.getApplicationInfo();
    }

    public void sendBroadcast(Intent intent){
        AppStudioCoreApplication.sInstance.sendBroadcast(intent);
    }

    public Object getSystemService(String name){
        return AppStudioCoreApplication.sInstance.getSystemService(name);
    }

    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException{
        AppStudioCoreApplication.sInstance.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Overriding this changes which config manager type getApplicationConfigManager creates, but
     * only before one is cached.
     */
    public boolean enabledMultiPub() {
        return Constants.ENABLE_MULTI_PUB;
    }

    public boolean isAppStudioApp() {
        // True only when the running package name equals this exact string.
        return "com.bririlin.appstudio".equals(AppStudioCoreApplication.sInstance.getPackageName());
    }

    public AccountManager getAccountManager(){
        if (mAccountManager == null) {
            // The default account implementation is created once and cached for later calls.
            mAccountManager = new SubscriptionAccount() ;
        }
        return mAccountManager;
    }

    public boolean showUserConsentView() {
        // Needs ASK_USER_CONSENT plus at least one data feature: the crash-reporting flag,
        // analytics enabled outside single-issue apps, or a push provider equal to one of the
        // three listed constants.
        return Constants.ASK_USER_CONSENT &&
                (Constants.ENABLE_CRASHLYTICS ||
                        (!Constants.SINGLE_ISSUE_APP && AppStudioGATracker.isGAEnabled()) ||
                        (Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_LOCALYTICS)) ||
                        (Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_APPBOY)) ||
                        (Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_URBAN_AIRSHIP)));
    }

    public int getAppVersion() {
        // Returns 0 when the package lookup throws anything; the failure is logged without the
        // exception.
        int appVersion = 0;
        try {
            PackageManager packageManager = this.getPackageManager();
            String packageName = this.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            appVersion = packageInfo.versionCode;
        } catch (Throwable e) {
            Log.w(TAG, "Failed to get the app version");
        }

        return appVersion;
    }

    /**
     * Returns null for every resource here.
     */
    public WebResourceResponse interceptWebResourceRequest(String webResource) {
        // This gets overridden in case we want to check for any non js urls and return a
        // dummy page.
        return null;
    }

    public int getContentDisplayWidth() {
        // Reads the default display size through appContext, so it needs initializeApplication
        // first; the result is the display's x size in pixels.
        WindowManager wm = (WindowManager) AppStudioCore.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public int clearMarketHistory() {
        SQLiteDatabase database  = getReadableMarketDatabase();
        // Deletes only market history rows that have a subscription start date and returns how
        // many rows were removed.
        return database.delete("MarketHistory", "subscriptionStartDate IS NOT NULL", null);
    }

    public void refreshAppConfigOnUiThread() {
        // Refresh is asynchronous: this method returns right after posting, before
        // requestRefreshApplicationConfig runs.
        Runnable refreshRunnable = new Runnable() {
            @Override
            public void run() {
                ApplicationConfigManager appConfigManager = AppStudioCore.this.getApplicationConfigManager();
                appConfigManager.requestRefreshApplicationConfig();
            }
        };
        // Posted to the main looper, so the refresh runs on the UI thread from any calling thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(refreshRunnable);
    }
}
