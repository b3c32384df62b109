package com.alnenor.sdk.release;

import android.app.Application;

/**
 * Adds nothing to Application; onCreate only calls super.
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

}
