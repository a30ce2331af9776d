package com.melretia.modelretailer.oossku;

/**
 * A product out of stock in the outlet's coolers: its name and picture.
 */
public class OutOfStockModel {

    private String productName;
    private String productImageUrl;

    public String getProductName() { return productName; }
    public String getProductImageUrl() { return productImageUrl; }
}
