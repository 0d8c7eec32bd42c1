/*
 * Stand-in for the Google Play Store's in-app billing service (the service bound with action
 * com.android.vending.billing.InAppBillingService.BIND). It takes no payment: a buy request answers
 * BILLING_UNAVAILABLE (3), so nothing is bought; the purchase list is empty. Only a test's own call
 * to recordPurchase adds an owned product: the store then answers ITEM_ALREADY_OWNED (7) to a buy
 * request for it and lists it in getPurchases, signed with this stand-in's own RSA key
 * (publicKey()), not the app's configured key.
 */
package com.bririlin.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingService extends Service {

    private static final KeyPair KEYS = newKeyPair();

    /** productId -> {type, purchase JSON, signature, token} */
    private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();

    private static int sOrderCount;

    private static final IInAppBillingService.Stub BINDER = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion == 3 ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            // Always empty; the Play service lists details of each requested SKU it knows.
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            synchronized (sOwned) {
                // No BUY_INTENT is ever put; the Play service adds one with code 0.
                result.putInt("RESPONSE_CODE", sOwned.containsKey(sku) ? 7 : 3);
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (sOwned) {
                for (String[] owned : sOwned.values()) {
                    if (owned[0].equals(type)) {
                        data.add(owned[1]);
                        signatures.add(owned[2]);
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (sOwned) {
                for (Iterator<String[]> it = sOwned.values().iterator(); it.hasNext(); ) {
                    if (it.next()[3].equals(purchaseToken)) {
                        it.remove();
                        return 0;
                    }
                }
            }
            return 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return BINDER;
    }

    /** A test's own call: the user owns this product from now on. */
    public static void recordPurchase(String packageName, String productId, String type, String developerPayload) {
        synchronized (sOwned) {
            String token = "token." + (++sOrderCount);
            try {
                String json = new JSONObject().put("orderId", "standin." + sOrderCount).put("packageName", packageName)
                        .put("productId", productId).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0).put("developerPayload", developerPayload)
                        .put("purchaseToken", token).toString();
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(KEYS.getPrivate());
                signature.update(json.getBytes("UTF-8"));
                sOwned.put(productId, new String[] {type, json,
                        Base64.encodeToString(signature.sign(), Base64.NO_WRAP), token});
            } catch (JSONException | java.io.IOException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Forgets every recorded purchase. */
    public static void clear() {
        synchronized (sOwned) {
            sOwned.clear();
        }
    }

    /** The Base64 X.509 public key that checks this stand-in's signatures. */
    public static String publicKey() {
        return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
