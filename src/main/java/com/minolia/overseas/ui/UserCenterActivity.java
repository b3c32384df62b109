/*
 * Shows the user centre as a web page in a layout found by resource name, and lets the page's
 * script end the activity or start a Facebook login. The page address comes from the "url" extra
 * and stays in currentUrl, and the progress, content and error views sit in public fields that the
 * web client, which is given this activity, can reach. Bridge calls arrive on the WebView's own
 * thread, so every one of them hands its work to runOnUiThread.
 */
package com.minolia.overseas.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.minolia.proguard.FacebookLoginCallback;
import com.minolia.proguard.ResourceUtils;
import com.minolia.proguard.UserCenterWebViewClient;

import java.util.Collections;

/**
 * The user centre page. Its bridge "android" closes it (result 10100), logs out (result 10101)
 * or binds Facebook; back leaves it with no special result.
 */
public class UserCenterActivity extends Activity {
    public static final String TAG = "UserCenter";

    public WebView webView;
    public View progressView;
    public View contentView;
    public View errorView;
    public String currentUrl;
    public CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getIdentifier(this, "layout", "yxoc_activity_user_center"));
        webView = findViewById(ResourceUtils.getIdentifier(this, "id", "wv_user_center"));
        progressView = findViewById(ResourceUtils.getIdentifier(this, "id", "pb_loading"));
        contentView = findViewById(ResourceUtils.getIdentifier(this, "id", "fl_content"));
        errorView = findViewById(ResourceUtils.getIdentifier(this, "id", "tv_error"));
        webView.getSettings().setJavaScriptEnabled(true);
        // DOM storage lets the page use its local storage; JavaScript has to be on for the page to
        // call the bridge at all.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new UserCenterWebViewClient(this));
        webView.addJavascriptInterface(new JsBridge(), "android");
        currentUrl = getIntent().getStringExtra("url");
        webView.loadUrl(currentUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // callbackManager exists only after bindFacebook has run, so earlier results go to the
        // superclass alone; after that every result, whatever its request code, is also passed to
        // the Facebook SDK.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * setResult must come before finish for the caller to receive the code, and both run on the UI
     * thread because the bridge calls this from the WebView's thread.
     */
    private void finishWith(final int resultCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(resultCode);
                finish();
            }
        });
    }

    public class JsBridge {

        @JavascriptInterface
        public void close() {
            finishWith(10100);
        }

        @JavascriptInterface
        public void logout() {
            finishWith(10101);
        }

        /**
         * FacebookLoginCallback hands the token to the page's bindCallBack.
         */
        @JavascriptInterface
        public void bindFacebook() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Made once per activity, so repeated binds reuse one CallbackManager and
                    // register the FacebookLoginCallback only once.
                    if (callbackManager == null) {
                        callbackManager = CallbackManager.Factory.create();
                        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(UserCenterActivity.this));
                    }
                    // Asks only for public_profile; the Facebook screen answers through
                    // onActivityResult above.
                    LoginManager.getInstance().logInWithReadPermissions(UserCenterActivity.this, Collections.singletonList("public_profile"));
                }
            });
        }
    }
}
