/*
 * Supplies fixed app-wide settings for the boutique template by overriding the VariableConstants
 * accessors. Each setting is held as a String field, and each accessor either hands the text back
 * as-is or converts it on every call. Boolean switches go through Boolean.parseBoolean, so only
 * text equal to "true" (case ignored) yields true, and any other text yields false, including the
 * values wrapped in @ signs. Banner heights are parsed to Integer, and the tablet left-navigation
 * choice is one keyword compared against two words. The fields belong to the instance, so callers
 * create an object and read it through its methods, as SplashActivity does.
 */
package com.bririlin.android;

import com.bririlin.appstudio.util.VariableConstants;

/**
 * Every field is a final instance String with a literal value, so every instance reports the same
 * settings and no accessor depends on shared static state.
 */
public class BoutiqueTemplateVariableConstants extends VariableConstants {
        
    // Global Settings
    public final String databaseName               = "com.bririlin.rivajewellery.data";
    public final String searchAuthority            = "com.bririlin.rivajewellery";
    /**
     * Returned untouched by getMarketEncodedPublicKey; no accessor trims, checks or decodes it.
     */
    public final String marketEncodedPublicKey     = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkFF6qOBfSXIVaw0BNtjepqvRcXr03on5fUysnAAIbJoHj0gHZyO9pDCSLey4cGiWGQRhJTuY0UGlt6tmu5dHgcbb2bv/P5A7ihq2y1LAdBBEiZFDpT9mOm2t1EtsrrXrcztM3vAISMhBb6i8VcR9AVU775gA90FU5IS/E4QmAmmJfTxvyE/9eR/iMqN5ZW+kOucR7Lw7ueN9svX8hyiKnVAsxUc0zHPMTlN0w5Jex7gJYaAIe5YTkgqnWGRIVPUojKOt3zU7VbF085w0KUkQfw/h+15qOIx76rt2vMa7/TsktyqlyK/2Y7c+PKWmmZH7Ytq9mhAr9GDo3k2IFrMs9QIDAQAB";
    /**
     * Holds the four-letter text "null", not a Java null, so getMagazineCode returns a non-null
     * String; subscriptionApiUrl below behaves the same way.
     */
    public final String magazineCode               = "null";

    // Digital Subscription
    public final String shouldEnableInAppPurchase  = "true";
    public final String billingManager             = "google";

    // Splash
    public final String isLaunchLoginPromote       = "@is_launch_login_promote@";

    // Phone Settings
    public final String phoneOrientation           = "sensor";
    public final String enableSearch               = "true";
    public final String enableShare                = "true";
    public final String enablePhonePromoteIssue    = "true";
    public final String enableScrubber             = "true";
    public final String enablePhoneContentList     = "true";
    public final String enableBookmark             = "true";
    public final String enableBookmarkThumbnails   = "true";

    //Tablet Settings
    public final String tabletOrientation          = "sensor";
    public final String enableTabletPromoteIssue   = "true";
    /**
     * Like isLaunchLoginPromote, these texts parse to false, so enableTabletNote and
     * enableTabletPageBarsAlwaysShowEnabled both return false.
     */
    public final String enableTabletNote           = "@note_enabled@";
    public final String enableTabletContents       = "true";
    public final String enableTabletPageBarsAlwaysShowEnabled  = "@tablet_page_bars_always_show_enabled@";

    public final String enableDeleteIssuesNotInJson= "true";

    public final String enableDovetail             = "false";
    public final String enableCrashlytics          = "false";

    public final String pushProvider               = "urbanAirship";

    public final String isSingleIssue              = "false";

    public final String enableAutoDownloadLatestIssue = "false";

    public final String enablePrivacyLink          = "false";

    public final String askUserConsent             = "true";

    public final String singleIssueApp             = "false";
    public final String enableHideBarsOnAdvert     = "false";

    public final String checkExpansionFile         = "false";
    /**
     * Left empty and returned as-is by appVersionCode and expansionFileSize; no accessor turns
     * them into numbers, and checkExpansionFile parses to false.
     */
    public final String appVersionCode             = "";
    public final String expansionFileSize          = "";

