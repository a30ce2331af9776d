package com.melretia.model;

import java.io.Serializable;

/**
 * An outlet picture: its URL (or local path) and, for one taken here, its file name.
 */
public class LocationImageModel implements Serializable {

    private String locationImageUrl;
    private String fileExt;
    private String filename;
    private String storedFilename;

    public String getLocationImageUrl() { return locationImageUrl; }
    public void setLocationImageUrl(String locationImageUrl) { this.locationImageUrl = locationImageUrl; }
    public void setFileExt(String fileExt) { this.fileExt = fileExt; }
    public void setFilename(String filename) { this.filename = filename; }
    public String getStoredFilename() { return storedFilename; }
    public void setStoredFilename(String storedFilename) { this.storedFilename = storedFilename; }
}
