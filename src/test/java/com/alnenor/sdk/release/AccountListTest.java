/*
 * Robolectric tests of the saved-account list dialog. One test logs two accounts in turn and then
 * switches back to the older one from the list. The other puts rows straight into the users table
 * and checks their order, delete mode and the delete confirmation. Both tests read the dialog's
 * adapter, list view and flags directly as well as its views. The two helpers read the names in
 * adapter order and click a child of a row that getView builds.
 */
package com.alnenor.sdk.release;

import android.view.View;
import android.widget.TextView;

import com.alnenor.sdk.open.QilePlugin;
import com.minolia.overseas.YXOCenter;
import com.minolia.proguard.AccountListDialog;
import com.minolia.proguard.CommonAlertDialog;
import com.minolia.proguard.LoginDialog;
import com.minolia.proguard.UserBean;
import com.minolia.proguard.UserDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountListTest extends SdkTestBase {

    /**
     * Collects the uname of each adapter user in adapter order, so the shown order can be compared
     * with a list such as [ben, anna].
     */
    private static List<String> names(AccountListDialog list) {
        List<String> names = new ArrayList<>();
        for (UserBean user : list.adapter.users) {
            names.add(user.uname);
        }
        return names;
    }

    /**
     * Builds the row at position with no recycled view, clicks its child with the given id, then
     * calls idle so the dialog has reacted before the next assertion.
     */
    private static void tap(AccountListDialog list, int position, int id) {
        list.adapter.getView(position, null, list.listView).findViewById(id).performClick();
        idle();
    }

    @Test
    public void accountListLogsInWithAnotherSavedAccount() throws Exception {
        launch();
        loginAccount("anna", "secret1");
        waitWindow();
        // With anna logged in, login(true) shows a dialog whose tv_other_user opens a fresh login
        // form.
        QilePlugin.inst().login(true);
        click(dialog(), "tv_other_user");
        fillAndLogin(dialog(), "ben", "secret1");
        await(() -> unity().size() == 2);
        waitWindow();
        QilePlugin.inst().login(true);
        AccountListDialog list = dialog();
        assertEquals(Arrays.asList("ben", "anna"), names(list));
        assertEquals("ben", ((TextView) view(list, "tv_uname")).getText().toString());
        click(list, "rl_show_list");
        assertTrue(list.listShown);
        // Row 1 is anna, since ben logged in last; tapping it closes the dropdown and selects anna
        // without logging in yet.
        tap(list, 1, R.id.rl_item);
        assertFalse(list.listShown);
        assertEquals("anna", ((TextView) view(list, "tv_uname")).getText().toString());
        click(list, "btn_login");
        await(() -> YXOCenter.getInstance().getStatus() == YXOCenter.Status.Logined);
        // Logging in as anna from the list goes through the saved-token endpoint, not the password
        // one.
        assertEquals(10001, server.received("user/sdk/login/token").get(0).getLong("uid"));
        assertEquals("anna", UserDatabase.getLastLoginUser().uname);
        assertFalse(list.isShowing());
    }

    @Test
    public void savedAccountsComeNewestFirstAndAreDeletedAfterConfirming() throws Exception {
        launch();
        // The two rows differ only in id, token, name and the last two columns; new is larger in
        // both of those and is expected first.
        UserDatabase.dbHelper.getWritableDatabase().execSQL("insert into users values (?, ?, ?, ?, ?, ?)",
                new Object[]{1, "t1", "old", "", 1, 100});
        UserDatabase.dbHelper.getWritableDatabase().execSQL("insert into users values (?, ?, ?, ?, ?, ?)",
                new Object[]{2, "t2", "new", "", 3, 200});
        assertEquals("new", UserDatabase.getLastLoginUser().uname);
        // The dialog is built and shown directly, so it lists only the rows inserted above.
        AccountListDialog list = new AccountListDialog(activity);
        list.show();
        assertEquals(Arrays.asList("new", "old"), names(list));
        assertEquals("Last login over a month ago", ((TextView) view(list, "tv_time")).getText().toString());
        click(list, "ll_del_user");
        assertTrue(list.adapter.showDelete);
        assertEquals(View.VISIBLE, view(list, "tv_done").getVisibility());
        tap(list, 0, R.id.iv_del_user);
        // The confirmation's left button cancels, so both users remain.
        click(dialog(), "left");
        assertEquals(2, list.adapter.users.size());
        tap(list, 0, R.id.iv_del_user);
        CommonAlertDialog confirm = dialog();
        // Confirming with right removes the row from the adapter, the list view and the database,
        // and the remaining user becomes both current and last login.
        click(confirm, "right");
        assertEquals(Arrays.asList("old"), names(list));
        assertEquals(1, list.listView.getCount());
        assertEquals("old", list.currentUser.uname);
        assertEquals("old", UserDatabase.getLastLoginUser().uname);
        // Delete mode ends here, yet tap below still builds the row and clicks its delete icon.
        click(list, "tv_done");
        assertFalse(list.adapter.showDelete);
        // the last one deleted opens the login dialog
        tap(list, 0, R.id.iv_del_user);
        click(dialog(), "right");
        assertFalse(list.isShowing());
        assertTrue(dialog() instanceof LoginDialog && dialog().isShowing());
        // Deleting the only account also shows the yxoc_tip_del_users toast and leaves the table
        // with no last login user.
        assertEquals(app.getString(R.string.yxoc_tip_del_users), ShadowToast.getTextOfLatestToast());
        assertEquals(null, UserDatabase.getLastLoginUser());
    }
}
