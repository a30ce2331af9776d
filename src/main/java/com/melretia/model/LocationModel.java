/*
 * Holds an outlet's details and maps them to and from rows of the iRedOutlets table through the
 * SqLiteModel base. GetColumnValues writes fifteen fields to their Outlet columns, and fetch reads
 * those same columns back plus OutletId, which fills both the base id and locationId.
 * distanceMeters, feedbackAvailableFrom, isFeedbackAvailable, surveyTypeId and locationImages have
 * no column, so an outlet loaded from the table leaves them at their defaults. The class is
 * Serializable, and LocationImageModel, used by its image list, is too.
 */
package com.melretia.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.melretia.database.model.SqLiteModel;

import java.io.Serializable;
import java.util.List;

/**
 * An outlet: as the server lists it (location/search, outlet download) and as a row of the local
 * iRedOutlets table.
 */
public class LocationModel extends SqLiteModel<LocationModel> implements Serializable {

    /**
     * Filled from OutletId by fetch but never written by GetColumnValues; the key used by save and
     * delete is the base id.
     */
    private int locationId;
    private String locationName;
    private String streetAddress;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private double latitude;
    private double longitude;
    private String locationCode;
    private String locationSalesRep;
    private float lastSurveyPoints;
    /**
     * distance is kept as text and stored in OutletDistance, while distanceMeters is a float with
     * no column.
     */
    private String distance;
    private float distanceMeters;
    private String locationLogoUrl;
    private String locationType;
    private String lastSurvey;
    private String feedbackAvailableFrom;
    private boolean isFeedbackAvailable;
    /**
     * An Integer, so an outlet with no survey type can hold null here.
     */
    private Integer surveyTypeId;
    /**
     * Has no setter and no column, so an outlet loaded by fetch keeps it null.
     */
    private List<LocationImageModel> locationImages;

    public int getLocationId() { return locationId; }
    public void setLocationId(int locationId) { this.locationId = locationId; }
    public String getLocationName() { return locationName; }
    public void setLocationName(String locationName) { this.locationName = locationName; }
    public String getStreetAddress() { return streetAddress; }
    public void setStreetAddress(String streetAddress) { this.streetAddress = streetAddress; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getLocationCode() { return locationCode; }
    public void setLocationCode(String locationCode) { this.locationCode = locationCode; }
    public String getLocationSalesRep() { return locationSalesRep; }
    public void setLocationSalesRep(String locationSalesRep) { this.locationSalesRep = locationSalesRep; }
    public float getLastSurveyPoints() { return lastSurveyPoints; }
    public void setLastSurveyPoints(float lastSurveyPoints) { this.lastSurveyPoints = lastSurveyPoints; }
    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }
    public float getDistanceMeters() { return distanceMeters; }
    public void setDistanceMeters(float distanceMeters) { this.distanceMeters = distanceMeters; }
    public String getLocationLogoUrl() { return locationLogoUrl; }
    public void setLocationLogoUrl(String locationLogoUrl) { this.locationLogoUrl = locationLogoUrl; }
    public String getLocationType() { return locationType; }
    public void setLocationType(String locationType) { this.locationType = locationType; }
    public String getLastSurvey() { return lastSurvey; }
    public void setLastSurvey(String lastSurvey) { this.lastSurvey = lastSurvey; }
    public String getFeedbackAvailableFrom() { return feedbackAvailableFrom; }
    /**
     * Like feedbackAvailableFrom, this has no setter and no column, so a row from the table always
     * gives false here.
     */
    public boolean getIsFeedbackAvailable() { return isFeedbackAvailable; }
    public Integer getSurveyTypeId() { return surveyTypeId; }
    public List<LocationImageModel> getLocationImages() { return locationImages; }

    @Override
    protected LocationModel create() {
        // The base list method calls this once per row to get a fresh model for fetch to fill.
        return new LocationModel();
    }

    @Override
    protected ContentValues GetColumnValues() {
        // The key column is left out, as the base expects; save puts the base id in the WHERE
        // clause of its update.
        ContentValues values = new ContentValues();
        values.put("OutletName", locationName);
        values.put("OutletStreetAddress", streetAddress);
        values.put("OutletCity", city);
        values.put("OutletState", state);
        values.put("OutletCountry", country);
        values.put("OutletPostalCode", postalCode);
        // Latitude and longitude go in as doubles and lastSurveyPoints as a float, matching the
        // getDouble and getFloat reads in fetch.
        values.put("OutletLatitude", latitude);
        values.put("OutletLongitude", longitude);
        values.put("OutletLocationSalesRep", locationSalesRep);
        values.put("OutletLastSurveyPoints", lastSurveyPoints);
        values.put("OutletLocationCode", locationCode);
        values.put("OutletDistance", distance);
        values.put("OutletLocationLogoUrl", locationLogoUrl);
        values.put("OutletLocationType", locationType);
        values.put("OutletLastSurvey", lastSurvey);
        return values;
    }

    @Override
    protected String getKeyColumn() {
        // The base uses this column in the WHERE clause of update and delete and as the sort order
        // of list.
        return "OutletId";
    }

    @Override
    protected String getTableName() {
        return "iRedOutlets";
    }

    @Override
    protected void fetch(LocationModel model, Cursor cursor) {
        // The same column is read twice: as a long for the base id, which save and delete rely on,
        // and as an int for locationId.
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("OutletId")));
        model.locationId = cursor.getInt(cursor.getColumnIndexOrThrow("OutletId"));
        // Each column is found by name with getColumnIndexOrThrow, so a table missing any of these
        // columns makes the whole list call throw.
        model.locationName = cursor.getString(cursor.getColumnIndexOrThrow("OutletName"));
        model.streetAddress = cursor.getString(cursor.getColumnIndexOrThrow("OutletStreetAddress"));
        model.city = cursor.getString(cursor.getColumnIndexOrThrow("OutletCity"));
        model.state = cursor.getString(cursor.getColumnIndexOrThrow("OutletState"));
        model.country = cursor.getString(cursor.getColumnIndexOrThrow("OutletCountry"));
        model.postalCode = cursor.getString(cursor.getColumnIndexOrThrow("OutletPostalCode"));
        model.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("OutletLatitude"));
        model.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("OutletLongitude"));
        model.locationSalesRep = cursor.getString(cursor.getColumnIndexOrThrow("OutletLocationSalesRep"));
        model.lastSurveyPoints = cursor.getFloat(cursor.getColumnIndexOrThrow("OutletLastSurveyPoints"));
        model.locationCode = cursor.getString(cursor.getColumnIndexOrThrow("OutletLocationCode"));
        model.distance = cursor.getString(cursor.getColumnIndexOrThrow("OutletDistance"));
        model.locationLogoUrl = cursor.getString(cursor.getColumnIndexOrThrow("OutletLocationLogoUrl"));
        model.locationType = cursor.getString(cursor.getColumnIndexOrThrow("OutletLocationType"));
        model.lastSurvey = cursor.getString(cursor.getColumnIndexOrThrow("OutletLastSurvey"));
    }
}
