/*
 * Implements the subscription actions for this service: sign-in runs an authentication task whose
 * success starts issue authorisation and whose failure sends a login-failure event, while
 * forgot-password and register open a web view on configured URLs. Authorisation runs one task in
 * single-publication mode, or one task per purchasable publication when multi-publication is
 * enabled, and in both cases AUTHORISE_ISSUES_END is sent once the work has finished.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.PublicationHelper;

import java.util.ArrayList;
import java.util.List;

public class SelveVioSubscription implements SubscriptionInterface {
    private Context mContext;

    /**
     * Number of multi-publication authorise tasks still running; each task decrements it in
     * onPostExecute, which runs on the main thread, and the end event is sent when it reaches
     * zero.
     */
    private int mCounter;

    public SelveVioSubscription(Context context) {
        mContext = context;
    }

    @Override
    public void handleSignInAction(String email, String password) {
        SelveVioAuthenticateUserTask userTask = new SelveVioAuthenticateUserTask(mContext) {
            @Override
            protected void onAuthenticationSuccess() {
                handleUserAuthenticationSuccess();
            }

            @Override
            protected void onAuthenticationFailure(String reason) {
                handleUserAuthenticationFailure(reason);
            }
        };
        userTask.execute(email, password);
    }

    protected void handleUserAuthenticationSuccess() {
        kickOffIssueAuthorization();
    }

    protected void handleUserAuthenticationFailure(String reason) {
        Bundle bundle = new Bundle();
        // The message key is added only for a non-empty reason, so listeners must handle a bundle
        // without it.
        if (!TextUtils.isEmpty(reason)) {
            bundle.putString("SUBSCRIPTION_LOGIN_FAILURE_MESSAGE", reason);
        }
        AppStudioCore.getEventCentre().send(
                "SUBSCRIPTION_LOGIN_FAILURE", bundle);
    }

    protected void kickOffIssueAuthorization() {
        if (Constants.ENABLE_MULTI_PUB) {
            startAuthoriseMultiPubIssuesTask();
        } else {
            startAuthoriseIssuesTask();
        }
    }

    public void startAuthoriseIssuesTask() {
        SelveVioAuthoriseIssuesTask issueTask = new SelveVioAuthoriseIssuesTask(mContext) {
            @Override
            protected void onPostExecute(String response) {
                // Calling super first lets the response mark issues or show the error dialog
                // before the end event goes out.
                super.onPostExecute(response);
                SubscriptionManager.notifyAuthoriseIssuesDone();
            }
        };
        issueTask.execute();
    }

    public void startAuthoriseMultiPubIssuesTask() {
        AppStudioCore appStudio = AppStudioCore.getInstance();
        SQLiteDatabase db = appStudio.getReadableDatabase();

        List<ApplicationConfig> configs = PublicationHelper.getApplicationConfigs(db);

        // All matching configs are counted before any task starts, so a fast task cannot drive the
        // counter to zero early. Example: three purchasable publications set it to 3 and only the
        // third completion sends the event. With none purchasable no task starts and this method
        // sends no event.
        List<ApplicationConfig> checkingList = new ArrayList<ApplicationConfig>();

        // counting for each pub to be checked agains the service.
        for (ApplicationConfig config : configs) {
            // Only publications that are purchasable are checked
            if (PublicationHelper.isPublicationPurchasable(config)) {
                ++mCounter;
                checkingList.add(config);
            }
        }

        for (ApplicationConfig config : checkingList) {
            SelveVioAuthoriseIssuesTask issueTask = new SelveVioAuthoriseIssuesTask(mContext, config) {
                @Override
                protected void onPostExecute(String response) {
                    super.onPostExecute(response);
                    --mCounter;
                    if (mCounter == 0) {
                        SubscriptionManager.notifyAuthoriseIssuesDone();
                    }
                }
            };
            issueTask.execute();
        }
    }

    @Override
    public void handleForgotPasswordAction() {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url",
                mContext.getString(R.string.subscription_forgot_password_url));
        mContext.startActivity(intent);
    }

    @Override
    public void handleRegisterAction() {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url",
                mContext.getString(R.string.subscription_register_url));
        mContext.startActivity(intent);
    }

    @Override
    public void handleLatestIssuesAvailability() {
        // Does nothing when logged out, since the authorise task reads the stored credentials.
        if (SubscriptionManager.isLogin()) {
            kickOffIssueAuthorization();
        }
    }
}
