/*
 * Maps one row of the StartSessionData table, describing the start of a visit session, to public
 * fields and back for the generic SqLiteModel base. GetColumnValues writes every field except the
 * Id key. fetch reads every column, Id included, into a model that create supplies. Fields and
 * columns share names, except the delete field, which is stored under deleteSession. Any change to
 * a column name must be made in both methods.
 */
package com.melretia.database.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The Class StartSessionDataModel.
 */
public class StartSessionDataModel extends SqLiteModel<StartSessionDataModel> {

    /**
     * The session uid.
     */
    public String sessionUid;
    
    /** The session start time. */
    public String sessionStartTime;
    
    /** The client reference iid. */
    public String clientReferenceIid;
    
    /** The outlet number. */
    public String outletNumber;
    
    /** The visit date. */
    public String visitDate;
    
    /** The local timezone. */
    public String localTimezone;
    
    /** The attributes. */
    public String attributes;
    
    /** The is uploaded. */
    public int isUploaded;
    
    /** The delete. */
    public int delete;
    
    /** The latitude. */
    public String latitude;
    
    /** The longitude. */
    public String longitude;


    /**
     * Checks if is uploaded.
     *
     * @return true, if is uploaded
     */
    public boolean isUploaded() {
        // Upload state is a raw int, and any non-zero value counts as uploaded, so 0 gives false
        // and 1 gives true.
        return isUploaded != 0;
    }

    /* (non-Javadoc)
     * @see com.melretia.database.model.SqLiteModel#GetColumnValues()
     */
    @Override
    protected ContentValues GetColumnValues() {
        // Id is left out here; the row key is read back only in fetch, through setId.
        ContentValues values = new ContentValues();

        values.put("sessionUid", sessionUid);
        values.put("sessionStartTime", sessionStartTime);
        // The column name clientReferenceIid is used as spelled, in both this write and the read
        // in fetch.
        values.put("clientReferenceIid", clientReferenceIid);
        values.put("outletNumber", outletNumber);
        values.put("visitDate", visitDate);
        values.put("localTimezone", localTimezone);
        values.put("attributes", attributes);
        values.put("isUploaded", isUploaded);
        // The field delete is stored under the column deleteSession, and fetch reads that column
        // back into delete.
        values.put("deleteSession", delete);
        // Latitude and longitude are kept as strings, so they are stored as text in whatever
        // format the caller set.
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        
        return values;
    }

    /* (non-Javadoc)
     * @see com.melretia.database.model.SqLiteModel#create()
     */
    @Override
    protected StartSessionDataModel create() {
        // Supplies a blank instance of this concrete type, which fetch receives as its model
        // argument to fill.
        return new StartSessionDataModel();
    }

    /* (non-Javadoc)
     * @see com.melretia.database.model.SqLiteModel#fetch(com.melretia.database.model.SqLiteModel, android.database.Cursor)
     */
    @Override
    protected void fetch(StartSessionDataModel model, Cursor cursor) {
        // getColumnIndexOrThrow throws if any named column is missing from the cursor, so a query
        // feeding fetch must select all of these columns.
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
        model.sessionUid = cursor.getString(cursor.getColumnIndexOrThrow("sessionUid"));
        model.sessionStartTime = cursor.getString(cursor.getColumnIndexOrThrow("sessionStartTime"));
        model.clientReferenceIid = cursor.getString(cursor.getColumnIndexOrThrow("clientReferenceIid"));
        model.outletNumber = cursor.getString(cursor.getColumnIndexOrThrow("outletNumber"));
        model.visitDate = cursor.getString(cursor.getColumnIndexOrThrow("visitDate"));
        model.localTimezone = cursor.getString(cursor.getColumnIndexOrThrow("localTimezone"));
        model.attributes = cursor.getString(cursor.getColumnIndexOrThrow("attributes"));
        model.isUploaded = cursor.getInt(cursor.getColumnIndexOrThrow("isUploaded"));
        // The raw int is kept, so any stored value, not just 0 or 1, comes back unchanged.
        model.delete = cursor.getInt(cursor.getColumnIndexOrThrow("deleteSession"));
        model.latitude = cursor.getString(cursor.getColumnIndexOrThrow("latitude"));
        model.longitude = cursor.getString(cursor.getColumnIndexOrThrow("longitude"));
        
    }

    /* (non-Javadoc)
     * @see com.melretia.database.model.SqLiteModel#getKeyColumn()
     */
    @Override
    protected String getKeyColumn() {
        return "Id";
    }

    /* (non-Javadoc)
     * @see com.melretia.database.model.SqLiteModel#getTableName()
     */
    @Override
    protected String getTableName() {
        // Together with "Id" from getKeyColumn, this names the table and key column these mappings
        // target.
        return "StartSessionData";
    }

}
