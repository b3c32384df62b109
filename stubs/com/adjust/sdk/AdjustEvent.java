/* Stand-in for the Adjust SDK: no Adjust here. */
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String token;
    final Map<String, String> params = new LinkedHashMap<>();
    String orderId, currency;
    Double revenue;

    public AdjustEvent(String eventToken) { token = eventToken; }
    /**
     * Stores any key or value; the real class ignores null or empty ones.
     */
    public void addCallbackParameter(String key, String value) { params.put(key, value); }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public void setRevenue(double revenue, String currency) { this.revenue = revenue; this.currency = currency; }
}
