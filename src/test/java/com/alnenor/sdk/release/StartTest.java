/*
 * Robolectric tests that start the SDK's Unity activity with launch() against a local test server,
 * then check the outcome through recorded SDK events, server requests, log lines by tag and static
 * fields. They cover init success and failure, lifecycle forwarding and teardown, the plugin's
 * extra calls, and the activity's key-hash and resource helpers.
 */
package com.alnenor.sdk.release;

import android.content.pm.Signature;
import android.os.Process;
import android.util.Base64;
import android.view.KeyEvent;

import com.alnenor.sdk.open.QilePlugin;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Publisher;
import com.minolia.proguard.BillingManager;
import com.minolia.proguard.LoginHelper;
import com.minolia.proguard.UserDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends SdkTestBase {

    @Test
    public void launchSetsUpTheSdkWithTheServersLoginSettings() throws Exception {
        launch();
        // One event, "1 1000", marks a successful init; the next test gets "1 1001" when the
        // server is down.
        assertEquals(Arrays.asList("1 1000"), events);
        assertEquals(YXOCenter.Status.Initialized, YXOCenter.getInstance().getStatus());
        // These values come from the test server's init reply, and the privacy link is built on
        // server.url().
        assertEquals(Arrays.asList(3, 5, 6), LoginHelper.loginTypes);
        assertEquals(server.url() + "/page/privacy", LoginHelper.privacyPolicy);
        assertEquals("standin-line-channel", LoginHelper.lineChannelId);
        // The Billing stub becomes ready as soon as startConnection is called.
        assertTrue(BillingManager.billingClient.isReady());
        // A second init request would make this 2.
        assertEquals(1, server.received("user/sdk/init").size());
        // the app's start read the manifest's ids and version
        JSONObject init = server.received("user/sdk/init").get(0);
        assertEquals("1001 2001 220_a1", init.getInt("gameId") + " " + init.getInt("gameAppId") + " " + init.getString("version"));
        assertTrue(logs("qilesdk").contains("初始化成功"));
    }

    @Test
    public void initWithoutAServerGives1001() throws Exception {
        // With the server stopped, the init request fails and the center stays in Default.
        server.stop();
        launch();
        assertEquals(Arrays.asList("1 1001"), events);
        assertEquals(YXOCenter.Status.Default, YXOCenter.getInstance().getStatus());
    }

    @Test
    public void lifecycleReachesUnityAndDestroyClearsTheSdk() throws Exception {
        launch();
        controller.pause().resume().windowFocusChanged(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(logs("UnityPlayer").containsAll(Arrays.asList("pause", "resume", "windowFocusChanged true")));
        assertTrue(logs("UnityPlayer").stream().anyMatch(l -> l.startsWith("injectEvent KeyEvent")));
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(logs("UnityPlayer").contains("quit"));
        assertNull(BillingManager.billingClient);
        assertNull(UserDatabase.dbHelper);
        // the game's listener is gone
        Publisher.instance().publish(2, 1000, "{}");
        assertTrue(unity().isEmpty());
    }

    @Test
    public void pluginsOtherCalls() throws Exception {
        launch();
        QilePlugin plugin = QilePlugin.inst();
        assertEquals("1", plugin.invokeMethod(new JSONObject().put("method", "gaincgamecoin")));
        assertEquals("", plugin.invokeMethod(new JSONObject().put("method", "other")));
        assertEquals("3000", plugin.getPlatId());
        YXOCenter.getInstance().customEvent("ev1", "Event");
        // customEvent adds serverId and roleId callback parameters, both 0 here, with no order id
        // or revenue; the expected text follows the Adjust stub's log format.
        assertTrue(logs("Adjust").contains("trackEvent ev1 {serverId=0, roleId=0} orderId=null revenue=null null"));
        // onFinish(2) leaves the process alive and onFinish(4) kills it; ShadowProcess only
        // records the kill.
        plugin.onFinish(2);
        assertTrue(!ShadowProcess.wasKilled(Process.myPid()));
        plugin.onFinish(4);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void activityHelpersReadTheSignatureAndTheRClass() throws Exception {
        // SHA is SHA-1, and DEFAULT Base64 flags add a trailing newline, so getKeyHash must encode
        // the same way.
        byte[] digest = MessageDigest.getInstance("SHA").digest(new Signature("0123456789abcdef").toByteArray());
        launch();
        assertEquals(Base64.encodeToString(digest, Base64.DEFAULT), UnityPlayerActivity.getKeyHash(activity));
        assertEquals(R.layout.yxoc_dialog_login,
                UnityPlayerActivity.getResourseIdByName("com.alnenor.sdk.release", "layout", "yxoc_dialog_login"));
        // A name with no matching resource gives 0.
        assertEquals(0, UnityPlayerActivity.getResourseIdByName("com.alnenor.sdk.release", "layout", "none"));
    }
}
