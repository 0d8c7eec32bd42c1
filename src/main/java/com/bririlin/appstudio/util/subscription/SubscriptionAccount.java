/*
 * Adapts the static calls of SubscriptionManager to the AccountManager interface, so menus can
 * work through an instance. The class keeps no state of its own.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;

/**
 * The account stored by {@link SubscriptionManager}.
 */
public class SubscriptionAccount implements AccountManager {

    @Override
    public boolean isLogin() {
        return SubscriptionManager.isLogin();
    }

    @Override
    public String getAccountEmail() {
        return SubscriptionManager.getSubscriptionEmail();
    }

    @Override
    public void openAccount(Context context) {
        // Reads the live login state at each call, so the same instance serves both the signed-in
        // and the signed-out menu.
        if (isLogin()) {
            SubscriptionManager.showLogoutConfirmDialog(context, null);
        } else {
            SubscriptionManager.showLoginDialog(context);
        }
    }
}
