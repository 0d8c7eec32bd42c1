/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): only the members
 * AmazonBillingManager and AmazonPurchasingListener use. See PurchasingService for its answers.
 */
package com.amazon.device.iap.model;

/** The stand-in's purchase answer: FAILED, no receipt. */
public class PurchaseResponse {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED
    }

    private final RequestId requestId;

    public PurchaseResponse(RequestId requestId) {
        this.requestId = requestId;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return RequestStatus.FAILED;
    }

    public Receipt getReceipt() {
        return null;
    }
}
