package com.minolia.overseas.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minolia.proguard.FindPwdChromeClient;
import com.minolia.proguard.ResourceUtils;

/**
 * The forgotten-password page from the "info" extra; its title shows above it, and an image
 * picked for its file input (request 10101) is handed back to it.
 */
public class FindPwdActivity extends Activity {
    public WebView webView;
    public ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getIdentifier(this, "layout", "yxoc_activity_find_pwd"));
        webView = findViewById(ResourceUtils.getIdentifier(this, "id", "wv_find_pwd"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new FindPwdChromeClient(this));
        webView.loadUrl(getIntent().getStringExtra("info"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10101 && filePathCallback != null) {
            // a cancelled choice hands back null, so the page can open the chooser again
            Uri image = resultCode == RESULT_OK && data != null ? data.getData() : null;
            filePathCallback.onReceiveValue(image == null ? null : new Uri[]{image});
            filePathCallback = null;
        }
    }
}
