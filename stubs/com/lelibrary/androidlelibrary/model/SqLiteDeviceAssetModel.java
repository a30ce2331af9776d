package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): a record of a cooler installed on an asset.
 */
public class SqLiteDeviceAssetModel extends SqLiteBaseModel<SqLiteDeviceAssetModel> {
    private String AssetSerialNo;
    private String SmartDeviceSerialNo;

    public String getAssetSerialNo() { return AssetSerialNo; }
    public String getSmartDeviceSerialNo() { return SmartDeviceSerialNo; }
}
