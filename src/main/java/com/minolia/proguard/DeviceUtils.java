/*
 * Static helpers shared by the SDK's dialogs, requests and heartbeat. Device values such as the
 * locale, the advertising id, the MAC address and the SDK uuid are cached in static fields after
 * the first successful lookup. The uuid and saveSetting both write to the "YXO_SP" preferences
 * file. httpRequest carries every request shown here: it returns the body of a 200 response and
 * null for any other status, while network errors reach the caller as IOException. The remaining
 * helpers cover dp-to-pixel conversion, a styled toast, relative login-time text and a
 * screen-space hit test.
 */
package com.minolia.proguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {
    public static final String tag = "DeviceUtils";

    public static Locale locale;
    public static String googleAdId = "";
    public static String macAddress = "";
    public static String sdkUuid = "";

    /**
     * Adding 0.5 before the int cast rounds positive results to the nearest pixel: density 1.5 and
     * 25 dp give 37.5 + 0.5 = 38.
     */
    public static int dpToPx(Context context, float dp) {
        return (int)(context.getResources().getDisplayMetrics().density * dp + 0.5F);
    }

    /**
     * Read once and cached, so later calls return the first locale even if the configuration
     * changes.
     */
    public static Locale getLocale(Context context) {
        if (locale == null)
            locale = context.getResources().getConfiguration().locale;
        return locale;
    }

    /**
     * An empty result is not treated as cached, so a failed lookup is tried again on the next
     * call. The method used depends on the API level: below M it asks WifiManager, from M up to
     * but not including N it reads the wlan0 address file through a shell command, and from N on
     * it reads the wlan0 network interface.
     */
    public static String getMacAddress(Context context) {
        if (!TextUtils.isEmpty(macAddress))
            return macAddress;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiInfo wifiInfo = null;
            WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = "";
            try {
                wifiInfo = wifiMgr.getConnectionInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (wifiInfo != null) {
                mac = wifiInfo.getMacAddress();
                if (!TextUtils.isEmpty(mac))
                    mac = mac.toUpperCase(Locale.ENGLISH);
            }
            macAddress = mac;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String mac = "";
            String cmd = "cat /sys/class/net/wlan0/address";
            String line = "";
            try {
                Process process = Runtime.getRuntime().exec(cmd);
                InputStreamReader input = new InputStreamReader(process.getInputStream());
                LineNumberReader reader = new LineNumberReader(input);
                // line starts as "" so the first pass reads; the first non-null line is trimmed
                // and kept, and a null read ends the loop on the next pass with mac still "".
                while (true) {
                    if (line == null)
                        break;
                    line = reader.readLine();
                    if (line != null) {
                        mac = line.trim();
                        break;
                    }
                }
            } catch (IOException e) {
                Logger.logError(tag, "getMacAddress2 exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            macAddress = mac;
        } else {
            String mac = "";
            try {
                // Only an interface named wlan0, in any case, is used; if it has no hardware
                // address the search stops and mac stays "".
                for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (intf.getName().equalsIgnoreCase("wlan0")) {
                        byte[] hardwareAddress = intf.getHardwareAddress();
                        if (hardwareAddress == null)
                            break;
                        StringBuilder builder = new StringBuilder();
                        for (byte b : hardwareAddress)
                            builder.append(String.format("%02X:", b));
                        if (builder.length() > 0)
                            builder.deleteCharAt(builder.length() - 1);
                        mac = builder.toString();
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.logError(tag, "getMacFromHardware exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            macAddress = mac;
        }
        return macAddress;
    }

    /**
     * Looks in memory first, then in the "yxo_uuid" preference, and only then makes a random
     * lower-case UUID. It is stored with apply, which writes in the background, so the same id
     * comes back across launches once saved.
     */
    public static String getSdkUuid(Context context) {
        if (!TextUtils.isEmpty(sdkUuid))
            return sdkUuid;
        sdkUuid = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE)
                .getString("yxo_uuid", "");
        if (!TextUtils.isEmpty(sdkUuid)) {
            return sdkUuid;
        } else {
            sdkUuid = UUID.randomUUID().toString().toLowerCase();
            // store uuid in sp
            SharedPreferences sp = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("yxo_uuid", sdkUuid);
            editor.apply();
            // return uuid
            return sdkUuid;
        }
    }

    /**
     * The toast's own view is replaced by a TextView with the loading background. Its padding is
     * in raw pixels, not dp.
     */
    public static void showLoadingToast(Context context, String text, boolean isLong, boolean isCenter) {
        Toast toast = Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(ResourceUtils.getIdentifier(context, "drawable", "yxoc_bg_loading"));
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(18, 8, 18, 8);
        textView.setTextSize(14.0F);
        toast.setView(textView);
        if (isCenter)
            toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static String getOsVersion() {
        String version = Build.VERSION.RELEASE;
        return version == null ? "" : version;
    }

    /**
     * Timeouts are 10 s to connect and 60 s to read. Only a method equal to "POST",
     * case-sensitive, sends the body, written as UTF-8; other methods ignore it. connect() has no
     * effect if getOutputStream already opened the connection. Any status other than 200,
     * including other 2xx codes, gives null.
     */
    public static String httpRequest(String url, String method, String contentType, String body) throws IOException {
        // create http connection object
        InputStream inputStream;
        HttpURLConnection conn;

        URL urlObj = new URL(url);
        conn = (HttpURLConnection)urlObj.openConnection();
        conn.setRequestMethod(method);
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(10000);
        // setting request header
        if (!TextUtils.isEmpty(contentType))
            conn.setRequestProperty("Content-Type", contentType);
        conn.setDoInput(true);
        // posting data
        if (method.equals("POST")) {
            conn.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(writer);
            bw.write(body);
            bw.flush();
            bw.close();
        }
        // connect to url
        conn.connect();
        // response
        int responseCode = conn.getResponseCode();
        Logger.logDebug("HttpURLConnection", "ResponseCode=" + responseCode);
        if (responseCode != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
        }
        inputStream = conn.getInputStream();
        // The response is read in 64 KiB chunks and decoded as UTF-8 once it is whole, so a
        // character split between two reads stays whole.
        byte[] buffer = new byte[1024 * 64];
        ByteArrayOutputStream resultText = new ByteArrayOutputStream();
        try {
            while(true) {
                int length = inputStream.read(buffer);
                if(length == -1)
                    break;
                resultText.write(buffer, 0, length);
            }
        } finally {
            inputStream.close();
            conn.disconnect();
        }
        return new String(resultText.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Any failure is logged and the cached value is returned, which is "" until a lookup succeeds,
     * so an empty id is fetched again on the next call.
     */
    public static String getGoogleAdId(Context context) {
        if (TextUtils.isEmpty(googleAdId)) {
            try {
                // get Google's AdId
                googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            } catch (Exception e) {
                Logger.logDebug(tag, "get Google adId exception: " + e.getLocalizedMessage());
            }
        }
        return googleAdId;
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;
        return model == null ? "" : model;
    }

    /**
     * Writes to the same "YXO_SP" file that holds the SDK uuid; apply stores the value in the
     * background.
     */
    public static void saveSetting(Context context, String name, String value) {
        SharedPreferences sp = context.getSharedPreferences("YXO_SP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        editor.apply();
    }

    /**
     * Joins the values' string forms with commas: [1, "a", null] gives "1,a,null", while null or
     * an empty array gives "".
     */
    public static String joinValues(Object[] values) {
        StringBuilder ret = new StringBuilder();
        if (values != null && values.length > 0) {
            for (Object val : values)
                ret.append(val).append(",");
        }
        if (ret.length() > 0)
            ret.deleteCharAt(ret.length() - 1);
        return ret.toString();
    }

    /**
     * timestamp is in epoch seconds. Past 30 days the text is the month string with no number;
     * otherwise it is whole days, then hours, then minutes, each used only when strictly above 1.
     * Exactly 86400 s gives days 1.0, which is not above 1, so it shows 24 hours; 7200 s shows 2
     * hours. Anything under about a minute, or a future timestamp with a negative difference,
     * shows "1" minutes.
     */
    public static String formatLoginTime(Context context, long timestamp) {
        long diff = System.currentTimeMillis() / 1000 - timestamp;
        double days = diff / 86400.0;
        days /= 30.0;
        String timeStr;

        if (days > 1) {
            timeStr = ResourceUtils.getString(context, "yxoc_time_month");
        } else {
            days *= 30.0;
            if (days > 1) {
                timeStr = (int)days + ResourceUtils.getString(context, "yxoc_time_days");
            } else {
                days *= 24.0;
                if (days > 1) {
                    timeStr = (int)days + ResourceUtils.getString(context, "yxoc_time_hours");
                } else {
                    days *= 60.0;
                    if (days > 1) {
                        timeStr = (int)days + ResourceUtils.getString(context, "yxoc_time_minutes");
                    } else {
                        timeStr = "1" + ResourceUtils.getString(context, "yxoc_time_minutes");
                    }
                }
            }
        }
        // The chosen text is inserted into the yxoc_login_time format string.
        return String.format(ResourceUtils.getString(context, "yxoc_login_time"), timeStr);
    }

    /**
     * Compares screen coordinates against the view's on-screen box, edges included, sized by its
     * measured width and height; a null view never contains the point.
     */
    public static boolean isPointInView(View view, int x, int y) {
        if (view == null)
            return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();
        return y >= top && y <= bottom && x >= left && x <= right;
    }

}
