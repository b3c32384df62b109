/*
 * Sends one encrypted JSON request per task and passes the parsed reply to an HttpCallback on the
 * main thread. startRequest merges shared device, game and session fields into the caller's map
 * and starts the task. doInBackground adds advertising ids, RSA-encrypts the body, posts it and
 * decrypts the "content" field of the reply. onPostExecute reads "code", "message" and "data" and
 * calls onSuccess or onFailure. The static extra object is shared by every task: each parsed reply
 * replaces it, and the next request sends it back.
 */
package com.minolia.proguard;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.ArrayMap;

import com.minolia.overseas.YXOCenter;
import com.minolia.utils.SecTool;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestTask extends AsyncTask<String, String, String> {

    public static final String TAG = "HttpRequestTask";

    /**
     * Starts null and is overwritten with the "extra" of every reply that has a readable "code",
     * including replies with a non-zero code.
     */
    public static JSONObject extra;
    public Map<String, Object> params;
    public Context context;
    public Dialog progressDialog;
    public HttpCallback callback;

    public HttpRequestTask(Context context) {
        this.context = context;
    }

    /**
     * Changes the caller's map in place, and a null map is replaced by a new one. Shared fields
     * overwrite keys of the same name, except "token", which the caller can supply to override the
     * session token.
     */
    public void startRequest(String url, Map<String, Object> params, Dialog progressDialog, HttpCallback callback) {
        this.params = params;
        this.progressDialog = progressDialog;
        this.callback = callback;

        if (this.params == null) {
            this.params = new ArrayMap<>();
        }

        this.params.put("gameId", YXOCenter.getInstance().getGameId());
        this.params.put("gameAppId", YXOCenter.getInstance().getAppId());
        this.params.put("macAddress", DeviceUtils.getMacAddress(context));
        this.params.put("sdkIdfa", DeviceUtils.getSdkUuid(context));
        this.params.put("model", DeviceUtils.getDeviceModel());
        this.params.put("release", "AND" + DeviceUtils.getOsVersion());
        this.params.put("version", AppConfig.version);
        this.params.put("i18n", DeviceUtils.getLocale(context).getLanguage() + "-" + DeviceUtils.getLocale(context).getCountry());
        this.params.put("areaCode", DeviceUtils.getLocale(context).getCountry());
        this.params.put("sessionId", YXOCenter.getInstance().getSession());
        if (!this.params.containsKey("token")) {
            this.params.put("token", YXOCenter.getInstance().getToken());
        }
        this.params.put("extra", extra);

        // A new cached thread pool is created for each request, so requests run in parallel
        // instead of on AsyncTask's serial executor.
        executeOnExecutor(Executors.newCachedThreadPool(), url);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    public String doInBackground(String... params) {
        // These two lookups run on the background thread, after startRequest has returned.
        this.params.put("systemIdfa", DeviceUtils.getGoogleAdId(context));
        this.params.put("adid", AnalyticsHelper.getAdid(context));

        String url;
        if (params[0].startsWith("http")) {
            url = params[0];
        } else {
            url = "https://api.service.example/" + params[0];
        }
        url = AppConfig.url(url);
        Logger.logDebug(TAG, "URL: " + url);
        JSONObject jo = new JSONObject(this.params);
        String content = jo.toString();
        Logger.logDebug(TAG, "Request: " + content);
        try {
            content = RsaCipher.rsaEncrypt(content);

            // The content is embedded without JSON escaping. This is sound because Base64 output
            // without wrapping contains no quotes or line breaks.
            String jsonStr = "{\"content\":\"" + content + "\"}";
            // The "sec" field is added only when the caller passed exactly this full URL; a
            // relative path never matches.
            if (Objects.equals("https://role.service.example/report/role", params[0])) {
                String sec = SecTool.toEncode(context, content);
                jsonStr = "{\"content\":\"" + content + "\", \"sec\":\"" + sec + "\"}";
            }
            content = DeviceUtils.httpRequest(url, "POST", "application/json", jsonStr);
            // With no callback the reply is never parsed or decrypted.
            if (callback == null || content == null) {
                return null;
            }

            jo = new JSONObject(content);
            content = jo.getString("content");
            // If decryption fails this is an empty string, which onPostExecute cannot parse and
            // reports as code -2.
            content = RsaCipher.rsaDecrypt(content);

            Logger.logDebug(TAG, "Response: " + content);
            return content;
        } catch (Exception e) {
            Logger.logDebug(TAG, "Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }

        // A null result covers network failures, a reply envelope that is not JSON or has no
        // "content", and a missing callback. onPostExecute reports it as code -1.
        return null;
    }

    @Override
    public void onPostExecute(String s) {
        super.onPostExecute(s);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (callback != null) {
            if (s != null) {
                try {
                    JSONObject jo = new JSONObject(s);
                    int code = jo.getInt("code");
                    extra = jo.optJSONObject("extra");
                    // Code 0 means success; any other code goes to onFailure with the server's
                    // message. A reply with no "code", or a failure reply with no "message",
                    // throws and is reported as -2 with the local yxo_http_error text.
                    if (code == 0) {
                        callback.onSuccess(jo.optJSONObject("data"));
                    } else {
                        callback.onFailure(code, jo.getString("message"), jo.optJSONObject("data"));
                    }
                } catch (JSONException e) {
                    Logger.logDebug(TAG, "Http response body wasn't json format!");
                    callback.onFailure(-2, ResourceUtils.getString(context, "yxo_http_error"), null);
                    e.printStackTrace();
                }
            } else {
                Logger.logDebug(TAG, "Http connect exception or http code wasn't 200!");
                if (!isCancelled()) {
                    callback.onFailure(-1, ResourceUtils.getString(context, "yxo_http_error"), null);
                }
            }
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        // onPostExecute is skipped, so the progress dialog is dismissed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (callback != null) {
            callback = null;
        }
    }
}
