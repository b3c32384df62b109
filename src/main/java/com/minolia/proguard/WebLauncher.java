package com.minolia.proguard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.ui.UserCenterActivity;

/**
 * Opens the web pages of the user centre and keeps the float window that leads to them.
 */
public class WebLauncher {
    public static FloatWindow floatWindow;

    /**
     * The user centre with the session and token; query is appended as it is, e.g. "&toCs=2".
     */
    public static void open(Activity activity, String query) {
        launch(activity, AppConfig.url("https://api.service.example/user/center") + "?sessionId=" + YXOCenter.getInstance().getSession()
                + "&token=" + YXOCenter.getInstance().getToken() + query);
    }

    /**
     * The float window stays hidden until YXOCenter handles the result of request 10100.
     */
    public static void launch(Activity activity, String url) {
        Intent intent = new Intent(activity, UserCenterActivity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, 10100);
        if (floatWindow != null) {
            floatWindow.floatView.setVisibility(View.GONE);
        }
    }

    public static void close() {
        if (floatWindow != null) {
            floatWindow.hideTimer.cancel();
            FloatWindow.windowManager.removeView(floatWindow.floatView);
            floatWindow = null;
        }
    }
}
