/*
 * Hands out the app's private SharedPreferences files by fixed file names, with each accessor
 * going through one helper. The helper records every file name it opens in a static set, so
 * clearUsedPreferences can later empty exactly those files. A file is cleared only if it was
 * opened through an accessor earlier in the same process, because the set starts empty each time
 * the class loads. The public constants are not used inside this class.
 */
package com.bririlin.appstudio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesHelper {
	/**
	 * Public name constants for callers. Unlike the private names below, no accessor here opens a
	 * file under these names.
	 */
	public final static String APP_PREFERENCES = "app_preferences";

	public final static String USER_CONSENT_TAKEN_PREFERENCE = "user_consent_taken_preference";
	public final static String NOTIFICATIONS_CONSENT_PREFERENCE = "notifications_consent_preference";
	public final static String ANALYTICS_CONSENT_PREFERENCE = "analytics_consent_preference";
    public final static String CRASHLYTICS_CONSENT_PREFERENCE = "crashlytics_consent_preference";
	public final static String IS_FIRST_TIME_LAUNCH = "is_first_time_launch";

	private static final String APP_CONFIG_MANAGER = "ApplicationConfigManager";
	private static final String CONFIG_HASH = "config_hash";
	private static final String DEVICE_TYPE = "device_type";
	private static final String SUBSCRIPTION_ACCOUNT = "subscriptionAccount";
	private static final String VIDEO_CACHE = "VIDEO_CACHE";
	private static final String NEW_BADGE = "NewBadge";
	private static final String BANNER_PREFERENCES = "BANNER_PREFERENCES";
    private static final String CONFIG_PREFERENCES = "com.bririlin.appstudio.AppStudio.CONFIG_PREFERENCES";
	private static final String LAUNCH_SETTING = "launch_setting";
    private static final String AUTO_SETTINGS = "auto_setting";
    private static final String USERS_SETTINGS = "users_setting";
	/**
	 * Names of the files opened so far. Duplicates collapse because this is a set, and names are
	 * never removed, even after their file is cleared.
	 */
	private static Set<String> sUsedPreferenceFiles = new HashSet<String>();

	private static SharedPreferences getSharedPreferences(Context context, String fileName) {
		// Cache the file names of the preferences being used
		sUsedPreferenceFiles.add(fileName);
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/**
	 * Clears all the preferences being used by the application.
	 *
	 * @param appContext Context for the application
	 */
	public static void clearUsedPreferences(Context appContext) {
		for (String prefFileName : sUsedPreferenceFiles) {
			// clear() removes every key in the file, and commit() writes the change synchronously
			// before the next file is processed.
			appContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE).edit().clear().commit();
		}
	}

	public static SharedPreferences getAppConfigManagerPreferences(Context context) {
		return getSharedPreferences(context, APP_CONFIG_MANAGER);
	}

	public static SharedPreferences getConfigHashPreferences(Context context) {
		return getSharedPreferences(context, CONFIG_HASH);
	}

	public static SharedPreferences getDeviceTypePreferences(Context context) {
		return getSharedPreferences(context, DEVICE_TYPE);
	}

	public static SharedPreferences getSubscriptionAccountPreferences(Context context) {
		return getSharedPreferences(context, SUBSCRIPTION_ACCOUNT);
	}

	public static SharedPreferences getVideoCachePreferences(Context context) {
		return getSharedPreferences(context, VIDEO_CACHE);
	}

	public static SharedPreferences getNewBadgePreferences(Context context) {
		return getSharedPreferences(context, NEW_BADGE);
	}

	public static SharedPreferences getBannerPreferences(Context context) {
		return getSharedPreferences(context, BANNER_PREFERENCES);
	}

	public static SharedPreferences getConfigPreferences(Context context) {
		return getSharedPreferences(context, CONFIG_PREFERENCES);
	}

	public static SharedPreferences getLaunchPreferences(Context context) {
		return getSharedPreferences(context, LAUNCH_SETTING);
	}

	public static SharedPreferences getAutoDownloadPreferences(Context context) {
		return getSharedPreferences(context, AUTO_SETTINGS);
	}

	public static SharedPreferences getUsersSettingsPreferences(Context context) {
		return getSharedPreferences(context, USERS_SETTINGS);
	}
}
