package com.alnenor.sdk.release;

import android.app.Application;

import com.minolia.overseas.YXOCenter;

/**
 * Configures the SDK when the app starts: sdkInitialize reads the manifest's meta-data, installs
 * the crash reporter, starts Adjust and registers the lifecycle callbacks on this Application.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        YXOCenter.getInstance().sdkInitialize(this);
    }

}
