/* Stand-in for Play Billing: no Play Store here. */
package com.android.billingclient.api;

/**
 * Play Billing builds SkuDetails from the store's JSON and offers getType and getPrice; this stub
 * takes three fields and has neither getter.
 */
public class SkuDetails {
    private final String sku, type, currency;

    SkuDetails(String sku, String type, String currency) {
        this.sku = sku;
        this.type = type;
        this.currency = currency;
    }

    public String getSku() { return sku; }
    public String getPriceCurrencyCode() { return currency; }
    @Override public String toString() { return "SkuDetails: " + sku + " " + type + " " + currency; }
}
