package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): when and how well a cooler was last seen.
 */
public class SqLiteSmartDevicePingModel extends SqLiteBaseModel<SqLiteSmartDevicePingModel> {
    private int RSSI;
    private int AdvertisementInfo;
    private long FirstSeen;
    private long LastSeen;
    private byte[] Data;
    private double Latitude;
    private double Longitude;
    private String DeviceMacAddress;
    private float FirmwareVersion;

    public int getRSSI() { return RSSI; }
    public void setRSSI(int value) { RSSI = value; }
    public int getAdvertisementInfo() { return AdvertisementInfo; }
    public void setAdvertisementInfo(int value) { AdvertisementInfo = value; }
    public long getFirstSeen() { return FirstSeen; }
    public void setFirstSeen(long value) { FirstSeen = value; }
    public long getLastSeen() { return LastSeen; }
    public void setLastSeen(long value) { LastSeen = value; }
    public void setData(byte[] value) { Data = value; }
    public double getLatitude() { return Latitude; }
    public void setLatitude(double value) { Latitude = value; }
    public double getLongitude() { return Longitude; }
    public void setLongitude(double value) { Longitude = value; }
    public String getDeviceMacAddress() { return DeviceMacAddress; }
    public void setDeviceMacAddress(String value) { DeviceMacAddress = value; }
    public float getFirmwareVersion() { return FirmwareVersion; }
    public void setFirmwareVersion(float value) { FirmwareVersion = value; }
}
