/*
 * Shows a web page inside a BaseDialog and lets that page either open CustomActivity or start a
 * purchase through a JavaScript bridge named "android". The constructor builds the layout, puts a
 * RoundWebView in the container, configures it, loads the given URL and registers a local
 * broadcast receiver. dismiss undoes this by unregistering the receiver and destroying the
 * WebView. Each page's title becomes the dialog title, and a progress bar follows page loads.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minolia.overseas.ui.CustomActivity;
import com.minolia.overseas.ui.RoundWebView;

public class PasswordDialog extends BaseDialog {
    /**
     * Used to start activities from the bridge and to reach the application-level
     * LocalBroadcastManager in dismiss.
     */
    public Activity activity;
    public ProgressBar loadingBar;
    public BroadcastReceiver receiver;
    public WebView webView;

    public PasswordDialog(Activity activity, String url) {
        super(activity);
        this.activity = activity;
        this.setContentView(ResourceUtils.getIdentifier(activity, "layout", "yxoc_activity_pwd"));
        this.setTitle("  ", false, true);
        this.closeButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                PasswordDialog.this.cancel();
            }
        });
        this.loadingBar = this.findViewById(ResourceUtils.getIdentifier(activity, "id", "pb_loading2"));
        RelativeLayout relativeLayout = this.findViewById(ResourceUtils.getIdentifier(activity, "id", "web_container_pwd"));
        this.webView = new RoundWebView(this.getContext(), 0);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(this.webView, layoutParams);
        // Setup runs before loadUrl so the bridge, settings and clients are in place for the first
        // page.
        this.setupWebView();
        this.webView.loadUrl(url);
        // Touches outside do not close the dialog; it closes through the close button, a broadcast
        // or the bridge.
        this.setCanceledOnTouchOutside(false);
        // close the dialog on billing or logout broadcasts
        this.receiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
                PasswordDialog.this.dismiss();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.yxoc.billing");
        intentFilter.addAction("com.yxoc.logout");
        // Registered on the application context's LocalBroadcastManager, the same instance dismiss
        // unregisters from, so only broadcasts sent through that in-app manager reach it.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(this.receiver, intentFilter);
    }

    public final void setupWebView() {
        // The bridge is visible to page script as window.android; only its @JavascriptInterface
        // methods can be called.
        this.webView.addJavascriptInterface(new JsBridge(), "android");
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        this.webView.setVerticalScrollBarEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Mixed-content mode exists only from API 21; older versions keep the WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Content URLs stay loadable, while file access and cross-origin access from file URLs are
        // turned off.
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setTextZoom(100);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The loading bar is shown at each page start and hidden at each finish, so it also
        // appears for redirects and in-page navigation.
        this.webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                PasswordDialog.this.loadingBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                PasswordDialog.this.loadingBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, bitmap);
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onReceivedTitle(WebView view, String title) {
                PasswordDialog.this.titleView.setText(title);
            }
        });
    }

    /**
     * Unregisters the receiver before the dialog closes. It then loads about:blank and stops
     * loading so the page stops running, detaches the clients and the view, clears history, form
     * data and cache, and destroys the WebView. The field is set to null, so the WebView block
     * runs only once; cancel from the close button also ends up here.
     */
    @Override
    public void dismiss() {
        LocalBroadcastManager.getInstance(this.activity.getApplicationContext()).unregisterReceiver(this.receiver);
        this.receiver = null;
        super.dismiss();
        if (this.webView != null) {
            this.webView.loadUrl("about:blank");
            this.webView.stopLoading();
            this.webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);
            this.webView.removeAllViews();
            if (this.webView.getParent() != null) {
                ((ViewGroup) this.webView.getParent()).removeView(this.webView);
            }
            this.webView.setTag(null);
            this.webView.clearHistory();
            this.webView.clearFormData();
            this.webView.clearCache(true);
            this.webView.destroy();
            this.webView = null;
        }
    }

    @Override
    public void show() {
        // show without focus so the immersive flags are kept
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Clearing the flag only after the decor view has the system UI flags lets the dialog take
        // input again while keeping full screen.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Page script calls these methods on a WebView background thread, which is why toContinue
     * posts its work to the UI thread.
     */
    public class JsBridge {

        @JavascriptInterface
        public void toContinue(final String info) {
            PasswordDialog.this.activity.runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    if (!TextUtils.isEmpty(info)) {
                        Intent intent = new Intent(activity, CustomActivity.class);
                        intent.putExtra("info", info);
                        activity.startActivityForResult(intent, 10096);
                        activity.overridePendingTransition(ResourceUtils.getIdentifier(activity, "anim", "yxoc_act_port_in"), 0);
                    } else {
                        // Dismissing first means the WebView and receiver are gone before the
                        // purchase begins.
                        PasswordDialog.this.dismiss();
                        BillingManager.startPurchase(PasswordDialog.this.activity);
                    }
                }
            });
        }

    }

}
