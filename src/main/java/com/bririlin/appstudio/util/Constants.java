/*
 * Holds app-wide feature flags and settings as public static fields, nearly all read once from the
 * VariableConstants object of AppStudioCoreApplication.sInstance when the class is first
 * initialised. Because the field initialisers read variableConstants,
 * AppStudioCoreApplication.sInstance must already be set before any member of this class is
 * touched, or class initialisation fails. The fields are not final, so a later assignment changes
 * what every reader sees. A few static methods combine these flags with runtime state such as the
 * device type or the top banner type.
 */
package com.bririlin.appstudio.util;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.AppStudioCoreApplication;

import java.util.GregorianCalendar;

public class Constants {
    
    /**
     * Declared first because the field initialisers below read it in textual order; moved below
     * them, those initialisers would see null.
     */
    private static VariableConstants variableConstants = AppStudioCoreApplication.sInstance.getVariableConstants();
    
    public static boolean ENABLE_IN_APP_PURCHASE = variableConstants.shouldEnableInAppPurchase();
    //page scrolling animation duration
    public static int PAGE_SCROLL_ANIMATION_TIME = 300;
    public static int FAKE_PAGE_SCROLL_ANIMATION_TIME = 1000;
    //whether the app asks the user to rate it
    public static boolean RATE_APP = variableConstants.shouldEnableAppRating();
    
    public static String PUSH_PROVIDER = variableConstants.getPushProvider();
    
    public static boolean ENABLE_SEARCH = variableConstants.enableSearch();
    
    public static String DATABASE_NAME = variableConstants.getDatabaseName();

    public static boolean ENABLE_DELETE_ISSUES_NOT_IN_JSON = variableConstants.enableDeleteIssuesNotInJson();

    public static boolean ENABLE_SHARE = variableConstants.enableShare();
    
    public static boolean REFRESH_ENABLED = variableConstants.enabledRefresh();

    public static boolean ENABLE_PHONE_PROMOTE_ISSUE = variableConstants.enablePhonePromoteIssue();

	public static boolean ENABLE_SCRUBBER = variableConstants.enableScrubber();
	
    public static boolean DOVETAIL_ENABLED = variableConstants.enabledDovetail();

    public static String SEARCH_AUTHORITY = variableConstants.getSearchAuthority();
    
    public static boolean IS_SINGLE_ISSUE = variableConstants.isSingleIssue();
    
    public static String PHONE_ORIENTATION = variableConstants.getPhoneOrientation();
    
    public static String TABLET_ORIENTATION = variableConstants.getTabletOrientation();
    
    public static boolean ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = variableConstants.enableAutoDownloadLatestIssue();
    
    public static boolean ENABLE_HIDE_BARS_ON_ADVERT = variableConstants.enableHideBarsOnAdvert();
    
    public static boolean ENABLE_BOOKMARK = variableConstants.enableBookmark();
    
    public static boolean ENABLE_BOOKMARK_THUMBNAIL = variableConstants.enableBookmarkThumbnails();

    public static boolean ENABLE_TABLET_PROMOTE_ISSUE = variableConstants.enableTabletPromoteIssue();

    public static boolean ENABLE_PHONE_CONTENT_LIST = variableConstants.enablePhoneContentList();

    public static String MARKET_ENCODED_PUBLIC_KEY = variableConstants.getMarketEncodedPublicKey();
    
    public static String BILLING_MANAGER = variableConstants.getBillingManager();

    public static boolean IS_INAPP_TEST_ENABLED = variableConstants.enableInAppTest();
    
    /**
     * True when either DOVETAIL_ENABLED or ENABLE_STANDARD_SUBSCRIPTION is set. It reads
     * ENABLE_STANDARD_SUBSCRIPTION, which is declared further down. That works inside a method,
     * which runs after all fields are set, but a field initialiser placed above that declaration
     * would read the default false.
     */
    public static boolean underSubscription() {
        
        return Constants.DOVETAIL_ENABLED || ENABLE_STANDARD_SUBSCRIPTION;
    }
    
    public static boolean IS_PRIVACY_LINK_ENABLED = variableConstants.shouldShowPrivacyLink();

    public static boolean ENABLE_CRASHLYTICS = variableConstants.crashlyticsEnabled();
    
    public static boolean ENABLE_CONTENT_SCALING = variableConstants.contentScalingEnabled();

