/*
 * Stand-in for the in-app billing helper (com.android.vending.billing.util): an owned product.
 */
package com.android.vending.billing.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
