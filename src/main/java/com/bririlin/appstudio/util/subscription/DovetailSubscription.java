/*
 * Drives sign-in and purchase checks against the Dovetail SOAP service for the issues stored on
 * the device. Sign-in validates the credentials against the first non-free issue in sort order.
 * When the service answers 200 or 3002, it saves the account and sends one
 * DovetailSubscriptionValidationTask for each remaining non-free issue through a single-thread
 * executor, so those requests run one after another. Each task marks its own issue purchased when
 * it receives 200. The context must be an Activity, because dialogs are shown on it and
 * isFinishing is checked on it.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Log;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Deals with all the subscription actions.
 *
 */
public class DovetailSubscription implements SubscriptionInterface {
    private static final String TAG = DovetailSubscription.class.getSimpleName();

    /**
     * Shown during sign-in. It is dismissed in the first validation's result callback, or right
     * away when there is no paid issue.
     */
    private ProgressDialog progressDialog;

    private Context mContext;

    public DovetailSubscription(Context context) {
        this.mContext = context;
    }

    /**
     * Once the user provides credentials and signs in, it retrieves the issues and checks if the user
     * has purchased them using Dovetail Web Service. If unsuccessful, it keeps all the purchased issues
     * locked
     *
     * @param emailAddress
     * @param password
     */
    @Override
    public void handleSignInAction(final String emailAddress, final String password) {
        final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        final List<Issue> issueList = Issue.allIssuesBySortOrder(db);

        // This cast fails unless the context is an Activity. No dialog is shown while the activity
        // is finishing.
        if (!((Activity) mContext).isFinishing()) {
            progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.signing_in), false);
        }
        Issue issue = null;

        // Start checking from current (recent) issue.
        for (Issue iter : issueList) {
            try {
                iter.refreshIfLazy(db);
            } catch (DatabaseException | NoSuchFieldException e) {
                Log.e(TAG, "refresh error" + e);
            }
            if (!iter.isFree()) {
                issue = iter;
                break;
            }
        }

        // The chosen issue is removed so that soapRequestForIssues does not check it a second
        // time. Free issues left in the list are skipped there.
        issueList.remove(issue);
        if (issue != null) {
            DovetailSubscriptionValidationTask task = new DovetailSubscriptionValidationTask(AppStudioCore.getAppContext(), issue) {
                @Override
                protected void onPostExecute(Integer statusCode) {
                    // The superclass call marks this issue purchased only when the status is 200.
                    // A 3002 status also counts as signed in, but it does not mark the issue.
                    super.onPostExecute(statusCode);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Any other status, including 0 from a network or XML failure in the task, is
                    // shown as an error, and the credentials are not saved.
                    if (statusCode != 200 && statusCode != 3002) {
                        showErrorDialog(getErrorMessage(statusCode));
                    } else {
                        SubscriptionManager.notifyLoginSuccess();
                        SubscriptionManager.saveSubscriptionAccount(emailAddress, password);
                        soapRequestForIssues(issueList, emailAddress, password);
                    }
                }
            };

            task.execute(emailAddress, password);
        } else {
            // With no paid issue there is nothing to validate, so sign-in is reported as
            // successful without contacting the service or saving the credentials.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            SubscriptionManager.notifyLoginSuccess();
        }
    }


    @Override
    public void handleForgotPasswordAction() {
        // Opens the forgot-password URL from resources in WebViewActivity, passed under this extra
        // key. handleRegisterAction does the same with the register URL.
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", mContext.getString
                (R.string.subscription_forgot_password_url));
        mContext.startActivity(intent);
    }

    @Override
    public void handleRegisterAction() {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", mContext.getString
                (R.string.subscription_register_url));
        mContext.startActivity(intent);
    }

    @Override
    public void handleLatestIssuesAvailability() {
        // Rechecks every purchasable issue with the stored credentials, without a sign-in step or
        // a progress dialog.
        SQLiteDatabase database = AppStudioCore.getInstance().getReadableDatabase();
        soapRequestForIssues(Issue.allPurchasableIssues(database), SubscriptionManager.getSubscriptionEmail(),
                SubscriptionManager.getSubscriptionPassword());
    }

    /**
     * Invoked on clicking sign in and invokes soap request for the issues which are not purchased yet,
     * but are purchased by the user and available in the list.
     *
     * @param issueList
     * @param emailAddress
     * @param password
     */
    public void soapRequestForIssues(final List<Issue> issueList, final String emailAddress, final String password) {
        Issue issue;
        final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();

        // A refresh failure is only logged, and the issue is still checked with the data it
        // already holds. Tasks are queued and not awaited, so requests go out one at a time in
        // list order. Each result only updates its own issue.
        for (Issue iter : issueList) {
            try {
                iter.refreshIfLazy(db);
            } catch (DatabaseException | NoSuchFieldException e) {
                Log.e(TAG, "refresh error" + e);
            }
            if (!iter.isFree()) {
                // Start checking issue.
                issue = iter;
                DovetailSubscriptionValidationTask task = new DovetailSubscriptionValidationTask(AppStudioCore.getAppContext(), issue);

                task.executeOnExecutor(getExecutor(), emailAddress, password);
            }
        }
    }

    private Executor executor;

    /**
     * Created on first use and kept for this object's lifetime, so all tasks from one instance
     * share a single worker thread.
     */
    public Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }

        return executor;
    }

    /**
     * For example, 401 gives the incorrect-login text. Any unlisted code, such as the 0 returned
     * when the request fails, gives the unknown-error text.
     */
    public String getErrorMessage(int statusCode) {
        String message;
        switch (statusCode) {
            case 401:
                message = mContext.getString(R.string.dovetail_incorrect_login);
                break;
            case 500:
                message = (mContext.getString(R.string.dovetail_service_unavailable));
                break;
            case 3001:
                message = mContext.getString(R.string.dovetail_maximum_exceeded);
                break;
            case 1003:
                message = mContext.getString(R.string.dovetail_email_bad_format);
                break;
            case 1005:
                message = mContext.getString(R.string.dovetail_invalid_device);
                break;

            default:
                message = mContext.getString(R.string.dovetail_unknown_error);

        }

        return message;
    }

    public void showErrorDialog(String errorMessage) {
        // Uses the same Activity cast as sign-in, and the dialog is skipped while the activity is
        // finishing.
        if (!((Activity) mContext).isFinishing()) {
            new AlertDialog.Builder(mContext)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }
}
