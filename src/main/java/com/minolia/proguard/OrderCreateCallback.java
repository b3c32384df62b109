/*
 * Handles the server's reply to order/create. On success it stores sdkOrderId in BillingManager
 * and then either starts the purchase or first shows a password-change page. On failure it closes
 * the loading, publishes the message, and shows either an alert or a toast depending on the
 * status.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.minolia.overseas.callback.Publisher;

import org.json.JSONObject;

/**
 * 创建SDK订单结果回调
 */
public final class OrderCreateCallback extends HttpCallback {

    public final Activity activity;

    public OrderCreateCallback(Activity activity){ this.activity = activity;}

    @Override
    public void onSuccess(JSONObject jsonObject) {

        try {
            // 获取SDK订单号
            BillingManager.sdkOrderId = jsonObject.getString("sdkOrderId");
            // 判断是否需要修改密码
            String changeUrl = jsonObject.optString("changeUrl");

            // A non-empty changeUrl replaces the purchase: startPurchase is not called on this
            // path. Cancelling the dialog publishes the failure.
            if (!TextUtils.isEmpty(changeUrl)) {
                BillingManager.dismissLoading();
                BillingManager.webDialog = new PasswordDialog(activity, changeUrl);
                BillingManager.webDialog.show();
                BillingManager.webDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // 通知创建订单失败
                        Publisher.instance().publish(4, 1001, "Purchase Canceled");
                    }
                });
            } else {
                // Here sdkOrderId is already set, so startPurchase's remaining check is on
                // skuDetails from the product query.
                BillingManager.startPurchase(activity);
            }
        } catch (Throwable tr) {
            throw rethrow(tr);
        }

    }

    @Override
    public void onFailure(int status, String msg, JSONObject jsonObject) {
        BillingManager.dismissLoading();
        // 通知创建SDK订单失败
        Publisher.instance().publish(4, 1001, msg);
        // Statuses 513 to 999 inclusive get an alert instead of a toast. Its left button opens
        // WebLauncher with "&toCs=" and csType, which optInt turns into 0 when the key is missing.
        // The right button only closes the alert.
        if (status >= 513 && status <= 999) {
            CommonAlertDialog dialog = new CommonAlertDialog(activity, msg, ResourceUtils.getString(activity, "yxoc_negative1"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebLauncher.open(activity, "&toCs=" + jsonObject.optInt("csType"));
                }
            }, ResourceUtils.getString(activity, "yxoc_positive1"), null);
            dialog.show();
        } else {
            DeviceUtils.showLoadingToast(activity, msg, false, true);
        }
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
