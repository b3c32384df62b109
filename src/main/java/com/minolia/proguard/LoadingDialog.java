package com.minolia.proguard;

import android.app.Activity;
import android.widget.ProgressBar;

/**
 * A small progress dialog that the user cannot cancel.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
    }
}
