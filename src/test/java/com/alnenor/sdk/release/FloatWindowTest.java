/*
 * Drives, in one Robolectric test, the float window that appears after login and the user-centre
 * page it opens. Touch events go straight to the icon, and the main looper is advanced to fire the
 * tuck-away timer. The page's WebViewClient and JavaScript bridge are called by hand. At the end,
 * request 10100 results fed back to the game activity first show the window again and then remove
 * it.
 */
package com.alnenor.sdk.release;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.ui.UserCenterActivity;
import com.minolia.proguard.FloatWindow;
import com.minolia.proguard.WebLauncher;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FloatWindowTest extends SdkTestBase {

    /**
     * Builds a one-pointer event whose down time and event time are both now and dispatches it to
     * the view, so the icon's touch handling sees it as a gesture step.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * WebResourceRequest is an interface, so it is built as a dynamic proxy: isForMainFrame
     * returns mainFrame and every other method, getUrl included, returns the parsed url.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(FloatWindowTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? (Object) mainFrame : Uri.parse(url));
    }

    @Test
    public void floatWindowSnapsTucksAwayAndOpensTheUserCentre() throws Exception {
        launch();
        loginAccount("olga", "secret1");
        FloatWindow window = WebLauncher.floatWindow;
        assertTrue(window.expanded);
        // dragged to the right half, it snaps to the right edge
        touch(window.floatIcon, MotionEvent.ACTION_DOWN, 5, 200);
        touch(window.floatIcon, MotionEvent.ACTION_MOVE, 400, 210);
        touch(window.floatIcon, MotionEvent.ACTION_UP, 400, 210);
        // The drag ends at x 400, in the right half, so layoutParams.x becomes screenWidth + 1 and
        // edgeSide 2.
        assertEquals(window.screenWidth + 1, window.layoutParams.x);
        assertEquals(2, window.edgeSide);
        // 3 s later it tucks against its edge; a tap brings it out again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(window.expanded);
        assertNull(window.floatView.getBackground());
        // performClick on the tucked icon only brings it out; opening the user centre takes a down
        // and up on the expanded icon.
        window.floatIcon.performClick();
        assertTrue(window.expanded);
        // a tap on the expanded icon opens the user centre and hides the window meanwhile
        touch(window.floatIcon, MotionEvent.ACTION_DOWN, 400, 210);
        touch(window.floatIcon, MotionEvent.ACTION_UP, 400, 210);
        // started returns the intent launched for request 10100; WebLauncher.launch has already
        // set the window GONE.
        Intent centre = started(activity, 10100);
        assertEquals(View.GONE, window.floatView.getVisibility());
        // The page loads the user-centre path on the test server with the session and token and an
        // empty query.
        String url = server.url() + "/user/center?sessionId=" + YXOCenter.getInstance().getSession()
                + "&token=" + YXOCenter.getInstance().getToken();
        UserCenterActivity page = Robolectric.buildActivity(UserCenterActivity.class, centre).setup().get();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // A finished page hides its progress view.
        client.onPageFinished(page.webView, url);
        assertEquals(View.GONE, page.progressView.getVisibility());
        // a missing image leaves the page shown; a failed page swaps in the error view
        client.onReceivedHttpError(page.webView, request(server.url() + "/logo.png", false),
                new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        assertEquals(View.VISIBLE, page.contentView.getVisibility());
        client.onReceivedHttpError(page.webView, request(url, true), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertEquals(View.GONE, page.contentView.getVisibility());
        assertEquals(View.VISIBLE, page.errorView.getVisibility());
        // binding Facebook hands the token to the page
        Object bridge = shadowOf(page.webView).getJavascriptInterface("android");
        bridge.getClass().getMethod("bindFacebook").invoke(bridge);
        // bindFacebook starts request 10083 from the page; its OK result with token fb-bind is
        // passed to the page's bindCallBack with '5' as first argument.
        shadowOf(page).receiveResult(started(page, 10083), Activity.RESULT_OK, new Intent().putExtra("token", "fb-bind"));
        assertEquals("javascript:bindCallBack('5', 'fb-bind')", shadowOf(page.webView).getLastLoadedUrl());
        bridge.getClass().getMethod("close").invoke(bridge);
        // The bridge's close ends the page with result code 10100.
        assertEquals(10100, shadowOf(page).getResultCode());
        // back from the page shows the window again; the page's close removes it
        activity.onActivityResult(10100, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, window.floatView.getVisibility());
        // Result code 10100, the code that close sets, removes the window, whereas RESULT_CANCELED
        // only showed it again.
        activity.onActivityResult(10100, 10100, null);
        assertNull(WebLauncher.floatWindow);
    }
}
