/* Stand-in for Google Play services: no Google services here. */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return instance; }
    public int isGooglePlayServicesAvailable(Context context) { return 1; } // service missing
}
