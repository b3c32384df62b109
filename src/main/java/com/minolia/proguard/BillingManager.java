/*
 * Drives a Google Play in-app purchase from connection to reporting, and keeps the state the
 * purchase steps share in static fields. ProductQueryListener stores skuDetails and
 * OrderCreateCallback stores sdkOrderId; only then can startPurchase launch the billing flow. Each
 * bought purchase, whether reported by the purchases listener or found again by a purchases query,
 * goes through handlePurchase to the server's order/client/notify. OrderNotifyCallback then
 * consumes the purchase and calls queryOrderStatus, which sends the revenue events to Adjust,
 * Firebase and Facebook. Every failure path closes the shared loading dialog and publishes code
 * 1001 with a message through Publisher.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.common.GoogleApiAvailability;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Publisher;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Objects;

import org.json.JSONObject;

/**
 * 谷歌支付操作管理类
 */
public class BillingManager {
    /**
     * Log tag that ProductQueryListener, OrderNotifyCallback and PurchaseRestoreTimer also use for
     * their billing log lines.
     */
    public static final String TAG = "BillingManager";

    /**
     * Null until connectBilling runs. startPurchase, OrderNotifyCallback and PurchaseRestoreTimer
     * dereference it without a check, so connectBilling must come first.
     */
    public static BillingClient billingClient;

    /**
     * Set by ProductQueryListener from the first result of the product query. It is never cleared
     * here, so it keeps the last product that was queried successfully.
     */
    public static SkuDetails skuDetails;

    /**
     * The billing flow carries this value as the profile id, but handlePurchase reads the id back
     * from each Purchase rather than from this field.
     */
    public static String sdkOrderId;

    /**
     * Holds the PasswordDialog that OrderCreateCallback shows when order/create returns a
     * changeUrl; no purchase is launched while that path is taken.
     */
    public static PasswordDialog webDialog;

    /**
     * Created on the first showLoading call and reused afterwards, so it stays bound to the
     * activity of that first call.
     */
    public static LoadingDialog loadingDialog;