    public final String enableSponsorshipBanner = "false";
    /**
     * Parsed on each call by getSponsorshipBannerHeight, so "100" gives Integer 100, blank text
     * gives null, and non-numeric text throws NumberFormatException.
     */
    public final String sponsorshipBannerHeight = "100";

    public final String googleAnalyticsSite = "firebase";

    //ThirdParty Subscription
    public final String enableThirdPartySubscription           = "false";
    public final String subscriptionApiUrl                     = "null";
    public final String subscriptionHeader                     = "Enter your email and password";
    public final String subscriptionUsernameLabel              = "Email Address";
    public final String subscriptionPasswordLabel              = "Password";
    public final String subscriptionInstructionsLabel          = "@subs_instructions_label@";

    //App Top Banner
    public final String enableAdTopBanner           = "false";
    public final String adTopBannerHeight           = "100";
    /**
     * Returned as text by getAdTopBannerType, while adTopBannerHeight follows the same Integer
     * rules as sponsorshipBannerHeight.
     */
    public final String adTopBannerType             = "promo";

    //Debug
    public final String enableWebViewDebug = "false";

    //Nav Bar
    public final String navBarVisibility           = "interactive";

    //MultiPub
    public final String enableTabletPageLeftNav                = "toc";
    public final String enableMultiPub                         = "false";


    @Override
    public boolean enableMultiPub() {
        return Boolean.parseBoolean(this.enableMultiPub);
    }

    @Override
    public boolean askUserConsent() {
        return Boolean.parseBoolean(this.askUserConsent);
    }

    @Override
    public boolean crashlyticsEnabled() {
        return Boolean.parseBoolean(this.enableCrashlytics);
    }

    @Override
    public boolean singleIssueApp() {
        return Boolean.parseBoolean(this.singleIssueApp);
    }

    @Override
    public boolean checkExpansionFile() {
        return Boolean.parseBoolean(this.checkExpansionFile);
    }

    @Override
    public String appVersionCode() {
        return this.appVersionCode;
    }

    @Override
    public String expansionFileSize() {
        return this.expansionFileSize;
    }

    @Override
    public boolean shouldShowPrivacyLink() {
        return Boolean.parseBoolean(this.enablePrivacyLink);
    }

    @Override
    public String getSearchAuthority() {
        return this.searchAuthority;
    }

    @Override
    public boolean shouldEnableInAppPurchase() {
        return Boolean.parseBoolean(this.shouldEnableInAppPurchase);
    }

    /**
     * Fixed at false with no backing field, so no setting above can turn the splash video on.
     */
    @Override
    public boolean shouldPlaySplashVideo() {
        return false;
    }

    public String getSwitchPublicationUserName() {
        return "";
    }

    public String getSwitchPublicationPassword() {
        return "";
    }

    @Override
    public boolean shouldEnableAppRating() {
        return false;
    }

    @Override
    public String getPushProvider(){
        return this.pushProvider;
    }

    @Override
    public String getDatabaseName() {
        return this.databaseName;
    }

    @Override
    public String getPhoneOrientation() {
        return this.phoneOrientation;
    }

    @Override
    public String getTabletOrientation() {
        return this.tabletOrientation;
    }

    public boolean enableTabletContents() {
        return Boolean.parseBoolean(this.enableTabletContents);
    }

    @Override
    public boolean enableAutoDownloadLatestIssue() {
        return Boolean.parseBoolean(this.enableAutoDownloadLatestIssue);
    }

    public boolean enableTabletPageBarsAlwaysShowEnabled(){
        return Boolean.parseBoolean(this.enableTabletPageBarsAlwaysShowEnabled);
    }

    @Override
    public boolean enableHideBarsOnAdvert() {
        return Boolean.parseBoolean(this.enableHideBarsOnAdvert);
    }

    @Override
    public boolean enableBookmark() {
        return Boolean.parseBoolean(this.enableBookmark);
    }

    @Override
    public boolean enableBookmarkThumbnails() {
        return Boolean.parseBoolean(this.enableBookmarkThumbnails);
    }

    @Override
    public boolean enablePhoneContentList() {
        return Boolean.parseBoolean(this.enablePhoneContentList);
    }

