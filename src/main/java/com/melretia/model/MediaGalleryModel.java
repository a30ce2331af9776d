/*
 * Carries a list of outlet pictures and a starting index between screens; it is Serializable so it
 * can be put into a Bundle or Intent extra.
 */
package com.melretia.model;

import java.io.Serializable;
import java.util.List;

/**
 * Pictures for the gallery screen and the one to show first.
 */
public class MediaGalleryModel implements Serializable {

    /**
     * An index into locationImages; nothing here checks it against the list's size.
     */
    private int position;
    private List<LocationImageModel> locationImages;

    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public List<LocationImageModel> getLocationImages() { return locationImages; }
    public void setLocationImages(List<LocationImageModel> locationImages) { this.locationImages = locationImages; }
}
