/*
 * Builds the app's left navigation drawer. Once inflation ends, initializeView finds the section
 * rows, hides the ones that the single-issue, multi-publication, bookmark, note and login settings
 * rule out, and attaches click listeners. The host calls refreshMenuView to fill the rows that
 * change (currently reading issue, account and last viewed publication), and calls
 * highlightActiveItem to mark its own section. The index passed to highlightActiveItem is stored,
 * and it makes the matching open method only close the drawer. Every open method asks the
 * OnCloseLeftMenuListener to close the drawer, then posts its launch CLOSE_DRAWER_ANIMATION_TIME
 * ms later so the close animation plays before the next screen appears.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.TabletNoteActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.theme.ThemedLinearLayout;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.util.PublicationInfo;
import com.bririlin.appstudio.util.QASUtility;
import com.bririlin.appstudio.util.subscription.AccountManager;

public class AppStudioLeftMenuView extends ThemedLinearLayout {
    /**
     * Closes the drawer when asked. closeLeftMenu checks it for null, but openPageView and
     * openPublication call it directly, so the host must set it before the current-reading or
     * browse rows can be clicked.
     */
    protected OnCloseLeftMenuListener mCloseMenuListener;
    /**
     * These section rows are filled in by initializeView and stay null until inflation finishes,
     * so the refresh and highlight methods need onFinishInflate to have run first.
     */
    private RelativeLayout mStoreSection;
    private RelativeLayout mBookmarkSection;
    private RelativeLayout mLibrarySection;
    private RelativeLayout mNoteSection;
    private RelativeLayout mCurrentReadingSection;
    private RelativeLayout mFeaturedSection;
    private RelativeLayout mBrowseSection;
    protected TextView mAccountTextView;

    /**
     * Image URL for the current issue. When it is non-null, each window focus change loads it into
     * the current issue image.
     */
    private String mImageUrl;

    /**
     * Set by highlightActiveItem: 1 store, 2 bookmark, 3 note, 4 library, 5 featured. The default
     * 0 matches no section, so every open method goes ahead.
     */
    private int mCurrentPageIndex;

    /**
     * Intent extra key for the application config id. openPublication puts a long here, and
     * openLibrary puts the value of StoreActivity.getApplicationConfigId.
     */
    public static final String EXTRA_KEY_CONFIG_ID = "EXTRA_KEY_CONFIG_ID";

    /**
     * Delay in milliseconds between asking the drawer to close and launching the next screen.
     */
    public static final int CLOSE_DRAWER_ANIMATION_TIME = 500;

    public AppStudioLeftMenuView(Context context) {
        super(context);
    }

    public AppStudioLeftMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppStudioLeftMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mImageUrl != null) {
            // The cast needs the view with this id in the layout to be a FeaturedItemImageView.
            FeaturedItemImageView issueImage = (FeaturedItemImageView) findViewById(R.id.current_issue_image);

            ImageDownloader imageDownloader = AppStudioCore.getInstance().getImageDownloader();
            imageDownloader.download(issueImage, mImageUrl);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // findViewById only reaches the inflated children after inflation has finished, so the
        // rows are looked up here and not in the constructors.
        initializeView();
    }

    public void initializeView() {
        mCurrentReadingSection = (RelativeLayout) findViewById(R.id.current_reading_section);
        mBrowseSection = (RelativeLayout) findViewById(R.id.browse_section);
        mFeaturedSection = (RelativeLayout) findViewById(R.id.featured_section);
        mStoreSection = (RelativeLayout) findViewById(R.id.store_section);
        mBookmarkSection = (RelativeLayout) findViewById(R.id.bookmark_section);
        mNoteSection = (RelativeLayout) findViewById(R.id.note_section);
        mLibrarySection = (RelativeLayout) findViewById(R.id.library_section);
        // The account and setting rows are kept as locals because they are only needed here, for
        // visibility and listener wiring.
        RelativeLayout mAccountView = (RelativeLayout) findViewById(R.id.account_section);
        RelativeLayout mSettingSection = (RelativeLayout) findViewById(R.id.setting_section);
        mAccountTextView = (TextView) findViewById(R.id.account_text);
        // Middle truncation keeps both ends of a long "email   log out" text visible, so the log
        // out label at the end is not cut off.
        mAccountTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        RelativeLayout privacyPolicySection = (RelativeLayout) findViewById(R.id.privacy_policy_section);

        AppStudioCore core = AppStudioCore.getInstance();

        // Browse and featured start hidden. Only the multi-publication branch shows them again,
        // and initializeBrowse later decides browse visibility from the last viewed publication.
        mBrowseSection.setVisibility(View.GONE);
        mFeaturedSection.setVisibility(View.GONE);

        // Single-issue mode is checked first in this if/else-if, so it wins over multi-publication
        // mode and hides the reading, store and library rows along with their dividers.
        if (Constants.SINGLE_ISSUE_APP) {
            mCurrentReadingSection.setVisibility(View.GONE);
            mStoreSection.setVisibility(View.GONE);
            mLibrarySection.setVisibility(View.GONE);
            View storeDivider = (View) findViewById(R.id.store_divider);
            storeDivider.setVisibility(View.GONE);
            View browseDivider = (View) findViewById(R.id.browse_divider);
            browseDivider.setVisibility(View.GONE);
            View noteDivider = (View) findViewById(R.id.notes_divider);
            noteDivider.setVisibility(View.GONE);
        } else if (core.enabledMultiPub()) {
            // The library row is shown only when the host is a StoreActivity, because openLibrary
            // casts the context to StoreActivity in multi-publication mode to read the config id.
            if (this.getContext() instanceof StoreActivity){
                mLibrarySection.setVisibility(View.VISIBLE);
                View noteDivider = (View) findViewById(R.id.notes_divider);
                noteDivider.setVisibility(View.VISIBLE);
            } else {
                mLibrarySection.setVisibility(View.GONE);
                View noteDivider = (View) findViewById(R.id.notes_divider);
                noteDivider.setVisibility(View.GONE);
            }
            mFeaturedSection.setVisibility(View.VISIBLE);
            mStoreSection.setVisibility(View.GONE);
            mBrowseSection.setVisibility(View.VISIBLE);

        }

        // These checks run after the mode branch, so they can hide again what it showed. For
        // example, in multi-publication mode inside StoreActivity with notes disabled,
        // notes_divider ends up GONE.
        if (Constants.SINGLE_ISSUE_APP || !isBookmarkEnabled()) {
            mBookmarkSection.setVisibility(View.GONE);
            View bookmarkDivider = (View) findViewById(R.id.bookmark_divider);
            bookmarkDivider.setVisibility(View.GONE);
        }

        if (Constants.SINGLE_ISSUE_APP || !isNoteEnabled()) {
            mNoteSection.setVisibility(View.GONE);
            View noteDivider = (View) findViewById(R.id.notes_divider);
            noteDivider.setVisibility(View.GONE);
        }

        if (Constants.SINGLE_ISSUE_APP || !isLoginEnabled()) {
            mAccountView.setVisibility(View.GONE);
            View accountDivider = (View) findViewById(R.id.account_divider);
            accountDivider.setVisibility(View.GONE);
        }

        // Listeners are attached even to hidden rows. The current reading and browse rows get
        // theirs later, in initializeCurrentReading and initializeBrowse, together with the tag
        // each click needs.
        mFeaturedSection.setOnClickListener(featuredClickListener);
        mStoreSection.setOnClickListener(storeClickListener);
        mBookmarkSection.setOnClickListener(bookmarkClickListener);
        mNoteSection.setOnClickListener(noteClickListener);
        mLibrarySection.setOnClickListener(libraryClickListener);
        mAccountView.setOnClickListener(accountClickListener);
        mSettingSection.setOnClickListener(settingClickListener);
        privacyPolicySection.setOnClickListener(privacyPolicyClickListener);

        configureWidth();
    }

    public boolean isLoginEnabled() {
        // The account row counts as enabled for an AppStudio app or when standard subscription is
        // turned on.
        return AppStudioCore.getInstance().isAppStudioApp() || Constants.ENABLE_STANDARD_SUBSCRIPTION;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        configureWidth();
    }

    public void configureWidth() {
        // On phones in portrait, the drawer takes 80% of the device width, for example 1080 px
        // becomes 864 px. It requires layout params, which a menu inflated as a child element gets
        // only after onFinishInflate, so the width is configured again once attached.
        if (getLayoutParams() != null && AppStudioCore.getInstance().isSmartPhone() && isPortrait()) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.width = (int) (AppStudioCore.getInstance().getDeviceWidth() * 0.8);
            setLayoutParams(layoutParams);
        }
    }

    public boolean isBookmarkEnabled() {
        return Constants.ENABLE_BOOKMARK;
    }

    public boolean isNoteEnabled() {
        return Constants.ENABLE_TABLET_NOTE;
    }

    protected boolean isPortrait() {
        // Converts the Configuration orientation constant through PageOrientation so it can be
        // compared with PORTRAIT.
        PageOrientation pageOrientation = PageOrientation.getPageOrientation(getResources().getConfiguration().orientation);
        return pageOrientation == PageOrientation.PORTRAIT;
    }

    /**
     * Refreshes the rows whose content depends on current state, in this order: currently reading,
     * then account, then browse. It relies on initializeView having already found the rows.
     */
    public void refreshMenuView(PageOrientation pageOrientation) {
        initializeCurrentReading(pageOrientation);
        initializeAccount();
        initializeBrowse();
    }

    public void initializeCurrentReading(PageOrientation pageOrientation) {
        // The static flag on AppStudioCore gates the row. If the flag is false, or no last viewed
        // issue is available, the row is hidden.
        if (AppStudioCore.mShouldCurrentlyReadingVisible) {
            ApplicationConfigManager applicationConfigManager =
                    AppStudioCore.getInstance().getApplicationConfigManager();

            Issue issue = applicationConfigManager.getAvailableLastViewedIssue(getContext());

            if (issue != null) {
                mCurrentReadingSection.setVisibility(View.VISIBLE);
                Spannable spanOfCurrentReadingText = new SpannableString(getResources().getString(R.string.currently_reading));
                // The leading space separates the label from the title, giving "<currently reading
                // label> <issue title>".
                Spannable spanOfTitle = new SpannableString(" " + issue.getTitle());

                TextView issueTitle = (TextView) findViewById(R.id.current_reading_text);
                issueTitle.setText(TextUtils.concat(spanOfCurrentReadingText, spanOfTitle));
                issueTitle.setSingleLine();

                mCurrentReadingSection.setOnClickListener(currentReadingClickListener);
                // The tag holds the issue identifier as a String, and currentReadingClickListener
                // casts it back to String.
                mCurrentReadingSection.setTag(issue.getIdentifier());
            } else {
                dismissCurrentReadingSection();
            }
        } else {
            dismissCurrentReadingSection();
        }

    }

    public void initializeBrowse() {
        if (AppStudioCore.getInstance().enabledMultiPub()) {
            ApplicationConfigManager applicationConfigManager = AppStudioCore.getInstance().getApplicationConfigManager();
            PublicationInfo lastViewedPublicationInfo = applicationConfigManager.getLastViewedPublicationInfo();
            if (lastViewedPublicationInfo != null) {
                mBrowseSection.setVisibility(View.VISIBLE);
                Spannable spanOfBrowseText = new SpannableString(getResources().getString(R.string.browse));
                Spannable spanOfPubTitle = new SpannableString(" " + lastViewedPublicationInfo.displayName);
                TextView pubTitleText = (TextView) findViewById(R.id.browse_text);
                pubTitleText.setText(TextUtils.concat(spanOfBrowseText, spanOfPubTitle));
                mBrowseSection.setOnClickListener(currentPublicationClickListener);
                // currentPublicationClickListener casts this tag to Long before unboxing it, so
                // the stored id must box to a Long.
                mBrowseSection.setTag(lastViewedPublicationInfo.id);
            } else {
                mBrowseSection.setVisibility(View.GONE);
            }
        } else {
            mBrowseSection.setVisibility(View.GONE);
        }
    }

    public void initializeAccount() {
        AccountManager accountManager = AppStudioCore.getInstance().getAccountManager();

        // When logged in, the text is the email, three spaces, then the log out label in a fixed
        // colour. Otherwise it is the plain log in label.
        if (accountManager.isLogin()) {
            Spannable spanOfLogOutText = new SpannableString(getResources().getString(R.string.log_out));

            // The span covers only the log out string. TextUtils.concat keeps spans, so after
            // joining, the email part keeps the default text colour.
            spanOfLogOutText.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#42C0FB")),
                    0,
                    spanOfLogOutText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            Spannable spanOfEmail = new SpannableString(accountManager.getAccountEmail() + "   ");
            mAccountTextView.setText(TextUtils.concat(spanOfEmail, spanOfLogOutText));
        } else {
            Spannable spanOfLogInText = new SpannableString(getResources().getString(R.string.log_in));
            mAccountTextView.setText(spanOfLogInText);
        }
    }

    public void dismissCurrentReadingSection() {
        mCurrentReadingSection.setVisibility(View.GONE);
    }

    /**
     * Each of these listeners only forwards to the matching open method, so overriding that method
     * changes what the row does.
     */
    protected View.OnClickListener featuredClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            openFeaturedPage();
        }
    };

    protected View.OnClickListener storeClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            openStore();
        }
    };

    protected View.OnClickListener bookmarkClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            openBookmark();
        }
    };

    protected View.OnClickListener noteClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            openNote();
        }
    };

    protected View.OnClickListener libraryClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            openLibrary();
        }
    };

    protected View.OnClickListener accountClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            openAccount();
        }
    };

    protected View.OnClickListener settingClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            openSetting();
        }
    };

    /**
     * Opens the privacy link right away, without closing the drawer or waiting, and records a
     * privacy page view when GA tracking is enabled.
     */
    protected View.OnClickListener privacyPolicyClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            QASUtility.showLink(getContext(), getResources().getString(R.string.privacy_link));
            if (AppStudioGATracker.isGAEnabled()) {
                AppStudioCore.getInstance().getGATracker().trackPrivacyPage();
            }
        }
    };

    protected View.OnClickListener currentReadingClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // The identifier String stored by initializeCurrentReading.
            String tag = (String) v.getTag();
            openPageView(tag);
        }
    };

    protected View.OnClickListener currentPublicationClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            long tag = (Long) v.getTag();
            openPublication(tag);
        }
    };

    public void openFeaturedPage() {
        closeLeftMenu();

        // 5 is the featured index from highlightActiveItem. If the host is already the featured
        // screen, the drawer closes and nothing is launched.
        if (mCurrentPageIndex == 5) {
            return;
        }

        // The runnable runs on this view's handler after the close delay. The transition call
        // inside needs the context to be an Activity.
        postDelayed(new Runnable() {
            public void run() {
                Intent featuredPageIntent = new Intent(getContext(), FeaturedManagerActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
                // stacking a new one.
                featuredPageIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(featuredPageIntent);
                ((Activity)getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            }

        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openStore() {
        closeLeftMenu();

        if (mCurrentPageIndex == 1) {
            return;
        }

        postDelayed(new Runnable() {
            public void run() {
                // The store activity class is taken from AppStudioCore when the runnable runs, not
                // fixed in this view.
                Class issueManagerActivityClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
                Intent storeIntent = new Intent(getContext(), issueManagerActivityClass);
                storeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(storeIntent);
                ((Activity)getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openBookmark() {
        closeLeftMenu();

        if (mCurrentPageIndex == 2) {
            return;
        }
        postDelayed(new Runnable() {
            public void run() {
                Intent bookmarkIntent = new Intent(getContext(), AppStudioCore.getInstance().getBookmarkActivityClass());
                bookmarkIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(bookmarkIntent);
                startTransitionAnimation();
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openNote() {
        closeLeftMenu();

        if (mCurrentPageIndex == 3) {
            return;
        }
        postDelayed(new Runnable() {
            public void run() {
                Intent noteIntent = new Intent(getContext(), TabletNoteActivity.class);
                noteIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(noteIntent);
                startTransitionAnimation();
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openLibrary() {
        closeLeftMenu();

        if (mCurrentPageIndex == 4) {
            return;
        }

        postDelayed(new Runnable() {
            public void run() {
                Intent libraryIntent = new Intent(getContext(), DownloadedActivity.class);
                // In multi-publication mode this cast needs a StoreActivity host, which matches
                // initializeView showing the library row only there.
                if (AppStudioCore.getInstance().enabledMultiPub()) {
                    libraryIntent.putExtra(EXTRA_KEY_CONFIG_ID, ((StoreActivity)getContext()).getApplicationConfigId());
                }
                libraryIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(libraryIntent);
                startTransitionAnimation();
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openAccount() {
        closeLeftMenu();
        // Account has no current-page check, so it always opens after the delay.
        postDelayed(new Runnable() {
            public void run() {
                AccountManager accountManager = AppStudioCore.getInstance().getAccountManager();
                accountManager.openAccount(getContext());
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openSetting() {
        closeLeftMenu();
        postDelayed(new Runnable() {
            public void run() {
                // No REORDER_TO_FRONT flag is set here, so the default launch behaviour applies to
                // the settings activity.
                Intent settingIntent = new Intent(getContext(), AppStudioCore.getInstance().getSettingsActivityClass());
                getContext().startActivity(settingIntent);
                startTransitionAnimation();
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    /**
     * Does nothing if no listener has been set.
     */
    public void closeLeftMenu() {
        if (mCloseMenuListener != null) {
            mCloseMenuListener.notifyCloseLeftMenu();
        }
    }

    /**
     * Applies the fade transition. It has to be called right after startActivity, and the context
     * must be an Activity.
     */
    public void startTransitionAnimation() {
        ((Activity)getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void openPageView(String tag) {
        // Copied into a final local so the anonymous runnable and callback can capture it.
        final String identifier = tag;
        mCloseMenuListener.notifyCloseLeftMenu();
        postDelayed(new Runnable() {
            public void run() {
                // The issue-opened event is sent from the acceleration callback whatever value
                // shouldAccelerate has, and only when GA tracking is enabled.
                AppStudioCore.getInstance().startPageViewActivity((Activity)getContext(), identifier,
                        new PageProperties.AccelerationCallback() {

                    public void notifyAcceleration(boolean shouldAccelerate) {
                        if(AppStudioGATracker.isGAEnabled()){
                            AppStudioCore.getInstance().getGATracker().trackIssueOpenedEvent(identifier);
                        }
                    }
                });
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openPublication(long tag) {
        final long configId = tag;
        mCloseMenuListener.notifyCloseLeftMenu();
        postDelayed(new Runnable() {
            public void run() {
                Class issueManagerActivityClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
                Intent pubIntent = new Intent(getContext(), issueManagerActivityClass);
                pubIntent.putExtra(EXTRA_KEY_CONFIG_ID, configId);
                // Unlike the other launches, this uses NEW_TASK and carries the chosen config id
                // as an extra.
                pubIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(pubIntent);
                ((Activity)getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    /**
     * The index is stored before the colour check, so the early returns in the open methods work
     * even when the theme has no highlight colour. Only 1 to 5 change the look; any other value is
     * just stored.
     */
    public void highlightActiveItem(int index) {
        mCurrentPageIndex = index;
        // Theme colour index 9 fills the active row's background. A result of 0 skips all
        // highlighting.
        int pressedColor = ThemeManager.getColorInt(9);

        if (pressedColor != 0) {
            switch(index) {

                case 5:

                    ImageView mFeaturedImage = (ImageView) findViewById(R.id.featured_image);
                    TextView mFeaturedText = (TextView) findViewById(R.id.featured_text);
                    setPressedState(mFeaturedImage, mFeaturedText);
                    mFeaturedSection.setBackgroundColor(pressedColor);

                    break;
                case 1:

                    ImageView mStoreImage = (ImageView) findViewById(R.id.store_image);
                    TextView mStoreText = (TextView) findViewById(R.id.store_text);
                    setPressedState(mStoreImage,mStoreText);
                    mStoreSection.setBackgroundColor(pressedColor);

                    break;
                case 2:

                    ImageView mBookmarkImage = (ImageView) findViewById(R.id.bookmark_image);
                    TextView mBookmarkText = (TextView) findViewById(R.id.bookmark_text);
                    setPressedState(mBookmarkImage, mBookmarkText);
                    mBookmarkSection.setBackgroundColor(pressedColor);

                    break;
                case 3:

                    ImageView mNoteImage = (ImageView) findViewById(R.id.note_image);
                    TextView mNoteText = (TextView) findViewById(R.id.note_text);
                    setPressedState(mNoteImage, mNoteText);
                    mNoteSection.setBackgroundColor(pressedColor);

                    break;
                case 4:

                    ImageView mLibraryImage = (ImageView) findViewById(R.id.library_image);
                    TextView mLibraryText = (TextView) findViewById(R.id.library_text);
                    setPressedState(mLibraryImage, mLibraryText);
                    mLibrarySection.setBackgroundColor(pressedColor);

                    break;
            }

        }
    }

    public void setPressedState(ImageView imageView, TextView textView) {
        // Theme colour index 8 tints the icon and the text. A result of 0 leaves both as they are.
        int pressedColor = ThemeManager.getColorInt(8);
        if (pressedColor != 0) {
            textView.setTextColor(pressedColor);
            imageView.setColorFilter(pressedColor);
        }
    }

    public void setOnCloseLeftMenuListener(OnCloseLeftMenuListener mCloseMenuListener) {
        this.mCloseMenuListener = mCloseMenuListener;
    }

}
