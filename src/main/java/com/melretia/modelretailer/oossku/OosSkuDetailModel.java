package com.melretia.modelretailer.oossku;

/**
 * The answer of oosSku/detail: the outlet's stock, out-of-stock products among it.
 */
public class OosSkuDetailModel {

    private boolean success;
    private String message;
    private StockDetailModel stockDetail;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public StockDetailModel getStockDetail() { return stockDetail; }
}
