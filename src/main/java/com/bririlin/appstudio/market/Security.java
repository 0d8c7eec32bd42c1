package com.bririlin.appstudio.market;

import android.text.TextUtils;
import android.util.Base64;

import com.bririlin.appstudio.billing.PurchaseState;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

/**
 * Checks the store's signature on purchase data against the configured public key, and keeps the
 * nonces sent as developer payload so that a purchase answer can be matched to its request.
 */
public class Security {

    private static final String TAG = Security.class.getSimpleName();

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Nonces are made and checked from different threads, so every access locks the set.
     */
    private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

    /**
     * A purchase as the store reported it, once its signature has been checked.
     */
    public static class VerifiedPurchase {
        public PurchaseState purchaseState;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;

        public VerifiedPurchase(PurchaseState purchaseState, String notificationId, String productId,
                String orderId, long purchaseTime, String developerPayload) {
            this.purchaseState = purchaseState;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }
    }

    public static long generateNonce() {
        // Clearing the sign bit keeps the nonce in 0..Long.MAX_VALUE, so "inapp" or "subs" plus
        // the nonce never holds a minus sign.
        long nonce = RANDOM.nextLong() & Long.MAX_VALUE;
        synchronized (sKnownNonces) {
            sKnownNonces.add(nonce);
        }
        return nonce;
    }

    public static void removeNonce(long nonce) {
        synchronized (sKnownNonces) {
            sKnownNonces.remove(nonce);
        }
    }

    public static boolean isNonceKnown(long nonce) {
        synchronized (sKnownNonces) {
            return sKnownNonces.contains(nonce);
        }
    }

    /**
     * @return true only when the signature is a valid SHA1withRSA signature of the data made with
     * the private key matching {@link Constants#MARKET_ENCODED_PUBLIC_KEY}.
     */
    public static boolean verifyPurchaseV3(String signedData, String signature) {
        // An empty configured key makes every check return false.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)
                || TextUtils.isEmpty(Constants.MARKET_ENCODED_PUBLIC_KEY)) {
            Log.w(TAG, "purchase data, signature or public key missing");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(Constants.MARKET_ENCODED_PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the data exactly as received, so the data
            // must not be parsed and rebuilt before this check.
            sig.update(signedData.getBytes("UTF-8"));
            if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.w(TAG, "signature does not match the purchase data");
        } catch (Exception e) {
            Log.w(TAG, "signature check failed: " + e);
        }
        return false;
    }
}
