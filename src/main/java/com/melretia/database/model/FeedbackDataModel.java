/*
 * Maps one row of the FeedbackData table for SqLiteModel. GetColumnValues supplies the columns to
 * write, and fetch fills a fresh instance from create with a cursor row, using Id as the key
 * column.
 */
package com.melretia.database.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A saved outlet visit (survey JSON) waiting for upload, tagged with the user who made it.
 */
public class FeedbackDataModel extends SqLiteModel<FeedbackDataModel> {

    private String JSONResponse;
    private String TimeStamp;
    private String UserId;

    public String getJSONResponse() {
        return JSONResponse;
    }

    public void setJSONResponse(String JSONResponse) {
        this.JSONResponse = JSONResponse;
    }

    public void setTimeStamp(String timeStamp) {
        TimeStamp = timeStamp;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    @Override
    protected FeedbackDataModel create() {
        return new FeedbackDataModel();
    }

    @Override
    protected ContentValues GetColumnValues() {
        // Id is left out of the values; the key column is named separately by getKeyColumn.
        ContentValues values = new ContentValues();
        values.put("JSONResponse", JSONResponse);
        values.put("TimeStamp", TimeStamp);
        values.put("UserId", UserId);
        return values;
    }

    @Override
    protected String getKeyColumn() {
        return "Id";
    }

    @Override
    protected String getTableName() {
        return "FeedbackData";
    }

    @Override
    protected void fetch(FeedbackDataModel model, Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must include all four columns.
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
        model.JSONResponse = cursor.getString(cursor.getColumnIndexOrThrow("JSONResponse"));
        model.TimeStamp = cursor.getString(cursor.getColumnIndexOrThrow("TimeStamp"));
        model.UserId = cursor.getString(cursor.getColumnIndexOrThrow("UserId"));
    }
}
