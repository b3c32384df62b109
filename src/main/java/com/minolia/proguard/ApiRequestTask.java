/*
 * Sends one encrypted JSON request to the SDK API in the background, with an optional delay before
 * the first try and a limited number of retries. Two identifier fields are added to the inherited
 * params map, which is then serialized, encrypted with RsaCipher and wrapped as the single field
 * "content". Each reply's "content" is decrypted, and a decrypted reply whose "code" is 0 ends the
 * retries. The returned string is the decrypted reply of the last attempt, or null when that
 * attempt failed.
 */
package com.minolia.proguard;

import android.content.Context;

import org.json.JSONObject;

public class ApiRequestTask extends HttpRequestTask {
    /**
     * Total number of attempts; 0 and 1 both give a single attempt because the loop below is a
     * do-while.
     */
    public int retryCount = 0;
    public int retryDelaySeconds = 0;
    public int initialDelaySeconds = 0;

    public ApiRequestTask(Context context) {
        super(context);
    }

    @Override
    public String doInBackground(String... args) {
        // Waits before the first attempt; an interrupt during the wait only cuts it short, and the
        // request still goes out.
        if (initialDelaySeconds > 0) {
            try {
                Logger.logDebug(TAG, "Delay: " + (initialDelaySeconds * 1000));
                Thread.sleep(initialDelaySeconds * 1000);
            } catch (InterruptedException ignored) {
            }
        }

        params.put("systemIdfa", DeviceUtils.getGoogleAdId(context));
        params.put("adid", AnalyticsHelper.getAdid(context));

        // An argument starting with "http" is used as a full URL; anything else is treated as a
        // path under the API base URL. Either way the result then goes through AppConfig.url.
        String url = AppConfig.url(args[0].startsWith("http") ? args[0] : "https://api.sdk.example/" + args[0]);
        Logger.logDebug(TAG, "URL: " + url);
        // build JSON request string
        String json = new JSONObject(params).toString();
        Logger.logDebug(TAG, "Request: " + json);
        String enc = RsaCipher.rsaEncrypt(json);
        String request = "{\"content\":\"" + enc + "\"}";
        // do HTTP(S) request
        int retry = 0;
        String response = null;
        // Runs at least once, even when retryCount is 0. Ends early on code 0; otherwise returns
        // the last decrypted reply, or null when the last attempt failed.
        do {
            Logger.logDebug(TAG, "RequestCount = " + retry);
            try {
                response = DeviceUtils.httpRequest(url, "POST", "application/json", request);
                // httpRequest returns null for any status other than 200; such an attempt counts
                // as a failure and is retried.
                if (response != null) {
                    JSONObject jsonObj = new JSONObject(response);
                    String content = jsonObj.getString("content");
                    response = RsaCipher.rsaDecrypt(content);
                    Logger.logDebug(TAG, "Response: " + response);
                    // A parsed reply with a code other than 0 is kept as the result but does not
                    // stop the loop, so a later attempt can overwrite it.
                    if (new JSONObject(response).getInt("code") == 0)
                        break;
                }
            } catch (Exception e) {
                Logger.logDebug(TAG, "Exception: " + e.getLocalizedMessage());
                // A parse, decrypt or network error clears the result, so a half-processed reply
                // is never returned.
                response = null;
            }
            ++retry;
            // Only waits when another attempt will follow. With retryCount 3 and retryDelaySeconds
            // 2, sleeps happen after attempts 1 and 2 (3-1 and 3-2 are above 0) but not after
            // attempt 3 (3-3 is 0).
            if (retryCount - retry > 0 && retryDelaySeconds > 0) {
                try {
                    Thread.sleep(retryDelaySeconds * 1000);
                    Logger.logDebug(TAG, "Sleep: " + (retryDelaySeconds * 1000));
                } catch (InterruptedException ignored) {
                }
            }
        } while (retry < retryCount);
        return response;
    }

}
