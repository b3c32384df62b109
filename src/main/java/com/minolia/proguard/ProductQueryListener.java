/*
 * Receives the Play product details for a purchase request and then asks the server to create an
 * SDK order. The role, product and price fields are sent to order/create, and OrderCreateCallback
 * continues from the reply.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.util.ArrayMap;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.data.PurchaseInfo;

import java.util.List;

/**
 * 商品信息查询结果回调，随后请求创建SDK订单
 */
public final class ProductQueryListener implements SkuDetailsResponseListener {

    public final PurchaseInfo purchaseInfo;
    
    public final Activity activity;

    public ProductQueryListener(PurchaseInfo purchaseInfo, Activity activity) {
        this.purchaseInfo = purchaseInfo;
        this.activity = activity;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {

        Logger.logDebug(BillingManager.TAG, "onSkuDetailsResponse result code: " + result.getResponseCode());

        // Only the first returned product is used. A null or empty list leaves
        // BillingManager.skuDetails as it was, so it may be null or a product from an earlier
        // query. order/create is still requested, and startPurchase then relies on that old value.
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            BillingManager.skuDetails = skuDetailsList.get(0);
            Logger.logDebug(BillingManager.TAG, BillingManager.skuDetails.toString());
            // 谷歌订单返回的币种覆盖PurchaseInfo中的币种信息
            purchaseInfo.setCurrency(BillingManager.skuDetails.getPriceCurrencyCode());
        }

        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("serverId", YXOCenter.getInstance().getRole().getServerId());
        params.put("serverName", YXOCenter.getInstance().getRole().getServerName());
        params.put("roleId", YXOCenter.getInstance().getRole().getRoleId());
        params.put("roleName", YXOCenter.getInstance().getRole().getRoleName());
        params.put("orderId", purchaseInfo.getOrderId());
        params.put("productId", purchaseInfo.getProductId());
        params.put("productName", purchaseInfo.getProductName());
        params.put("amount", purchaseInfo.getProductPrice());
        params.put("currency", purchaseInfo.getCurrency());
        // ext is sent only when it is non-null, so the server sees no ext key at all in that case.
        if (purchaseInfo.getExt() != null) {
            params.put("ext", purchaseInfo.getExt());
        }
        // 请求创建SDK订单
        HttpRequestTask httpRequestTask = new HttpRequestTask(activity);
        // The order/create result continues in OrderCreateCallback, which stores sdkOrderId and
        // starts the purchase.
        httpRequestTask.startRequest("order/create", params, null, new OrderCreateCallback(activity));
    }
}
