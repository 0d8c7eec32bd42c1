package com.bririlin.appstudio.util.subscription;

import android.content.Context;

/**
 * The reader's subscription account as the menus show it.
 */
public interface AccountManager {

    /**
     * getAccountEmail describes the signed-in account.
     */
    boolean isLogin();

    /**
     * The email the menus show for the account.
     */
    String getAccountEmail();

    /** Signs in when signed out, or offers to sign out when signed in. */
    void openAccount(Context context);
}
