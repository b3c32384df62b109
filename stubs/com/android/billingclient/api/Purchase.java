/* Stand-in for Play Billing: no Play Store here. */
package com.android.billingclient.api;

import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }

    public static class PurchasesResult {
        private final int code;
        private final List<Purchase> list;

        PurchasesResult(int code, List<Purchase> list) { this.code = code; this.list = list; }
        public int getResponseCode() { return code; }
        public List<Purchase> getPurchasesList() { return list; }
    }

    private final String sku, token;
    private final int state;
    private final AccountIdentifiers ids;

    Purchase(String sku, String token, int state, AccountIdentifiers ids) {
        this.sku = sku;
        this.token = token;
        this.state = state;
        this.ids = ids;
    }

    public String getPurchaseToken() { return token; }
    public int getPurchaseState() { return state; }
    /**
     * Gives an object even when both ids are null; the real method then returns null.
     */
    public AccountIdentifiers getAccountIdentifiers() { return ids; }
    @Override public String toString() { return "Purchase: " + getOriginalJson(); }

    /**
     * Built from the stub's own fields, unlike the real method, which returns the store's signed
     * JSON.
     */
    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", sku).put("purchaseToken", token).put("purchaseState", state)
                    .put("obfuscatedAccountId", ids.getObfuscatedAccountId())
                    .put("obfuscatedProfileId", ids.getObfuscatedProfileId()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
