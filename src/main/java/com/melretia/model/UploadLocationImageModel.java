/*
 * One answer shape serves two endpoints: a success flag, a message, and the outlet's pictures.
 */
package com.melretia.model;

import java.util.List;

/**
 * The answer of upload/locationImage and location/images: the outlet's pictures.
 */
public class UploadLocationImageModel {

    private boolean success;
    private String message;
    /**
     * Has only a getter; it stays null when the answer carries no list.
     */
    private List<LocationImageModel> locationImages;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<LocationImageModel> getLocationImages() { return locationImages; }
}
