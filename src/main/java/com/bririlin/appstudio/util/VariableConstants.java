/*
 * Holds the library's default answer for every app setting. Each method returns a fixed value, and
 * an app changes one setting by overriding just that method in its subclass. A method that is not
 * overridden keeps the value returned here. The booleans switch features on and off; the strings
 * name sources, labels and modes; the two Integer heights and the search helper class complete the
 * set.
 */
package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.AppStudioSearchHelper2;

/**
 * The app's settings with their library defaults. An app hands its own subclass to Constants
 * through AppStudioCoreApplication.getVariableConstants().
 */
public class VariableConstants {

    /**
     * Every boolean setting here returns false except enabledRefresh, bookmarkConfirmChangeIssue
     * and noteConfirmChangeIssue. A feature therefore stays off until a subclass overrides its
     * method to return true.
     */
    public boolean shouldEnableInAppPurchase() { return false; }
    public boolean shouldEnableAppRating() { return false; }
    public boolean enableSearch() { return false; }
    public boolean enableDeleteIssuesNotInJson() { return false; }
    public boolean enableShare() { return false; }
    /**
     * Refresh is one of the three switches that are on by default.
     */
    public boolean enabledRefresh() { return true; }
    public boolean enablePhonePromoteIssue() { return false; }
    public boolean enableScrubber() { return false; }
    public boolean enabledDovetail() { return false; }
    public boolean isSingleIssue() { return false; }
    public boolean enableAutoDownloadLatestIssue() { return false; }
    public boolean enableHideBarsOnAdvert() { return false; }
    public boolean enableBookmark() { return false; }
    public boolean enableBookmarkThumbnails() { return false; }
    public boolean enableTabletPromoteIssue() { return false; }
    public boolean enablePhoneContentList() { return false; }
    public boolean enableInAppTest() { return false; }
    public boolean shouldShowPrivacyLink() { return false; }
    public boolean crashlyticsEnabled() { return false; }
    public boolean contentScalingEnabled() { return false; }
    /**
     * Both confirm switches default to true, so a subclass has to override them to turn the
     * confirmation off.
     */
    public boolean bookmarkConfirmChangeIssue() { return true; }
    public boolean noteConfirmChangeIssue() { return true; }
    public boolean enableThirdPartySubscription() { return false; }
    public boolean enableTabletScrubber() { return false; }
    public boolean enableTabletPageLeftNav() { return false; }
    public boolean enableMultiPub() { return false; }
    public boolean singleIssueApp() { return false; }
    public boolean checkExpansionFile() { return false; }
    public boolean enableSponsorshipBanner() { return false; }
    public boolean enableTabletNote() { return false; }
    public boolean enableAdTopBanner() { return false; }
    public boolean enableWebViewDebug() { return false; }
    public boolean askUserConsent() { return false; }
    public boolean shouldPlaySplashVideo() { return false; }

    /**
     * Most string settings default to the empty string. A subclass that needs a real value must
     * override the method.
     */
    public String getPushProvider() { return ""; }
    /**
     * Default name of the library's database.
     */
    public String getDatabaseName() { return "appstudio.data"; }
    public String getSearchAuthority() { return ""; }
    /**
     * Phone and tablet both default to the "sensor" orientation setting.
     */
    public String getPhoneOrientation() { return "sensor"; }
    public String getTabletOrientation() { return "sensor"; }
    public String getMarketEncodedPublicKey() { return ""; }
    /**
     * Default billing manager name. It is one of the few strings here that is not empty.
     */
    public String getBillingManager() { return "google"; }
    public String getSubscriptionApiUrl() { return ""; }
    public String getMagazineCode() { return ""; }
    public String getSubscriptionHeader() { return ""; }
    public String getSubscriptionUsernameLabel() { return ""; }
    public String getSubscriptionPasswordLabel() { return ""; }
    public String getSubscriptionInstructionsLabel() { return ""; }
    public String appVersionCode() { return ""; }
    public String expansionFileSize() { return ""; }
    public String getGoogleAnalyticsSite() { return ""; }
    public String getAdTopBannerType() { return ""; }
    /**
     * Navigation bar visibility defaults to the "interactive" mode.
     */
    public String getNavBarVisibility() { return "interactive"; }

    /**
     * The Integer box lets null stand for no height. A caller that unboxes the value to an int
     * without checking for null throws a NullPointerException.
     */
    public Integer getSponsorshipBannerHeight() { return null; }
    public Integer getAdTopBannerHeight() { return null; }

    /**
     * Returns the helper class itself, not an instance of it.
     */
    public Class getSearchDatabaseHelperClass() { return AppStudioSearchHelper2.class; }
}
