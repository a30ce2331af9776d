package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): raw event data read from a cooler.
 */
public class SqLiteDeviceData extends SqLiteBaseModel<SqLiteDeviceData> {
    private String MacAddress;
    private byte[] Data;

    public void setMacAddress(String value) { MacAddress = value; }
    public byte[] getData() { return Data; }
    public void setData(byte[] value) { Data = value; }
}
