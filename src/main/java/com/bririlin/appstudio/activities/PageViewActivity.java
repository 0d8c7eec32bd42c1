/*
 * Shows one issue as a page reader. It reads the issue from an intent extra, builds the pager,
 * scrubber, side navigator, drawer menus and action bar, and then opens either a requested page or
 * the issue's last viewed page. Each page change comes back through onChangedPage, which updates
 * history, the scrubber, the issue's last viewed page, the orientation and the bookmark icon;
 * onPause saves the issue on a background thread. Switching issues goes through reinitializeIssue,
 * which either relaunches the activity with a different acceleration setting or rebuilds the
 * components in place. The reinitializeOnResume flag decides whether onResume rebuilds everything
 * or only resumes.
 */
package com.bririlin.appstudio.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ActionBarOptions;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.install.IssueEventListener;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.util.PublicationInfo;
import com.bririlin.appstudio.util.QASOrientationUtility;
import com.bririlin.appstudio.util.QASPermission;
import com.bririlin.appstudio.util.ShareManager;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.AppStudioViewPager;
import com.bririlin.appstudio.view.AudioControllerBar;
import com.bririlin.appstudio.view.AudioControllerPlayer;
import com.bririlin.appstudio.view.BrowseMenuView;
import com.bririlin.appstudio.view.PageViewScrubber;
import com.bririlin.appstudio.view.Scrubber;
import com.bririlin.appstudio.view.SideNavigatorView;
import com.bririlin.appstudio.view.TabletSearchView;
import com.bririlin.appstudio.view.TocMenuView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * Acts as the pager's page change listener; setupComponents registers it before the pager is
 * filled, so every page the pager lands on reaches onChangedPage.
 */
public class PageViewActivity extends AppStudioFragmentActivity implements AppStudioViewPager.OnChangedPageListener {

    private static final String TAG = "PageViewActivity";

    /**
     * Created only in configureDrawerLayout, when the left navigation is enabled and the action
     * bar option is not HIDE; it stays null otherwise, and onPostCreate checks for that.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    // Code for search call back.
    public static final int SEARCH_CALL_BACK = 1;
    /**
     * Request codes given to startActivityForResult. onActivityResult routes on them, and
     * trackGAEvents uses them to pick the analytics event; the mail, share and video codes are
     * only read there.
     */
    public static final int REQUEST_CODE_VIEW_CONTENTS = 2;
    public static final int REQUEST_CODE_SEND_MAIL = 3;
    public static final int REQUEST_CODE_ADD_BOOKMARK = 4;
    public static final int REQUEST_CODE_SHARE_BY_EMAIL = 5;
    public static final int REQUEST_CODE_PLAY_VIDEO = 6;
    public static final int REQUEST_CODE_SHARE_BY_INTENT = 7;
    public static final int REQUEST_CODE_ADD_NOTE = 8;
    public static final int REQUEST_CODE_SCRUBBER_VIEW = 9;
    public static final int REQUEST_CODE_TOC_VIEW = 10;

    /**
     * Permission request codes matched in onRequestPermissionsResult: the storage code returns
     * control to the pager, and the sharing code resumes the share action.
     */
    public static final int REQUEST_PERMISSION_STORAGE = 12;
    public static final int REQUEST_PERMISSION_STORAGE_SHARING = 13;


    /**
     * Intent extra keys used both to launch this activity and to read back results from the TOC,
     * scrubber and search activities in handleActivityCallBack.
     */
    public static final String EXTRA_KEY_PAGE_ID = "com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID";
    public static final String EXTRA_KEY_ACCELERATE = "page_view_activity_extra_accelerate";
    public static final String EXTRA_KEY_PAGE_ANCHOR_ID = "page_view_activity_extra_anchor_id";
    public static final String EXTRA_KEY_ISSUE_IDENTIFIER = "page_view_activity_extra_issue";

    /**
     * When true, the next onResume rebuilds the issue from scratch. It is set on create, when a
     * new intent names another issue, and when an install-complete event names the current issue.
     * onResume and onActivityResult clear it, so coming back from a child activity keeps the page
     * the reader is on.
     */
    protected boolean reinitializeOnResume = true;

    /**
     * When true, showActionBar hides the bar even if asked to show it, and showHideNavigationBar
     * hides the system navigation. requestHideActionBarDelayed sets it; toggle requests, opening
     * the drawer and non-advert pages under the SHOW option clear it.
     */
    protected boolean hideActionBarOnScroll = false;

    protected AppStudioViewPager mFlipper;

    protected SideNavigatorView mSideNavigatorView;

    protected AppStudioLeftMenuView mLeftMenu;

    protected Scrubber mScrubber;

    /**
     * Identifier of the issue on screen; reinitializeIssue compares new identifiers against it to
     * decide whether the acceleration requirement has to be checked again.
     */
    protected String currentIssueId;

    /**
     * Reassigned in many places, including getPage, each rebuild, and saveOurIssue's background
     * task, which stores a writable handle here.
     */
    protected SQLiteDatabase db;

    protected Issue ourIssue;

    protected AudioControllerBar mAudioControllerBar;

    protected DrawerLayout mTabletDrawerLayout;

    protected View mTocView;

    /**
     * Holds at most one pending action bar runnable; while it is non-null, new toggle and hide
     * requests are ignored. ShowHideActionBarRunnable clears it when it runs or is cancelled, and
     * BlockOutActionBarRequests clears it when it runs.
     */
    protected ActionBarRunnable toggleActionBarRunnable;

    /**
     * A Handler created without a looper binds to the thread that creates the activity, so the
     * delayed runnables touch the views on the UI thread.
     */
    protected Handler delayedActionHandler = new Handler();

    protected AppStudioGATracker mGATracker = AppStudioCore.getInstance().getGATracker();

    protected HistoryManager historyManager = AppStudioCore.getInstance().getHistoryManager();

    protected Handler handler = new Handler();

    /**
     * Set when a search result opens a different issue. The highlight then has to wait for the
     * first page change of the rebuilt issue, where doPageChangeAction applies
     * AppStudioCore.searchQuery and clears this flag.
     */
    private boolean highlightSearchString = false;

    /**
     * Written only by openScrubberView, just before it compares against the page's orientation.
     */
    private PageOrientation currentOrientation = PageOrientation.PORTRAIT;

    /**
     * False while the tablet search popup is open. executeSearch only acts in that state, which
     * lets a configuration change re-run an open search.
     */
    private boolean searchPopupDismissed = true;

    protected TabletSearchView tabletSearchView;

    protected MenuItem searchMenuItem;

    protected MenuItem addNoteMenuItem;

    protected MenuItem scrubberMenuItem;

    protected MenuItem addBookmarkMenuItem;

    protected MenuItem shareMenuItem;

