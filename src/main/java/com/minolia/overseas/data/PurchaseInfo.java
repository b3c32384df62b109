/*
 * Holds one purchase as the game describes it: its own order id, the store product id and name,
 * the displayed price with its currency, and an extra string. Every field starts as null, or 0.0
 * for the price, until its setter runs.
 */
package com.minolia.overseas.data;

/**
 * What the game buys: its own order id, the store product and the price it shows.
 */
public class PurchaseInfo {
    private String orderId;
    private String productId;
    private String productName;
    /**
     * A double, so a price such as 4.99 need not be exact in binary, and toString prints it as
     * Java formats doubles, e.g. 5 becomes 5.0.
     */
    private double productPrice;
    private String currency;
    private String ext;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and the price is not, so an unset product id
        // prints as productId='null'.
        return "PurchaseInfo{" +
                "orderId='" + orderId + '\'' +
                ", productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", productPrice=" + productPrice +
                ", currency='" + currency + '\'' +
                ", ext='" + ext + '\'' +
                '}';
    }
}
