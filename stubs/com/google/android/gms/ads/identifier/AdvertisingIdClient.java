/* Stand-in for Google Play services: no Google services here,
   so the advertising id is never available. */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }

    public static class Info {
        private final String id;

        Info(String id) { this.id = id; }
        public String getId() { return id; }
    }
}
