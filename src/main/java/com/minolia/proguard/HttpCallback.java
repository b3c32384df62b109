/*
 * Receives the result of an HttpRequestTask; onSuccess must be implemented, and onFailure does
 * nothing unless overridden.
 */
package com.minolia.proguard;

import org.json.JSONObject;

public abstract class HttpCallback {

    public abstract void onSuccess(JSONObject data);

    public void onFailure(int code, String message, JSONObject data) {
    }
}
