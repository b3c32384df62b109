/* Stand-in for Play Billing: no Play Store here.
   A local store kept in memory; answers arrive on the main looper. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType { public static final String INAPP = "inapp"; }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * Does nothing here; the real builder throws in build() unless this was called.
         */
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean pays;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }
    public static Builder newBuilder(Context context) { return new Builder(); }
    public static void setPays(boolean value) { pays = value; }
    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
    private static BillingResult result(int code) { return new BillingResult(code, ""); }
    public boolean isReady() { return ready; }
    public void endConnection() { ready = false; }

    public void startConnection(BillingClientStateListener l) {
        ready = true;
        post(() -> l.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(owned));
    }

    /**
     * Invents USD details for every requested sku; the real client returns only products the Play
     * Store knows.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType(), "USD"));
        }
        post(() -> l.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        }
        // Completes at once without a purchase screen, as purchased if pays is set and pending
        // otherwise; the real client shows Google Play's purchase dialog.
        post(() -> {
            int state = pays ? Purchase.PurchaseState.PURCHASED : Purchase.PurchaseState.PENDING;
            Purchase purchase = new Purchase(params.getSkuDetails().getSku(), UUID.randomUUID().toString(), state,
                    new AccountIdentifiers(params.getObfuscatedAccountId(), params.getObfuscatedProfileId()));
            if (state == Purchase.PurchaseState.PURCHASED) {
                owned.add(purchase);
            }
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        String token = params.getPurchaseToken();
        int code = owned.removeIf(p -> p.getPurchaseToken().equals(token))
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        post(() -> l.onConsumeResponse(result(code), token));
    }
}
