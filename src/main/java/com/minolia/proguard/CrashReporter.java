/*
 * Acts as the handler for uncaught exceptions. It turns the throwable and its cause chain into
 * timestamped text, stores that text in the "yxo_crash" setting, and posts it with device, game
 * and session fields to a crash endpoint on a background thread. The handler then waits three
 * seconds and passes the exception to the earlier handler, or kills the process if none is held.
 * reportCrash can also be called directly with stored text, and a non-empty server reply clears
 * the stored setting. context must be set before a crash arrives, because both paths use it
 * without a check.
 */
package com.minolia.proguard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.minolia.overseas.YXOCenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CrashReporter";

    public static CrashReporter instance;

    public Context context;
    public Thread.UncaughtExceptionHandler defaultHandler;
    public boolean initialized = false;

    /**
     * Null or empty text is ignored. Each call builds its own single-thread executor, so the
     * upload runs off the calling thread and the method returns at once. Any exception inside the
     * task is only logged.
     */
    public final void reportCrash(String crashContent) {
        if (TextUtils.isEmpty(crashContent)) {
            return;
        }
        Logger.logDebug(TAG, "uncaughtException: " + crashContent);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new ArrayMap<>();
                    params.put("dataType", 2);
                    params.put("gameId", YXOCenter.getInstance().getGameId());
                    params.put("gameAppId", YXOCenter.getInstance().getAppId());
                    params.put("macAddress", DeviceUtils.getMacAddress(context));
                    params.put("systemIdfa", DeviceUtils.getGoogleAdId(context));
                    params.put("sdkIdfa", DeviceUtils.getSdkUuid(context));
                    params.put("model", DeviceUtils.getDeviceModel());
                    params.put("release", "AND" + DeviceUtils.getOsVersion());
                    params.put("version", AppConfig.version);
                    params.put("i18n", DeviceUtils.getLocale(context).getLanguage() + "-" + DeviceUtils.getLocale(context).getCountry());
                    params.put("areaCode", DeviceUtils.getLocale(context).getCountry());
                    params.put("sessionId", YXOCenter.getInstance().getSession());
                    params.put("token", YXOCenter.getInstance().getToken());

                    // Stays empty when the package lookup throws, so appVersion is sent as an
                    // empty string and the report still goes out.
                    String versionName = "";
                    try {
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    params.put("appVersion", versionName);
                    params.put("time", System.currentTimeMillis());
                    params.put("exCause", crashContent);

                    // AppConfig.url may rewrite the address. The body below is the plain JSON
                    // string, posted without the RSA wrapping that HttpRequestTask uses.
                    String postUrl = AppConfig.url("https://crash.service.example/heartbeat/report");

                    Logger.logDebug(TAG, "URL: " + postUrl);
                    JSONObject jo = new JSONObject(params);
                    String content = jo.toString();
                    Logger.logDebug(TAG, "Request: " + content);
                    content = DeviceUtils.httpRequest(postUrl, "POST", "application/json", content);

                    // the saved crash is cleared once the server has answered
                    if (!TextUtils.isEmpty(content)) {
                        DeviceUtils.saveSetting(context, "yxo_crash", "");
                    }
                } catch (Exception e) {
                    Logger.logDebug(TAG, "reportCrash exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The report text begins with the local time to the millisecond, followed by the stack
        // trace blocks.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

        StringBuilder sb = new StringBuilder(format.format(new Date()));

        appendStackTrace(sb, e);

        // Saved before the upload starts, so the text survives if the process dies before the
        // server answers. reportCrash clears it only after a non-empty reply.
        DeviceUtils.saveSetting(context, "yxo_crash", sb.toString());

        reportCrash(sb.toString());

        // give the report a moment to be sent before the process goes down
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException interruptedException) {
        }

        // Handing on to the earlier handler keeps the platform's normal crash handling. Without
        // one, the process is killed directly so it does not keep running after the failure.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Appends one block per throwable: a newline, the throwable's toString, then one "\n\tat "
     * line per stack frame, and then it recurses into getCause. For an exception with one cause
     * and two frames each, the output has two headers and four frame lines, with the cause after
     * its wrapper.
     */
    public static void appendStackTrace(StringBuilder sb, Throwable e) {
        StackTraceElement[] stackTrace = e.getStackTrace();

        sb.append("\n");
        sb.append(e.toString());
        for (StackTraceElement line : stackTrace) {
            sb.append("\n\tat ");
            sb.append(line.toString());
        }

        Throwable cause = e.getCause();
        if (cause != null) {
            appendStackTrace(sb, cause);
        }
    }

}
