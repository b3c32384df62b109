/* Stand-in for Play Billing: no Play Store here. */
package com.android.billingclient.api;

public class BillingResult {
    private final int code;
    private final String message;

    public BillingResult(int responseCode, String debugMessage) { code = responseCode; message = debugMessage; }
    public int getResponseCode() { return code; }
    public String getDebugMessage() { return message; }
}
