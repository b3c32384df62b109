package com.alnenor.sdk.release;

import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host installs the app signed, as a device does, before the Application starts; Robolectric
 * gives the app's PackageInfo no signatures.
 */
public class SignedGameApplication extends GameApplication {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        super.onCreate();
    }
}
