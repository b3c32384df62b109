package com.alnenor.sdk.game;

import android.content.Context;

/**
 * Keeps the application context that the plugin's helpers read the app's information from.
 */
public class QileDeviceInfoHelper {
    private static final QileDeviceInfoHelper helper = new QileDeviceInfoHelper();
    private Context context;

    public static QileDeviceInfoHelper inst() {
        return helper;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
