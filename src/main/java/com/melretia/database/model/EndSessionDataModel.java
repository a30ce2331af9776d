/*
 * Maps one row of the EndSessionData table to public fields and back for the generic SqLiteModel
 * base. GetColumnValues builds the values to write, create supplies a blank instance, and fetch
 * fills that instance from the current cursor row.
 */
package com.melretia.database.model;

import android.content.ContentValues;
import android.database.Cursor;

public class EndSessionDataModel extends SqLiteModel<EndSessionDataModel> {


    public String sessionEndTime;
    public boolean aborted;
    public Integer totalImagesClicked;
    public String sessionUId;
    public int isUploaded;

    /**
     * The upload flag is kept as a raw int, and any non-zero value counts as uploaded, so 1 and 2
     * both give true.
     */
    public boolean isUploaded() {
        return isUploaded != 0;
    }

    @Override
    protected EndSessionDataModel create() {
        return new EndSessionDataModel();
    }

    @Override
    protected ContentValues GetColumnValues() {
        ContentValues values = new ContentValues();

        values.put("sessionEndTime", sessionEndTime);
        // The boolean is written as is, and fetch reads the column back as an int where any
        // non-zero value means true.
        values.put("aborted", aborted);
        values.put("totalImagesClicked", totalImagesClicked);
        // The column is spelled sessionUid while the field is sessionUId; fetch reads the same
        // column spelling.
        values.put("sessionUid", sessionUId);
        values.put("isUploaded", isUploaded);

        return values;
    }

    @Override
    protected String getKeyColumn() {
        return "Id";
    }

    @Override
    protected String getTableName() {
        return "EndSessionData";
    }


    @Override
    protected void fetch(EndSessionDataModel model, Cursor cursor) {
        // Id is never put into GetColumnValues; it comes back only from the key column and is set
        // through setId.
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
        model.sessionEndTime = cursor.getString(cursor.getColumnIndexOrThrow("sessionEndTime"));
        model.aborted = cursor.getInt(cursor.getColumnIndexOrThrow("aborted")) != 0;
        // A null totalImagesClicked can be written, but getInt returns a primitive, so reading
        // back never restores null.
        model.totalImagesClicked = cursor.getInt(cursor.getColumnIndexOrThrow("totalImagesClicked"));
        model.sessionUId = cursor.getString(cursor.getColumnIndexOrThrow("sessionUid"));
        model.isUploaded = cursor.getInt(cursor.getColumnIndexOrThrow("isUploaded"));

    }

}
