/*
 * Handles the server's reply to order/client/notify for one Purchase. After a success it consumes
 * the purchase in Play billing, publishes 1000 with the order id for live purchases, and hands the
 * order to BillingManager.queryOrderStatus for revenue reporting.
 */
package com.minolia.proguard;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.minolia.overseas.callback.Publisher;

import org.json.JSONObject;

/**
 * 订单通知结果回调，成功后消耗商品
 */
public final class OrderNotifyCallback extends HttpCallback {

    public final Purchase purchase;
    public final boolean notify;
    public final String orderId;
    public final Activity activity;

    public OrderNotifyCallback(Purchase purchase, boolean notify, String orderId, Activity activity) {
        this.purchase = purchase;
        this.notify = notify;
        this.orderId = orderId;
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject jsonObject) {
        // 谷歌支付结算消耗商品
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The consume result is only logged. If consumption fails, the purchase stays owned and
        // the next purchases query sends it to the server again.
        BillingManager.billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {
                Logger.logDebug(BillingManager.TAG, "onConsumeResponse code: " + result.getResponseCode());
            }
        });
        // notify is false for purchases found by a purchases query, so those reach the server and
        // the reporting step without a success callback.
        if (notify) {
            // 通知支付成功
            Publisher.instance().publish(4, 1000, orderId);
        }
        // 查询订单状态
        BillingManager.queryOrderStatus(activity, orderId);
    }

    @Override
    public void onFailure(int status, String msg, JSONObject jsonObject) {
        // Nothing is consumed on failure, so the purchase can be found again by a later query.
        if (notify) {
            // 通知支付失败
            Publisher.instance().publish(4, 1001, "OrderPollTask notify: " + msg);
        }
    }
}
