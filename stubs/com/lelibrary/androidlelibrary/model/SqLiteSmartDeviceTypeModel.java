package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): a kind of cooler controller and its firmware.
 */
public class SqLiteSmartDeviceTypeModel extends SqLiteBaseModel<SqLiteSmartDeviceTypeModel> {
    public String Reference;
    public String Name;
    public int HwMajor;
    public int HwMinor;
    public String SerialNumberPrefix;
    public boolean HasGPS;
    public boolean HasVision;
    public boolean HasCabinetHealth;
    public boolean HasPowerSensor;
    public float LatestFirmware;
    public float LatestSTMFirmware;
    public String FileName;
    public int SmartDeviceTypeId;

    public float getLatestSTMFirmware() { return LatestSTMFirmware; }
}
