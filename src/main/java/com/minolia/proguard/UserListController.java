package com.minolia.proguard;

import java.util.List;

/**
 * Ties the account list's rows to the dialog and to the list of saved users they show.
 */
public class UserListController implements UserListAdapter.Listener {
    public final AccountListDialog dialog;
    public final List<UserBean> users;

    public UserListController(AccountListDialog dialog, List<UserBean> users) {
        this.dialog = dialog;
        this.users = users;
    }
}