    /**
     * Registered in onResume on the accelerometer rotation setting when the device uses the
     * sensor, and unregistered in onPause. Each change of that setting re-applies the orientation
     * rule for the last viewed page.
     */
    private ContentObserver deviceOrientationObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            QASOrientationUtility.updateOrientationForDevice(PageViewActivity.this,
                        selfChange, getPage(ourIssue.getLastViewedPageId()), db);
        }
    };

    /**
     * Registered for ISSUE_INSTALL_COMPLETE in doOnCreate and unregistered in
     * finishAndStartIssueManagerStandalone. Only an event whose ISSUE_ID equals the current issue
     * marks the reader for a rebuild on the next resume; events that carry no id, or another
     * issue's id, change nothing.
     */
    private IssueEventListener issueStateChangeListener = new IssueEventListener() {

        @Override
        public void handleIssueEvent(Event event) {
            String eventIssueIdentifier = event.getStringProperty("ISSUE_ID");
            if (eventIssueIdentifier != null && (eventIssueIdentifier.equals(currentIssueId))) {
                reinitializeOnResume = true;
            }
        }

        @Override
        public String getIssueIdentifier() {
            return currentIssueId;
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so the new-issue prompt only appears
     * while the reader is in the foreground.
     */
    protected BroadcastReceiver configUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if (ApplicationConfigManager.ACTION_APPLICATION_CONFIG_UPDATED.equals(action)) {
               newIssueReminder();
            }
        }

    };


    /**
     * Refreshes the account shown in the left menu, then closes the reader if the issue was bought
     * through the third-party method.
     */
    private EventListener mSubscriptionLogout = new EventListener() {

        @Override
        public void handleEvent(Event event) {
            handleLogout();
            handleThirdPartySubscriptionLogout();
        }

    };

    /**
     * Registered in onResume and unregistered in onPause, together with the logout listener.
     */
    private EventListener mSubscriptionLoginSuccess = new EventListener() {

        @Override
        public void handleEvent(Event ev) {
            handleSubsLoginEvent();
        }

    };

    /**
     * Placeholder put in the pending slot for 500 ms by cancelPendingToggleActionBar, so toggle
     * requests made in that window are ignored; cancel has nothing to stop.
     */
    protected class BlockOutActionBarRequests implements ActionBarRunnable {

        @Override
        public void run() {
           toggleActionBarRunnable = null;
        }

        @Override
        public void cancel() {
        }

    }

    /**
     * Posted next to every toggle or hide request, with the same delay, so the system navigation
     * bar changes together with the action bar.
     */
    protected class ShowHideNavigationBarRunnable implements Runnable {

        @Override
        public void run() {
            showHideNavigationBar();
        }
    }

    /**
     * cancel does not remove this runnable from the handler queue, so the cancelled flag turns its
     * later run into a no-op.
     */
    protected class ShowHideActionBarRunnable implements ActionBarRunnable {

        private boolean cancelled = false;

        @Override
        public void run() {
            handleActionBar();
        }

        /**
         * Flips the bar: it shows the bar if it is hidden and hides it if it is shown, although
         * showActionBar still hides it while hideActionBarOnScroll is set. When cancelled, or when
         * there is no bar, the slot is left as it is.
         */
        public void handleActionBar() {
            if (!cancelled && !isNull(getSupportActionBar())) {
                showActionBar(!getSupportActionBar().isShowing());
                toggleActionBarRunnable = null;
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            toggleActionBarRunnable = null;
            Log.v(TAG, "Cancelling ActionBar toggle.");
        }
    }

    /**
     * Runnable that can also be cancelled, so a pending action bar change can be abandoned after
     * it has been posted.
     */
    protected interface ActionBarRunnable extends Runnable {
        void cancel();
    }

    /**
     * Clears the hide flag and then, only if nothing is pending, acts according to the bar option:
     * SHOW shows the bar at once, INTERACTIVE schedules a flip after the delay, and other options
     * leave the bar alone. The navigation bar runnable is posted whenever the slot was free. For
     * example, onResume calls this with 2000 when it had to rebuild a missing adapter.
     */
    public void requestToggleActionBarDelayed(long delay) {
        hideActionBarOnScroll = false;
        if (toggleActionBarRunnable == null) {
            if (ActionBarOptions.SHOW == ActionBarOptions.getActionBarOption()) {
                    showActionBar(true);
            } else if (ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption()) {
                    toggleActionBarRunnable = new ShowHideActionBarRunnable();
                    delayedActionHandler.postDelayed(toggleActionBarRunnable, delay);
            }
            delayedActionHandler.postDelayed(new ShowHideNavigationBarRunnable(), delay);
        }
    }

    /**
     * Sets the hide flag so that the flip, when it runs, ends with the bar hidden. Only
     * INTERACTIVE schedules a bar change; under other options only the navigation bar runnable is
     * posted.
     */
    public void requestHideActionBarDelayed(long delay) {
        hideActionBarOnScroll = true;
        if (toggleActionBarRunnable == null) {
             if (ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption()) {
                toggleActionBarRunnable = new ShowHideActionBarRunnable();
                delayedActionHandler.postDelayed(toggleActionBarRunnable, delay);
            }
            delayedActionHandler.postDelayed(new ShowHideNavigationBarRunnable(), delay);
        }
    }

    /**
     * Any non-zero flags while hiding is not requested reset the UI to fully visible; otherwise
     * navigation is hidden with sticky immersive mode. For example, flags of 0 (already visible)
     * take the hiding branch, so repeated calls alternate, while hideActionBarOnScroll makes every
     * call hide.
     */
    public void showHideNavigationBar() {
        View decorView = getWindow().getDecorView();
        int uiFlags = decorView.getSystemUiVisibility();
        if (uiFlags != View.SYSTEM_UI_FLAG_VISIBLE && !hideActionBarOnScroll) {
            uiFlags = View.SYSTEM_UI_FLAG_VISIBLE;
        } else {
            uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiFlags);
    }


    /**
     * Only has an effect under INTERACTIVE. A pending flip is cancelled; if nothing is pending, a
     * blocker is posted for 500 ms, so a toggle request that arrives straight after is swallowed.
     */
    public void cancelPendingToggleActionBar() {
        if (ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption()) {
            if (toggleActionBarRunnable != null) {
                toggleActionBarRunnable.cancel();
                Log.v(TAG, "Cancelled toggling the action bar");
            } else {
                toggleActionBarRunnable = new BlockOutActionBarRequests();
                delayedActionHandler.postDelayed(toggleActionBarRunnable, 500L);
            }
        }
    }

    /**
     * The activity handles its own configuration changes. The pager adapter is rebuilt for the new
     * orientation, an open tablet search runs again, TOC visibility is checked against the new
     * orientation, and the scrubber is rebuilt only when the pager has at least one page.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mFlipper.updateAdapter(false);
        executeSearch();
        configureTocView();
        if (mScrubber != null && mFlipper.getAdapter().getCount() > 0) {
            mScrubber.initialize();
            mScrubber.setPage(mFlipper.getCurrentPage());
        }
    }

    /**
     * The hide flag wins over a request to show, so the bar is shown only when show is true and
     * the flag is clear.
     */
    public void showActionBar(boolean show) {
        final ActionBar actionBar = getSupportActionBar();
        if (!isNull(actionBar)) {
            if (show && !hideActionBarOnScroll) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    public void updateIssueTitle() {
        if (!isNull(getSupportActionBar())) {
            getSupportActionBar().setTitle(ourIssue.getTitle());
        }
    }

    public boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Called by doOnCreate before any view is inflated, so a subclass override takes effect for
     * the whole layout.
     */
    public void setActivityTheme() {
        setTheme(R.style.Theme_Light);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreate(savedInstanceState);
    }

    /**
     * Order matters: the theme and window features are applied before setContentView, because
     * Android rejects requestFeature once content has been set. The views are then looked up and
     * configured. ourIssue.config is read directly when the app is not a single-issue app, so the
     * intent must name an issue that exists in the database.
     */
    protected void doOnCreate(Bundle savedInstanceState) {
        reinitializeOnResume = true;
        currentIssueId = getIntent().getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);
        db = AppStudioCore.getInstance().getReadableDatabase();
        ourIssue = Issue.issueForIdentifier(db, currentIssueId, true);
        // Multi-publication builds record which publication was last opened, using the issue's
        // config id and publication title.
        if (!Constants.SINGLE_ISSUE_APP) {
            PublicationInfo pubInfo = new PublicationInfo();
            pubInfo.id = ourIssue.config._id;
            pubInfo.displayName = ourIssue.getPublicationTitle();
            AppStudioCore.getInstance().getApplicationConfigManager().setLastViewedPublicationInfo(pubInfo);
        }
        setActivityTheme();
        setWindowFeatures();

        int contentView = getContentViewId();
        setContentView(contentView);

        configureActionBar();

        mFlipper = (AppStudioViewPager) findViewById(R.id.flipper);
        configureFlipper(mFlipper);

        mScrubber = (Scrubber) findViewById(R.id.scrubber);
        configureScrubber(mScrubber);

        mSideNavigatorView = (SideNavigatorView) findViewById(R.id.scrubber_spinner);
        mSideNavigatorView.setBackgroundColor(ThemeManager.getColorInt(8));
        // Under INTERACTIVE the action bar overlays the content (see setWindowFeatures), so the
        // scrubber's top margin is pushed down by the theme's action bar height. The cast assumes
        // the scrubber's parent is a DrawerLayout.
        if (ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption()) {
            DrawerLayout.LayoutParams p = (DrawerLayout.LayoutParams) mScrubber.getLayoutParams();
            // The styled attribute array must be recycled after the dimension is read, which the
            // recycle call below does.
            TypedArray tv = getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
            p.topMargin = (int) tv.getDimension(0, 0);
            mScrubber.setLayoutParams(p);
            tv.recycle();
        }
        mAudioControllerBar = (AudioControllerBar) findViewById(R.id.audio_controller);
        AudioControllerPlayer.configureAudioControllerBar(mAudioControllerBar);

        mTabletDrawerLayout = (DrawerLayout) findViewById(R.id.tablet_drawer_layout);
        configureDrawerLayout(mTabletDrawerLayout);

        // Static state shared with other screens; clearing searchQuery stops an earlier search
        // from being highlighted in this session.
        AppStudioCore.mShouldCurrentlyReadingVisible = true;
        AppStudioCore.searchQuery = null;

        AppStudioCore.getEventCentre().registerEventListener(issueStateChangeListener,
                    "ISSUE_INSTALL_COMPLETE");

    }

    /**
     * With HIDE the drawer is locked closed. Otherwise, when left navigation is on, it sets the
     * scrim, narrows the scrubber to eighty percent width on portrait phones, creates the toggle
     * and connects each drawer menu's close request. It does nothing when the layout has no
     * drawer.
     */
    public void configureDrawerLayout(DrawerLayout drawerLayout) {
        if (ActionBarOptions.HIDE == ActionBarOptions.getActionBarOption() && (drawerLayout != null)) {
            int lockMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
            drawerLayout.setDrawerLockMode(lockMode);
        } else if (Constants.ENABLE_TABLET_PAGE_LEFT_NAV && (drawerLayout != null)) {
            drawerLayout.setScrimColor(getResources().getColor(R.color.light_translucent_black));
            if (isPortrait() && AppStudioCore.getInstance().isSmartPhone()) {
                int distance = AppStudioCore.getInstance().getEightyPercentWidth();
                ViewGroup.LayoutParams params = mScrubber.getLayoutParams();
                params.width = distance;
                mScrubber.setLayoutParams(params);
            }

            // The hide flag is cleared before showActionBar(true), because the flag would
            // otherwise keep the bar hidden while the drawer is open.
            mDrawerToggle = new ActionBarDrawerToggle(
                    this, drawerLayout,
                    R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    hideActionBarOnScroll = false;
                    showActionBar(true);
                }
            };
            // Tint the drawer indicator with the theme's primary action colour
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            // mDrawerToggle is created just above, so the arrow drawable can be tinted here.
            mDrawerToggle.getDrawerArrowDrawable().setColor(ThemeManager.getPrimaryActionColor());

            mLeftMenu = (AppStudioLeftMenuView) findViewById(R.id.left_menu);
            // Each drawer menu can ask to close the left drawer; the field is read again inside
            // the callback, so a missing drawer is skipped safely.
            mLeftMenu.setOnCloseLeftMenuListener(new OnCloseLeftMenuListener() {

                @Override
                public void notifyCloseLeftMenu() {
                    if (mTabletDrawerLayout != null) {
                        mTabletDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            });

            drawerLayout.addDrawerListener(mDrawerToggle);

            TocMenuView menuView = (TocMenuView) findViewById(R.id.toc_menu);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
            // Single-issue apps stack the TOC menu vertically at the TOC item height; other apps
            // lay it out horizontally at the left menu item height.
            if (Constants.SINGLE_ISSUE_APP) {
                menuView.setOrientation(LinearLayout.VERTICAL);
                layoutParams.height = (int)getResources().getDimension(R.dimen.toc_menu_item_height);
            } else {
                layoutParams.height = (int)getResources().getDimension(R.dimen.left_menu_item_height);
                menuView.setOrientation(LinearLayout.HORIZONTAL);
            }
            menuView.setLayoutParams(layoutParams);
            menuView.setOnCloseLeftMenuListener(new OnCloseLeftMenuListener() {

                @Override
                public void notifyCloseLeftMenu() {
                    if (mTabletDrawerLayout != null) {
                        mTabletDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            });

            BrowseMenuView browseMenuView = (BrowseMenuView) findViewById(R.id.browse_menu);
            browseMenuView.setOnCloseLeftMenuListener(new OnCloseLeftMenuListener() {

                @Override
                public void notifyCloseLeftMenu() {
                    if (mTabletDrawerLayout != null) {
                        mTabletDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            });
        }
    }

    /**
     * Only on phones where the bar is always shown: the side navigator's margins are zeroed. The
     * cast assumes its parent is a LinearLayout.
     */
    protected void configureScrubber(Scrubber scrubber) {
        if (ActionBarOptions.SHOW == ActionBarOptions.getActionBarOption()
                        && AppStudioCore.getInstance().isSmartPhone()) {
            View view = findViewById(R.id.scrubber_spinner);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * If the issue has TOC pages for the current orientation, the TOC button and left menu are
     * shown and the side navigator is hidden; otherwise the reverse. Called after each rebuild and
     * each configuration change, because the answer depends on orientation.
     */
    protected void configureTocView() {
        if (ourIssue.hasTOCPages(db, getOrientation())) {
            if (mTocView != null) {
                mTocView.setVisibility(View.VISIBLE);
            }
            if (mLeftMenu != null) {
                mLeftMenu.setVisibility(View.VISIBLE);
            }
            mSideNavigatorView.setVisibility(View.GONE);
        } else {
            if (mTocView != null) {
                mTocView.setVisibility(View.GONE);
            }
            if (mLeftMenu != null) {
                mLeftMenu.setVisibility(View.GONE);
            }
            mSideNavigatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title is hidden and replaced by a custom TOC view whose image opens TocViewActivity; the
     * page the reader picks there returns through REQUEST_CODE_TOC_VIEW. The final call shows the
     * bar unless the option is HIDE, in which case showActionBar(false) hides it.
     */
    protected void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (!isNull(actionBar)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mTocView = inflator.inflate(R.layout.toc_view, null);
            actionBar.setCustomView(mTocView);
            ImageView tocImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.toc_view_image);
            tocImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PageViewActivity.this, TocViewActivity.class);
                    intent.putExtra(EXTRA_KEY_ISSUE_IDENTIFIER, currentIssueId);
                    // REORDER_TO_FRONT brings an existing TocViewActivity forward instead of
                    // stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent, PageViewActivity.REQUEST_CODE_TOC_VIEW);
                    overridePendingTransition(R.anim.push_right_in, 0);
                }
            });
        }
        showActionBar(ActionBarOptions.HIDE == ActionBarOptions.getActionBarOption() ? false : true);
    }

    /**
     * Phones keep four pages on each side of the current one alive, tablets two. The minimum size
     * is taken from the display, and the pager becomes the anchor for media controls.
     */
    protected void configureFlipper(AppStudioViewPager flipper) {
        if (AppStudioCore.getInstance().isSmartPhone()) {
            flipper.setOffscreenPageLimit(4);
        } else {
            flipper.setOffscreenPageLimit(2);
        }
        Display display = getDisplay();
        flipper.setMinimumWidth(display.getWidth());
        flipper.setMinimumHeight(display.getHeight());
        AppStudioCore appStudioCore = AppStudioCore.getInstance();
        appStudioCore.setMediaControllerAnchor(flipper);
    }

    /**
     * The left navigation layout is used only when tablet left navigation is enabled.
     */
    protected int getContentViewId() {
        return Constants.ENABLE_TABLET_PAGE_LEFT_NAV ? R.layout.pageview_with_left_nav : R.layout.tablet_pageview;
    }

    /**
     * Under INTERACTIVE the bar is requested as an overlay, so showing or hiding it does not
     * resize the pages. Hardware acceleration is turned on only when the launch intent carries
     * EXTRA_KEY_ACCELERATE; reinitializeIssue relaunches through startPageViewActivity when a new
     * issue needs a different value.
     */
    protected void setWindowFeatures() {
        Window window = getWindow();
        if (ActionBarOptions.INTERACTIVE == ActionBarOptions.getActionBarOption()) {
            supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        boolean accelerate = getIntent().getBooleanExtra(EXTRA_KEY_ACCELERATE, false);
        if (accelerate) {
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Uses the first content of the last viewed page. An empty social comment, or the literal text
     * "null", shares through email with the pager; any other comment shares that content through a
     * share intent. Without content nothing happens.
     */
    public void handleShareAction() {
        Content currentContent = getIssueCurrentContents();
        if (currentContent != null) {
            String socialComment = currentContent.getSocialComment();
            if (TextUtils.isEmpty(socialComment) || socialComment.equals("null")) {
                ShareManager.shareContentByGmail(this, getCurrentIssue(), mFlipper);
            } else {
                ShareManager.shareContentByShareIntent(this, getCurrentIssue(), currentContent);
            }
        }
    }

    /**
     * Storage permission results go back to the pager's pending action with the same code; sharing
     * results resume handleShareAction. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE:
                mFlipper.proceedAfterPermission(requestCode);
                break;
            case REQUEST_PERMISSION_STORAGE_SHARING:
                handleShareAction();
                break;
            default:
                break;
        }
    }

    /**
     * Audio playback state travels in the same bundle, so AudioControllerPlayer can restore it in
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioControllerPlayer.onSaveAudioState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        AudioControllerPlayer.onRestoreAudioState(savedInstanceState);
    }

    /**
     * Syncing after creation and restore makes the drawer indicator match whether the drawer is
     * open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Starts the system search with the current issue id in its app data bundle; the issue and
     * page chosen there are picked up later by configureSearch.
     */
    @Override
    public boolean onSearchRequested() {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_KEY_ISSUE_IDENTIFIER, getCurrentIssueId());
        startSearch(null, false, bundle, false);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reader_view_menu, menu1);
        configMenuItem(menu1);
        return true;
    }

    /**
     * Caches the menu items for later updates. Single-issue apps hide note, bookmark and share;
     * otherwise their visibility comes from the overridable isXEnabled hooks. When the pager has
     * no pages, all five cached items are disabled, so mFlipper must have an adapter by now.
     */
    public void configMenuItem(Menu menu) {
        shareMenuItem = menu.findItem(R.id.menu_share);
        addBookmarkMenuItem = menu.findItem(R.id.menu_add_bookmark);
        searchMenuItem = menu.findItem(R.id.menu_search);
        searchMenuItem.setVisible(isSearchEnabled());
        addNoteMenuItem = menu.findItem(R.id.menu_current_note);
        if (Constants.SINGLE_ISSUE_APP) {
            addNoteMenuItem.setVisible(false);
            addBookmarkMenuItem.setVisible(false);
            shareMenuItem.setVisible(false);
        } else {
            shareMenuItem.setVisible(isShareEnabled());
            addNoteMenuItem.setVisible(isNoteEnabled());
            addBookmarkMenuItem.setVisible(isBookmarkEnabled());
        }
        scrubberMenuItem = menu.findItem(R.id.menu_scrubber);
        scrubberMenuItem.setVisible(Constants.ENABLE_SCRUBBER);
        ThemeManager.clearMenuItemColorFilter(menu);
        ThemeManager.themeActionBarIcons(menu);
        if (mFlipper.getAdapter().getCount() <= 0) {
            disableMenuItem();
        }
    }

    private void disableMenuItem() {
        shareMenuItem.setEnabled(false);
        addBookmarkMenuItem.setEnabled(false);
        searchMenuItem.setEnabled(false);
        addNoteMenuItem.setEnabled(false);
        scrubberMenuItem.setEnabled(false);
    }

    /**
     * Runs before each display of the menu, so the bookmark icon matches the page the reader is
     * on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Page currentPage = getPage(ourIssue.getLastViewedPageId());
        refreshBookmarkState(currentPage);
        return true;
    }

    /**
     * Overridable feature switches; the base class returns the build constants.
     */
    public boolean isBookmarkEnabled() {
        return Constants.ENABLE_BOOKMARK;
    }

    public boolean isNoteEnabled() {
        return Constants.ENABLE_TABLET_NOTE;
    }

    public boolean isSearchEnabled() {
        return Constants.ENABLE_SEARCH;
    }

    public boolean isShareEnabled() {
        return Constants.ENABLE_SHARE;
    }

    /**
     * A bookmark belongs to a page and an orientation, which is why isLandscape is passed. The
     * check is skipped until the menu exists.
     */
    public void refreshBookmarkState(Page currentPage) {
        if (isBookmarkEnabled() && addBookmarkMenuItem != null) {
            boolean isBookmarked = UserBookmark.isBookmarked(db, currentPage, isLandscape());
            refreshBookmarkMenuItem(isBookmarked);
        }
    }

    /**
     * Swaps the icon and title between the added and not-added states; phones and tablets use
     * different ThemeManager tint calls.
     */
    public void refreshBookmarkMenuItem(boolean isBookmarked) {
        if (addBookmarkMenuItem != null) {
            int icon = isBookmarked ? R.drawable.ic_bookmark_added : R.drawable.ic_add_bookmark;
            int title = isBookmarked ? R.string.delete_bookmark : R.string.add_bookmark;

            addBookmarkMenuItem.setIcon(icon);
            addBookmarkMenuItem.setTitle(title);

            if (AppStudioCore.getInstance().isSmartPhone()) {
                ThemeManager.changeMoreMenuIconColor(addBookmarkMenuItem);
            } else {
                ThemeManager.changeMenuIconColor(addBookmarkMenuItem);
            }
        }
    }

    /**
     * When left navigation is on, the drawer toggle gets the first chance to handle the item. The
     * bookmark item queries the database again instead of trusting the icon. Share first needs
     * write storage permission; otherwise the request returns through onRequestPermissionsResult
     * with the sharing code. Every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (Constants.ENABLE_TABLET_PAGE_LEFT_NAV && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (id == android.R.id.home) {
            handleActionBarHomeButton();
        } else if (id == R.id.menu_add_bookmark) {
            boolean bookmarked = UserBookmark.isBookmarked(db, getPage(ourIssue.getLastViewedPageId()), isLandscape());
            if (bookmarked) {
                deleteBookmark();
            } else {
                addBookmark();
            }

        } else if (id == R.id.menu_current_note) {
            showNoteView();

        } else if (id == R.id.menu_share) {
           final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            if (QASPermission.hasPermissions(this, PERMISSIONS)) {
                handleShareAction();
            } else {
                QASPermission.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION_STORAGE_SHARING);
            }
        } else if (id == R.id.menu_search) {
            showSearchView();
        } else if (id == R.id.menu_scrubber) {
            openScrubberView();
        }

        return true;
    }

    /**
     * If the last viewed page's orientation differs from the screen's, the variation page for the
     * screen orientation is used. An exception is only printed and the original page kept, while a
     * null variation cancels the launch. The chosen ids go to ScrubberViewActivity, and its result
     * returns through REQUEST_CODE_SCRUBBER_VIEW.
     */
    public void openScrubberView() {
        Page currentPage = getPage(ourIssue.getLastViewedPageId());
        if (currentPage != null) {
            currentOrientation = getOrientation();
            if (currentPage.getOrientation() != currentOrientation) {
                try {
                    currentPage = currentPage.getPageForVariation(db, currentOrientation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (currentPage != null) {
                Intent intent = new Intent(PageViewActivity.this, ScrubberViewActivity.class);
                intent.putExtra("com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.issue_id",
                        ourIssue.getIdentifier());
                intent.putExtra("com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.PAGE_ID",
                        currentPage.getIdentifier());
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, REQUEST_CODE_SCRUBBER_VIEW);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_enter);
            }
        }
    }

    /**
     * With left navigation on, the drawer toggle consumes home in onOptionsItemSelected, so only
     * builds without it close the reader here.
     */
    public void handleActionBarHomeButton() {
        if (!Constants.ENABLE_TABLET_PAGE_LEFT_NAV) {
            finishAndStartIssueManagerStandalone();
        }
    }

    /**
     * Acts only while the popup is open. It re-binds the view to the current issue and
     * orientation, re-runs the stored query when there is one, and highlights the view's current
     * query on the page.
     */
    private void executeSearch() {
        if (!searchPopupDismissed && tabletSearchView != null) {
            tabletSearchView.setCurrentIssueIdentifier(ourIssue.getIdentifier());
            tabletSearchView.setCurrentOrientation(getOrientation());
            if (!TextUtils.isEmpty(AppStudioCore.searchQuery)) {
                tabletSearchView.setPreviousQuery(AppStudioCore.searchQuery);
                tabletSearchView.executeSearch();
            }
            highlightSearchTermOnCurrentPage(tabletSearchView.getCurrentQuery());
        }
    }

    /**
     * Phones use the system search. Tablets reuse one inflated search view, which
     * doReinitializeIssue drops after each rebuild. A result in the same issue jumps to the page
     * and highlights it at once; a result in another issue rebuilds the reader and sets
     * highlightSearchString, so the highlight waits for the new page. A click with no issue id
     * leaves the popup open.
     */
    public void showSearchView() {
        if (AppStudioCore.getInstance().isSmartPhone()) {
            onSearchRequested();
        } else {
            if (tabletSearchView == null) {
                tabletSearchView = (TabletSearchView) getLayoutInflater().inflate(R.layout.tablet_search_view, null);
            }
            searchPopupDismissed = false;
            executeSearch();
            // The popup is shown through mFlipper.post, so it is placed after the pager has been
            // laid out.
            final PopupWindow searchPopupWindow = createPopupWindow(tabletSearchView);
            tabletSearchView.setPreviousQuery(AppStudioCore.searchQuery);
            tabletSearchView.setOnResultItemClickListener(new TabletSearchView.OnResultItemClickListener() {

                @Override
                public void onResultItemClick(String pageIdentifier, String newIssueIdentifier) {
                    if (newIssueIdentifier != null) {
                        AppStudioCore.searchQuery = tabletSearchView.getCurrentQuery();
                        if (!newIssueIdentifier.equals(ourIssue.getIdentifier())) {
                            reinitializeIssue(newIssueIdentifier, pageIdentifier);
                            highlightSearchString = true;
                        } else {
                            mFlipper.setPageByIdentifier(pageIdentifier, true);
                            highlightSearchTermOnCurrentPage(AppStudioCore.searchQuery);
                        }
                        searchPopupWindow.dismiss();
                    }
                }
            });
            searchPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    searchPopupDismissed = true;
                }

            });
        }
    }

    /**
     * Null or empty queries are ignored, so no highlight is requested for them.
     */
    public void highlightSearchTermOnCurrentPage(String searchQuery) {
        if(!TextUtils.isEmpty(searchQuery)) {
            mFlipper.highlightSearchTerm(searchQuery);
        }
    }

    /**
     * Notes, like bookmarks, are tied to the page and the current orientation.
     */
    public void showNoteView() {
        Intent intent = new Intent(this, AddNoteActivity.class);
        intent.putExtra(EXTRA_KEY_PAGE_ID, ourIssue.getLastViewedPageId());
        intent.putExtra("com.bririlin.appstudio.activities.AddNoteActivity.IS_LANDSCAPE", isLandscape());
        startActivityForResult(intent, REQUEST_CODE_ADD_NOTE);
    }

    /**
     * The bookmark is created by AddBookmarkActivity; on RESULT_OK, onActivityResult switches the
     * icon and shows the toast.
     */
    public void addBookmark() {
        Intent intent = new Intent(this, AddBookmarkActivity.class);
        intent.putExtra(EXTRA_KEY_PAGE_ID, ourIssue.getLastViewedPageId());
        startActivityForResult(intent, REQUEST_CODE_ADD_BOOKMARK);
    }

    /**
     * Deletes directly in the database. If no bookmark is found nothing happens; if the delete
     * fails, only a warning is logged and the icon is left unchanged.
     */
    public void deleteBookmark() {
        UserBookmark bookmark = UserBookmark.getBookmark(db, ourIssue.getLastViewedPageId(),
                    ourIssue, isLandscape());
        if (bookmark != null) {
            try {
                bookmark.delete(db);
                Toast.makeText(this, R.string.removed_from_bookmarks, Toast.LENGTH_SHORT).show();
                refreshBookmarkMenuItem(false);
                if (AppStudioGATracker.isGAEnabled()) {
                    mGATracker.trackDeleteBookmarkEvent(ourIssue);
                }
            } catch (DatabaseException e) {
                Log.w(TAG, "fail to save bookmark " + e);
            }
        }
    }

    /**
     * A focusable popup 350 by 600 dip. Setting a background drawable is what lets touches outside
     * dismiss it. It is anchored 100 dip from the right and 70 dip from the top of the pager.
     */
    public PopupWindow createPopupWindow(View v) {
        final PopupWindow popupWindow = new PopupWindow(v, AppStudioCore.getInstance().convertDipToPixels(350),
                    AppStudioCore.getInstance().convertDipToPixels(600), true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mFlipper.post(new Runnable() {

            @Override
            public void run() {
                popupWindow.showAtLocation(mFlipper, Gravity.TOP | Gravity.RIGHT,
                        AppStudioCore.getInstance().convertDipToPixels(100),
                        AppStudioCore.getInstance().convertDipToPixels(70));

            }

        });
        return popupWindow;
    }

    /**
     * "View" finishes the reader and opens the issue manager activity; "Cancel" only closes the
     * dialog.
     */
    public void newIssueReminder() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.new_issue)
                .setMessage(R.string.view_new_issue)
                .setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        Intent intent = new Intent(PageViewActivity.this,
                                AppStudioCore.getInstance().getIssueManagerActivityClass());
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

   public String getCurrentIssueId() {
       return currentIssueId;
   }

   public Issue getCurrentIssue() {
       return ourIssue;
   }

    /**
     * Fetches the readable database again and stores it in db on every call, so later uses of db
     * also get a current handle.
     */
    public Page getPage(String pageIdentifier) {
        db = AppStudioCore.getInstance().getReadableDatabase();
        return Page.pageForIdentifier(db, pageIdentifier);
    }

    /**
     * Clears reinitializeOnResume so the onResume that follows a child activity does not rebuild
     * and lose the page. Content, scrubber and TOC results go to handleActivityCallBack; the TOC
     * path first makes the pager the media anchor again. Analytics runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        reinitializeOnResume = false;
        if (requestCode == REQUEST_CODE_VIEW_CONTENTS || requestCode == REQUEST_CODE_SCRUBBER_VIEW) {
            handleActivityCallBack(requestCode, data);
        } else if (requestCode == REQUEST_CODE_ADD_BOOKMARK && resultCode == Activity.RESULT_OK) {
            refreshBookmarkMenuItem(true);
            Toast.makeText(this, R.string.added_to_bookmarks, Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_CODE_TOC_VIEW) {
            AppStudioCore appStudioCore = AppStudioCore.getInstance();
            appStudioCore.setMediaControllerAnchor(mFlipper);
            handleActivityCallBack(requestCode, data);
        }

        if (AppStudioGATracker.isGAEnabled()) {
            trackGAEvents(requestCode, resultCode);
        }
    }

    /**
     * Share, mail and video events are sent for any result code; note and bookmark events only on
     * RESULT_OK. Video time is now minus the pager's recorded start: a start of 10000 and a return
     * at 25000 send 15000 ms, cast to int.
     */
    public void trackGAEvents(int requestCode, int resultCode) {
        switch (requestCode) {
            case REQUEST_CODE_SHARE_BY_EMAIL:
            case REQUEST_CODE_SHARE_BY_INTENT:
                mGATracker.trackShareEvent(ourIssue, requestCode, getCurPageNumber());
                break;
            case REQUEST_CODE_ADD_NOTE:
                if (resultCode == Activity.RESULT_OK) {
                    mGATracker.trackAddNoteEvent(ourIssue, getCurPageNumber());
                }
                break;
            case REQUEST_CODE_ADD_BOOKMARK:
                if (resultCode == Activity.RESULT_OK) {
                    mGATracker.trackAddBookmarkEvent(ourIssue, getCurPageNumber());
                }
                break;
            case REQUEST_CODE_PLAY_VIDEO:
                long videoStartTime = mFlipper.getVideoStartTime();
                long videoEndTime = System.currentTimeMillis();
                videoEndTime -= videoStartTime;
                mGATracker.trackPlayVideoEvent(ourIssue, mFlipper.getWebVideoUrl(),
                        mFlipper.getPageIdentifier(), getCurPageNumber(), (int)videoEndTime);
                break;
            case REQUEST_CODE_SEND_MAIL:
                mGATracker.trackEmailOnPageLinkEvent(ourIssue, getCurPageNumber());
                break;
            default:
                break;
        }
    }

    /**
     * Taken from the pager's current index, not from any page property.
     */
    public int getCurPageNumber() {
       return mFlipper.getCurrentPageIndex();
    }


    /**
     * With a page id, a non-empty id for another issue rebuilds the reader at that page; otherwise
     * the orientation is set for the page before the jump. An anchor, if there is one, is applied
     * afterwards. Without data, the orientation is restored for the last viewed page. Data without
     * a page id changes nothing.
     */
    public void handleActivityCallBack(int requestCode, Intent data) {
        if (data != null) {
            String pageIdentifier = data.getStringExtra(EXTRA_KEY_PAGE_ID);
            String issueIdentifier = data.getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);
            String pageAnchorIdentifier = data.getStringExtra(EXTRA_KEY_PAGE_ANCHOR_ID);

            if (pageIdentifier != null) {
                if (issueIdentifier != null && issueIdentifier.length() > 0
                        && !currentIssueId.equals(issueIdentifier)) {
                    reinitializeIssue(issueIdentifier, pageIdentifier);

                } else {
                    QASOrientationUtility.setProperOrientation(this, getPage(pageIdentifier), db);
                    mFlipper.setPageByIdentifier(pageIdentifier, true);
                }

                if (pageAnchorIdentifier != null && !TextUtils.isEmpty(pageAnchorIdentifier)) {
                    mFlipper.handleAnchor(pageAnchorIdentifier);
                }
            }
        } else {
            QASOrientationUtility.setProperOrientation(this, getPage(ourIssue.getLastViewedPageId()), db);
        }
    }

    /**
     * Asks the runtime for a garbage collection when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Undoes each registration made in onResume. It saves the issue, including the in-memory last
     * viewed page, on a background thread, and stops interactive page elements and audio.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AppStudioCore.getInstance().isSensor()) {
            getContentResolver().unregisterContentObserver(deviceOrientationObserver);
        }
        saveOurIssue();
        ApplicationConfigManager configManager = getAppConfigManager();
        configManager.unRegisterForApplicationConfigJsonUpdates(configUpdateReceiver);
        mFlipper.stopInteractiveElements();
        AudioControllerPlayer.onPause();
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.unregisterEventListener("ACTION_LOGIN_SUCCESS", mSubscriptionLoginSuccess);
        eventCentre.unregisterEventListener("SUBSCRIPTION_LOGOUT", mSubscriptionLogout);

    }

    /**
     * Replaces the intent so later calls to reinitializeIssue read the new extras. A different
     * issue only updates the id and marks a rebuild for onResume. The same issue, with no rebuild
     * pending, reloads the issue row and jumps to its stored last viewed page; load errors are
     * only logged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (AppStudioCore.getInstance().isSensor()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        final String newIssueIdentifier = intent.getStringExtra(EXTRA_KEY_ISSUE_IDENTIFIER);
        if (!currentIssueId.equals(newIssueIdentifier)) {
            reinitializeOnResume = true;
            currentIssueId = newIssueIdentifier;
        } else {
            if (!reinitializeOnResume) {
                try {
                    db = AppStudioCore.getInstance().getReadableDatabase();
                    ourIssue.refresh(db);
                    mFlipper.setPageByIdentifier(ourIssue.getLastViewedPageId(), true);
                } catch (DatabaseException | NoSuchFieldException e) {
                    Log.e(TAG, "Page on resume error " + e);
                }
            }
        }
    }

    /**
     * Takes one of three paths: a full rebuild when flagged; a rebuild plus a bar toggle two
     * seconds later when the pager has lost its adapter; or, usually after onActivityResult,
     * applying any search result and restarting interactive elements. The last two also re-apply
     * the orientation. The registrations that follow are undone in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (reinitializeOnResume) {
            reinitializeOnResume = false;
            reinitializeIssue();
        } else {
            if (!mFlipper.isPagerAdapterAvailable()) {
                reinitializeIssue();
                requestToggleActionBarDelayed(2000);
            } else {
                configureSearch();
                mFlipper.startInteractiveElements();
            }
            QASOrientationUtility.setProperOrientation(this, getPage(ourIssue.getLastViewedPageId()), db);
        }
        ApplicationConfigManager configManager = getAppConfigManager();
        configManager.registerForApplicationConfigJsonUpdates(configUpdateReceiver);
        refreshActionBar();
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.registerEventListener(mSubscriptionLogout, "SUBSCRIPTION_LOGOUT");
        eventCentre.registerEventListener(mSubscriptionLoginSuccess, "ACTION_LOGIN_SUCCESS");
        if (AppStudioCore.getInstance().isSensor()) {
            getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                    deviceOrientationObserver);
        }
    }

    /**
     * Named for the action bar, but it only refreshes the bookmark item for the last viewed page.
     */
    public void refreshActionBar() {
        Page currentPage = getPage(ourIssue.getLastViewedPageId());
        refreshBookmarkState(currentPage);
    }

    /**
     * Reads the issue that SearchActivity handed over. A different issue rebuilds the reader at
     * the returned page; the same issue jumps to that page when one is given. In both cases the
     * query is highlighted one second later, after the jump has been posted. Nothing happens when
     * no search issue is set.
     */
    protected void configureSearch() {
        String newIssueIdentifier = SearchActivity.oneTimeGetSearchIssueIdentifier();
        if (!TextUtils.isEmpty(newIssueIdentifier)) {
            if (!newIssueIdentifier.equals(currentIssueId)) {
                reinitializeIssue(newIssueIdentifier, SearchActivity.oneTimeGetSearchPageIdentifier());
            } else {
                String searchPageIdentifier = SearchActivity.oneTimeGetSearchPageIdentifier();
                if (searchPageIdentifier != null) {
                    mFlipper.setPageByIdentifier(searchPageIdentifier, true);
                }
            }
            mFlipper.postDelayed(new Runnable() {

                @Override
                public void run() {
                    highlightSearchTermOnCurrentPage(SearchActivity.oneTimeGetQuery());
                }

            }, 1000L);

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioControllerPlayer.onStop();
    }

    /**
     * The page id from the intent is used for this rebuild only. It is removed afterwards, even
     * though the two-argument call writes it back, so later rebuilds fall back to the issue's
     * stored page.
     */
    protected void reinitializeIssue() {
        reinitializeIssue(currentIssueId, getIntent().getStringExtra(EXTRA_KEY_PAGE_ID));
        getIntent().removeExtra(EXTRA_KEY_PAGE_ID);
    }

    /**
     * For a new or unset issue, PageProperties decides whether it needs hardware acceleration. If
     * that differs from how this window was launched, a new page view activity is started with the
     * right flag; otherwise the reader is rebuilt in place. The same issue always rebuilds in
     * place. The ids are then written into the intent for later resumes.
     */
    public void reinitializeIssue(final String issueIdentifier, final String lastViewedPageIdentifier) {
        if (currentIssueId == null || !currentIssueId.equals(issueIdentifier)) {
            final boolean isHardwareAccelerated = getIntent().getBooleanExtra(EXTRA_KEY_ACCELERATE, false);
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            PageProperties.shouldAccelerateIssue(this, db, issueIdentifier,
                    new PageProperties.AccelerationCallback() {

                @Override
                public void notifyAcceleration(boolean shouldAccelerate) {
                    if (shouldAccelerate != isHardwareAccelerated) {
                        AppStudioCore.getInstance().startPageViewActivity(PageViewActivity.this,
                                                issueIdentifier, lastViewedPageIdentifier, shouldAccelerate);
                    } else {
                        doReinitializeIssue(issueIdentifier, lastViewedPageIdentifier);
                    }
                }

            });
        } else {
            doReinitializeIssue(issueIdentifier, lastViewedPageIdentifier);
        }
        getIntent().putExtra(EXTRA_KEY_ISSUE_IDENTIFIER, issueIdentifier);
        if (lastViewedPageIdentifier != null) {
            getIntent().putExtra(EXTRA_KEY_PAGE_ID, lastViewedPageIdentifier);
        }
    }

    /**
     * A null id closes the reader. Otherwise it loads the issue, sets up the pager at the
     * requested page or the stored one, updates the title, and drops the cached search view, which
     * still points at the old issue. Multi-issue builds then record the last viewed issue and
     * refresh the left menu for the orientation. TOC visibility is checked last.
     */
    protected void doReinitializeIssue(String issueIdentifier, String lastViewedPageIdentifier) {
        currentIssueId = issueIdentifier;
        if (currentIssueId == null) {
            finishAndStartIssueManagerStandalone();
        } else {
            if (lastViewedPageIdentifier != null) {
                // Opening a specific page starts with a fresh audio history.
                AudioControllerPlayer.clearAudioHistory();
            }
            this.db = AppStudioCore.getInstance().getReadableDatabase();
            this.ourIssue = Issue.issueForIdentifier(db, currentIssueId, true);
            Log.logIssueView(this.ourIssue);
            setupComponents(lastViewedPageIdentifier == null ? ourIssue.getLastViewedPageId() : lastViewedPageIdentifier);
            updateIssueTitle();
            tabletSearchView = null;
            if (!Constants.SINGLE_ISSUE_APP && mLeftMenu != null) {
                AppStudioCore.getInstance().getApplicationConfigManager()
                        .setLastViewedIssueIdentifier(this, db, ourIssue.getIdentifier());
                mLeftMenu.refreshMenuView(getOrientation());
                mLeftMenu.dismissCurrentReadingSection();
            }
            configureTocView();
        }
    }

    /**
     * Locks the orientation to sensor landscape or sensor portrait when the issue supports only
     * one, and leaves it alone otherwise. The listener is set before the pager is filled and
     * positioned. The scrubber's click listener is attached only after PAGE_SCROLL_ANIMATION_TIME,
     * and multi-issue builds record the issue in the history config.
     */
    protected void setupComponents(String lastViewedPageIdentifier) {
        // Issue state 2 means the issue is ready to be read.
        if (ourIssue == null || (ourIssue.getIssueState() != 2)) {
            finishAndStartIssueManagerStandalone();
        } else {
            if (ourIssue.getSupportedOrientation() == (PageOrientation.LANDSCAPE).getCode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            if (ourIssue.getSupportedOrientation() == (PageOrientation.PORTRAIT).getCode()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            mFlipper.setOnChangedPageListener(this);
            mFlipper.initializeWithIssue(this, currentIssueId);

            final String lastViewedPageId = (lastViewedPageIdentifier == null) ?
                                            ourIssue.getLastViewedPageId() : lastViewedPageIdentifier;

            mFlipper.setPageByIdentifier(lastViewedPageId, true);

            if (mScrubber != null) {
                mScrubber.initialize();
                mScrubber.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mScrubber.setGalleryOnItemClickListener(new PageViewScrubber.OnItemClickListener() {

                            @Override
                            public void onItemClick(PageViewScrubber parent, View v, int position, long id) {
                                handleScrubberItemClickListener(position);
                            }
                        });
                    }
                }, Constants.PAGE_SCROLL_ANIMATION_TIME);
            }
            if (!Constants.SINGLE_ISSUE_APP) {
                historyManager.saveLastVisitedIssueToApplicationConfig(ourIssue.getIdentifier());
            }
        }
    }

    /**
     * Positions with no page are ignored, but the drawer is closed in every case; any exception
     * from setCurrentPage is rethrown unchecked.
     */
    public void handleScrubberItemClickListener(int position) {
        Page page = mScrubber.getPageAtPosition(position);
        if (page != null) {
            try {
                mFlipper.setCurrentPage(page);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (mTabletDrawerLayout != null) {
            mTabletDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Nothing is needed before a page change; all the work happens in onChangedPage.
     */
    @Override
    public void onChangePage(AppStudioViewPager.PageChangeType changeType) {

    }

    /**
     * Page work is done first; the page view is logged with the pager index afterwards.
     */
    @Override
    public void onChangedPage(Page newPage, int pageIndex, boolean invokedByHistory, boolean pushHistory) {
        doPageChangeAction(newPage, invokedByHistory, pushHistory);
        Log.logPageView(newPage, pageIndex);
    }

    /**
     * Pushes history only when the pager asks for it. The issue's last viewed page is changed only
     * in memory, and saveOurIssue persists it in onPause. The advert bar rule applies only when a
     * scrubber exists and the flag is on. A pending search highlight is applied once and then
     * cleared.
     */
    public void doPageChangeAction(Page newPage, boolean invokedByHistory, boolean pushHistory) {
        if (pushHistory) {
            AppStudioCore.getInstance().getHistoryManager().pushPage(newPage);
        }

        if (mScrubber != null) {
            mScrubber.setPage(newPage);
            if (Constants.ENABLE_HIDE_BARS_ON_ADVERT) {
                hideActionBarInAdvert(newPage);
            }
        }

        final String pageIdentifier = newPage.getIdentifier();
        ourIssue.setLastViewedPageId(pageIdentifier);
        if (AppStudioGATracker.isGAEnabled()) {
            mGATracker.trackArticlesPage(ourIssue, newPage, "" + getCurPageNumber());
        }
        QASOrientationUtility.setProperOrientation(this, newPage, db);
        refreshBookmarkState(newPage);
        if (highlightSearchString) {
            highlightSearchTermOnCurrentPage(AppStudioCore.searchQuery);
            highlightSearchString = false;
        }
    }

    /**
     * The first content is refreshed if it was loaded lazily; refresh errors are logged and the
     * content is used as it is. Adverts hide the bar. Other content shows it again only under
     * SHOW, after clearing the hide flag; INTERACTIVE keeps its current state. The page must have
     * at least one content.
     */
    public void hideActionBarInAdvert(Page newPage) {
        Content c = newPage.getFirstContent(db);
        try {
            c.refreshIfLazy(db);
        } catch (DatabaseException | NoSuchFieldException e) {
            Log.e(TAG, "refresh error " + e);
        }
       ContentType type = c.getContentType();
        if (type == ContentType.ADVERT) {
            showActionBar(false);
        } else {
            if (ActionBarOptions.getActionBarOption() == ActionBarOptions.SHOW) {
                hideActionBarOnScroll = false;
                showActionBar(true);
            }
        }
    }

    /**
     * Returns null when the last viewed page cannot be found; otherwise returns the first content
     * of that page.
     */
    public Content getIssueCurrentContents() {
        Content content = null;
        Page currentPage = getPage(ourIssue.getLastViewedPageId());
        if (currentPage != null) {
            SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            content = currentPage.getFirstContent(db);
        }
        return content;
    }

    /**
     * Writes the issue on an AsyncTask background thread using a writable database, which also
     * replaces the db field; a failed save is only logged. Nothing happens when there is no issue.
     */
    public void saveOurIssue() {
        if (ourIssue != null) {
            AsyncTask task = new AsyncTask(){

                @Override
                protected Object doInBackground(Object... params) {
                    db = AppStudioCore.getInstance().getWritableDatabase();
                    try {
                        ourIssue.save(db);
                    } catch (DatabaseException e) {
                        Log.e(TAG, "Failed to save issue.", e);
                    }
                    return null;
                }

            };
            task.execute();
        }
    }

    /**
     * Despite the name, no activity is started here: it unregisters the install listener, clears
     * the page history and finishes.
     */
    public void finishAndStartIssueManagerStandalone() {
        AppStudioCore.getEventCentre().unregisterEventListener("ISSUE_INSTALL_COMPLETE",
                                                                                        issueStateChangeListener);
        AppStudioCore.getInstance().getHistoryManager().clearHistory();
        finish();
    }

    /**
     * Back closes the reader through the same path used when an issue cannot be shown, with a fade
     * transition.
     */
    @Override
    public void onBackPressed() {
       overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
       finishAndStartIssueManagerStandalone();
    }

    public AudioControllerBar getAudioControllerBar() {
        return mAudioControllerBar;
    }

    /**
     * Only issues bought through the third-party method close the reader on logout.
     */
    protected void handleThirdPartySubscriptionLogout() {
        if (ourIssue.getPurchaseMethod() == (PurchaseMethods.THIRD_PARTY)) {
            finishAndStartIssueManagerStandalone();
        }
    }

    /**
     * Login refreshes the account section of the left menu, when that menu exists.
     */
    public void handleSubsLoginEvent() {
        if (mLeftMenu != null) {
            mLeftMenu.initializeAccount();
        }
    }

    /**
     * Logout refreshes the left menu's account section in the same way as login.
     */
    public void handleLogout() {
        if (mLeftMenu != null) {
            mLeftMenu.initializeAccount();
        }
    }

}
