/*
 * On click, opens FindPwdActivity from LoginHelper's static activity and passes the string given
 * at construction as the "info" extra. LoginHelper.activity must be set before any click.
 */
package com.minolia.proguard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.minolia.overseas.ui.FindPwdActivity;

public final class FindPwdClickListener
implements View.OnClickListener {
    public final String info;

    @Override
    public final void onClick(View v) {
        Activity activity = LoginHelper.activity;
        Intent intent = new Intent(activity, FindPwdActivity.class);
        intent.putExtra("info", this.info);
        activity.startActivity(intent);
    }

    public FindPwdClickListener(String info) {
        this.info = info;
    }
}
