/*
 * Acts as the one shared entry point of a game SDK. A lazily created instance holds the login
 * status, token, session, the current role and a heartbeat thread, and hands host calls to login,
 * billing, analytics and web helpers that keep their own state in static fields of other classes.
 * The host calls sdkInitialize first, with a Context that can be cast to Application; it reads
 * manifest meta-data and sets up crash reporting and Adjust. The host then calls init with a
 * listener, followed by login, submitRoleInfo and purchase, and forwards onActivityResult,
 * onResume and onDestroy. Results go out through Publisher rather than as return values. Status
 * reaches Initialized only when the server init call succeeds, reaches Logined only through
 * setStatus, and moves to Logouted in logout.
 */
package com.minolia.overseas;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.Util;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.minolia.overseas.callback.BaseListener;
import com.minolia.overseas.callback.Publisher;
import com.minolia.overseas.data.PurchaseInfo;
import com.minolia.overseas.data.RoleInfo;
import com.minolia.proguard.AccountListDialog;
import com.minolia.proguard.AdjustAttributionListener;
import com.minolia.proguard.AnalyticsHelper;
import com.minolia.proguard.AppConfig;
import com.minolia.proguard.AppLifecycleCallbacks;
import com.minolia.proguard.BillingManager;
import com.minolia.proguard.CrashReporter;
import com.minolia.proguard.DeviceUtils;
import com.minolia.proguard.FloatWindow;
import com.minolia.proguard.HeartbeatThread;
import com.minolia.proguard.HttpCallback;
import com.minolia.proguard.HttpRequestTask;
import com.minolia.proguard.LoginDialog;
import com.minolia.proguard.LoginHelper;
import com.minolia.proguard.Logger;
import com.minolia.proguard.ProductQueryListener;
import com.minolia.proguard.PurchaseRestoreTimer;
import com.minolia.proguard.UserBean;
import com.minolia.proguard.UserDatabase;
import com.minolia.proguard.WebLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Yxoc center.
 */
public class YXOCenter {
    /**
     * Lazily created singleton. It is volatile so every thread sees the published reference, while
     * getInstance, which is synchronized, makes sure only one is created.
     */
    private static volatile YXOCenter mCenter;
    /**
     * Holds the last role accepted by submitRoleInfo. It is null until a role is submitted and
     * becomes null again after a data-type-4 submission. customEvent reads it, and purchase
     * refuses to run while it is null.
     */
    private RoleInfo role;
    /**
     * Code here compares ordinals, so the enum order matters: Default is 0, Initialized 1, Logined
     * 2 and Logouted 3. Every state from Initialized upward counts as initialized.
     */
    private Status status = Status.Default;
    /**
     * Starts empty. init preloads it from the last stored login user, and setToken replaces it.
     */
    private String token = "";
    /**
     * Filled from sessionId in the reply to the server init call.
     */
    private String session = "";
    /**
     * Set only from manifest meta-data in sdkInitialize, so it stays 0 until that method runs.
     */
    private int appId;
    private int gameId;
    /**
     * Heartbeat started when a role enters the game (data type 2). It is interrupted by a later
     * entry, by a data-type-4 submission and by onDestroy.
     */
    private HeartbeatThread pThread;
    /**
     * Listeners added by the public init. onDestroy removes each non-null one and detaches it.
     */
    private List<SDKListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Time in whole seconds of the last accepted login or purchase. The two methods share it, so a
     * purchase less than 2 s after an accepted login is refused, and so is a login less than 3 s
     * after an accepted purchase.
     */
    private long lastCallTime;

    /**
     * Synchronized on the class, so two threads calling at the same time cannot create two
     * instances.
     */
    public static synchronized YXOCenter getInstance() {
        if (mCenter == null) {
            mCenter = new YXOCenter();
        }
        return mCenter;
    }

