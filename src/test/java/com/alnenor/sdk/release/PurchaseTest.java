/*
 * Robolectric tests of the in-app purchase flow that QilePlugin.pay starts. They cover the
 * refusals before any order, order creation on the server and the Play billing result. They also
 * cover notifying and consuming the purchase, the password-change step with its custom page, and
 * the replay of purchases the store still owns. BillingClient.setPays(true) makes the flows that
 * follow paid; without it a flow ends with onPurchaseState: 2. Purchase results reach the game as
 * event lines starting with 4.
 */
package com.alnenor.sdk.release;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;

import com.alnenor.sdk.open.QilePlugin;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.minolia.overseas.ui.CustomActivity;
import com.minolia.proguard.BillingManager;
import com.minolia.proguard.CommonAlertDialog;
import com.minolia.proguard.PasswordDialog;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends SdkTestBase {

    /**
     * Builds pay arguments under the game's keys: order id, product gem_100, item name, money 30
     * and extrdata x. order/create carries them on as orderId, productId and amount.
     */
    private static JSONObject pay(String orderId) throws JSONException {
        return new JSONObject().put("orderid", orderId).put("productid", "gem_100").put("itemname", "100 gems")
                .put("money", 30).put("extrdata", "x");
    }

    /** Logged in, with a role in the game, and past the 2 s purchase window. */
    private void inGame(String uname, String password) throws Exception {
        launch();
        loginAccount(uname, password);
        QilePlugin.inst().sendExtraData(role(1));
        await(() -> server.received("report/role").size() == 1);
        waitWindow();
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    /**
     * Lists the in-app purchases the SDK's billing client still finds; an empty list after a paid
     * flow means the purchase was consumed.
     */
    private static List<?> owned() {
        return BillingManager.billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
    }

    /**
     * Calls a bridge method by name through reflection, with an int parameter for an Integer
     * argument and a String one otherwise, so finishWithCode(3) and toContinue(url) share this
     * helper.
     */
    private static Object bridge(android.webkit.WebView webView, String method, Object argument) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        Class<?> type = argument instanceof Integer ? int.class : String.class;
        return bridge.getClass().getMethod(method, type).invoke(bridge, argument);
    }

    @Test
    public void paidPurchaseIsNotifiedConsumedAndQueried() throws Exception {
        inGame("ivy", "secret1");
        BillingClient.setPays(true);
        QilePlugin.inst().pay(pay("g-1"));
        await(() -> events.stream().anyMatch(e -> e.startsWith("4 ")));
        // With payment on, the game gets 4 1000 with the SDK order id.
        assertEquals("4 1000 " + BillingManager.sdkOrderId, lastEvent());
        JSONObject order = server.received("order/create").get(0);
        // The currency is USD because ProductQueryListener replaces it with the store product's
        // price currency before order/create.
        assertEquals("g-1 gem_100 30 USD r1", order.getString("orderId") + " " + order.getString("productId") + " "
                + order.getInt("amount") + " " + order.getString("currency") + " " + order.getString("roleId"));
        // The same sdkOrderId goes to order/client/notify, and the store then holds nothing, so
        // the purchase was consumed.
        assertEquals(BillingManager.sdkOrderId, server.received("order/client/notify").get(0).getString("sdkOrderId"));
        await(() -> owned().isEmpty());
        // the order is queried after 10 s for the purchase analytics
        await(() -> !server.received("order/query").isEmpty());
    }

    @Test
    public void purchaseRefusalsAndTheUnpaidAnswer() throws Exception {
        launch();
        QilePlugin.inst().pay(new JSONObject().put("orderid", "g-2"));
        // Missing extrdata is refused by a toast before any login check.
        assertEquals("参数不正确,extdata不能为空", ShadowToast.getTextOfLatestToast());
        loginAccount("jane", "secret1");
        waitWindow();
        QilePlugin.inst().pay(pay("g-2"));
        // Logged in with no role reported yet is refused as Not in game yet.
        assertEquals("4 1001 Not in game yet", lastEvent());
        QilePlugin.inst().pay(pay("g-2"));
        // An immediate second call is refused as too frequent, even though the first one was
        // itself refused.
        assertEquals("4 1001 Frequently call purchase", lastEvent());
        QilePlugin.inst().sendExtraData(role(1));
        waitWindow();
        QilePlugin.inst().pay(pay("g-2").put("productid", ""));
        // An empty productid is refused as empty params.
        assertEquals("4 1001 purchase params is empty", lastEvent());
        waitWindow();
        QilePlugin.inst().pay(pay("g-2"));
        // Without setPays the flow ends unpaid: nothing is owned and nothing is notified.
        await(() -> lastEvent().equals("4 1001 onPurchaseState: 2"));
        assertTrue(owned().isEmpty());
        assertTrue(server.received("order/client/notify").isEmpty());
    }

    @Test
    public void orderCreateFailuresShowAnAlertWithCustomerServiceOrAToast() throws Exception {
        inGame("kim", "secret1");
        QilePlugin.inst().pay(pay("g-3"));
        await(() -> lastEvent().equals("4 1001 onPurchaseState: 2"));
        waitWindow();
        QilePlugin.inst().pay(pay("g-3"));
        // The first g-3 ended unpaid; paying g-3 again is answered as Duplicate order and shown in
        // an alert.
        await(() -> lastEvent().equals("4 1001 Duplicate order"));
        CommonAlertDialog alert = dialog();
        assertTrue(alert.isShowing());
        click(alert, "left");
        // The alert's left button opens the user centre with &toCs=2 appended, as WebLauncher.open
        // builds it.
        String page = started(activity, 10100).getStringExtra("url");
        assertTrue(page.startsWith(server.url() + "/user/center?sessionId=") && page.endsWith("&toCs=2"));
        otherDeviceLogin("kim", "secret1");
        waitWindow();
        QilePlugin.inst().pay(pay("g-4"));
        // Once the account has logged in on another device, order creation fails with Not logged
        // in, which also shows as a toast.
        await(() -> lastEvent().equals("4 1001 Not logged in"));
        assertEquals("Not logged in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordChangeStepLeadsToThePurchase() throws Exception {
        inGame("leo", "abc");
        BillingClient.setPays(true);
        QilePlugin.inst().pay(pay("g-5"));
        // With password abc, pay first opens a PasswordDialog.
        await(() -> dialog() instanceof PasswordDialog);
        PasswordDialog password = dialog();
        assertEquals(server.url() + "/page/password/change", shadowOf(password.webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, password.webView.getSettings().getMixedContentMode());
        // toContinue with an empty string closes the dialog and goes on to the purchase.
        bridge(password.webView, "toContinue", "");
        assertFalse(password.isShowing());
        await(() -> events.stream().anyMatch(e -> e.startsWith("4 1000 ")));
        assertEquals("4 1000 " + BillingManager.sdkOrderId, lastEvent());
        // the page's other way goes through CustomActivity, whose code above 2 is a success
        waitWindow();
        QilePlugin.inst().pay(pay("g-6"));
        await(() -> dialog() instanceof PasswordDialog && dialog() != password);
        // toContinue with a URL opens CustomActivity for request 10096 on that page.
        bridge(((PasswordDialog) dialog()).webView, "toContinue", server.url() + "/page/custom");
        Intent custom = started(activity, 10096);
        CustomActivity page = Robolectric.buildActivity(CustomActivity.class, custom).setup().get();
        assertEquals(server.url() + "/page/custom", shadowOf(page.webView).getLastLoadedUrl());
        bridge(page.webView, "finishWithCode", 3);
        // finishWithCode(3) sets result code 10; fed back, it ends the purchase with 4 1000 and an
        // empty message and closes the dialog.
        assertEquals(10, shadowOf(page).getResultCode());
        shadowOf(activity).receiveResult(custom, 10, shadowOf(page).getResultIntent());
        assertEquals("4 1000 ", lastEvent());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void customPagesOtherResultsAndCancellingThePasswordStep() throws Exception {
        inGame("max", "abc");
        QilePlugin.inst().pay(pay("g-7"));
        await(() -> dialog() instanceof PasswordDialog);
        // Result 10 with code 1 reports event code 1 and puts the code in the message.
        activity.onActivityResult(10096, 10, new Intent().putExtra("code", 1));
        assertEquals("4 1 Purchase Failed: code=1", lastEvent());
        // Result 11 with data reports a failure and opens that URL in the user centre.
        activity.onActivityResult(10096, 11, new Intent().putExtra("data", server.url() + "/page/cs"));
        assertEquals("4 1001 Purchase Failed", lastEvent());
        assertEquals(server.url() + "/page/cs", started(activity, 10100).getStringExtra("url"));
        activity.onActivityResult(10096, Activity.RESULT_CANCELED, null);
        // The cancelled result adds no event, so only the two above are counted.
        assertEquals(2, events.stream().filter(e -> e.startsWith("4 ")).count());
        CustomActivity page = Robolectric.buildActivity(CustomActivity.class, new Intent().putExtra("info", "about:blank")).setup().get();
        // finishWithData sets result 11 and returns its argument as the data extra, the shape the
        // game activity reads for result 11.
        bridge(page.webView, "finishWithData", "https://cs.example/");
        assertEquals("11 https://cs.example/", shadowOf(page).getResultCode() + " " + shadowOf(page).getResultIntent().getStringExtra("data"));
        // closing the password step cancels the purchase
        waitWindow();
        QilePlugin.inst().pay(pay("g-8"));
        await(() -> dialog() instanceof PasswordDialog && dialog().isShowing());
        click(dialog(), "iv_close");
        assertEquals("4 1001 Purchase Canceled", lastEvent());
    }

    @Test
    public void ownedPurchasesAreReplayedSilentlyOnSetupAndByTheRestoreTimer() throws Exception {
        inGame("nina", "secret1");
        QilePlugin.inst().pay(pay("g-9"));
        await(() -> lastEvent().equals("4 1001 onPurchaseState: 2"));
        // The unpaid pay leaves sdkOrderId and skuDetails set for the replay below.
        String orderId = BillingManager.sdkOrderId;
        SkuDetails product = BillingManager.skuDetails;
        // purchases the store still owns, bought by another session
        BillingClient store = BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build();
        store.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        BillingClient.setPays(true);
        // The second client buys the same product with r1 as account id and the earlier sdkOrderId
        // as profile id.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(product)
                .setObfuscatedAccountId("r1").setObfuscatedProfileId(orderId).build();
        store.launchBillingFlow(activity, params);
        idle();
        restart();
        launch();
        // On the new start, billing setup finds the owned purchase, notifies the server and
        // consumes it.
        await(() -> server.received("order/client/notify").size() == 1);
        await(() -> owned().isEmpty());
        store.launchBillingFlow(activity, params);
        idle();
        // A second owned purchase appears while the app is running.
        assertEquals(1, owned().size());
        controller.pause().resume();
        // the timers started on each resume replay what is owned when they end
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await(() -> server.received("order/client/notify").size() >= 2);
        await(() -> owned().isEmpty());
        // The replay sends the sdkOrderId stored as the purchase's profile id and never gives the
        // game a 4 1000 line.
        assertEquals(orderId, server.received("order/client/notify").get(1).getString("sdkOrderId"));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("4 1000")));
    }
}
