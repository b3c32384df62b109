/* Stand-in for the Facebook SDK: no Facebook here; calls are logged. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void setApplicationId(String id) { Log.i("FacebookSdk", "setApplicationId " + id); }
    public static void sdkInitialize(Context context) { Log.i("FacebookSdk", "sdkInitialize"); }
}