    /**
     * custom analytics event
     *
     * @param eventCode the event code
     * @param eventName the event name
     */
    public void customEvent(String eventCode, String eventName) {
        // Before any role is submitted, the event is tracked with "0" as both the server id and
        // the role id.
        if (role != null) {
            AnalyticsHelper.trackCustomEvent(
                    role.getServerId(), role.getRoleId(),
                    eventCode , eventName);
        } else {
            AnalyticsHelper.trackCustomEvent(
                    "0", "0",
                    eventCode , eventName);
        }
    }

    /**
     * Gets appId.
     *
     * @return the appId
     */
    public int getAppId() {
        return appId;
    }

    /**
     * Gets gameId.
     *
     * @return the gameId
     */
    public int getGameId() {
        return this.gameId;
    }

    public RoleInfo getRole() {
        return role;
    }

    /**
     * Gets session.
     *
     * @return the session
     */
    public String getSession() {
        return session;
    }

    /**
     * Gets status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    /**
     * The init.
     * @param activity    the activity
     * @param sdkListener the sdkListener
     */
    public void init(Activity activity, SDKListener sdkListener) {
        // Rejects a null activity or listener before anything is stored.
        if (activity == null || sdkListener == null) {
            throw new NullPointerException("activity or sdkListener is null");
        }
        listeners.add(sdkListener);
        // After a successful init this only opens the user database again, so a repeat call
        // adds another listener and sets up nothing else.
        init(activity, false);
    }

    /**
     * The login.
     *
     * @param activity the activity
     */
    public void login(Activity activity) {
        // Checks run in this order. Status Default (ordinal 0, below Initialized) starts init with
        // login=true instead of logging in, so a failed init reports as a login failure. Logined
        // is refused. Then the 3-second throttle applies.
        if (status.ordinal() < Status.Initialized.ordinal()) {
            init(activity, true);
        } else if (status == Status.Logined) {
            Publisher.instance().publish(2, 1001, "Already logged in");
        } else if (System.currentTimeMillis() / 1000 - lastCallTime < 3) {
            Publisher.instance().publish(2, 1001, "Frequently call login");
        } else {
            lastCallTime = System.currentTimeMillis() / 1000;
            // Sends the load report with no parameters and no callback, so its outcome is not
            // handled here.
            new HttpRequestTask(activity).startRequest("user/sdk/load/report", null, null, null);
            // Set before any dialog or LoginHelper.login runs, because they read the activity from
            // this static field.
            LoginHelper.activity = activity;
            // With no stored user, the login dialog is shown. After an explicit logout, the
            // account list is shown instead. Otherwise the stored user is logged in again without
            // any UI.
            UserBean userBean = UserDatabase.getLastLoginUser();
            if ( userBean == null){
                new LoginDialog(LoginHelper.activity).show();
            } else if (getInstance().getStatus() == Status.Logouted){
                new AccountListDialog(LoginHelper.activity).show();
            } else {
                LoginHelper.login(null,userBean);
            }
        }
    }

    /**
     * The logout.
     *
     * @param activity the activity
     */
    public void logout(Activity activity) {
        // Only a Logined session can log out. Any other status publishes 1001 and changes nothing.
        if (status == Status.Logined) {
            // The role is submitted with data type 4 before status changes, because submitRoleInfo
            // returns early unless status is Logined. That submission stops the heartbeat and
            // clears role.
            if (role != null) {
                role.setDataType(4);
                submitRoleInfo(activity,role);
            }
            WebLauncher.close();
            status = Status.Logouted;
            Publisher.instance().publish(3, 1000);
        } else {
            Publisher.instance().publish(3, 1001);
        }
    }

