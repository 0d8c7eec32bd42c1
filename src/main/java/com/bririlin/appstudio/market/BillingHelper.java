/*
 * Bridges Google Play in-app billing and the local issue and subscription database. Price lookups
 * read unpriced product ids from SQLite and pass them to the billing manager. Purchases flow from
 * startStore, which launches a buy intent, to handleBillingActivityResult, which verifies the
 * signed purchase JSON, and on to purchaseResponse. That method records the event on a
 * single-thread executor and posts subscription changes through a static Handler. The static
 * mActiveProductId names the product whose purchase flow is open and is cleared once a result
 * arrives, and a nonce in the developer payload is consumed the first time it passes a check.
 */
package com.bririlin.appstudio.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.BaseFeaturedManagerActivity;
import com.bririlin.appstudio.billing.BillingManager;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    private static final String TAG = BillingHelper.class.getSimpleName();

    private static final int RC_REQUEST = 10001; // arbitrary but has to match request code

    /**
     * The defined executor for the purchase task.
     */
    public static Executor sTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Read when a purchase result comes back cancelled, so the cancel notice can name the product
     * and its type; clearActiveProductInfo resets it to null after each non-null result.
     */
    public static String mActiveProductId;

    /**
     * Created when the class loads, so it posts to the looper of the thread that first loads
     * BillingHelper; purchaseResponse uses it to run subscription callbacks outside the executor
     * thread.
     */
    private static Handler mHandler = new Handler();

    /**
     * Only logs which product kinds the billing manager supports; it starts nothing itself.
     */
    public void initializeBillingIfEnabled() {
        if (Constants.ENABLE_IN_APP_PURCHASE) {
            Log.i(TAG, "in-app items support:" + getBillingManager().isInAppItemSupported());
            Log.i(TAG, "subscriptions support:" + getBillingManager().isSubscriptionSupported());
        } else {
            Log.i(TAG, "billing is disabled");
        }
    }

    /**
     * Requests Play price details only for rows whose price is still missing: issues with a
     * purchaseId but no displayPrice, and subscriptions with an identifier but no price.
     * Subscriptions are queried before in-app items, and an empty id list skips its call, so when
     * everything is priced no request goes out.
     */
    public void invokeSkuDetailRequest() {
        if (Constants.ENABLE_IN_APP_PURCHASE) {

            SQLiteDatabase db = getReadableDatabase();

            Cursor itemsIdsCursor = db.rawQuery("SELECT purchaseId FROM Issue WHERE purchaseId IS NOT NULL AND  displayPrice IS NULL", null);
            Cursor subIdsCursor = db.rawQuery("SELECT identifier FROM Subscription WHERE identifier IS NOT NULL AND price IS NULL", null);

            BillingManager billingManager = getBillingManager();
            try {

                ArrayList<String> itemsIds = buildSkuIds(itemsIdsCursor);
                ArrayList<String> subIds = buildSkuIds(subIdsCursor);

                if (!subIds.isEmpty()) {
                    billingManager.getSkuDetails(subIds, "subs");
                }

                if (!itemsIds.isEmpty()) {
                    billingManager.getSkuDetails(itemsIds, "inapp");
                }
            } catch (Exception e) {
                Log.e(TAG, "failed to fetch SKUs " + e);
            } catch (Throwable e) {
                Log.e(TAG, "failed to fetch SKUs ");
            } finally {
                // Both cursors are closed here whatever happened above, including when building an
                // id list failed.
                itemsIdsCursor.close();
                subIdsCursor.close();
            }
        }
    }

    /**
     * Unlike restoreTransactions, this runs without checking ENABLE_IN_APP_PURCHASE, and the
     * restore is issued after the consume.
     */
    public void consumeAll() {
        getBillingManager().consumeAll();
        getBillingManager().restoreTransactions();
    }

    /**
     * Cleans up resources used by billing.
     */
    public void billingCleanUp() {
        AppStudioCore.getInstance().unBindBillingService();
    }

    /**
     * Restores the transactions if in-app purchases are enabled.
     */
    public void restoreTransactions() {
        if (Constants.ENABLE_IN_APP_PURCHASE) {
            getBillingManager().restoreTransactions();
        }
    }

    /**
     * Both accessors are protected, so a subclass can supply its own database or billing manager.
     */
    protected SQLiteDatabase getReadableDatabase() {
        return AppStudioCore.getInstance().getReadableDatabase();
    }

    protected BillingManager getBillingManager() {
        return AppStudioCore.getInstance().getBillingManager();
    }

    /**
     * Reads column 0 of each row and drops empty strings; the cursor is left past its last row, so
     * it cannot be read again without moving it back.
     */
    protected ArrayList<String> buildSkuIds(Cursor itemsIdsCursor) throws Throwable {
        ArrayList<String> itemsIds = new ArrayList<String>();
        while (itemsIdsCursor.moveToNext()) {
            String itemId = itemsIdsCursor.getString(0);
            if (!itemId.isEmpty()) {
                itemsIds.add(itemId);
            }
        }

        return itemsIds;
    }

    /**
     * Acts only on the purchase-event broadcast that PurchaseRequest sends; any other action
     * returns without effect. A missing pending intent throws, while a failed launch is only
     * logged, so the caller sees no error in that case.
     */
    public void startStore(Activity activity, Intent intent) {
        String action = intent.getAction();
        if (BaseFeaturedManagerActivity.BILLING_MANAGER_PURCHASE_EVENT.equals(action)) {
            PendingIntent buyIntent = intent.getParcelableExtra(BaseFeaturedManagerActivity.BM_PENDING_INTENT_EXTRA);

            if (buyIntent == null) {
                throw new IllegalArgumentException("pending intent is null");
            }

            try {
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns true only for response code 0 with purchase data present, after passing that data to
     * purchaseStateChanged with the nonce check on. Code 7, item already owned, offers the
     * clear-data dialog, and code 1, user cancelled, notifies the billing manager about the active
     * product. Any non-null intent clears the active product id whatever the code; a null intent
     * returns false and leaves it set.
     */
    public boolean handleBillingActivityResult(Activity activity, Intent data) {
        boolean handled = false;
        if (data != null) {
            // A missing extra reads as -1, which matches none of the branches below.
            int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (responseCode == 0 && purchaseData != null) {
                // successful purchase
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                BillingHelper.purchaseStateChanged(purchaseData, dataSignature, false);
                handled = true;
            } else if (responseCode == 7) {
                showClearDataDialog(activity);
            } else if (responseCode == 1) {
                // purchase cancelled event
                BillingManager.notifyPurchaseCancelled(mActiveProductId, getProductType(mActiveProductId));
            }

            clearActiveProductInfo();
        }

        return handled;
    }

    /**
     * Classifies by lookup: an id that matches an issue is an in-app product, any other non-empty
     * id is taken as a subscription, and null or empty gives null. For example, an id with no
     * Issue row returns "subs".
     */
    public static String getProductType(String productId) {
        String type = null;
        if (!TextUtils.isEmpty(productId)) {
            Issue issue = Issue.issueForPurchaseId(productId);
            if (issue != null) {
                type = "inapp";
            } else {
                type = "subs";
            }
        }
        return type;
    }

    public static void clearActiveProductInfo() {
        mActiveProductId = null;
    }

    /**
     * Only issues are handled; an id with no matching issue, such as a subscription id, is
     * ignored.
     */
    public static void handleAlreadyOwnedItem(String productId) {
        Issue issue = Issue.issueForPurchaseId(productId);
        if (issue != null) {
            issue.markAsPurchased(PurchaseMethods.GOOGLE);
        }
    }

    /**
     * Does nothing when the activity is finishing; otherwise OK opens the system application
     * settings and Cancel just dismisses the dialog.
     */
    public void showClearDataDialog(final Activity activity) {
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(R.string.clear_google_play_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS));
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    /**
     * RestoreTransactionsRequest passes skipNonceCheck true and handleBillingActivityResult passes
     * false. A null result from getVerifiedPurchases, from bad JSON or a failed check, drops the
     * event without any notice.
     */
    public static void purchaseStateChanged(final String signedData, final String signature, final boolean skipNonceCheck) {

        ArrayList<Security.VerifiedPurchase> purchases = getVerifiedPurchases(signedData, signature, skipNonceCheck);

        if (purchases != null) {
            dispatchPurchaseResponse(purchases);
        }
    }

    public static void dispatchPurchaseResponse(ArrayList<Security.VerifiedPurchase> purchases) {
        for (Security.VerifiedPurchase vp : purchases) {
            purchaseResponse(vp.purchaseState, vp.productId, vp.orderId, vp.purchaseTime, vp.developerPayload);
        }
    }

    /**
     * Logs the event and queues the database update on sTaskExecutor, whose single thread applies
     * updates one at a time in order of arrival. The developer payload picks the path: null or
     * containing "inapp" takes the in-app branch, containing "subs" but not "inapp" takes the
     * subscription branch, and anything else is ignored. For example "subs17" is a subscription
     * event and "inapp17" an in-app one.
     */
    public static void purchaseResponse(final PurchaseState purchaseState, final String productId,
            final String orderId, final long purchaseTime, final String developerPayload) {

        Log.d(TAG, "PURCHASE MADE");
        Log.d(TAG, "STATE --> " + purchaseState);
        Log.d(TAG, "PRODUCT ID --> " + productId);
        Log.d(TAG, "ORDER ID --> " + orderId);
        Log.d(TAG, "PURCHASE TIME --> " + purchaseTime);
        AsyncTask updateDbTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {

                    if (developerPayload != null && !developerPayload.contains("inapp")) {

                        if (developerPayload.contains("subs")) {
                            Log.v(TAG, "SUBSCRIPTION EVENT");

                            // Play reports purchaseTime in epoch milliseconds. An expired
                            // subscription gets the time this task runs as its end date; every
                            // other state leaves the end date null.
                            Date startDate = new Date(purchaseTime);
                            Date endDate = null;

                            if (purchaseState == PurchaseState.SUBSCRIPTION_EXPIRED) {
                                Log.v(TAG, "SUBSCRIPTION EXPIRED");
                                endDate = new Date();
                            }

                            Log.v(TAG, "START DATE --> " + startDate);
                            Log.v(TAG, "END DATE   --> " + endDate);

                            MarketHistory.handleSubscriptionEvent(orderId, productId, purchaseState, purchaseTime, startDate, endDate, developerPayload);

                            // Only purchased or already-purchased states grant access; any other
                            // state, such as cancelled or expired, is reported as a revocation.
                            // Both callbacks go through mHandler so AppStudioCore handles them on
                            // its looper rather than on the executor thread.
                            if (purchaseState == PurchaseState.PURCHASED || purchaseState == PurchaseState.ALREADY_PURCHASED) {
                                Issue.setMostRecentBeforeDateAsPurchased(startDate, productId, PurchaseMethods.GOOGLE);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppStudioCore.getInstance().handleSubscriptionPurchased(productId);
                                    }
                                });
                            } else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppStudioCore.getInstance().handleSubscriptionRevoked(productId);
                                    }
                                });
                            }
                        }

                    } else {
                        Log.v(TAG, "INAPP EVENT");
                        MarketHistory.handlePurchaseEvent(orderId, productId, purchaseState, purchaseTime, developerPayload);
                        Issue issue = Issue.issueForPurchaseId(productId);
                        // An issue is marked only while it has no purchase date, so replaying the
                        // same purchase during a restore keeps the first date.
                        if (issue != null && issue.getPurchaseDate() == null) {
                            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
                            issue.markAsPurchased(db, new Date(purchaseTime), PurchaseMethods.GOOGLE);
                        }
                    }
                } catch (Throwable t) {
                    // Any failure is logged and swallowed here, so a failed update ends quietly
                    // instead of propagating out of the background task.
                    Log.e(TAG, "Failed to handle a purchase response", t);
                }
                return null;
            };
        };
        updateDbTask.executeOnExecutor(sTaskExecutor);
    }

    /**
     * Returns a one-element list when the JSON parses, the signature verifies or the product is
     * the test id, and the payload passes or its check is skipped; otherwise it returns null.
     * Missing fields come back as empty strings or 0 through the opt getters, so an absent
     * developerPayload is "" rather than null.
     */
    public static ArrayList<Security.VerifiedPurchase> getVerifiedPurchases(final String signedData, final String signature,
            final boolean skipNonceCheck) {

        ArrayList<Security.VerifiedPurchase> purchases = null;
        try {
            JSONObject json = new JSONObject(signedData);

            String orderId = json.optString("orderId");
            String productId = json.optString("productId");
            long purchaseTime = json.optLong("purchaseTime");
            int purchaseStateInt = json.optInt("purchaseState");
            PurchaseState purchaseState = PurchaseState.getStateForGooglePlayStateCode(purchaseStateInt);
            String developerPayload = json.optString("developerPayload");

            // The test product id bypasses signature verification entirely.
            boolean isTestPurchase = productId.equals("android.test.purchased");// for testing
            if (isTestPurchase || Security.verifyPurchaseV3(signedData, signature)) {

                if (skipNonceCheck || isDeveloperPayloadOk(developerPayload)) {
                    purchases = new ArrayList<Security.VerifiedPurchase>();
                    String notifyId = null;
                    Security.VerifiedPurchase vp = new Security.VerifiedPurchase(purchaseState, notifyId, productId, orderId, purchaseTime, developerPayload);
                    purchases.add(vp);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return purchases;
    }

    /**
     * Accepts a payload carrying a known nonce under either type prefix; the in-app prefix is
     * checked first.
     */
    private static boolean isDeveloperPayloadOk(final String developerPayload) {
        return isNonceConfirmed(developerPayload, "inapp") || isNonceConfirmed(developerPayload, "subs");
    }

    /**
     * Expects the type prefix followed by a decimal nonce: "inapp42" gives substring(5) = "42" and
     * nonce 42. A known nonce is removed once matched, so the same payload fails a second check; a
     * payload without the type returns false.
     */
    private static boolean isNonceConfirmed(String developerPayload, String type) {

        boolean isNonce = false;

        long nonce = -1;

        if (developerPayload.contains(type)) {
            String nonceString = developerPayload.substring(type.length());
            nonce = new Long(nonceString);
            isNonce = Security.isNonceKnown(nonce);
        }

        if (isNonce) {
            Security.removeNonce(nonce);
        }

        return isNonce;
    }
}
