package com.melretia.modelretailer.oossku;

import java.util.List;

/**
 * An outlet's stock: the products out of stock in its coolers.
 */
public class StockDetailModel {

    private List<OutOfStockModel> outOfStock;

    public List<OutOfStockModel> getOutOfStock() { return outOfStock; }
}
