/* Stand-in for the Adjust SDK: no Adjust here.
   Calls are logged; a first start is saved as organic. */
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;

public class Adjust {
    private static AdjustConfig config;

    public static void onResume() { Log.i("Adjust", "onResume"); }
    public static void onPause() { Log.i("Adjust", "onPause"); }

    /**
     * Only logs here; the real SDK sends the event to Adjust's servers.
     */
    public static void trackEvent(AdjustEvent e) {
        Log.i("Adjust", "trackEvent " + e.token + " " + e.params + " orderId=" + e.orderId
                + " revenue=" + e.revenue + " " + e.currency);
    }

    /**
     * Saves an organic attribution locally on first start; the real SDK fetches attribution from
     * Adjust's servers.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i("Adjust", "onCreate " + config.appToken + " " + config.environment + " " + config.logLevel);
        File dir = config.context.getFilesDir();
        if (new File(dir, "AdjustAttribution").exists()) {
            return;
        }
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        ActivityState state = new ActivityState();
        state.adid = UUID.randomUUID().toString().replace("-", "");
        write(new File(dir, "AdjustAttribution"), attribution);
        write(new File(dir, "AdjustIoActivityState"), state);
        OnAttributionChangedListener listener = config.listener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionChanged(attribution));
        }
    }

    private static void write(File file, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (IOException e) {
            Log.e("Adjust", "cannot write " + file, e);
        }
    }
}
