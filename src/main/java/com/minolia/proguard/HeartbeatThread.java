/*
 * Runs in the background and posts a heartbeat with device and session data every 60 to 69 seconds
 * until stopped. The constructor fills the caller's map once with fixed fields, and each round
 * adds a serial number and the delay just slept. A reply with code 0 has its eventList sent to
 * analytics; if it also sets offline to 1, the server's message goes to the handler and the loop
 * ends. The running flag stops the loop, either through interrupt() or through an offline reply.
 * Errors of the caught types only skip a round, and other uncaught errors make the handler call
 * run() again on the same thread.
 */
package com.minolia.proguard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.minolia.overseas.YXOCenter;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatThread extends Thread {
    public static final String tag = "HeartbeatThread";

    public Map<String, Object> params;
    public int serialId = 0;
    public volatile boolean running = true;
    public Handler handler;

    /**
     * The caller's map is kept as params, not copied, so the keys added here and in each round
     * also show in the caller's map. Device, session and token values are read once here and are
     * not refreshed later.
     */
    public HeartbeatThread(Context context, Map<String, Object> map, Handler handler) {
        params = map;
        map.put("dataType", 1);
        map.put("gameId", YXOCenter.getInstance().getGameId());
        map.put("gameAppId", YXOCenter.getInstance().getAppId());
        map.put("macAddress", DeviceUtils.getMacAddress(context));
        map.put("systemIdfa", DeviceUtils.getGoogleAdId(context));
        map.put("adid", AnalyticsHelper.getAdid(context));
        map.put("sdkIdfa", DeviceUtils.getSdkUuid(context));
        map.put("model", DeviceUtils.getDeviceModel());
        map.put("release", "AND" + DeviceUtils.getOsVersion());
        map.put("version", AppConfig.version);
        map.put("i18n", DeviceUtils.getLocale(context).getLanguage() + "-" + DeviceUtils.getLocale(context).getCountry());
        map.put("areaCode", DeviceUtils.getLocale(context).getCountry());
        map.put("sessionId", YXOCenter.getInstance().getSession());
        map.put("token", YXOCenter.getInstance().getToken());

        this.handler = handler;
        setUncaughtExceptionHandler(new RestartOnCrashHandler());
    }

    /**
     * Every element needs eventCode and eventName; a missing one throws JSONException, which skips
     * the remaining events and that round's offline check.
     */
    public final void reportEvents(JSONArray events) throws JSONException {
        if (events != null && events.length() > 0) {
            for (int i = 0; i < events.length(); ++i) {
                JSONObject obj = events.getJSONObject(i);
                AnalyticsHelper.trackCustomEvent(YXOCenter.getInstance().getRole().getServerId(),
                        YXOCenter.getInstance().getRole().getRoleId(), obj.getString("eventCode"),
                        obj.getString("eventName"));
            }
        }
    }

    @Override
    public void interrupt() {
        // The flag is set first, so the loop that the interrupt wakes sees it.
        running = false;
        super.interrupt();
        Logger.logDebug(tag, "PeriodicThread interrupted");
    }

    @Override
    public void run() {
        while (running) {
            try {
                // delay seconds
                int delay = (int)(60.0 + Math.random() * 10.0);
                Logger.logDebug(tag, String.format("PeriodicThread sleep %ss", delay));
                // An interrupt during the sleep throws InterruptedException, which is caught
                // below; the loop condition then sees running set to false.
                Thread.sleep(delay * 1000);
                if (!running)
                    break;
                // add report data
                ++serialId;
                params.put("serialId", serialId);
                params.put("blank", delay);
                // do request
                String url = AppConfig.url("https://heartbeat.sdk.example/heartbeat/report");
                Logger.logDebug(tag, "URL: " + url);
                // The full request, credentials included, is serialized before the logged copy
                // drops them.
                String request = new JSONObject(params).toString();
                // log the request without session credentials
                JSONObject logged = new JSONObject(params);
                logged.remove("token");
                logged.remove("sessionId");
                Logger.logDebug(tag, "Request: " + logged);
                String response = DeviceUtils.httpRequest(url, "POST", "application/json", request);
                // A non-200 reply comes back as null, so that round is skipped and the next sleep
                // begins.
                if (TextUtils.isEmpty(response))
                    continue;
                Logger.logDebug(tag, "Response: " + response);
                // parse response for decision whether prompt offline message or not
                JSONObject obj = new JSONObject(response);
                // getInt throws JSONException when "code" is missing; optString below returns ""
                // when "message" is missing.
                if (obj.getInt("code") != 0)
                    continue;
                String offlineMsg = obj.optString("message");
                JSONObject data = obj.getJSONObject("data");
                reportEvents(data.getJSONArray("eventList"));
                if (data.getInt("offline") != 1)
                    continue;
                // The handler gets the server's offline message as the message object; this is
                // sent at most once, since the loop stops right after.
                Message message = handler.obtainMessage();
                message.obj = offlineMsg;
                handler.sendMessage(message);
                // stop heartbeat thread
                running = false;
                break;
            } catch (InterruptedException | IOException | JSONException e) {
                e.printStackTrace();
                if (!(e instanceof InterruptedException)) {
                    Logger.logDebug(tag, "Exception: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Reached by throwables that the catch in run does not cover, such as runtime exceptions.
     * run() is called directly on the crashed thread, so the loop resumes with the same params and
     * serialId, and stops at once if running was already cleared.
     */
    public static class RestartOnCrashHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            throwable.printStackTrace();
            // An ended thread can't be started again, so the loop goes on in the crashed thread.
            thread.run();
        }
    }

}
