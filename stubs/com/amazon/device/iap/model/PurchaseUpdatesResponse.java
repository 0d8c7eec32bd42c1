/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): only the members
 * AmazonBillingManager and AmazonPurchasingListener use. See PurchasingService for its answers.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.List;

/** The stand-in's purchase updates: successful, no receipts, nothing more. */
public class PurchaseUpdatesResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, NOT_SUPPORTED
    }

    public RequestStatus getRequestStatus() {
        return RequestStatus.SUCCESSFUL;
    }

    public List<Receipt> getReceipts() {
        return Collections.emptyList();
    }

    public boolean hasMore() {
        return false;
    }
}
