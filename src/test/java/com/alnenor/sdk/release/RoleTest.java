/*
 * Drives the SDK through QilePlugin the way the game does, checking role reports, the Adjust and
 * Firebase events they trigger, the heartbeat's offline handling, start-up configuration, crash
 * saving and sending, and the failure for a missing meta-data key. The assertions read the test
 * server's received requests and the Robolectric log lines under the Adjust, FirebaseAnalytics and
 * Unity tags. Each test starts from the state that SdkTestBase's setUp and tearDown leave. Most of
 * them first launch the activity and log an account in.
 */
package com.alnenor.sdk.release;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnenor.sdk.open.QilePlugin;
import com.minolia.overseas.YXOCenter;
import com.minolia.proguard.AnalyticsHelper;
import com.minolia.proguard.AppConfig;
import com.minolia.proguard.CrashReporter;
import com.minolia.proguard.DeviceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoleTest extends SdkTestBase {

    private String savedCrash() {
        // The crash text is kept under yxo_crash in the YXO_SP preferences. The default "" means
        // isEmpty holds whether the entry was cleared or removed.
        return app.getSharedPreferences("YXO_SP", 0).getString("yxo_crash", "");
    }

    /** The Adjust event tokens tracked so far. */
    private static List<String> adjustEvents() {
        // Takes the second space-separated word of each "trackEvent ..." line, so "trackEvent
        // cro1ad {serverId=s1, roleId=r1} ..." gives "cro1ad".
        List<String> tokens = new ArrayList<>();
        for (String line : logs("Adjust")) {
            if (line.startsWith("trackEvent ")) {
                tokens.add(line.split(" ")[1]);
            }
        }
        return tokens;
    }

    @Test
    public void roleReportCarriesTheRoleAndTracksItsEvents() throws Exception {
        launch();
        loginAccount("gina", "secret1");
        // A stattype of 2 arrives as dataType 1. The role's zoneid, zonename, roleid and nickname
        // become serverId, serverName, roleId and roleName, and the string level "10" arrives as
        // the int 10.
        QilePlugin.inst().sendExtraData(role(2));
        await(() -> server.received("report/role").size() == 1);
        JSONObject report = server.received("report/role").get(0);
        assertEquals(1, report.getInt("dataType"));
        assertEquals("s1 S1 r1 Hero 10 5", report.getString("serverId") + " " + report.getString("serverName") + " "
                + report.getString("roleId") + " " + report.getString("roleName") + " " + report.getInt("roleLevel")
                + " " + report.getInt("roleCombat"));
        assertTrue(logs("FirebaseAnalytics").get(0).startsWith("create_role "));
        assertTrue(logs("Adjust").contains("trackEvent cro1ad {serverId=s1, roleId=r1} orderId=null revenue=null null"));
        // A different stattype tracks a different Adjust token with the same server and role ids.
        QilePlugin.inst().sendExtraData(role(11));
        assertTrue(logs("Adjust").contains("trackEvent friylu {serverId=s1, roleId=r1} orderId=null revenue=null null"));
        // a missing key or a level that is no number sends nothing
        JSONObject noKey = role(1);
        // Removing ce, one of the keys sendExtraData reads, is enough to stop the report.
        noKey.remove("ce");
        QilePlugin.inst().sendExtraData(noKey);
        QilePlugin.inst().sendExtraData(role(1).put("level", "ten"));
        // The sleep and idle give a stray request time to arrive before the count is checked.
        // Neither bad call tracks an event either.
        Thread.sleep(500);
        idle();
        assertEquals(1, server.received("report/role").size());
        assertEquals(Arrays.asList("cro1ad", "friylu"), adjustEvents());
    }

    @Test
    public void statTypesMapToDataTypesAndToTheEventTable() throws Exception {
        launch();
        loginAccount("hugo", "secret1");
        for (int type = 1; type <= 5; type++) {
            // The loop variable changes, so the lambda captures this effectively final copy.
            int count = type;
            QilePlugin.inst().sendExtraData(role(type));
            await(() -> server.received("report/role").size() == count);
        }
        List<Integer> dataTypes = new ArrayList<>();
        for (JSONObject report : server.received("report/role")) {
            dataTypes.add(report.getInt("dataType"));
        }
        // Stattypes 1 to 5 map to dataTypes 2, 1, 2, 3, 4, so 1 and 3 share a dataType.
        assertEquals(Arrays.asList(2, 1, 2, 3, 4), dataTypes);
        // These six calls are not awaited, and three Adjust tokens come from them. So tracking
        // happens inside sendExtraData, and not every call in this group tracks an event.
        QilePlugin.inst().sendExtraData(role(6));
        QilePlugin.inst().sendExtraData(role(6).put("vipLevel", "6"));
        QilePlugin.inst().sendExtraData(role(7));
        QilePlugin.inst().sendExtraData(role(7).put("signday", 4));
        QilePlugin.inst().sendExtraData(role(10));
        QilePlugin.inst().sendExtraData(role(12));
        // entering the game and creating a role are tracked too
        assertEquals(Arrays.asList("ent1ad", "cro1ad", "ent1ad", "50wj0l", "6atkyo", "1v2ha5"), adjustEvents());
    }

    @Test
    public void heartbeatGoesOfflineWhenTheAccountLogsInElsewhere() throws Exception {
        launch();
        loginAccount("hank", "secret1");
        String token = YXOCenter.getInstance().getToken();
        List<Intent> broadcasts = new ArrayList<>();
        // The SDK announces a forced logout as a local broadcast with this action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.yxoc.logout"));
        // Entering the game with a role starts the heartbeat, which carries the role's server and
        // role ids.
        QilePlugin.inst().sendExtraData(role(1));
        await(() -> server.received("report/role").size() == 1);
        // The second login makes this device's token stale, so the next beat is refused.
        otherDeviceLogin("hank", "secret1");
        // the first beat comes 60 to 70 s after entering the game
        await(80, () -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Logouted);
        JSONObject beat = server.received("heartbeat/report").get(0);
        // The beat still carries the token from before the other login.
        assertEquals(token, beat.getString("token"));
        assertEquals("s1 r1", beat.getString("serverId") + " " + beat.getString("roleId"));
        assertEquals("Your account has logged in on another device", ShadowToast.getTextOfLatestToast());
        // Exactly one logout broadcast, alongside the toast and the message to the game's scripts.
        assertEquals(1, broadcasts.size());
        assertTrue(unity().contains("QileSDK.Logout: "));
    }

    @Test
    public void appStartConfiguresTheSdkAndSendsTheSavedCrashAtTheNextStart() throws Exception {
        // The Application's onCreate has already run, so the ids from the manifest meta-data are
        // set without a launch.
        assertEquals(1001, YXOCenter.getInstance().getGameId());
        assertEquals(2001, YXOCenter.getInstance().getAppId());
        // endProcess resets the version to "220", and start-up turns it into "220_a1".
        assertEquals("220_a1", AppConfig.version);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertTrue(logs("Adjust").get(0).startsWith("onCreate adjapptoken1 sandbox"));
        // the attribution reaches the server, whose analytics mode is kept for the trackers
        await(() -> app.getSharedPreferences("YXO_SP", 0).contains("yxo_analytics_mode"));
        assertTrue(AnalyticsHelper.firebaseAnalytics != null && AnalyticsHelper.facebookLogger != null);
        JSONObject attribution = server.received("user/adTracking/attribution").get(0).getJSONObject("attribution");
        assertEquals("Organic", attribution.getString("trackerName"));
        // the activities' lifecycle reaches Adjust
        launch();
        assertTrue(logs("Adjust").contains("onResume"));
        // a crash saved by this run is sent at the next start
        DeviceUtils.saveSetting(app, "yxo_crash", "earlier crash");
        // restart ends the session and the process, then runs onCreate again, which sends the
        // saved text and then clears it.
        restart();
        await(() -> savedCrash().isEmpty());
        JSONObject crash = server.received("heartbeat/report").get(0);
        // A saved crash is sent as a heartbeat report with dataType 2.
        assertEquals("2 earlier crash", crash.getInt("dataType") + " " + crash.getString("exCause"));
    }

    @Test
    public void sdkInitializeThrowsWithoutARequiredKey() {
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // With YXO_APP_ID gone, sdkInitialize rejects the configuration with the key's name in the
        // message.
        info.metaData.remove("YXO_APP_ID");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> YXOCenter.getInstance().sdkInitialize(app));
        assertEquals("meta-data \"YXO_APP_ID\" not configure", e.getMessage());
    }

    @Test
    public void anUncaughtExceptionIsSavedPostedAndPassedOn() throws Exception {
        List<Throwable> passed = new ArrayList<>();
        // the handler the platform had before the app's start
        endProcess();
        // Set after endProcess has put back the earlier handler, so onCreate wraps this recorder
        // as the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed.add(e));
        app.onCreate();
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The same exception object reaches the previous handler, after the SDK's handler has
        // saved it.
        assertEquals(Arrays.asList(crash), passed);
        await(() -> !server.received("heartbeat/report").isEmpty());
        String cause = server.received("heartbeat/report").get(0).getString("exCause");
        // The sent cause holds the full stack trace, the exception and its cause.
        assertTrue(cause.contains("\njava.lang.RuntimeException: boom\n\tat ") && cause.contains("\njava.lang.IllegalStateException: cause"));
        // The saved copy is cleared once it has been posted.
        await(() -> savedCrash().isEmpty());
    }
}
