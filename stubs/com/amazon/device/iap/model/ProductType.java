/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): only the members
 * AmazonBillingManager and AmazonPurchasingListener use. See PurchasingService for its answers.
 */
package com.amazon.device.iap.model;

/**
 * Only SUBSCRIPTION here; the SDK also has CONSUMABLE and ENTITLED.
 */
public enum ProductType {
    SUBSCRIPTION
}
