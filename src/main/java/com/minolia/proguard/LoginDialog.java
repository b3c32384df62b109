/*
 * Builds the login dialog from the yxoc_dialog_login layout and handles all of its clicks in one
 * onClick. The login button checks both fields and then the terms box before calling
 * LoginHelper.login; the two terms links open a ProtocolDialog whose answer sets the box. The
 * Google, LINE and Facebook buttons, shown only for types in LoginHelper.loginTypes, also need the
 * box ticked, record this dialog in LoginHelper.thirdLoginDialog and start that provider's
 * sign-in. Facebook's answer reaches LoginHelper.login directly, which dismisses the recorded
 * dialog on success.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.Collections;

/**
 * Account and password login, with a button for each third-party login the server allows. Every
 * login needs the terms accepted.
 */
public class LoginDialog extends BaseDialog implements View.OnClickListener {
    public Activity activity;
    public EditText accountView;
    public EditText passwordView;
    public CheckBox termsView;

    public LoginDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setContentView(ResourceUtils.getIdentifier(activity, "layout", "yxoc_dialog_login"));
        accountView = findViewById(id("et_account"));
        passwordView = findViewById(id("et_password"));
        termsView = findViewById(id("cb_terms"));
        // The box starts from the server's setting, so with defaultChecked false the user has to
        // tick it before any login.
        termsView.setChecked(LoginHelper.defaultChecked);
        // The link receives the address LoginHelper holds when the dialog is built; changing
        // retrievePwd later does not reach this dialog.
        findViewById(id("tv_find_pwd")).setOnClickListener(new FindPwdClickListener(LoginHelper.retrievePwd));
        findViewById(id("btn_login")).setOnClickListener(this);
        findViewById(id("tv_user_protocol")).setOnClickListener(this);
        findViewById(id("tv_privacy_policy")).setOnClickListener(this);
        // 3 Google, 5 Facebook, 6 LINE: a button shows only for the types the server allows
        int[] types = {3, 5, 6};
        String[] buttons = {"tv_google", "tv_facebook", "tv_line"};
        // The two arrays pair by index. loginTypes is a raw List and types[i] is boxed to an
        // Integer, so a button shows only when the list holds an equal Integer, e.g. 5 shows
        // Facebook.
        for (int i = 0; i < types.length; i++) {
            View button = findViewById(id(buttons[i]));
            button.setVisibility(LoginHelper.loginTypes.contains(types[i]) ? View.VISIBLE : View.GONE);
            button.setOnClickListener(this);
        }
    }

    private int id(String name) {
        return ResourceUtils.getIdentifier(activity, "id", name);
    }

    private void toast(String name) {
        DeviceUtils.showLoadingToast(activity, ResourceUtils.getString(activity, name), false, true);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // the terms links open the text; accepting checks the box, refusing clears it
        if (viewId == id("tv_user_protocol") || viewId == id("tv_privacy_policy")) {
            new ProtocolDialog(activity, viewId == id("tv_user_protocol") ? 1 : 2, new ProtocolDialog.ProtocolCallback() {
                @Override
                public void onChoice(int choice) {
                    termsView.setChecked(choice == 1);
                }
            }).show();
            return;
        }
        if (viewId == id("btn_login")) {
            // The account is trimmed but the password is not, so a password of spaces passes the
            // empty check and is sent as typed.
            String account = accountView.getText().toString().trim();
            String password = passwordView.getText().toString();
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                toast("yxoc_tip_empty");
            } else if (!termsView.isChecked()) {
                toast("yxoc_tip_terms");
            } else {
                LoginHelper.login(this, account, password);
            }
            return;
        }
        // Only the three provider buttons reach this point, as the terms links and the login
        // button have returned above.
        if (!termsView.isChecked()) {
            toast("yxoc_tip_terms");
            return;
        }
        // the sign-in screens answer in YXOCenter.onActivityResult
        LoginHelper.thirdLoginDialog = this;
        // Google asks for an ID token for gpClientId and keeps the client in LoginHelper's static
        // field; request code 10081 marks its result.
        if (viewId == id("tv_google")) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(LoginHelper.gpClientId).build();
            LoginHelper.googleSignInClient = GoogleSignIn.getClient(activity, options);
            activity.startActivityForResult(LoginHelper.googleSignInClient.getSignInIntent(), 10081);
        } else if (viewId == id("tv_line")) {
            // LINE uses request code 10082 and the channel id from the server's settings.
            activity.startActivityForResult(LineLoginApi.getLoginIntent(activity, LoginHelper.lineChannelId), 10082);
        } else {
            // Any other view, in practice tv_facebook, starts Facebook; the CallbackManager and
            // its callback are made and registered once, then kept in LoginHelper for later
            // clicks.
            if (LoginHelper.callbackManager == null) {
                LoginHelper.callbackManager = CallbackManager.Factory.create();
                LoginHelper.loginCallback = new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Logger.logDebug(LoginHelper.TAG, "fb_token received");
                        // Success sends the access token as login type 5; cancel and error only
                        // log, so the dialog stays open for another try.
                        LoginHelper.login(5, loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        Logger.logDebug(LoginHelper.TAG, "FBLogin canceled");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Logger.logDebug(LoginHelper.TAG, "FBLogin failed:" + e.getMessage());
                    }
                };
                LoginManager.getInstance().registerCallback(LoginHelper.callbackManager, LoginHelper.loginCallback);
            }
            // The app id is set before each Facebook login so that the server's fbAppId is used.
            FacebookSdk.setApplicationId(LoginHelper.fbAppId);
            LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
        }
    }
}
