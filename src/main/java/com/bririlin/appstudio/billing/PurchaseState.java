package com.bririlin.appstudio.billing;

/**
 * The state of a purchase. The ordinal is stored in MarketHistory.state, so the order is fixed:
 * PURCHASED is 0, and the first three follow the Google Play purchase state codes 0, 1 and 2.
 */
public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED,
    ALREADY_PURCHASED,
    FAILED,
    INVALID_PRODUCT_ID,
    /**
     * New states go after this one, so that stored ordinals keep their meaning.
     */
    SUBSCRIPTION_EXPIRED;

    /**
     * Maps a Google Play "purchaseState" code (0 purchased, 1 canceled, 2 refunded).
     */
    public static PurchaseState getStateForGooglePlayStateCode(int code) {
        switch (code) {
            case 0:
                return PURCHASED;
            case 1:
                return CANCELED;
            case 2:
                return REFUNDED;
            // Any other code counts as a failure and is never treated as a purchase.
            default:
                return FAILED;
        }
    }
}