    /**
     * 连接谷歌支付服务
     */
    public static void connectBilling(Activity activity) {
        // Only the first call builds the client. The purchases listener therefore keeps the
        // activity from that call, and later calls only start the connection again.
        if (billingClient == null) {
            // The availability code is only logged; the billing client is built whatever the
            // result.
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            Logger.logDebug(TAG, "GoogleApiAvailability: " + resultCode);
            // 初始化 BillingClient
            billingClient = BillingClient.newBuilder(activity.getApplicationContext()).setListener((result, purchases) -> {
                Logger.logDebug(TAG, "onPurchasesUpdated result code: " + result.getResponseCode());
                // An OK result with a null purchase list does not match this branch and falls to
                // the last else, which publishes a failure with the debug message.
                if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        // isNotify is true here, so a non-PURCHASED state or a failed server
                        // notify is published to the caller.
                        handlePurchase(activity, purchase, true);
                    }
                } else if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
                    // 关闭Loading
                    dismissLoading();
                    // 通知支付已取消
                    Publisher.instance().publish(4, 1001, "purchases canceled");
                } else {
                    // 关闭Loading
                    dismissLoading();
                    Logger.logDebug(TAG, "onPurchasesUpdated result msg: " + result.getDebugMessage());
                    // 通知支付失败
                    Publisher.instance().publish(4, 1001, result.getDebugMessage());
                }
            }).enablePendingPurchases().build();
        }
        // 开始连接应用内结算
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {

                Logger.logDebug(TAG, "onBillingSetupFinished result code: " + result.getResponseCode());

                if (result.getResponseCode() == BillingResponseCode.OK) {
                    // After each successful setup, owned INAPP purchases that were never consumed
                    // are processed again with isNotify false. A purchase whose notify failed
                    // earlier is therefore retried silently, without a second success callback.
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    Logger.logDebug(TAG, "queryPurchases result code: " + purchasesResult.getResponseCode());

                    // 检查Purchase是否成功
                    if (purchasesResult.getResponseCode() == BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
                        // 处理itemList
                        for (Purchase purchase : purchasesResult.getPurchasesList()) {
                            handlePurchase(activity, purchase, false);
                        }
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects at once with the same listener, so each later successful setup runs
                // the restore query above again.
                billingClient.startConnection(this);
                Logger.logDebug(TAG, "restart connect billing service...");
            }
        });
    }

    /**
     * 开始支付
     */
    public static void startPurchase(Activity activity) {
        // 检查sdk订单是否创建成功
        if (TextUtils.isEmpty(sdkOrderId)) {
            // 关闭Loading
            dismissLoading();
            // 通知创建订单失败
            Publisher.instance().publish(4, 1001, "sdkOrderId is empty");
            return;
        }

        // 检查商品信息是否拉取成功
        if (skuDetails == null) {
            // 关闭Loading
            dismissLoading();
            // 通知拉取商品信息失败
            Publisher.instance().publish(4, 1001, "skuDetails is null");
            return;
        }
        // 展示支付请求Loading
        showLoading(activity);
        // The role id goes into the account id field and sdkOrderId into the profile id field.
        // handlePurchase later reads that profile id back from the Purchase to name the server
        // order.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .setObfuscatedAccountId(YXOCenter.getInstance().getRole().getRoleId())
                .setObfuscatedProfileId(sdkOrderId)
                .build();
        //发起支付流程
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        Logger.logDebug(TAG, "launchBillingFlow response code: " + responseCode);
        // On OK the loading stays up; the purchases listener or handlePurchase closes it once Play
        // reports the outcome.
        if (responseCode != BillingResponseCode.OK) {
            // 关闭Loading
            BillingManager.dismissLoading();
            // 通知发起支付失败
            Publisher.instance().publish(4, 1001, "launchBillingFlow response code: " + responseCode);
        }
    }

    /**
     * 展示Loading
     */
    public static void showLoading(Activity activity) {
        // If the dialog already exists it is reused even when a different activity is passed.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 关闭Loading
     */
    public static void dismissLoading() {
        // Calling this before any showLoading does nothing, so every failure path can call it
        // unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 处理Purchase订单
     */
    public static void handlePurchase(Activity activity, Purchase purchase, boolean isNotify) {
        Logger.logDebug(TAG, purchase.toString());

        // 关闭Loading
        dismissLoading();

        // Any state other than PURCHASED, such as pending, is neither sent to the server nor
        // consumed. A restored purchase (isNotify false) in such a state is dropped without a
        // message and appears again at the next query.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Taking the order id from the purchase, not from the static field, lets a purchase
            // restored from an earlier session reach its own SDK order. This local shadows the
            // field.
            String sdkOrderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();

            ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
            apiRequestTask.retryCount = 3;
            apiRequestTask.retryDelaySeconds = 10;
            // payInfo is the purchase's original JSON string, passed unchanged.
            String payInfo = purchase.getOriginalJson();
            ArrayMap<String, Object> params = new ArrayMap<>();
            params.put("sdkOrderId", sdkOrderId);
            params.put("payInfo", payInfo);
            // Consumption happens only in OrderNotifyCallback.onSuccess. If this request fails
            // after its retries, the purchase stays owned and is sent again by the next setup
            // query or PurchaseRestoreTimer.
            apiRequestTask.startRequest("order/client/notify", params, null, new OrderNotifyCallback(purchase, isNotify, sdkOrderId, activity));
        } else if (isNotify) {
            // 通知谷歌订单异常
            Publisher.instance().publish(4, 1001, "onPurchaseState: " + purchase.getPurchaseState());
        }
    }

    /**
     * 查询订单状态并上报充值事件
     */
    public static void queryOrderStatus(Activity activity, String orderId) {
        // Called from OrderNotifyCallback after a successful notify, for restored purchases as
        // well as live ones.
        ApiRequestTask apiRequestTask = new ApiRequestTask(activity);
        apiRequestTask.retryCount = 3;
        apiRequestTask.retryDelaySeconds = 10;
        // The first order/query waits for initialDelaySeconds, on top of the same retry settings
        // that the notify request uses.
        apiRequestTask.initialDelaySeconds = 10;
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("sdkOrderId", orderId);
        apiRequestTask.startRequest("order/query", params, null, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                try {

                    // getInt throws if isReport is missing. The catch below rethrows that as an
                    // unchecked exception. Any value other than 1 reports nothing.
                    int isReport = jsonObject.getInt("isReport");

                    if (isReport == 1) {

                        // The amount from the server is reported in USD to every provider,
                        // whatever currency the Play product had.
                        double value = jsonObject.getDouble("amount");

                        // optInt returns 0 for a missing key, so an absent isFirst counts as a
                        // repeat purchase.
                        boolean isFirst = jsonObject.optInt("isFirst") == 1;
                        // Token index 2 is the first-purchase event and index 3 the regular one,
                        // and only one Adjust event is sent. A first purchase with an empty index
                        // 2 falls through to the index 3 event. Example: isFirst true, tokens[2]
                        // "" and tokens[3] set sends the regular event.
                        if (isFirst && AnalyticsHelper.adjustEventTokens != null && !Objects.equals(AnalyticsHelper.adjustEventTokens[2], "")) {
                            // 上报adjust首冲事件
                            AdjustEvent event = new AdjustEvent(AnalyticsHelper.adjustEventTokens[2]);
                            event.setOrderId(orderId);
                            event.setRevenue(value, "USD");
                            Adjust.trackEvent(event);
                            Logger.logDebug(AnalyticsHelper.TAG, "firstPurchase: adj_event_token = " + AnalyticsHelper.adjustEventTokens[2]);
                        } else if (AnalyticsHelper.adjustEventTokens != null && !Objects.equals(AnalyticsHelper.adjustEventTokens[3], "")) {
                            // 上报adjust充值事件
                            AdjustEvent event = new AdjustEvent(AnalyticsHelper.adjustEventTokens[3]);
                            event.setOrderId(orderId);
                            event.setRevenue(value, "USD");
                            Adjust.trackEvent(event);
                            Logger.logDebug(AnalyticsHelper.TAG, "onPurchase: adj_event_token = " + AnalyticsHelper.adjustEventTokens[3]);
                        }

                        // Unlike the Adjust branch, this block is not exclusive with the one
                        // below, so a first purchase logs both the first-purchase event and the
                        // purchase event. Because && binds tighter than ||, mode 0 sends to both
                        // providers, while mode 1 sends only to the one named by activeProvider.
                        if (isFirst && AnalyticsHelper.analyticsEventNames != null && !Objects.equals(AnalyticsHelper.analyticsEventNames[2], "")) {
                            if (AnalyticsHelper.analyticsMode == 0 ||
                                    AnalyticsHelper.analyticsMode == 1 && Objects.equals(AnalyticsHelper.activeProvider, "google_ads")
                            ) {
                                // 上报firebase首冲事件
                                Bundle bundle = new Bundle();
                                bundle.putString("transaction_id", orderId);
                                bundle.putDouble("value", value);
                                bundle.putString("currency", "USD");
                                AnalyticsHelper.firebaseAnalytics.logEvent(AnalyticsHelper.analyticsEventNames[2], bundle);
                                Logger.logDebug(AnalyticsHelper.TAG, "firstPurchase: firebase_event_name = " + AnalyticsHelper.analyticsEventNames[2]);
                            }
                            if (AnalyticsHelper.analyticsMode == 0 ||
                                    AnalyticsHelper.analyticsMode == 1 && Objects.equals(AnalyticsHelper.activeProvider, "facebook")
                            ) {
                                Bundle bundle = new Bundle();
                                bundle.putString("fb_content_id", orderId);
                                bundle.putDouble("_valueToSum", value);
                                bundle.putString("fb_currency", "USD");
                                AnalyticsHelper.facebookLogger.logEvent(AnalyticsHelper.analyticsEventNames[2], bundle);
                                Logger.logDebug(AnalyticsHelper.TAG, "firstPurchase: facebook_event_name = " + AnalyticsHelper.analyticsEventNames[2]);
                            }
                        }

                        // analyticsEventNames[3] must be non-empty for either provider to be
                        // called. Firebase logs the fixed event name "purchase" here, and Facebook
                        // goes through logPurchase rather than logEvent.
                        if (AnalyticsHelper.analyticsEventNames != null && !Objects.equals(AnalyticsHelper.analyticsEventNames[3], "")) {
                            if (AnalyticsHelper.analyticsMode == 0 ||
                                    AnalyticsHelper.analyticsMode == 1 && Objects.equals(AnalyticsHelper.activeProvider, "google_ads")
                            ) {
                                // 上报firebase充值事件
                                Bundle bundle = new Bundle();
                                bundle.putString("transaction_id", orderId);
                                bundle.putDouble("value", value);
                                bundle.putString("currency", "USD");
                                AnalyticsHelper.firebaseAnalytics.logEvent("purchase", bundle);
                                Logger.logDebug(AnalyticsHelper.TAG, "onPurchase: firebase_event_name = " + AnalyticsHelper.analyticsEventNames[3]);
                            }
                            if (AnalyticsHelper.analyticsMode == 0 ||
                                    AnalyticsHelper.analyticsMode == 1 && Objects.equals(AnalyticsHelper.activeProvider, "facebook")
                            ) {
                                Bundle bundle = new Bundle();
                                bundle.putString("fb_content_id", orderId);
                                bundle.putString("fb_currency", "USD");
                                // The double is converted with new BigDecimal(double), so the
                                // exact binary value of the amount is passed.
                                AnalyticsHelper.facebookLogger.logPurchase(new BigDecimal(value), Currency.getInstance("USD"), bundle);
                                Logger.logDebug(AnalyticsHelper.TAG, "onPurchase: facebook_event_name = " + AnalyticsHelper.analyticsEventNames[3]);
                            }
                        }
                    }
                } catch (Throwable tr) {
                    // Exceptions inside onSuccess, such as a missing amount, escape to whatever
                    // invoked the callback.
                    throw rethrow(tr);
                }
            }

            // 不声明受检异常地重新抛出
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }
}
