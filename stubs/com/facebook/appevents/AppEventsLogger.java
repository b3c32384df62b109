/* Stand-in for Facebook app events: no Facebook here; events are logged. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static void activateApp(Application app) { Log.i("AppEventsLogger", "activateApp " + app.getPackageName()); }
    public static AppEventsLogger newLogger(Context context) { return new AppEventsLogger(); }
    public void logEvent(String name, Bundle params) { Log.i("AppEventsLogger", name + " " + params); }

    /**
     * Only logs here; the real logger sends the purchase to Facebook.
     */
    public void logPurchase(BigDecimal amount, Currency currency, Bundle params) {
        Log.i("AppEventsLogger", "purchase " + amount + " " + currency + " " + params);
    }
}
