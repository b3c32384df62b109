/*
 * Keeps the login settings and the state shared between dialogs and sign-in results in static
 * fields, and sends the three kinds of login to the server. Each login builds a parameter map and
 * goes through request. On success, request saves the user, gives the token and the Logined status
 * to YXOCenter, closes the dialog, makes the floating window once and publishes event 2 with code
 * 1000. On failure it shows the message, publishes code 1001 and, for a silent token login, opens
 * a LoginDialog. activity is the one every request, toast and new dialog uses.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.callback.Publisher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Login requests and the login settings that user/sdk/init gives. Login types: 1 account,
 * 3 Google, 5 Facebook, 6 LINE.
 */
public class LoginHelper {
    public static final String TAG = "LoginHelper";

    public static Activity activity;
    public static String userProtocol;
    public static String privacyPolicy;
    public static boolean defaultChecked;
    public static String retrievePwd;
    /**
     * A raw List; LoginDialog tests it with int values, so only Integer entries can make a button
     * show.
     */
    public static List loginTypes = new ArrayList();
    public static String gpClientId;
    public static String fbAppId;
    public static String lineChannelId;
    public static GoogleSignInClient googleSignInClient;
    public static CallbackManager callbackManager;
    public static FacebookCallback<LoginResult> loginCallback;
    /** The dialog that the running third-party sign-in was started from. */
    public static Dialog thirdLoginDialog;

    /**
     * Used by the Facebook callback; the dialog closed on success is the one stored in
     * thirdLoginDialog when that sign-in began.
     */
    public static void login(int loginType, String thirdToken) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginType", loginType);
        params.put("thirdToken", thirdToken);
        request("user/sdk/login", params, thirdLoginDialog, false);
    }

    /**
     * On failure the server's message is shown and this dialog stays open.
     */
    public static void login(LoginDialog dialog, String uname, String password) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("loginType", 1);
        params.put("uname", uname);
        params.put("password", password);
        request("user/sdk/login", params, dialog, false);
    }

    /**
     * Logs a saved user in with its token; with no dialog it is the silent login, whose failure
     * opens the login dialog.
     */
    public static void login(AccountListDialog dialog, UserBean user) {
        ArrayMap<String, Object> params = new ArrayMap<>();
        params.put("uid", user.uid);
        params.put("token", user.token);
        // busy is set before the request and cleared only on failure, since success dismisses the
        // dialog.
        if (dialog != null) {
            dialog.busy = true;
        }
        // silent is true exactly when no dialog is given: login(null, user) opens a fresh
        // LoginDialog when it fails, while login(listDialog, user) only shows the toast.
        request("user/sdk/login/token", params, dialog, dialog == null);
    }

    private static void request(String path, ArrayMap<String, Object> params, final Dialog dialog, final boolean silent) {
        new HttpRequestTask(activity).startRequest(path, params, null, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                UserBean user = new UserBean();
                // Missing keys give defaults, uid 0, empty strings and loginType 0, and that is
                // what gets saved.
                user.uid = data.optLong("uid");
                user.token = data.optString("token");
                user.uname = data.optString("uname");
                user.email = data.optString("email");
                user.loginType = data.optInt("loginType");
                // Seconds, not milliseconds: 1234567 ms becomes 1234.
                user.lastLoginTime = System.currentTimeMillis() / 1000;
                saveUser(user);
                YXOCenter.getInstance().setToken(user.token);
                // The status is set before listeners hear event 2, so a listener reading YXOCenter
                // already sees Logined.
                YXOCenter.getInstance().setStatus(YXOCenter.Status.Logined);
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Made on the first successful login and reused by every later one.
                if (WebLauncher.floatWindow == null) {
                    WebLauncher.floatWindow = new FloatWindow(activity);
                }
                // Listeners get the whole reply JSON as the data string.
                Publisher.instance().publish(2, 1000, data.toString());
            }

            @Override
            public void onFailure(int code, String message, JSONObject data) {
                if (dialog instanceof AccountListDialog) {
                    ((AccountListDialog) dialog).busy = false;
                }
                DeviceUtils.showLoadingToast(activity, message, false, true);
                Publisher.instance().publish(2, 1001, message);
                if (silent) {
                    new LoginDialog(activity).show();
                }
            }
        });
    }

    /**
     * Inserts the user, or replaces the row with the same uid.
     */
    private static void saveUser(UserBean user) {
        String[] fields = UserBean.USER_FIELDS;
        ContentValues values = new ContentValues();
        values.put(fields[0], user.uid);
        values.put(fields[1], user.token);
        values.put(fields[2], user.uname);
        values.put(fields[3], user.email);
        values.put(fields[4], user.loginType);
        values.put(fields[5], user.lastLoginTime);
        // A failed write is only logged; the login still counts as a success for the game.
        try {
            // With CONFLICT_REPLACE a clash on a unique column removes the old row before this one
            // goes in.
            UserDatabase.dbHelper.getWritableDatabase().insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Logger.logError(UserDatabase.TAG, "saveUser exception: " + e.getLocalizedMessage());
        }
    }
}
