/*
 * Shows the user agreement or the privacy policy in a WebView and reports whether the user refused
 * or accepted. A RadioGroup switches between the two pages, loading LoginHelper.userProtocol or
 * LoginHelper.privacyPolicy, and protocolType picks the tab checked at start. The refuse and
 * accept buttons both dismiss the dialog, which destroys the WebView, and then call the callback
 * with the choice.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

public class ProtocolDialog extends BaseDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public Activity activity;
    public ProtocolCallback callback;
    public ProgressBar loadingBar;
    public WebView webView;

    public ProtocolDialog(Activity activity, int protocolType, ProtocolCallback callback) {
        super(activity);
        this.activity = activity;
        // Must not be null, since onClick calls it without a check.
        this.callback = callback;
        this.setContentView(ResourceUtils.getIdentifier(activity, "layout", "yxoc_dialog_protocol"));
        this.loadingBar = this.findViewById(ResourceUtils.getIdentifier(this.activity, "id", "pb_loading3"));
        RelativeLayout container = this.findViewById(ResourceUtils.getIdentifier(this.getContext(), "id", "web_container_pr"));
        this.webView = new WebView(this.getContext());
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(this.webView, layoutParams);
        this.setupWebView();
        ((RadioGroup) this.findViewById(ResourceUtils.getIdentifier(this.activity, "id", "radio_group_pr"))).setOnCheckedChangeListener(this);
        if (protocolType == 1) {
            ((RadioButton) this.findViewById(ResourceUtils.getIdentifier(this.activity, "id", "protocol_user"))).setChecked(true);
        }
        if (protocolType == 2) {
            ((RadioButton) this.findViewById(ResourceUtils.getIdentifier(this.activity, "id", "protocol_privacy"))).setChecked(true);
        }
        this.findViewById(ResourceUtils.getIdentifier(this.activity, "id", "btn_pr_refuse")).setOnClickListener(this);
        this.findViewById(ResourceUtils.getIdentifier(this.activity, "id", "btn_pr_accept")).setOnClickListener(this);
    }

    /**
     * Mostly the same settings as PasswordDialog, but with no JavaScript bridge and no chrome
     * client, so page titles are not shown. The client only shows the loading bar at each page
     * start and hides it at each finish.
     */
    public final void setupWebView() {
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setTextZoom(100);
        this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                ProtocolDialog.this.loadingBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                ProtocolDialog.this.loadingBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, bitmap);
            }
        });
    }

    /**
     * Releases the WebView after the dialog is closed. It blanks and stops the page, detaches the
     * clients and the view, clears history, form data and cache, then destroys the WebView. The
     * field is set to null, so later calls skip this block.
     */
    @Override
    public void dismiss() {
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

    /**
     * Resource ids are looked up by name at runtime through ResourceUtils and compared with the
     * checked id. An id matching neither tab leaves the current page as it is.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId == ResourceUtils.getIdentifier(this.getContext(), "id", "protocol_user")) {
            this.webView.loadUrl(LoginHelper.userProtocol);
        } else if (checkedId == ResourceUtils.getIdentifier(this.getContext(), "id", "protocol_privacy")) {
            this.webView.loadUrl(LoginHelper.privacyPolicy);
        }
    }

    /**
     * Both checks run for each click, but a view has one id, so at most one branch fires. dismiss
     * comes first, so the callback runs after the WebView has been destroyed.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceUtils.getIdentifier(this.getContext(), "id", "btn_pr_refuse")) {
            this.dismiss();
            this.callback.onChoice(0);
        }
        if (view.getId() == ResourceUtils.getIdentifier(this.getContext(), "id", "btn_pr_accept")) {
            this.dismiss();
            this.callback.onChoice(1);
        }
    }

    /**
     * The caller implements this to learn the user's decision; onChoice runs on the UI thread from
     * a button click.
     */
    public static interface ProtocolCallback {
        // 0 = refused, 1 = accepted
        public void onChoice(int choice);
    }

}
