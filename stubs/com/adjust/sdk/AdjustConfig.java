/* Stand-in for the Adjust SDK: no Adjust here. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox", ENVIRONMENT_PRODUCTION = "production";
    final Context context;
    final String appToken, environment;
    final boolean allowSuppressLogLevel;
    boolean sendInBackground;
    LogLevel logLevel;
    OnAttributionChangedListener listener;

    /**
     * The flag is only stored here; the real class uses it to allow suppressed logging in
     * production.
     */
    public AdjustConfig(Context context, String appToken, String environment, boolean allowSuppressLogLevel) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
        this.allowSuppressLogLevel = allowSuppressLogLevel;
    }

    public void setSendInBackground(boolean value) { sendInBackground = value; }
    public void setLogLevel(LogLevel value) { logLevel = value; }
    public void setOnAttributionChangedListener(OnAttributionChangedListener value) { listener = value; }
}
