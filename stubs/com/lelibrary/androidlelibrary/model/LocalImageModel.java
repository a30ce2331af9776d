package com.lelibrary.androidlelibrary.model;

/**
 * Stand-in model of the LE library (not served): a picture downloaded from a cooler.
 */
public class LocalImageModel extends SqLiteBaseModel<LocalImageModel> {
    private String MacAddress;
    private byte[] Image;

    public void setMacAddress(String value) { MacAddress = value; }
    public byte[] getImage() { return Image; }
    public void setImage(byte[] value) { Image = value; }
}
