/*
 * Shows a dialog for picking one of the accounts saved on the device and signing in with it. Rows
 * are read from the "users" table, newest login first, and the first becomes the current user,
 * drawn with an icon chosen by its login type. The same users list is handed to the adapter and to
 * a UserListController, so list edits made there show here after notifyDataSetChanged. Two flags
 * drive the layout: listShown swaps the login panel for the user list panel, and editMode swaps
 * the edit panel for the done button and turns on the adapter's delete controls.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Besides handling clicks, touches outside the list panel close the list.
 */
public class AccountListDialog extends BaseDialog implements View.OnClickListener {

    public LinearLayout loginPanel;
    public LinearLayout userListPanel;
    public LinearLayout editPanel;
    public UserListAdapter adapter;
    public ListView listView;
    /**
     * Set from the first loaded row; DeleteUserClickListener replaces it when the current user is
     * deleted.
     */
    public UserBean currentUser;
    public Activity activity;

    public ImageView avatarView;
    public TextView nameView;
    public TextView timeView;
    public TextView doneView;
    /**
     * Mirrors which panel setListShown last made visible; onClick reads it to toggle.
     */
    public boolean listShown = false;
    public boolean editMode = false;
    public boolean busy = false;

    public AccountListDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // The layout must be inflated before initViews, because every findViewById there looks up
        // a view in it.
        setContentView(ResourceUtils.getIdentifier(context, "layout", "yxoc_dialog_account_list"));
        initViews();

