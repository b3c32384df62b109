/*
 * Robolectric tests of the login paths. They cover account and password, the silent token login on
 * a new start, and Google, Facebook and LINE sign-in through activity results. They also cover the
 * switch to the account list, the terms and protocol dialogs, and the forgotten-password page.
 * Each test starts from launch() and checks outcomes in what the game receives through unity(),
 * the event lines, the test server's received requests, toasts and the saved users table. Login
 * results show as event lines starting with 2, with 1000 on the successes asserted here and 1001
 * plus a message on refusals.
 */
package com.alnenor.sdk.release;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.alnenor.sdk.open.QilePlugin;
import com.minolia.overseas.YXOCenter;
import com.minolia.overseas.ui.FindPwdActivity;
import com.minolia.proguard.AccountListDialog;
import com.minolia.proguard.LoginDialog;
import com.minolia.proguard.LoginHelper;
import com.minolia.proguard.ProtocolDialog;
import com.minolia.proguard.UserBean;
import com.minolia.proguard.UserDatabase;
import com.minolia.proguard.WebLauncher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends SdkTestBase {

    /** Each button starts its sign-in screen. */
    private LoginDialog clickSignInButtons() throws Exception {
        // The terms box is ticked first, because the sign-in buttons are refused while it is
        // clear. Each click then starts one activity for a result, which tests later pick up with
        // started().
        launch();
        LoginDialog dialog = openLoginDialog();
        dialog.termsView.setChecked(true);
        click(dialog, "tv_google");
        click(dialog, "tv_facebook");
        click(dialog, "tv_line");
        return dialog;
    }

    @Test
    public void accountLoginSavesTheUserAndTellsTheGame() throws Exception {
        launch();
        LoginDialog dialog = openLoginDialog();
        assertTrue(dialog.isShowing());
        // The login reaches the game asynchronously, hence the await on unity().
        fillAndLogin(dialog, "alice", "secret1");
        await(() -> !unity().isEmpty());
        UserBean saved = UserDatabase.getLastLoginUser();
        assertEquals("alice", saved.uname);
        // The saved row's token is the one the centre now holds and the one inside the game's
        // loginSuccess message.
        assertEquals(saved.token, YXOCenter.getInstance().getToken());
        assertTrue(unity().get(0).startsWith("QileSDK.loginSuccess: ") && unity().get(0).contains(saved.token));
        assertTrue(events.get(1).startsWith("2 1000 "));
        assertFalse(dialog.isShowing());
        // A successful login also creates the float window.
        assertNotNull(WebLauncher.floatWindow);
    }

    @Test
    public void loginDialogRefusesEmptyFieldsUnacceptedTermsAndAWrongPassword() throws Exception {
        // bob already exists with secret1 before this app logs in, so wrong1 below is a wrong
        // password for a known account.
        otherDeviceLogin("bob", "secret1");
        launch();
        LoginDialog dialog = openLoginDialog();
        dialog.accountView.setText("bob");
        dialog.termsView.setChecked(true);
        // An empty password is refused with the yxoc_tip_empty toast.
        click(dialog, "btn_login");
        assertEquals(app.getString(R.string.yxoc_tip_empty), ShadowToast.getTextOfLatestToast());
        dialog.passwordView.setText("wrong1");
        dialog.termsView.setChecked(false);
        // With the terms cleared, both the login button and Google are refused with the terms
        // toast. No activity starts, and the login request count stays at one, so none of these
        // clicks reached the server.
        click(dialog, "btn_login");
        click(dialog, "tv_google");
        assertEquals(app.getString(R.string.yxoc_tip_terms), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(1, server.received("user/sdk/login").size());
        dialog.termsView.setChecked(true);
        // Only with the terms ticked does wrong1 reach the server; the failure shows as both an
        // event and a toast, and the dialog stays open for a retry.
        click(dialog, "btn_login");
        await(() -> events.contains("2 1001 Wrong account or password"));
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void loginFollowsTheStatusAndTheThreeSecondRule() throws Exception {
        launch();
        loginAccount("carol", "secret1");
        // A second login while logged in is refused at once with Already logged in.
        YXOCenter.getInstance().login(activity);
        assertTrue(events.contains("2 1001 Already logged in"));
        // a switch logs out, and its new login comes within 3 s of the last
        QilePlugin.inst().login(true);
        assertTrue(events.containsAll(Arrays.asList("3 1000", "2 1001 Frequently call login")));
        YXOCenter.getInstance().logout(activity);
        // The switch already logged out with 3 1000, so this logout ends with 3 1001.
        assertEquals("3 1001", events.get(events.size() - 1));
    }

    @Test
    public void loginBeforeInitStartsInitAndReportsItsFailure() throws Exception {
        // With the server stopped, init cannot finish; the login call starts it and reports Not
        // Initialized yet when it fails.
        server.stop();
        launch();
        QilePlugin.inst().login(false);
        await(() -> events.contains("2 1001 Not Initialized yet"));
    }

    @Test
    public void savedUserLogsInSilentlyAndACachedLoginIsReportedAgain() throws Exception {
        launch();
        loginAccount("dave", "secret1");
        await(() -> unity().size() == 1);
        // login(false) while logged in repeats the same loginSuccess message to the game, without
        // a second user/sdk/login request.
        QilePlugin.inst().login(false);
        assertEquals(2, unity().size());
        assertEquals(unity().get(0), unity().get(1));
        assertEquals(1, server.received("user/sdk/login").size());
        // a new start of the app logs the saved user in with its token
        String token = UserDatabase.getLastLoginUser().token;
        restart();
        launch();
        // After restart and launch, login(false) sends the stored token to user/sdk/login/token
        // and leaves no dialog showing.
        QilePlugin.inst().login(false);
        await(() -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Logined);
        assertEquals(token, server.received("user/sdk/login/token").get(0).getString("token"));
        assertFalse(dialog().isShowing());
        assertTrue(unity().get(unity().size() - 1).startsWith("QileSDK.loginSuccess: "));
    }

    @Test
    public void aStaleSavedTokenOpensTheLoginDialog() throws Exception {
        launch();
        loginAccount("frank", "secret1");
        // frank logs in again through otherDeviceLogin, so the token saved here is refused after
        // the restart.
        otherDeviceLogin("frank", "secret1");
        restart();
        launch();
        QilePlugin.inst().login(false);
        await(() -> events.contains("2 1001 Login expired, please log in again"));
        // The silent token login fails with Login expired and falls back to the login dialog.
        assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
    }

    @Test
    public void googleFacebookAndLineSignInLogIn() throws Exception {
        LoginDialog dialog = clickSignInButtons();
        // The Google, Facebook and LINE buttons started requests 10081, 10083 and 10082; started()
        // finds each one's intent by its request code.
        Intent line = started(activity, 10082);
        Intent facebook = started(activity, 10083);
        Intent google = started(activity, 10081);
        // Each OK result is fed back in turn and adds one loginSuccess for the game; the first one
        // also closes the login dialog.
        shadowOf(activity).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("id", "g1").putExtra("idToken", "g-token"));
        await(() -> unity().size() == 1);
        assertFalse(dialog.isShowing());
        shadowOf(activity).receiveResult(facebook, Activity.RESULT_OK, new Intent().putExtra("token", "fb-token"));
        await(() -> unity().size() == 2);
        shadowOf(activity).receiveResult(line, Activity.RESULT_OK, new Intent().putExtra("accessToken", "line-token"));
        await(() -> unity().size() == 3);
        List<String> users = new ArrayList<>();
        // Reading the table by uid shows one row per sign-in, named by provider and a number, in
        // the order the results came in.
        try (Cursor cursor = UserDatabase.dbHelper.getReadableDatabase().rawQuery("select uname from users order by uid", null)) {
            while (cursor.moveToNext()) {
                users.add(cursor.getString(0));
            }
        }
        assertEquals(Arrays.asList("google_10001", "facebook_10002", "line_10003"), users);
    }

    @Test
    public void cancelledOrFailedSignInOnlyLogs() throws Exception {
        LoginDialog dialog = clickSignInButtons();
        // The Google and Facebook cancels, and the LINE cancel with and without an Intent, only
        // write lines under the YXOverseas tag. Google's is logged as failed, and LINE without
        // data as failed with No result.
        activity.onActivityResult(10081, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(10083, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(10082, Activity.RESULT_CANCELED, new Intent());
        activity.onActivityResult(10082, Activity.RESULT_CANCELED, null);
        idle();
        String log = String.join("\n", logs("YXOverseas"));
        assertTrue(log.contains("GPLogin failed:") && log.contains("FBLogin canceled"));
        assertTrue(log.contains("LineLogin canceled") && log.contains("LineLogin failed: No result"));
        // No login request goes out, and the dialog stays open for another try.
        assertTrue(server.received("user/sdk/login").isEmpty());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void switchShowsTheAccountListAndTheUserCentresLogoutTellsTheGame() throws Exception {
        launch();
        loginAccount("erin", "secret1");
        // Role 1 is the role that the exit report and the tracked event below refer to.
        QilePlugin.inst().sendExtraData(role(1));
        await(() -> server.received("report/role").size() == 1);
        waitWindow();
        // the exit report's reply brings an event, tracked for the role that left
        server.sendEvents(new JSONArray().put(new JSONObject().put("eventCode", "ex1t").put("eventName", "exit")));
        QilePlugin.inst().login(true);
        await(() -> logs("Adjust").contains("trackEvent ex1t {serverId=s1, roleId=r1} orderId=null revenue=null null"));
        // The switch sends a second report/role with dataType 4 and tracks ex1t in Adjust with the
        // old role's serverId and roleId.
        assertEquals(4, server.received("report/role").get(1).getInt("dataType"));
        AccountListDialog list = dialog();
        assertTrue(list.isShowing());
        assertEquals("erin", list.currentUser.uname);
        // The list preselects the current account, and the switch has not sent Logout to the game.
        assertFalse(unity().contains("QileSDK.Logout: "));
        click(list, "btn_login");
        await(() -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Logined);
        assertFalse(list.isShowing());
        // the user centre's logout
        activity.onActivityResult(10100, 10101, null);
        // Result code 10101 for request 10100 gives the game finishSuccess: 0 and Logout, and the
        // status becomes Logouted.
        assertTrue(unity().containsAll(Arrays.asList("QileSDK.finishSuccess: 0", "QileSDK.Logout: ")));
        assertEquals(YXOCenter.Status.Logouted, YXOCenter.getInstance().getStatus());
        // the activity made again in the same process still finds the saved account
        controller.pause().stop().destroy();
        launch();
        waitWindow();
        QilePlugin.inst().login(false);
        assertTrue(dialog() instanceof AccountListDialog && dialog() != list);
    }

    @Test
    public void termsLinksOpenTheProtocolDialog() throws Exception {
        launch();
        LoginDialog login = openLoginDialog();
        assertFalse(login.termsView.isChecked());
        click(login, "tv_user_protocol");
        ProtocolDialog protocol = dialog();
        // Each terms link opens a protocol dialog loading LoginHelper's userProtocol or
        // privacyPolicy address.
        assertEquals(LoginHelper.userProtocol, shadowOf(protocol.webView).getLastLoadedUrl());
        click(protocol, "btn_pr_accept");
        // Accepting ticks the terms box and closes the protocol dialog; refusing on the privacy
        // policy below clears the box.
        assertTrue(login.termsView.isChecked());
        assertFalse(protocol.isShowing());
        click(login, "tv_privacy_policy");
        protocol = dialog();
        assertEquals(LoginHelper.privacyPolicy, shadowOf(protocol.webView).getLastLoadedUrl());
        click(protocol, "btn_pr_refuse");
        assertFalse(login.termsView.isChecked());
    }

    @Test
    public void forgottenPasswordPageShowsItsTitleAndTakesAPickedImage() throws Exception {
        launch();
        click(openLoginDialog(), "tv_find_pwd");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindPwdActivity.class.getName(), intent.getComponent().getClassName());
        FindPwdActivity page = Robolectric.buildActivity(FindPwdActivity.class, intent).setup().get();
        // The forgotten-password page loads password/find on the test server.
        assertEquals(server.url() + "/page/password/find", shadowOf(page.webView).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        chrome.onReceivedTitle(page.webView, "Find password");
        // The title the page reports through WebChromeClient becomes the text of R.id.title.
        assertEquals("Find password", ((TextView) page.findViewById(R.id.title)).getText().toString());
        // A one-slot array lets the callback lambda store the chosen Uris.
        Uri[][] picked = new Uri[1][];
        // Even with null chooser params, a GET_CONTENT chooser opens as request 10101, and the Uri
        // in the result's data comes back to the callback as a one-element array.
        chrome.onShowFileChooser(page.webView, value -> picked[0] = value, null);
        Intent chooser = started(page, 10101);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, picked[0]);
    }
}
