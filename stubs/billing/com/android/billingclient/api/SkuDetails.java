/*
 * Stand-in for the Google Play Billing library (not served by the registries here): only what
 * this project calls, answering on the main looper like the real client. See BillingClient.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
