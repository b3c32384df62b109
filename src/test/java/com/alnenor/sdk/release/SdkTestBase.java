/*
 * Base for the Robolectric tests that run the app the way the game does. setUp starts a new test
 * server for each test, points the yxo.server and yxo.rsa.key properties at it, and creates an
 * SDKListener that records each published event in events. tearDown ends the activity, the session
 * and the process state and resets the billing stubs, because the SDK's statics would otherwise
 * carry one test's state into the next. The helpers wait by polling while idling the main looper,
 * reach private fields by reflection, drive dialogs by view id, and build the extra data that
 * QilePlugin.sendExtraData reads.
 */
package com.alnenor.sdk.release;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.View;

import com.alnenor.sdk.game.UserInfoManager;
import com.alnenor.sdk.open.QilePlugin;
import com.android.billingclient.api.BillingClient;
import com.minolia.overseas.SDKListener;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Callback;
import com.minolia.proguard.AnalyticsHelper;
import com.minolia.proguard.AppConfig;
import com.minolia.proguard.BillingManager;
import com.minolia.proguard.CrashReporter;
import com.minolia.proguard.HttpRequestTask;
import com.minolia.proguard.LoginDialog;
import com.minolia.proguard.HttpCallback;
import com.minolia.proguard.LoginHelper;
import com.minolia.proguard.ResourceUtils;
import com.minolia.standin.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the program joins it: the stand-in server, UnityPlayerActivity, QilePlugin
 * called as the game calls it. The SDK keeps its state in statics, which outlive a test here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected StandInServer server;
    protected Application app;
    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;
    /** What the SDK published, as "event code" or "event code data". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Kept so that tearDown can detach it, which stops a later test's events from reaching this
     * list.
     */
    private SDKListener recorder;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        System.setProperty("yxo.server", server.url());
        System.setProperty("yxo.rsa.key", server.publicKey());
        app = RuntimeEnvironment.getApplication();
        recorder = new SDKListener() {
            // The event number picks the callback: 1 init, 2 login, 3 logout, 4 purchase. Those
            // carrying data record it after the code.
            @Callback(event = 1)
            public void init(int code) {
                events.add("1 " + code);
            }

            @Callback(event = 2)
            public void login(int code, String data) {
                events.add("2 " + code + " " + data);
            }

            @Callback(event = 3)
            public void logout(int code) {
                events.add("3 " + code);
            }

            @Callback(event = 4)
            public void purchase(int code, String data) {
                events.add("4 " + code + " " + data);
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        // The session ends first so the heartbeat thread is interrupted before the server stops.
        endSession();
        recorder.detach();
        server.stop();
        // The billing stubs keep static state, so payment is switched off and the owned list is
        // emptied, through reflection, for the next test.
        BillingClient.setPays(false);
        ((List<?>) get(BillingClient.class, "owned")).clear();
        endProcess();
    }

    /** A new start of the app: the activity, the session and the process end, the Application starts again. */
    protected void restart() throws Exception {
        endSession();
        endProcess();
        app.onCreate();
    }

    /** The app's process ends: its SDK state goes and the handler from before its start is back. */
    protected static void endProcess() {
        // Puts back the handler that CrashReporter saved at start-up before dropping the instance.
        // The instance must be set, so a second call with no onCreate in between would fail on
        // null.
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.instance.defaultHandler);
        CrashReporter.instance = null;
        // Start-up derives "220_a1" from this, so resetting it gives each onCreate the same
        // starting value.
        AppConfig.version = "220";
        AnalyticsHelper.adjustEventTokens = null;
        AnalyticsHelper.analyticsEventNames = null;
        AnalyticsHelper.firebaseAnalytics = null;
        AnalyticsHelper.facebookLogger = null;
        AnalyticsHelper.analyticsMode = 0;
        AnalyticsHelper.adid = "";
    }

    /** Ends the activity and the SDK's session state. */
    private void endSession() throws Exception {
        if (controller != null) {
            // The heartbeat runs on this thread of its own. It is interrupted so it cannot go on
            // beating into the next test.
            Thread heartbeat = (Thread) get(YXOCenter.getInstance(), "pThread");
            if (heartbeat != null) {
                heartbeat.interrupt();
            }
            // The activity goes through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
            controller = null;
        }
        set(YXOCenter.class, "mCenter", null);
        set(QilePlugin.class, "qileSDK", null);
        // Clearing the user, login, billing and extra statics lets the next test start logged out,
        // with no pending order and no extra.
        UserInfoManager.inst().setUserInfo(null, null);
        LoginHelper.defaultChecked = false;
        LoginHelper.thirdLoginDialog = null;
        BillingManager.skuDetails = null;
        BillingManager.sdkOrderId = null;
        HttpRequestTask.extra = null;
    }

    protected void launch() throws Exception {
        // setup() takes the activity through create, start and resume. The SDK's init then ends
        // with event 1, which is awaited.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        await(() -> events.stream().anyMatch(e -> e.startsWith("1 ")));
    }

    protected static Object get(Object owner, String name) throws Exception {
        // A Class as owner reads a static field. Only fields declared on that exact class are
        // found, otherwise getDeclaredField throws NoSuchFieldException.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null instance limits this to static fields.
        field.set(null, value);
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper, which is where the SDK's callbacks and UI work
        // are posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK's requests run on their own threads and answer on the main looper. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        await(30, done);
    }

    protected static void await(int seconds, BooleanSupplier done) throws InterruptedException {
        // At 20 polls a second, each 50 ms apart, the 30 s default gives 600 polls. The condition
        // is checked before each idle and once more by the assertion.
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** YXOCenter refuses a login within 3 s of the last, and a purchase within 2 s. */
    protected static void waitWindow() throws InterruptedException {
        // 3.1 s covers both windows with a margin.
        Thread.sleep(3100);
    }

    protected static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** What reached the game's scripts. */
    protected static List<String> unity() {
        return logs("Unity");
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Dialog> T dialog() {
        // Unchecked cast: if the latest dialog is of another type, the ClassCastException comes at
        // the caller's assignment.
        return (T) ShadowDialog.getLatestDialog();
    }

    protected View view(Dialog dialog, String id) {
        // The id is looked up by name at run time. An unknown name gives null, and click then
        // throws.
        return dialog.findViewById(ResourceUtils.getIdentifier(app, "id", id));
    }

    protected void click(Dialog dialog, String id) {
        view(dialog, id).performClick();
        // Idling runs the work the click posted.
        idle();
    }

    protected void fillAndLogin(LoginDialog dialog, String uname, String password) {
        dialog.accountView.setText(uname);
        dialog.passwordView.setText(password);
        // The terms box is ticked along with the credentials before the login button is clicked.
        dialog.termsView.setChecked(true);
        click(dialog, "btn_login");
    }

    /** The game's login call on a new install shows the login dialog. */
    protected LoginDialog openLoginDialog() {
        QilePlugin.inst().login(false);
        idle();
        return dialog();
    }

    protected void loginAccount(String uname, String password) throws Exception {
        fillAndLogin(openLoginDialog(), uname, password);
        // Login ends once YXOCenter reports the Logined status.
        await(() -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Logined);
    }

    /** Another device logs the account in, which makes this one's token stale. */
    protected void otherDeviceLogin(String uname, String password) throws Exception {
        ArrayMap<String, Object> params = new ArrayMap<>();
        // The same login request the account makes on this device, sent outside the SDK's session,
        // so the server issues a new token.
        params.put("loginType", 1);
        params.put("uname", uname);
        params.put("password", password);
        List<JSONObject> answers = new CopyOnWriteArrayList<>();
        // Only onSuccess is overridden. A failed login leaves answers empty, and await then fails
        // after 30 s.
        new HttpRequestTask(app).startRequest("user/sdk/login", params, null, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                answers.add(data);
            }
        });
        await(() -> !answers.isEmpty());
    }

    /** The last activity the given one started, with the request code it asked for. */
    protected static Intent started(Activity from, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        // Fails unless an activity was started and it asked for this request code. Reading it
        // removes it from the shadow's queue.
        assertTrue(next != null && next.requestCode == requestCode);
        return next.intent;
    }

    /** The keys QilePlugin.sendExtraData reads. */
    protected static JSONObject role(int stattype) throws JSONException {
        // A new object on each call, so a test can put or remove keys without touching another
        // call's data. Everything is fixed except stattype, so roles differ only in what the
        // caller changes.
        return new JSONObject().put("uid", "1").put("roleid", "r1").put("zoneid", "s1").put("zonename", "S1")
                .put("nickname", "Hero").put("level", "10").put("vipLevel", "5").put("gem", 0).put("logincount", "1")
                .put("onlinetime", "0").put("paymoney", "0").put("ce", "0").put("herolevel", "1")
                .put("totalstars", "0").put("leagueuid", "0").put("leaguename", "").put("rolecreatetime", 0)
                .put("brolecreate", "0").put("stattype", stattype).put("signday", 3);
    }
}
