/* Stand-in for Play Billing: no Play Store here. */
package com.android.billingclient.api;

public class BillingFlowParams {
    private SkuDetails skuDetails;
    private String accountId, profileId;

    public static Builder newBuilder() { return new Builder(); }
    public SkuDetails getSkuDetails() { return skuDetails; }
    public String getObfuscatedAccountId() { return accountId; }
    public String getObfuscatedProfileId() { return profileId; }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) { params.skuDetails = skuDetails; return this; }
        public Builder setObfuscatedAccountId(String id) { params.accountId = id; return this; }
        public Builder setObfuscatedProfileId(String id) { params.profileId = id; return this; }
        /**
         * Checks nothing here; the real builder throws when no SkuDetails were set.
         */
        public BillingFlowParams build() { return params; }
    }
}
