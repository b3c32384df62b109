package com.minolia.proguard;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * A dialog without the platform title; layouts with a title bar (tv_title, iv_back, iv_close)
 * fill it through setTitle.
 */
public class BaseDialog extends Dialog {
    public Context context;
    public TextView titleView;
    public View closeButton;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Call after setContentView. The back button acts as the device's back key.
     */
    public void setTitle(String title, boolean showBack, boolean showClose) {
        titleView = findViewById(ResourceUtils.getIdentifier(context, "id", "tv_title"));
        closeButton = findViewById(ResourceUtils.getIdentifier(context, "id", "iv_close"));
        View backButton = findViewById(ResourceUtils.getIdentifier(context, "id", "iv_back"));
        titleView.setText(title);
        backButton.setVisibility(showBack ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
    }
}
