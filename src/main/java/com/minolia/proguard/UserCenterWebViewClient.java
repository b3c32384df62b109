/*
 * Drives the web content of UserCenterActivity. It toggles the activity's progress view around
 * page loads, swaps the content view for the error view when the main page fails, and records each
 * navigated URL in activity.currentUrl. Links with schemes other than http and https go to another
 * app through an ACTION_VIEW intent instead of loading in the WebView.
 */
package com.minolia.proguard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minolia.overseas.ui.UserCenterActivity;

public class UserCenterWebViewClient
extends WebViewClient {
    public final UserCenterActivity activity;

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        super.onPageCommitVisible(webView, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // The spinner is hidden once a page has finished.
        this.activity.progressView.setVisibility(View.GONE);
        super.onPageFinished(webView, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        // Shown at every page start, including the about:blank page loaded by the error handlers.
        this.activity.progressView.setVisibility(View.VISIBLE);
        super.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // only a failed main page replaces the content with the error view
            if (webResourceRequest.isForMainFrame()) {
                webView.loadUrl("about:blank");
                this.activity.contentView.setVisibility(View.GONE);
                this.activity.errorView.setVisibility(View.VISIBLE);
            }
        } else {
            webView.loadUrl("about:blank");
            this.activity.contentView.setVisibility(View.GONE);
            this.activity.errorView.setVisibility(View.VISIBLE);
        }
        super.onReceivedError(webView, webResourceRequest, webResourceError);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse webResourceResponse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Example cases: a 404 for a sub-request to "/favicon.ico" returns here with no
            // logging and no view change. A main-page 500 falls through to the error view below. A
            // main-page 403 leaves the page shown.
            if (!request.isForMainFrame() && request.getUrl().getPath().endsWith("/favicon.ico")) {
                super.onReceivedHttpError(webView, request, webResourceResponse);
                return;
            }
            int statusCode = webResourceResponse.getStatusCode();
            // Only 404 and 500 of the main page switch to the error view; other HTTP errors leave
            // the page shown, and below API 21 nothing is handled.
            if (request.isForMainFrame() && (404 == statusCode || 500 == statusCode)) {
                Logger.logDebug(UserCenterActivity.TAG, "web request error code: " + statusCode);
                webView.loadUrl("about:blank");
                this.activity.contentView.setVisibility(View.GONE);
                this.activity.errorView.setVisibility(View.VISIBLE);
            }
        }
        super.onReceivedHttpError(webView, request, webResourceResponse);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        this.activity.currentUrl = url;
        Logger.logDebug(UserCenterActivity.TAG, "current load url:" + this.activity.currentUrl);
        // non-http schemes are handed to the system
        if (!this.activity.currentUrl.startsWith("http:") && !this.activity.currentUrl.startsWith("https:")) {
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.activity.currentUrl)));
                return true;
            }
            catch (Exception exception) {
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        this.activity.currentUrl = request.getUrl().toString();
        Logger.logDebug(UserCenterActivity.TAG, "current load url:" + this.activity.currentUrl);
        if (!this.activity.currentUrl.startsWith("http:") && !this.activity.currentUrl.startsWith("https:")) {
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.activity.currentUrl)));
                return true;
            }
            catch (Exception exception) {
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(webView, request);
    }

    public UserCenterWebViewClient(UserCenterActivity userCenterActivity) {
        this.activity = userCenterActivity;
    }
}
