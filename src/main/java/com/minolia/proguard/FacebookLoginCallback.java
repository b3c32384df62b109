/*
 * Handles the result of a Facebook login started from UserCenterActivity. Cancel and error are
 * only logged. On success, the access token is passed to the activity's web page by calling its
 * JavaScript bindCallBack with "5" as the first argument.
 */
package com.minolia.proguard;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.minolia.overseas.ui.UserCenterActivity;

public class FacebookLoginCallback
implements FacebookCallback<LoginResult> {
    public final UserCenterActivity activity;

    @Override
    public void onCancel() {
        Logger.logDebug(UserCenterActivity.TAG, "FBBind canceled");
    }

    @Override
    public void onError(FacebookException facebookException) {
        Logger.logDebug(UserCenterActivity.TAG, "FBBind err:" + facebookException.getMessage());
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        AccessToken accessToken = loginResult.getAccessToken();
        Logger.logDebug(UserCenterActivity.TAG, "fb_token received");
        // The token is inserted between single quotes in a javascript: URL, so it reaches the page
        // as a string argument.
        this.activity.webView.loadUrl("javascript:bindCallBack('5', '" + accessToken.getToken() + "')");
    }

    public FacebookLoginCallback(UserCenterActivity userCenterActivity) {
        this.activity = userCenterActivity;
    }
}
