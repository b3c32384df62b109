/*
 * A one-shot CountDownTimer that, when it finishes, queries the owned INAPP purchases and passes
 * each one to BillingManager.handlePurchase without notifying the caller. Purchases whose server
 * notify or consumption did not complete are sent again this way.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.os.CountDownTimer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

/**
 * 恢复丢单
 */
public final class PurchaseRestoreTimer extends CountDownTimer {

    public final Activity activity;

    public PurchaseRestoreTimer(long millisInFuture, long countDownInterval, Activity activity) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // 不处理定时
    }

    @Override
    public void onFinish() {
        // BillingManager.billingClient must already exist, which means connectBilling has run
        // before the timer finishes.
        Purchase.PurchasesResult purchasesResult = BillingManager.billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        Logger.logDebug(BillingManager.TAG, "queryPurchases result code: " + purchasesResult.getResponseCode());

        // 检查Purchase是否成功
        if (purchasesResult.getResponseCode() == BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
            // 处理itemList
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                // isNotify is false, so a restored purchase publishes nothing on success or on a
                // non-purchased state.
                BillingManager.handlePurchase(activity, purchase, false);
            }
        }
        cancel();
    }
}
