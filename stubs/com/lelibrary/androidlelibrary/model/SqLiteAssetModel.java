package com.lelibrary.androidlelibrary.model;

import android.content.ContentValues;
import android.content.Context;

/**
 * Stand-in model of the LE library (not served): a whitelisted cooler and its password.
 */
public class SqLiteAssetModel extends SqLiteBaseModel<SqLiteAssetModel> {
    private String MacAddress;
    private String Password;
    private int AssetId;

    public String getMacAddress() { return MacAddress; }
    public void setMacAddress(String value) { MacAddress = value; }
    public String getPassword() { return Password; }
    public void setPassword(String value) { Password = value; }
    public int getAssetId() { return AssetId; }
    public void setAssetId(int value) { AssetId = value; }

    public static void clearPasswords(Context context) {
        ContentValues values = new ContentValues();
        values.putNull("Password");
        SqLiteAssetModel model = new SqLiteAssetModel();
        model.db(context).update("SqLiteAssetModel", values, null, null);
    }
}
