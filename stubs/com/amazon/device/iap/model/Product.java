/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK (com.amazon.device.iap): only the members
 * AmazonBillingManager and AmazonPurchasingListener use. See PurchasingService for its answers.
 */
package com.amazon.device.iap.model;

/** The stand-in knows no products, so it never makes one. */
public class Product {
    private String sku;
    private String description;
    private String price;
    private String title;
    private ProductType productType;

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public ProductType getProductType() {
        return productType;
    }
}
