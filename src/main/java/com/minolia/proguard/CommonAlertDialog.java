/*
 * A two-button alert dialog built from the yxoc_dialog_alert layout. Its text and listeners are
 * stored first and then bound to the views, so bindViews must run after setContentView.
 */
package com.minolia.proguard;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class CommonAlertDialog extends BaseDialog {
    public String msg;

    public String leftText;

    public View.OnClickListener leftListener;

    public String rightText;

    public View.OnClickListener rightListener;

    public TextView tvMsg;
    
    public TextView tvLeft;

    public TextView tvRight;

    public CommonAlertDialog(Context context, String msg, String leftText, View.OnClickListener leftListener, String rightText, View.OnClickListener rightListener) {
        super(context);
        // The layout and every view id are looked up by resource name at runtime, so renaming them
        // in the resources breaks this lookup.
        setContentView(ResourceUtils.getIdentifier(context, "layout", "yxoc_dialog_alert"));
        setCanceledOnTouchOutside(true);
        this.msg = msg;
        this.leftText = leftText;
        this.leftListener = leftListener;
        this.rightText = rightText;
        this.rightListener = rightListener;
        bindViews();
    }

    public final void bindViews() {

        tvMsg = findViewById(ResourceUtils.getIdentifier(context, "id", "tv_msg"));
        tvLeft = findViewById(ResourceUtils.getIdentifier(context, "id", "left"));
        tvRight = findViewById(ResourceUtils.getIdentifier(context, "id", "right"));

        // An empty msg keeps whatever text the layout already has in tv_msg.
        if (!TextUtils.isEmpty(msg)) {
            tvMsg.setText(msg);
        }

        // An empty leftText hides the left button and the divider with id line, leaving a single
        // right button.
        if (TextUtils.isEmpty(leftText)) {
            tvLeft.setVisibility(View.GONE);
            findViewById(ResourceUtils.getIdentifier(context, "id", "line")).setVisibility(View.GONE);
        } else {
            tvLeft.setText(leftText);
        }
        // Both buttons dismiss the dialog before running their listener. A null listener makes the
        // button a plain close.
        tvLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (leftListener != null) {
                    leftListener.onClick(v);
                }
            }
        });

        // The right button is always shown; with an empty rightText it keeps the layout's own
        // label.
        if (!TextUtils.isEmpty(rightText)) {
            tvRight.setText(rightText);
        }
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (rightListener != null) {
                    rightListener.onClick(v);
                }
            }
        });
    }
}