    /**
     * The onActivityResult.
     * @param activity    the activity
     * @param requestCode the requestCode
     * @param resultCode  the resultCode
     * @param data        the Intent
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // google login
        if (requestCode == 10081) {
            // getResult throws ApiException on failure, so the ID token reaches LoginHelper.login,
            // with login type 3, only when sign-in succeeded.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Logger.logDebug(LoginHelper.TAG,"gp_uid: " + account.getId());
                Logger.logDebug(LoginHelper.TAG,"gp_token received");
                LoginHelper.login(3, account.getIdToken());
            } catch (ApiException e) {
                // Google Sign In failed
                Logger.logDebug(LoginHelper.TAG,"GPLogin failed:" + e.getLocalizedMessage());
            }
        }

        // facebook login
        if (null != LoginHelper.callbackManager) {
            // Forwarded for every request code, since the callback manager itself decides whether
            // a result belongs to it.
            LoginHelper.callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        //line login
        if (requestCode == 10082) {
            LineLoginResult loginResult = LineLoginApi.getLoginResultFromIntent(data);
            // Only SUCCESS goes on to LoginHelper.login, with type 6 and the access token. CANCEL
            // and every other response code are only logged.
            switch (loginResult.getResponseCode()) {

                case SUCCESS:
                    // LINE Login succeeded
                    String accessToken = loginResult.getLineCredential().getAccessToken().getTokenString();
                    Logger.logDebug(LoginHelper.TAG,"line_token received");
                    LoginHelper.login(6, accessToken);
                    break;

                case CANCEL:
                    Logger.logDebug(LoginHelper.TAG,"LineLogin canceled");
                    break;

                default:
                    // Login failed
                    Logger.logDebug(LoginHelper.TAG,"LineLogin failed: " + loginResult.getErrorData().toString());
            }
        }

        // purchase
        if (requestCode == 10096 && resultCode != Activity.RESULT_CANCELED) {
            // Handled only for request code 10096 with a result other than RESULT_CANCELED. The
            // web dialog is dismissed first, whatever the outcome.
            if (BillingManager.webDialog != null) {
                BillingManager.webDialog.dismiss();
            }
            // Result 10 carries a code extra, which reads as 0 when absent. A code above 2
            // publishes 1000. Otherwise the code itself is published; for example, code 1
            // publishes 1 with "Purchase Failed: code=1". Result 11 opens the page in the data
            // extra and publishes a failure. Any other result publishes a cancellation.
            if (resultCode == 10 && data != null) {
                int code = data.getIntExtra("code", 0);
                if (code > 2) {
                    Publisher.instance().publish(4, 1000,"");
                } else {
                    Publisher.instance().publish(4, code,"Purchase Failed: code=" + code);
                }
            } else if (resultCode == 11) {
                WebLauncher.launch(activity, data.getStringExtra("data"));
                Publisher.instance().publish(4, 1001, "Purchase Failed");
            } else {
                Publisher.instance().publish(4, 1001, "Purchase Canceled");
            }
            // Whatever was published, the status of the order in BillingManager.sdkOrderId is
            // queried afterwards.
            BillingManager.queryOrderStatus(activity,BillingManager.sdkOrderId);
        }

        // web activity result
        if (requestCode == 10100) {
            // Result 10100 closes the web view and 10101 logs out. Any other result shows the
            // float window again and restarts its hide timer if the window was expanded.
            if (resultCode == 10100) {
                WebLauncher.close();
            } else if (resultCode == 10101) {
                // logout
                YXOCenter.getInstance().logout(activity);
            } else {
                // show float window again
                FloatWindow window = WebLauncher.floatWindow;
                if (window != null) {
                    if (window.expanded) {
                        window.hideTimer.start();
                    }
                    window.floatView.setVisibility(View.VISIBLE);
                    FloatWindow.windowManager.updateViewLayout(window.floatView, window.layoutParams);
                }
            }
        }
    }

    /**
     * The onDestroy.
     */
    public void onDestroy() {
        // Closes or ends each static handle the helpers keep (database helper, Facebook callback,
        // billing connection, dialogs, web view) and sets it to null. status, token and session
        // are left unchanged.
        if (UserDatabase.dbHelper != null) {
            UserDatabase.dbHelper.close();
        }
        UserDatabase.dbHelper = null;

        LoginHelper.googleSignInClient = null;
        if (LoginHelper.callbackManager != null) {
            // The Facebook callback is unregistered before its reference is dropped.
            LoginManager.getInstance().unregisterCallback(LoginHelper.callbackManager);
        }
        LoginHelper.callbackManager = null;
        LoginHelper.loginCallback = null;

        if (BillingManager.billingClient != null) {
            BillingManager.billingClient.endConnection();
        }
        BillingManager.billingClient = null;
        BillingManager.loadingDialog = null;
        BillingManager.webDialog = null;
        WebLauncher.close();
        // The heartbeat holds this activity, so it ends with it.
        if (pThread != null) {
            // Interrupting stops the heartbeat, which holds the activity being destroyed.
            pThread.interrupt();
        }
        pThread = null;

        // Removal goes through the iterator, so the list is not modified behind the loop. Each
        // listener is removed first and then detached.
        Iterator<SDKListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = iterator.next();
            if (listener != null) {
                iterator.remove();
                listener.detach();
            }
        }
    }

    /**
     * The onResume.
     *
     * @param activity the activity
     */
    public void onResume(Activity activity) {
        // With a ready billing client, a PurchaseRestoreTimer is started with arguments 5000 and
        // 1000. Otherwise the billing connection is opened again.
        if (BillingManager.billingClient != null && BillingManager.billingClient.isReady()) {
            new PurchaseRestoreTimer(5000, 1000, activity).start();
        } else {
            BillingManager.connectBilling(activity);
        }
    }

    /**
     * The purchase.
     *
     * @param activity the activity
     * @param purchase the purchase info
     */
    public void purchase(Activity activity, PurchaseInfo purchase) {
        // A 2-second throttle on the shared lastCallTime. A refused call does not update it, so
        // waiting 2 s from the last accepted call is enough.
        if (System.currentTimeMillis() / 1000 - lastCallTime < 2) {
            Publisher.instance().publish(4, 1001, "Frequently call purchase");
        } else {
            lastCallTime = System.currentTimeMillis() / 1000;
            // Requires Logined and a submitted role, then a non-empty order id and product id.
            // Each failed check publishes 1001 with its own message.
            if (status == Status.Logined && role != null) {
                if (purchase != null && !TextUtils.isEmpty(purchase.getOrderId())
                        && !TextUtils.isEmpty(purchase.getProductId())) {
                    Logger.logDebug(BillingManager.TAG, purchase.toString());
                    // If billing is not ready, a reconnect starts and the purchase fails at once,
                    // so the host has to call purchase again.
                    if (BillingManager.billingClient != null && BillingManager.billingClient.isReady()) {
                        BillingManager.showLoading(activity);
                        ArrayList<String> productIds = new ArrayList<>();
                        productIds.add(purchase.getProductId());
                        // Only the single requested product is queried, as an INAPP item.
                        // ProductQueryListener continues the order.
                        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
                        skuDetailsParams.setSkusList(productIds).setType(BillingClient.SkuType.INAPP);
                        BillingManager.billingClient.querySkuDetailsAsync(skuDetailsParams.build(), new ProductQueryListener(purchase,activity));
                    } else {
                        Logger.logDebug(BillingManager.TAG, "re-initializing...");
                        BillingManager.connectBilling(activity);
                        Publisher.instance().publish(4, 1001, "Google IAP re-initializing...");
                    }
                } else {
                    Publisher.instance().publish(4, 1001, "purchase params is empty");
                }
            } else {
                Publisher.instance().publish(4, 1001, "Not in game yet");
            }
        }
    }

    /**
     * Meta of SDK Configure
     */
    @Deprecated
    public void sdkInitialize(Context context) {
        // Starts from an empty Bundle. An unknown package or absent meta-data therefore ends in
        // the IllegalArgumentException for YXO_GAME_ID rather than in a null error.
        Bundle bundle = new Bundle();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                bundle = applicationInfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (bundle.containsKey("YXO_DEBUG")) {
            // The casts here and below need matching manifest types: YXO_DEBUG must be a boolean
            // and both ids must be integers, otherwise a ClassCastException is thrown.
            Logger.DEBUG = (Boolean) bundle.get("YXO_DEBUG");
        }
        if (bundle.containsKey("YXO_GAME_ID")) {
            gameId = (Integer) bundle.get("YXO_GAME_ID");
        } else {
            throw new IllegalArgumentException("meta-data \"YXO_GAME_ID\" not configure");
        }
        if (bundle.containsKey("YXO_APP_ID")) {
            appId = (Integer) bundle.get("YXO_APP_ID");
        } else {
            throw new IllegalArgumentException("meta-data \"YXO_APP_ID\" not configure");
        }
        if (bundle.containsKey("YXO_VERSION")) {
            // Appends to AppConfig.version rather than replacing it, so each call adds the value
            // again.
            AppConfig.version += bundle.get("YXO_VERSION");
        } else {
            throw new IllegalArgumentException("meta-data \"YXO_GAME_VERSION\" not configure");
        }
        // crash report
        CrashReporter crashReporter;
        // The reporter is created once, under the class lock. The initialized flag lets only the
        // first call install it as the default handler; the handler it replaces is kept in
        // defaultHandler.
        synchronized (CrashReporter.class) {
            if (CrashReporter.instance == null) {
                CrashReporter.instance = new CrashReporter();
            }
            crashReporter = CrashReporter.instance;
        }
        if (!crashReporter.initialized) {
            crashReporter.context = context;
            crashReporter.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
            Logger.logDebug(CrashReporter.TAG, "CrashHandler Initialized");
            crashReporter.initialized = true;
            // report the crash saved by the previous run
            crashReporter.reportCrash(crashReporter.context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).getString("yxo_crash", ""));
        }
        // Adjust is configured only when YXO_ADJ_TOKEN is present. Debug mode selects the sandbox
        // environment instead of production.
        if (bundle.containsKey("YXO_ADJ_TOKEN")) {
            String adj_token = (String) bundle.get("YXO_ADJ_TOKEN");
            String environment = Logger.DEBUG
                    ? AdjustConfig.ENVIRONMENT_SANDBOX
                    : AdjustConfig.ENVIRONMENT_PRODUCTION;
            // Adjust.
            AdjustConfig config = new AdjustConfig(context, adj_token, environment, true);
            config.setSendInBackground(true);
            config.setLogLevel(LogLevel.VERBOSE);
            config.setOnAttributionChangedListener(new AdjustAttributionListener(context));
            Adjust.onCreate(config);
            // The registration that follows casts context to Application, so this path needs the
            // application context; an Activity would throw a ClassCastException.
            Logger.logDebug(AnalyticsHelper.TAG, "Adjust created");
            ((Application) context).registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());

            // A stored attribution restores the analytics mode from preferences (0 when unset) and
            // initializes the tracker by the attribution's tracker name. Without one, neither is
            // set here.
            AdjustAttribution attribution = Util.readObject(context, "AdjustAttribution", "Attribution", AdjustAttribution.class);
            if (attribution != null) {
                Logger.logDebug(AnalyticsHelper.TAG, "AdjustAttribution: " + attribution.toString());
                AnalyticsHelper.analyticsMode = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).getInt("yxo_analytics_mode", 0);
                AnalyticsHelper.initTracker(context, attribution.trackerName);
            }
        }
        // get SHA1
        String keyHash = "";
        try {
            String packageName = context.getApplicationContext().getPackageName();
            Logger.logDebug("PackageName", packageName);
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Each signing certificate is hashed with SHA and Base64-encoded. keyHash ends up
            // holding the hash of the last one, which is then logged.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.logError(DeviceUtils.tag, "getKeyHash error: " + e.toString());
        }
        Logger.logDebug("KeyHash", keyHash);
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void submitRoleInfo(Activity activity, RoleInfo info) {
        // Nothing happens unless status is Logined and both the server id and the role id are
        // non-empty. Only then is the stored role replaced.
        if (status != Status.Logined) {
            Logger.logDebug("submitRole", "Not login yet");
            return;
        }
        if (info == null || TextUtils.isEmpty(info.getServerId()) || TextUtils.isEmpty(info.getRoleId())) {
            Logger.logDebug("submitRole", "serverId or roleId is empty");
            return;
        }
        this.role = info;
        Logger.logDebug("submitRole", this.role.toString());

        // Posts the whole role map. The reply's eventList entries are each tracked as a custom
        // event under the submitted ids.
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.putAll(role.toMap());
        String url = "https://report.example/report/role";
        new HttpRequestTask(activity).startRequest(url, params, null, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // getJSONArray throws if "eventList" is absent. The callback reads the info
                    // passed in, since data type 4 clears the role field before the reply comes.
                    JSONArray eventList = result.getJSONArray("eventList");
                    if (eventList.length() > 0) {
                        for (int i = 0; i < eventList.length(); i++) {
                            JSONObject eventItem = eventList.getJSONObject(i);
                            AnalyticsHelper.trackCustomEvent(info.getServerId(), info.getRoleId(),eventItem.getString("eventCode"), eventItem.getString("eventName"));
                        }
                    }
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }

            // rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to the type parameter is unchecked, so the JSONException leaves
                // onSuccess without a throws clause.
                throw (T) thrown;
            }
        });

        // Data type 1 sends the events at index 4 of the token and name arrays. Type 2 sends those
        // at index 5 and starts a heartbeat. Type 4 stops the heartbeat and clears the role. Any
        // other type is only posted.
        if (role.getDataType() == 1) {
            String serverId = role.getServerId();
            String roleId = role.getRoleId();
            // adjust
            if (AnalyticsHelper.adjustEventTokens != null && !Objects.equals(AnalyticsHelper.adjustEventTokens[4], "")) {
                AdjustEvent adjustEvent = new AdjustEvent(AnalyticsHelper.adjustEventTokens[4]);
                adjustEvent.addCallbackParameter("serverId", serverId);
                adjustEvent.addCallbackParameter("roleId", roleId);
                Adjust.trackEvent(adjustEvent);
                Logger.logDebug(AnalyticsHelper.TAG, "createRole: adj_event_token = " + AnalyticsHelper.adjustEventTokens[4]);
            }
            // 'Google Ads' or 'Facebook'
            if (AnalyticsHelper.analyticsEventNames != null && !Objects.equals(AnalyticsHelper.analyticsEventNames[4], "")) {
                Bundle bundle = new Bundle();
                bundle.putString("serverId", serverId);
                bundle.putString("roleId", roleId);
                // Mode 0 sends to both Firebase and Facebook. Mode 1 sends only to the provider
                // whose name is in activeProvider. Any other mode sends to neither.
                int mode = AnalyticsHelper.analyticsMode;
                if (mode == 0 || (mode == 1 && Objects.equals(AnalyticsHelper.activeProvider, "google_ads"))) {
                    AnalyticsHelper.firebaseAnalytics.logEvent(AnalyticsHelper.analyticsEventNames[4], bundle);
                    Logger.logDebug(AnalyticsHelper.TAG, "createRole: firebase_event_name = " + AnalyticsHelper.analyticsEventNames[4]);
                }
                if (mode == 0 || (mode == 1 && Objects.equals(AnalyticsHelper.activeProvider, "facebook"))) {
                    AnalyticsHelper.facebookLogger.logEvent(AnalyticsHelper.analyticsEventNames[4], bundle);
                    Logger.logDebug(AnalyticsHelper.TAG, "createRole: facebook_event_name = " + AnalyticsHelper.analyticsEventNames[4]);
                }
            }

        } else if (role.getDataType() == 2) {
            String serverId = role.getServerId();
            String roleId = role.getRoleId();
            // adjust
            if (AnalyticsHelper.adjustEventTokens != null && !Objects.equals(AnalyticsHelper.adjustEventTokens[5], "")) {
                AdjustEvent adjustEvent = new AdjustEvent(AnalyticsHelper.adjustEventTokens[5]);
                adjustEvent.addCallbackParameter("serverId", serverId);
                adjustEvent.addCallbackParameter("roleId", roleId);
                Adjust.trackEvent(adjustEvent);
                Logger.logDebug(AnalyticsHelper.TAG, "enterGame: adj_event_token = " + AnalyticsHelper.adjustEventTokens[5]);
            }
            // 'Google Ads' or 'Facebook'
            if (AnalyticsHelper.analyticsEventNames != null && !Objects.equals(AnalyticsHelper.analyticsEventNames[5], "")) {
                Bundle bundle = new Bundle();
                bundle.putString("serverId", serverId);
                bundle.putString("roleId", roleId);
                int mode = AnalyticsHelper.analyticsMode;
                if (mode == 0 || (mode == 1 && Objects.equals(AnalyticsHelper.activeProvider, "google_ads"))) {
                    AnalyticsHelper.firebaseAnalytics.logEvent(AnalyticsHelper.analyticsEventNames[5], bundle);
                    Logger.logDebug(AnalyticsHelper.TAG, "enterGame: firebase_event_name = " + AnalyticsHelper.analyticsEventNames[5]);
                }
                if (mode == 0 || (mode == 1 && Objects.equals(AnalyticsHelper.activeProvider, "facebook"))) {
                    AnalyticsHelper.facebookLogger.logEvent(AnalyticsHelper.analyticsEventNames[5], bundle);
                    Logger.logDebug(AnalyticsHelper.TAG, "enterGame: facebook_event_name = " + AnalyticsHelper.analyticsEventNames[5]);
                }
            }
            // start heartbeat
            if (pThread != null && pThread.isAlive()) {
                pThread.interrupt();
                pThread = null;
            }
            // The heartbeat receives only the server id and the role id.
            ArrayMap<String, Object> bean = new ArrayMap<>();
            bean.put("serverId",role.getServerId());
            bean.put("roleId", role.getRoleId());
            // The handler runs on the main looper, so the toast, the local logout broadcast and
            // logout run on the UI thread whenever the heartbeat posts a message. msg.obj is cast
            // to String.
            pThread = new HeartbeatThread(activity, bean, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    DeviceUtils.showLoadingToast(activity,(String)msg.obj, true,true);
                    // notify logout
                    Intent intent = new Intent("com.yxoc.logout");
                    LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
                    YXOCenter.this.logout(activity);
                }
            });
            pThread.start();
        } else if (role.getDataType() == 4) {
            // destroy heartbeat thread
            if (pThread != null && pThread.isAlive()) {
                // The role is cleared after the heartbeat stops, so later purchase calls are
                // refused with "Not in game yet" until a new role is submitted.
                pThread.interrupt();
            }
            pThread = null;
            role = null;
        }
    }

    /**
     * After a successful init this only opens the user database again, which onDestroy closes,
     * and returns. The status changes only in onSuccess.
     */
    private void init(Activity activity, boolean login) {
        // init database
        String fileName = "YXOC.db";
        // The database lives in YXOSDK/YXOC.db under the app's internal files directory. mkdirs
        // creates the folder when it is absent.
        File folder = new File(activity.getFilesDir(),"YXOSDK");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File dbFile = new File(folder,fileName);
        // A copy in the external files directory is moved inside only when no internal file exists
        // yet, so an existing internal database is never overwritten.
        File externalDir = activity.getExternalFilesDir(null);
        if (externalDir != null) {
            File legacyFile = new File(new File(externalDir, "YXOSDK"), fileName);
            if (!dbFile.exists() && legacyFile.exists()) {
                moveFile(legacyFile, dbFile);
            }
        }
        Logger.logDebug(UserDatabase.TAG, "goto app data openOrCreateDatabase ");
        // The helper must exist before getLastLoginUser below reads from it. One that an earlier
        // call opened is closed first.
        if (UserDatabase.dbHelper != null) {
            UserDatabase.dbHelper.close();
        }
        UserDatabase.dbHelper = new UserDatabase.UserDbHelper(activity, dbFile.getAbsolutePath());
        // An initialized instance only gets the database reopened. Initialized, Logined and
        // Logouted all have an ordinal of at least 1, so each of them returns here.
        if (status.ordinal() >= Status.Initialized.ordinal()) {
            return;
        }

        // Billing is connected before the server init request is sent, whatever that request's
        // outcome.
        BillingManager.connectBilling(activity);

        // Preloading the token means getToken returns the stored user's token before any login
        // happens.
        UserBean userBean = UserDatabase.getLastLoginUser();
        if (userBean != null) {
            token = userBean.token;
        }

        ArrayMap<String, Object> params = new ArrayMap<>();
        // Requests login types 3, 5 and 6. The types the reply lists decide which third-party ids
        // are read below.
        params.put("loginTypes", new int[]{3, 5, 6});
        new HttpRequestTask(activity).startRequest("user/sdk/init", params, null, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // getString throws if sessionId, userProtocol, privacyPolicy or retrievePwd is
                // missing. The exception is rethrown unchecked, which skips the status change and
                // the success publish.
                try {
                    session = result.getString("sessionId");
                    LoginHelper.userProtocol = result.getString("userProtocol");
                    LoginHelper.privacyPolicy = result.getString("privacyPolicy");
                    if (result.optInt("defaultChecked") != 0) {
                        LoginHelper.defaultChecked = true;
                    }
                    LoginHelper.retrievePwd = result.getString("retrievePwd");
                    // third login
                    JSONArray loginTypes = result.optJSONArray("loginTypes");
                    ArrayList types = new ArrayList<>();
                    // Entries are kept as the parser returns them, so contains(3) matches a
                    // numeric 3 but not the string "3".
                    if (loginTypes != null && loginTypes.length() > 0) {
                        for (int i = 0; i < loginTypes.length(); i++) {
                            types.add(loginTypes.get(i));
                        }
                    }
                    LoginHelper.loginTypes = types;
                    JSONObject thirdConfig = result.optJSONObject("thirdConfig");
                    if (LoginHelper.loginTypes.contains(3)) {
                        LoginHelper.gpClientId = thirdConfig.getString("gpClientId");
                    }
                    if (LoginHelper.loginTypes.contains(5)) {
                        LoginHelper.fbAppId = thirdConfig.getString("fbAppId");
                    }
                    if (LoginHelper.loginTypes.contains(6)) {
                        LoginHelper.lineChannelId = thirdConfig.getString("lineChannelId");
                    }
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
                // Status becomes Initialized only after every field has been parsed.
                status = Status.Initialized;
                Publisher.instance().publish(1, 1000);
            }

            @Override
            public void onFailure(int code, String message, JSONObject result) {
                // With login=true, publishes 2 and 1001 with "Not Initialized yet", matching the
                // other login refusals. A plain init publishes 1 and 1001.
                if (login) {
                    Publisher.instance().publish(2, 1001,"Not Initialized yet");
                } else {
                    Publisher.instance().publish(1, 1001);
                }
            }

            // rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The same unchecked cast as in submitRoleInfo, letting the JSONException escape
                // onSuccess without being declared.
                throw (T) thrown;
            }
        });
    }

    private static void moveFile(File source, File target) {
        // Copies the file in 8192-byte chunks. On an IOException the partial target is deleted and
        // the source is kept, so the next init retries the move. The source is deleted only after
        // a complete copy.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger.logError(UserDatabase.TAG, "move database error: " + e.toString());
            target.delete();
            return;
        }
        source.delete();
    }

    /**
     * The Status.
     */
    public enum Status {
        /**
         * Default status.
         */
        Default,
        /**
         * Initialized status.
         */
        Initialized,
        /**
         * Logged in status.
         */
        Logined,
        /**
         * Logged out status.
         */
        Logouted
    }
}
