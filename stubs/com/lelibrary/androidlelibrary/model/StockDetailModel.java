package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): one product seen in a cooler.
 */
public class StockDetailModel {
    public String Name;
    public boolean IsForeignProduct;
    public String GraphColor;
}
