package com.minolia.overseas.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The page of the password-change step (the "info" extra). Its bridge "android" ends it with
 * result 10 and an int extra "code", or result 11 and a string extra "data"; back cancels it.
 */
public class CustomActivity extends Activity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new JsBridge(), "android");
        webView.loadUrl(getIntent().getStringExtra("info"));
    }

    public class JsBridge {

        @JavascriptInterface
        public void finishWithCode(int code) {
            setResult(10, new Intent().putExtra("code", code));
            finish();
        }

        @JavascriptInterface
        public void finishWithData(String data) {
            setResult(11, new Intent().putExtra("data", data));
            finish();
        }
    }
}