    @Override
    public boolean enableSearch() {
        return Boolean.parseBoolean(this.enableSearch);
    }

    @Override
    public boolean enableDeleteIssuesNotInJson() {
        return Boolean.parseBoolean(this.enableDeleteIssuesNotInJson);
    }

    @Override
    public boolean enableShare() {
        return Boolean.parseBoolean(this.enableShare);
    }

    @Override
    public boolean enablePhonePromoteIssue() {
        return Boolean.parseBoolean(this.enablePhonePromoteIssue);
    }

    @Override
    public boolean enableScrubber() {
        return Boolean.parseBoolean(this.enableScrubber);
    }

    @Override
    public boolean enableTabletPromoteIssue() {
        return Boolean.parseBoolean(this.enableTabletPromoteIssue);
    }

    @Override
    public String getMarketEncodedPublicKey() {
        return this.marketEncodedPublicKey;
    }

    @Override
    public String getBillingManager() {
        return this.billingManager;
    }

    @Override
    public boolean enabledDovetail() {
        return Boolean.parseBoolean(this.enableDovetail);
    }

    @Override
    public boolean enableThirdPartySubscription() {return Boolean.parseBoolean(this.enableThirdPartySubscription);}

    public boolean isLaunchLoginPromote(){return Boolean.parseBoolean(this.isLaunchLoginPromote);}

    /**
     * Only an exact, case-sensitive match of the plain-HTTP address is rewritten; every other
     * value, including the text "null", is returned unchanged.
     */
    @Override
    public String getSubscriptionApiUrl() {
        // The plain-HTTP endpoint is swapped for its HTTPS counterpart
        return "http://subscriptions.example/mobileauth".equals(this.subscriptionApiUrl)
                ? "https://subscriptions.example/mobileauth" : this.subscriptionApiUrl;
    }

    @Override
    public String getMagazineCode() {return this.magazineCode;}

    @Override
    public String getSubscriptionHeader() {return this.subscriptionHeader;}

    @Override
    public String getSubscriptionUsernameLabel() {return this.subscriptionUsernameLabel;}

    @Override
    public String getSubscriptionInstructionsLabel() {return this.subscriptionInstructionsLabel;}

    @Override
    public String getSubscriptionPasswordLabel() {return this.subscriptionPasswordLabel;}

    @Override
    public boolean enableTabletScrubber() {
        // With the field at "toc" this returns false; it returns true only for "scrubber", in any
        // letter case.
        return "scrubber".equalsIgnoreCase(this.enableTabletPageLeftNav);
    }

    @Override
    public boolean enableTabletPageLeftNav() {
        return "toc".equalsIgnoreCase(this.enableTabletPageLeftNav);
    }

    @Override
    public boolean enableSponsorshipBanner() {
        return Boolean.parseBoolean(this.enableSponsorshipBanner);
    }

    @Override
    public Integer getSponsorshipBannerHeight() {
        // Returns null only when the text is empty or whitespace; otherwise Integer.parseInt must
        // accept the whole text, for example "100" gives 100.
        return this.sponsorshipBannerHeight.trim().length() > 0 ? Integer.parseInt(this.sponsorshipBannerHeight) : null;
    }

    @Override
    public String getGoogleAnalyticsSite() {
        return this.googleAnalyticsSite;
    }

    @Override
    public boolean enableAdTopBanner() {
        return Boolean.parseBoolean(this.enableAdTopBanner);
    }

    @Override
    public Integer getAdTopBannerHeight() {
        // Same rule as getSponsorshipBannerHeight: "100" becomes 100 and blank text becomes null.
        return this.adTopBannerHeight.trim().length() > 0 ? Integer.parseInt(this.adTopBannerHeight) : null;
    }

    @Override
    public String getAdTopBannerType() {
        return this.adTopBannerType;
    }

    @Override
    public boolean enableWebViewDebug() {
        return Boolean.parseBoolean(this.enableWebViewDebug);
    }

    @Override
    public boolean enableTabletNote() { return Boolean.parseBoolean(this.enableTabletNote); }

    @Override
    public String getNavBarVisibility() { return navBarVisibility; }
}