    public static boolean BOOKMARK_CONFIRM_CHANGE_ISSUE = variableConstants.bookmarkConfirmChangeIssue();
    public static boolean NOTE_CONFIRM_CHANGE_ISSUE = variableConstants.noteConfirmChangeIssue();

    /**
     * Set from enableThirdPartySubscription(); underSubscription counts it alongside
     * DOVETAIL_ENABLED.
     */
    public static boolean ENABLE_STANDARD_SUBSCRIPTION = variableConstants.enableThirdPartySubscription();
    public static String SUBSCRIPTION_API_URL = variableConstants.getSubscriptionApiUrl();
    public static String MAGAZINE_CODE = variableConstants.getMagazineCode();
    public static String SUBSCRIPTION_HEADER = variableConstants.getSubscriptionHeader();
    public static String SUBSCRIPTION_USERNAME_LABEL = variableConstants.getSubscriptionUsernameLabel();
    public static String SUBSCRIPTION_PASSWORD_LABEL = variableConstants.getSubscriptionPasswordLabel();
    public static String SUBSCRIPTION_INSTRUCTIONS_LABEL = variableConstants.getSubscriptionInstructionsLabel();

    public static boolean ENABLE_TABLET_PAGE_SCRUBBER  = variableConstants.enableTabletScrubber();
    public static boolean ENABLE_TABLET_PAGE_LEFT_NAV  = variableConstants.enableTabletPageLeftNav();
    
    public static boolean ENABLE_MULTI_PUB  = variableConstants.enableMultiPub();

    public static boolean SINGLE_ISSUE_APP  = variableConstants.singleIssueApp();
    public static boolean CHECK_EXPANSION_FILE  = variableConstants.checkExpansionFile();
    public static String APP_VERSION_CODE  = variableConstants.appVersionCode();
    public static String EXPANSION_FILE_SIZE  = variableConstants.expansionFileSize();
    public static boolean ENABLE_SPONSORSHIP_BANNER  = variableConstants.enableSponsorshipBanner();
    public static Integer SPONSORSHIP_BANNER_HEIGHT  = variableConstants.getSponsorshipBannerHeight();

    public static String GOOGLE_ANALYTICS_SITE  = variableConstants.getGoogleAnalyticsSite();
    /**
     * A fixed literal rather than a value read from variableConstants.
     */
    public static String RIGHT_TO_LEFT = "rtl";

    /**
     * GregorianCalendar takes a zero-based month, so the middle argument counts January as 0. The
     * value is midnight of that day in the device's default time zone, in epoch milliseconds, and
     * it is computed once at class initialisation.
     */
    public static long HA_WIDGET_RELEASE_DATE = new GregorianCalendar(2013, 10, 10).getTimeInMillis();
    public static boolean ENABLE_TABLET_NOTE = variableConstants.enableTabletNote();

    public static boolean ENABLE_AD_TOP_BANNER = variableConstants.enableAdTopBanner();
    public static Integer AD_TOP_BANNER_HEIGHT = variableConstants.getAdTopBannerHeight();

    /**
     * Returns false on smartphones even when the flag is set, so only a non-phone device with
     * ENABLE_SPONSORSHIP_BANNER true gives true. AppStudioCore.getInstance() is called each time,
     * so that instance must be available whenever this method runs.
     */
    public static boolean isSponsorshipBannerEnabled(){
        return ENABLE_SPONSORSHIP_BANNER && !AppStudioCore.getInstance().isSmartPhone();
    }
    public static boolean isTopAdBannerEnabled(){
        return ENABLE_AD_TOP_BANNER;
    }
    
    public static boolean ENABLE_WEBVIEW_DEBUG = variableConstants.enableWebViewDebug();
    
    /**
     * Asks variableConstants on every call rather than caching the class in a field like the other
     * settings.
     */
    public static Class getSearchDatabaseHelperClass() {
        return variableConstants.getSearchDatabaseHelperClass();
    }

    public static boolean ASK_USER_CONSENT = variableConstants.askUserConsent();

    public static boolean isMultiFunctionTopBanner() {
        // Writing "multi".equals rather than the reverse means a null banner type gives false
        // instead of a NullPointerException. The type is fetched from variableConstants on every
        // call, while the ENABLE_AD_TOP_BANNER flag is the value read at class initialisation.
        return (isTopAdBannerEnabled() && "multi".equals(variableConstants.getAdTopBannerType()));
    }
}
