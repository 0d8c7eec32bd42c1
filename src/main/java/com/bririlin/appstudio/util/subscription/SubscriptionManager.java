/*
 * Keeps subscription account state in the subscription-account preferences from
 * SharedPreferencesHelper: email, password, user id and a logged-in flag, all read and written
 * through static methods. Other parts of the app learn about login, logout, obtained user ids and
 * finished issue authorisation through named events on the app's event centre. It also shows the
 * login dialog and a logout confirmation that clears the account and the third-party entitlements.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.PublicationHelper;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.view.SubscriptionLoginDialogView;

public class SubscriptionManager {

    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LOGGED_IN = "login";
    private static final String KEY_USER_ID = "user_id";

    public interface LogoutConfirmedCallback {
        void run();
    }

    /**
     * Passes a null user id, so any previously stored id is removed until the service returns one.
     */
    public static void saveSubscriptionAccount(String email, String password) {
        saveSubscriptionAccount(email, password, null);
    }

    protected static SharedPreferences getPreferences() {
        Context appContext = AppStudioCore.getAppContext();
        return SharedPreferencesHelper.getSubscriptionAccountPreferences(appContext);
    }

    public static void saveSubscriptionAccount(String email, String password, String userid) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_PASSWORD, password);
        editor.putString(KEY_USER_ID, userid);
        editor.putBoolean(KEY_LOGGED_IN, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads right after see the new values.
        editor.apply();
    }

    /**
     * Also sends the user-id event, including when the id is null and the stored value is removed.
     */
    public static void saveUserId(String userId) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_ID, userId);
        editor.apply();
        notifyUserIdObtained();
    }

    public static void removeSubscriptionAccount() {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Writing null removes each key, so the getters below fall back to their null defaults and
        // the flag reads false.
        editor.putString(KEY_EMAIL, null);
        editor.putString(KEY_PASSWORD, null);
        editor.putString(KEY_USER_ID, null);
        editor.putBoolean(KEY_LOGGED_IN, false);
        editor.apply();
    }

    /**
     * False until an account has been saved, since the flag defaults to false when absent.
     */
    public static boolean isLogin() {
        SharedPreferences preferences = getPreferences();
        return preferences.getBoolean(KEY_LOGGED_IN, false);
    }

    public static String getSubscriptionEmail() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString(KEY_EMAIL, null);
    }

    /**
     * Returns the id saved by saveUserId or saveSubscriptionAccount, or null if none is stored.
     */
    public static String getObfuscatedUserId() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString(KEY_USER_ID, null);
    }

    public static String getSubscriptionPassword() {
        SharedPreferences preferences = getPreferences();
        return preferences.getString(KEY_PASSWORD, null);
    }

    public static void notifyLoginSuccess() {
        AppStudioCore.getEventCentre().send("ACTION_LOGIN_SUCCESS", null);
    }

    public static void notifyAuthoriseIssuesDone() {
        AppStudioCore.getEventCentre().send("AUTHORISE_ISSUES_END", null);
    }

    public static void notifyLogout() {
        AppStudioCore.getEventCentre().send("SUBSCRIPTION_LOGOUT", null);
    }

    public static void notifyUserIdObtained() {
        AppStudioCore.getEventCentre().send(
                "SUBSCRIPTION_USERID_OBTAINED", null);
    }

    /**
     * The context must be an Activity; nothing is shown or tracked while it is finishing. The
     * inflated layout must be a SubscriptionLoginDialogView, which builds and shows the dialog
     * itself.
     */
    public static void showLoginDialog(Context context) {
        if (!((Activity) context).isFinishing()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            SubscriptionLoginDialogView alertLayout = (SubscriptionLoginDialogView) inflater.inflate(
                    R.layout.login_dialog_view, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(alertLayout);
            alertLayout.showAlertDialog(builder);

            if (AppStudioGATracker.isGAEnabled()) {
                AppStudioCore.getInstance().getGATracker().trackSubscriptionLogin();
            }
        }
    }

    public static void showLogoutConfirmDialog(Context context,
                                               final LogoutConfirmedCallback callback) {
        if (!((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.log_out_confirm_message)
                    .setPositiveButton(R.string.continue_message,
                            new DialogInterface.OnClickListener() {
                                // The account is cleared before the callback runs, so the callback
                                // already sees the logged-out state; the logout event and removal
                                // of third-party entitled issues come after.
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    removeSubscriptionAccount();
                                    if (callback != null) {
                                        callback.run();
                                    }

                                    notifyLogout();
                                    PublicationHelper.removeEntitledIssues(PurchaseMethods.THIRD_PARTY);
                                }
                            })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }
}
