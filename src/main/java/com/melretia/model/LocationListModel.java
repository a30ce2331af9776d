package com.melretia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of location/search: the outlets found, nearest first.
 */
public class LocationListModel {

    private boolean success;
    private String message;
    private List<LocationModel> locations = new ArrayList<>();

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    /** Never null, and open to additions (pages are appended to it). */
    public List<LocationModel> getLocations() {
        if (locations == null) {
            locations = new ArrayList<>();
        }
        return locations;
    }
}