        // show login panel instead of user list panel
        setListShown(false);
    }

    /**
     * The order matters: views are bound first, then users are loaded, then the adapter is built,
     * and only after that is setEditMode called, since it writes to the adapter.
     */
    public final void initViews() {
        loginPanel = findViewById(ResourceUtils.getIdentifier(context, "id", "ll_login"));
        userListPanel = findViewById(ResourceUtils.getIdentifier(context, "id", "ll_list"));
        editPanel = findViewById(ResourceUtils.getIdentifier(context, "id", "ll_edit"));
        listView = findViewById(ResourceUtils.getIdentifier(context, "id", "lv_users"));
        avatarView = findViewById(ResourceUtils.getIdentifier(context, "id", "iv_user_icon"));
        nameView = findViewById(ResourceUtils.getIdentifier(context, "id", "tv_uname"));
        timeView = findViewById(ResourceUtils.getIdentifier(context, "id", "tv_time"));
        doneView = findViewById(ResourceUtils.getIdentifier(context, "id", "tv_done"));
        findViewById(ResourceUtils.getIdentifier(context, "id", "btn_login")).setOnClickListener(this);
        findViewById(ResourceUtils.getIdentifier(context, "id", "rl_show_list")).setOnClickListener(this);
        findViewById(ResourceUtils.getIdentifier(context, "id", "tv_other_user")).setOnClickListener(this);
        findViewById(ResourceUtils.getIdentifier(context, "id", "ll_add_user")).setOnClickListener(this);
        findViewById(ResourceUtils.getIdentifier(context, "id", "ll_del_user")).setOnClickListener(this);
        doneView.setOnClickListener(this);
        // get existing saved users, most recently logged-in first
        ArrayList<UserBean> users = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = UserDatabase.dbHelper.getReadableDatabase();
            String[] columns = UserBean.USER_FIELDS;
            // No selection or arguments are given, so every saved row is read.
            cursor = db.query("users", columns, null, null, null, null, columns[5] + " desc");
            // If the table is empty or the query throws, users stays null.
            if (cursor != null && cursor.getCount() > 0) {
                ArrayList<UserBean> list = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    UserBean user = new UserBean();
                    // Column order: 0 uid, 1 token, 2 uname, 3 email, 4 loginType, 5
                    // lastLoginTime.
                    user.uid = cursor.getLong(cursor.getColumnIndex(columns[0]));
                    user.token = cursor.getString(cursor.getColumnIndex(columns[1]));
                    user.uname = cursor.getString(cursor.getColumnIndex(columns[2]));
                    user.email = cursor.getString(cursor.getColumnIndex(columns[3]));
                    user.loginType = cursor.getInt(cursor.getColumnIndex(columns[4]));
                    user.lastLoginTime = cursor.getLong(cursor.getColumnIndex(columns[5]));
                    list.add(user);
                    cursor.moveToNext();
                }
                // The list is published only after the whole cursor is read, so a failure part way
                // leaves users null rather than partly filled.
                users = list;
            }
        } catch (Exception e) {
            Logger.logError(UserDatabase.TAG, "getAllUsers exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the cursor is closed either way.
            if (cursor != null)
                cursor.close();
        }
        // Because of the descending sort, index 0 holds the largest lastLoginTime, the latest
        // login.
        currentUser = users.get(0);
        updateCurrentUser();
        // setup listview
        adapter = new UserListAdapter(context, users);
        listView.setAdapter(adapter);
        // to operate list editing
        adapter.listener = new UserListController(this, users);
        // manually adjust listview height if only 1 user exists
        if (users.size() == 1) {
            // With a single row the list wraps its content and the panel gets a 76 dp bottom
            // margin; DeleteUserClickListener applies the same change when deletions leave one
            // user.
            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            listView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams)userListPanel.getLayoutParams();
            panelParams.bottomMargin = DeviceUtils.dpToPx(activity, 76);
            userListPanel.setLayoutParams(panelParams);
        }
        // default off edit mode
        setEditMode(editMode);
    }

    /**
     * Shows the current user in the header. Login types 3, 5 and 6 each get their own drawable;
     * any other value, 0 included, falls back to the account drawable. The time text comes from
     * DeviceUtils.formatLoginTime, which takes lastLoginTime in seconds.
     */
    public final void updateCurrentUser() {
        int imgId;
        switch (currentUser.loginType) {
            case 3:
                imgId = ResourceUtils.getIdentifier(activity, "drawable", "yxoc_ic_goo_normal");
                break;
            case 5:
                imgId = ResourceUtils.getIdentifier(activity, "drawable", "yxoc_ic_fb_normal");
                break;
            case 6:
                imgId = ResourceUtils.getIdentifier(activity, "drawable", "yxoc_ic_line_normal");
                break;
            default:
                imgId = ResourceUtils.getIdentifier(activity, "drawable", "yxoc_ic_acc_normal");
                break;
        }
        avatarView.setBackgroundResource(imgId);
        nameView.setText(currentUser.uname);
        timeView.setText(DeviceUtils.formatLoginTime(activity, currentUser.lastLoginTime));
    }

    @Override
    public void onClick(View view) {
        // Each branch looks up its resource id again on every click and runs as a separate if, so
        // one click is checked against every id.
        if (view.getId() == ResourceUtils.getIdentifier(activity, "id", "rl_show_list")) {
            if (listShown)
                setListShown(false);
            else
                setListShown(true);
        }
        if (view.getId() == ResourceUtils.getIdentifier(activity, "id", "btn_login")) {
            // Signs in with whichever user is current at the moment of the click.
            LoginHelper.login(this, currentUser);
        }
        if (view.getId() == ResourceUtils.getIdentifier(activity, "id", "tv_other_user")) {
            // The "other user" and "add user" buttons act alike: this dialog is closed before a
            // fresh LoginDialog is shown.
            dismiss();
            LoginDialog loginDialog = new LoginDialog(activity);
            loginDialog.show();
        }
        if (view.getId() == ResourceUtils.getIdentifier(activity, "id", "ll_add_user")) {
            dismiss();
            LoginDialog loginDialog = new LoginDialog(activity);
            loginDialog.show();
        }
        if (view.getId() == ResourceUtils.getIdentifier(context, "id", "ll_del_user"))
            setEditMode(true);
        if (view.getId() == ResourceUtils.getIdentifier(context, "id", "tv_done"))
            setEditMode(false);
    }

    /* auto hide user list when touching anywhere outside of the list panel */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are screen-based, matching DeviceUtils.isPointInView, which places the
        // panel with getLocationOnScreen.
        int x = (int)event.getRawX();
        int y = (int)event.getRawY();
        // Both paths pass the event on to the superclass; a touch outside the panel only hides the
        // list first.
        if (DeviceUtils.isPointInView(userListPanel, x, y)) {
            return super.onTouchEvent(event);
        } else {
            setListShown(false);
            return super.onTouchEvent(event);
        }
    }

    /**
     * Keeps exactly one of the edit panel and the done button visible. notifyDataSetChanged makes
     * the adapter redraw its rows with the new showDelete value.
     */
    public final void setEditMode(boolean enable) {
        editMode = enable;
        adapter.showDelete = enable;
        adapter.notifyDataSetChanged();
        if (enable) {
            editPanel.setVisibility(View.GONE);
            doneView.setVisibility(View.VISIBLE);
        } else {
            editPanel.setVisibility(View.VISIBLE);
            doneView.setVisibility(View.GONE);
        }
    }

    /**
     * The login panel and the user list panel are never visible together; false shows the login
     * panel.
     */
    public final void setListShown(boolean enable) {
        listShown = enable;
        if (enable) {
            loginPanel.setVisibility(View.GONE);
            userListPanel.setVisibility(View.VISIBLE);
        } else {
            loginPanel.setVisibility(View.VISIBLE);
            userListPanel.setVisibility(View.GONE);
        }
    }

}
