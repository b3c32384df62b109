/*
 * Supplies the rows of the account list in an AccountListDialog. Each row shows an icon chosen by
 * login type, the user name and a formatted last-login time, with a delete button shown only when
 * showDelete is true. Rows are recycled through a ViewHolder kept in the view's tag. The click
 * handlers are set again on every bind so they capture the current position. Deleting asks for
 * confirmation first, and tapping a row makes that user current and collapses the list.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

    public Context context;
    public List<UserBean> users;
    /**
     * Both click handlers cast this to UserListController, so any other implementation throws on
     * the first tap. While it is null, taps do nothing.
     */
    public Listener listener;
    public boolean showDelete = false;

    public UserListAdapter(Context context, List<UserBean> users) {
        super();
        this.context = context;
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent, so the layout parameters on the row's root element are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getIdentifier(context, "layout", "yxoc_list_item_user"), null);

            viewHolder = new ViewHolder();
            viewHolder.itemLayout = convertView.findViewById(ResourceUtils.getIdentifier(context, "id", "rl_item"));
            viewHolder.userIcon = convertView.findViewById(ResourceUtils.getIdentifier(context, "id", "iv_user_icon"));
            viewHolder.accountText = convertView.findViewById(ResourceUtils.getIdentifier(context, "id", "tv_account"));
            viewHolder.loginTimeText = convertView.findViewById(ResourceUtils.getIdentifier(context, "id", "tv_login_time"));
            viewHolder.deleteButton = convertView.findViewById(ResourceUtils.getIdentifier(context, "id", "iv_del_user"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        UserBean user = users.get(position);
        int iconRes = ResourceUtils.getIdentifier(context, "drawable", "yxoc_ic_acc_normal");
        // Login types 6, 3 and 5 each pick their own icon. Every other type, including the default
        // 0, keeps the generic account icon.
        switch (user.getLoginType()) {
            case 6:
                iconRes = ResourceUtils.getIdentifier(context, "drawable", "yxoc_ic_line_normal");
                break;
            case 3:
                iconRes = ResourceUtils.getIdentifier(context, "drawable", "yxoc_ic_goo_normal");
                break;
            case 5:
                iconRes = ResourceUtils.getIdentifier(context, "drawable", "yxoc_ic_fb_normal");
                break;
        }
        viewHolder.userIcon.setBackgroundResource(iconRes);
        viewHolder.accountText.setText(user.uname);
        viewHolder.loginTimeText.setText(DeviceUtils.formatLoginTime(context, user.lastLoginTime));

        if (showDelete) {
            viewHolder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteButton.setVisibility(View.GONE);
        }
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // ask for confirmation before removing the account
                    UserListController itemListener = (UserListController) listener;
                    Activity activity = itemListener.dialog.activity;
                    // The negative button gets a null listener. The positive button passes this
                    // row's position to DeleteUserClickListener.
                    new CommonAlertDialog(activity, ResourceUtils.getString(activity, "yxoc_del_user_tip"),
                            ResourceUtils.getString(itemListener.dialog.activity, "yxoc_negative"), null,
                            ResourceUtils.getString(itemListener.dialog.activity, "yxoc_positive"),
                            new DeleteUserClickListener(itemListener, position)).show();
                }
            }
        });

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    UserListController itemListener = (UserListController) listener;
                    AccountListDialog panel = itemListener.dialog;
                    // Taps are ignored while the dialog is busy. The user is read from the
                    // controller's list, not from this adapter's list, so both lists must keep the
                    // same order.
                    if (!panel.busy) {
                        panel.currentUser = itemListener.users.get(position);
                        itemListener.dialog.updateCurrentUser();
                        itemListener.dialog.setListShown(false);
                    }
                }
            }
        });

        return convertView;
    }

    public interface Listener {
    }

    /**
     * Holds a row's views, which are found once when the row is inflated and reused each time the
     * row is recycled.
     */
    public class ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView userIcon;
        public TextView accountText;
        public TextView loginTimeText;
        public ImageView deleteButton;
    }

}
