package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): one recorded hub location.
 */
public class UserGpsLocation extends SqLiteBaseModel<UserGpsLocation> {
    private byte[] Data;

    public byte[] getData() { return Data; }
    public void setData(byte[] value) { Data = value; }
}
