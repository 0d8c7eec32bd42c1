/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): only the members
 * AmazonBillingManager and AmazonPurchasingListener use. See PurchasingService for its answers.
 */
package com.amazon.device.iap.model;

import java.util.Date;

/** The stand-in sells nothing, so it never issues a receipt. */
public class Receipt {
    private String receiptId;
    private String sku;
    private ProductType productType;
    private Date purchaseDate;
    private Date cancelDate;

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return cancelDate;
    }

    public boolean isCanceled() {
        return cancelDate != null;
    }
}
