/*
 * Connects a FindPwdActivity's WebView to the activity: page titles go into its title view, and
 * file-upload requests become an image picker started from the activity.
 */
package com.minolia.proguard;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.minolia.overseas.ui.FindPwdActivity;

public class FindPwdChromeClient extends WebChromeClient {

    public final FindPwdActivity activity;

    public FindPwdChromeClient(FindPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);

        // The title view is looked up on every title change through the resource name title.
        TextView tvTitle = activity.findViewById(ResourceUtils.getIdentifier(activity, "id", "title"));
        tvTitle.setText(title);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // The callback is stored on the activity so that the picker result, delivered to the
        // activity with request code 10101, can be passed back to the page.
        activity.filePathCallback = filePathCallback;
        // 打开图片选择
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 10101);
        // Returning true tells the WebView that filePathCallback will be answered later.
        return true;
    }
}
