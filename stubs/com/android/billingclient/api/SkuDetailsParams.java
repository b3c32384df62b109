/* Stand-in for Play Billing: no Play Store here. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private List<String> skus;
    private String type;

    public static Builder newBuilder() { return new Builder(); }
    public List<String> getSkusList() { return skus; }
    public String getSkuType() { return type; }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) { params.skus = skus; return this; }
        public Builder setType(String type) { params.type = type; return this; }
        /**
         * Unchecked here; the real build() throws if the type or skus are unset.
         */
        public SkuDetailsParams build() { return params; }
    }
}
