package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): one event record read from a cooler.
 */
public class BLETagModel {
    private final int id;

    public BLETagModel(int id) {
        this.id = id;
    }

    public int getId() { return id; }
}
