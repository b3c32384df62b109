/*
 * Handles the delete button of one row in the saved-user list, bound to a fixed position in the
 * owning controller's users list. The matching row is deleted from the "users" table by uid and
 * then removed from the in-memory list. What follows depends on how many users remain: none closes
 * the account dialog, shows a tip and opens a LoginDialog; one gives the list the same compact
 * layout AccountListDialog uses for a single user; more just refreshes the adapter. If the deleted
 * user was the dialog's current user, the new first entry takes its place.
 */
package com.minolia.proguard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DeleteUserClickListener implements View.OnClickListener {
    public final UserListController owner;
    public final int position;

    public DeleteUserClickListener(UserListController owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // position is fixed when the listener is made, so it must still be a valid index into the
        // list when the click arrives.
        UserBean user = owner.users.get(position);
        if (user != null) {
            try {
                int result = UserDatabase.dbHelper.getWritableDatabase().delete("users",
                        UserBean.USER_FIELDS[0] + "=?", new String[]{Long.toString(user.uid)});
                Logger.logDebug(UserDatabase.TAG, "deleteUser result: " + result);
            } catch (Exception e) {
                // A database failure is only logged; the entry is still removed from the list
                // below, so it drops out of the view either way.
                Logger.logError(UserDatabase.TAG, "deleteUser exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        // position is an int, so remove(int) is called and removes by index, not by matching an
        // object.
        owner.users.remove(position);
        if (owner.users.size() == 0) {
            // The dialog is closed before the LoginDialog is opened, so the two dialogs are never
            // shown together.
            owner.dialog.dismiss();
            DeviceUtils.showLoadingToast(owner.dialog.activity, ResourceUtils.getString(owner.dialog.activity,
                    "yxoc_tip_del_users"), false, true);
            LoginDialog loginDialog = new LoginDialog(owner.dialog.activity);
            loginDialog.show();
        } else if (owner.users.size() == 1) {
            ViewGroup.LayoutParams layoutParams = owner.dialog.listView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            owner.dialog.listView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams)owner.dialog.userListPanel.getLayoutParams();
            panelParams.bottomMargin = DeviceUtils.dpToPx(owner.dialog.activity, 76);
            owner.dialog.userListPanel.setLayoutParams(panelParams);
            owner.dialog.adapter.notifyDataSetChanged();
        } else {
            owner.dialog.adapter.notifyDataSetChanged();
        }
        // if deleting current user itself, then use the first user as current
        if (owner.users.size() > 0 && user.uid == owner.dialog.currentUser.uid) {
            owner.dialog.currentUser = owner.users.get(0);
            owner.dialog.updateCurrentUser();
        }
    }

}
