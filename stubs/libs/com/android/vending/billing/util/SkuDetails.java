/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util): a product's listing.
 */
package com.android.vending.billing.util;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
