/*
 * Holds process-wide analytics state in static fields and sends custom events to Adjust, Firebase
 * Analytics and the Facebook logger. initTracker runs after attribution and needs analyticsMode
 * set beforehand. It loads two string-array resources once, then sets up Firebase and Facebook
 * according to the mode. Each SDK is set up only while its field is null, so repeated calls do not
 * set it up again. trackCustomEvent always reports to Adjust and uses the same mode and
 * activeProvider to choose the other SDKs. getAdid caches the Adjust device id read from Adjust's
 * persisted state.
 */
package com.minolia.proguard;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.ActivityState;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.Util;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.Objects;

public class AnalyticsHelper {
    public static final String TAG = "AnalyticsHelper";
    /**
     * Stays empty until getAdid reads a value; once it is non-empty, it is returned without
     * another read.
     */
    public static String adid = "";
    /**
     * Set only in mode 1, to the tracker prefix that matched. If neither prefix matched, it stays
     * empty and mode 1 sends custom events only to Adjust.
     */
    public static String activeProvider = "";
    /**
     * A value other than 0 or 1 starts no SDK in initTracker and limits trackCustomEvent to
     * Adjust.
     */
    public static int analyticsMode;
    public static String[] adjustEventTokens;
    public static String[] analyticsEventNames;
    public static FirebaseAnalytics firebaseAnalytics;
    public static AppEventsLogger facebookLogger;

    public static void initTracker(Context context, String tracker) {
        Logger.logDebug(TAG, "Adjust tracker: " + tracker);
        try {
            // Each array is loaded on the first call and then kept. A failed lookup throws into
            // the catch below, which also skips all SDK setup after it.
            if (adjustEventTokens == null) {
                adjustEventTokens = context.getResources().getStringArray(ResourceUtils.getIdentifier(context, "array", "adjust_event_tokens"));
                Logger.logDebug(TAG, "Adjust for in_sdk_evenTokens: " + DeviceUtils.joinValues(adjustEventTokens));
            }
            if (analyticsEventNames == null) {
                analyticsEventNames = context.getResources().getStringArray(ResourceUtils.getIdentifier(context, "array", "analytics_event_names"));
                Logger.logDebug(TAG, "Analytics for in_sdk_eventNames: " + DeviceUtils.joinValues(analyticsEventNames));
            }
            // mode 0 initializes every SDK, mode 1 only the one matching the attributed tracker
            if (analyticsMode == 0) {
                if (firebaseAnalytics == null) {
                    FirebaseApp.initializeApp(context);
                    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    Logger.logDebug(TAG, "Firebase SDK initialization successful");
                }
                if (facebookLogger == null) {
                    FacebookSdk.setApplicationId(ResourceUtils.getString(context, "facebook_app_id"));
                    FacebookSdk.sdkInitialize(context);
                    // The cast needs context to be the Application; any other Context throws, the
                    // catch logs it, and facebookLogger stays null.
                    AppEventsLogger.activateApp((Application) context);
                    facebookLogger = AppEventsLogger.newLogger(context);
                    Logger.logDebug(TAG, "Facebook SDK initialization successful");
                }
            } else if (analyticsMode == 1) {
                // Matching is by prefix, e.g. tracker "facebook_campaign1" selects Facebook, while
                // "organic" selects neither.
                if (tracker.startsWith("google_ads")) {
                    activeProvider = "google_ads";
                    if (firebaseAnalytics == null) {
                        FirebaseApp.initializeApp(context);
                        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Logger.logDebug(TAG, "Firebase SDK initialization successful");
                    }
                } else if (tracker.startsWith("facebook")) {
                    activeProvider = "facebook";
                    if (facebookLogger == null) {
                        FacebookSdk.setApplicationId(ResourceUtils.getString(context, "facebook_app_id"));
                        FacebookSdk.sdkInitialize(context);
                        AppEventsLogger.activateApp((Application) context);
                        facebookLogger = AppEventsLogger.newLogger(context);
                        Logger.logDebug(TAG, "Facebook SDK initialization successful");
                    }
                }
            }
        }
        catch (Exception exception) {
            Logger.logError(TAG, "Analytics init failed: " + exception.getLocalizedMessage());
        }
    }

    /**
     * Adjust receives the event under eventToken; Firebase and Facebook receive it under
     * eventName, each with serverId and roleId as parameters. In mode 0 an SDK is sent the event
     * only if initTracker created it; in mode 1 only the provider chosen by initTracker is sent
     * it.
     */
    public static void trackCustomEvent(String serverId, String roleId, String eventToken, String eventName) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        adjustEvent.addCallbackParameter("serverId", serverId);
        adjustEvent.addCallbackParameter("roleId", roleId);
        Adjust.trackEvent(adjustEvent);
        Logger.logDebug(TAG, "customEvent: adj_event_token = " + eventToken);
        Bundle bundle = new Bundle();
        bundle.putString("serverId", serverId);
        bundle.putString("roleId", roleId);
        if (analyticsMode == 0 && firebaseAnalytics != null || analyticsMode == 1 && Objects.equals(activeProvider, "google_ads")) {
            firebaseAnalytics.logEvent(eventName, bundle);
            Logger.logDebug(TAG, "customEvent: firebase_event_name = " + eventName);
        }
        if (analyticsMode == 0 && facebookLogger != null || analyticsMode == 1 && Objects.equals(activeProvider, "facebook")) {
            if (facebookLogger != null) {
                facebookLogger.logEvent(eventName, bundle);
            }
            Logger.logDebug(TAG, "customEvent: facebook_event_name = " + eventName);
        }
    }

    /**
     * Returns the cached id when there is one. Otherwise it reads Adjust's ActivityState from its
     * stored file and takes the private adid field by reflection. A missing file, missing field or
     * null value leaves the cache empty, so "" is returned and the next call tries again.
     */
    public static String getAdid(Context context) {
        if (!TextUtils.isEmpty(adid)) {
            return adid;
        }
        // read the adid from the state file persisted by the Adjust SDK
        ActivityState activityState = Util.readObject(context, "AdjustIoActivityState", "Activity state", ActivityState.class);
        if (activityState != null) {
            try {
                Field field = activityState.getClass().getDeclaredField("adid");
                field.setAccessible(true);
                adid = field.get(activityState).toString();
            }
            catch (Exception exception) {
                // adid not readable; the cached value is returned
            }
        }
        return adid != null ? adid : "";
    }
}
