/*
 * Receives attribution updates from the Adjust SDK, copies the attribution fields into a map and
 * sends it under the key "attribution" to the "user/adTracking/attribution" path through
 * ApiRequestTask. When the request succeeds, the server's "analyticsMode" is written to
 * AnalyticsHelper and to the "YXO_SP" preferences. Only then is AnalyticsHelper.initTracker called
 * with the tracker name, so which analytics SDKs start depends on the server's reply.
 */
package com.minolia.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;

import org.json.JSONObject;

public final class AdjustAttributionListener
implements OnAttributionChangedListener {
    public final Context context;

    @Override
    public final void onAttributionChanged(final AdjustAttribution adjustAttribution) {
        Logger.logDebug(AnalyticsHelper.TAG, "AdjustAttribution: " + adjustAttribution.toString());
        // Keys are camel-cased, so the SDK field adgroup is sent as "adGroup"; a null attribution
        // field is stored as a null value.
        ArrayMap<String, String> attributionMap = new ArrayMap<String, String>();
        attributionMap.put("trackerToken", adjustAttribution.trackerToken);
        attributionMap.put("trackerName", adjustAttribution.trackerName);
        attributionMap.put("network", adjustAttribution.network);
        attributionMap.put("campaign", adjustAttribution.campaign);
        attributionMap.put("adGroup", adjustAttribution.adgroup);
        attributionMap.put("creative", adjustAttribution.creative);
        attributionMap.put("clickLabel", adjustAttribution.clickLabel);
        ArrayMap<String, Object> params = new ArrayMap<String, Object>();
        params.put("attribution", attributionMap);
        ApiRequestTask apiRequestTask = new ApiRequestTask(this.context);
        // Retried up to 3 times, 10 seconds apart, as set on ApiRequestTask.
        apiRequestTask.retryCount = 3;
        apiRequestTask.retryDelaySeconds = 10;
        apiRequestTask.startRequest("user/adTracking/attribution", params, null, new HttpCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // the server decides which analytics SDKs get initialized
                int mode = AnalyticsHelper.analyticsMode = jsonObject.optInt("analyticsMode", 0);
                SharedPreferences.Editor editor = AdjustAttributionListener.this.context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE).edit();
                // The mode is also kept under "yxo_analytics_mode"; apply writes it in the
                // background.
                editor.putInt("yxo_analytics_mode", mode);
                editor.apply();
                AnalyticsHelper.initTracker(AdjustAttributionListener.this.context, adjustAttribution.trackerName);
            }
        });
    }

    public AdjustAttributionListener(Context context) {
        this.context = context;
    }
}
