/*
 * Maps one row of the SceneImageData table, describing a captured scene image, to public fields
 * and back for the generic SqLiteModel base. GetColumnValues turns the fields into ContentValues
 * keyed by column name for writing. fetch copies the current cursor row into a model obtained from
 * create, including the Id key that the write side leaves out. Column names in the two methods
 * must match each other, and the table's schema, exactly.
 */
package com.melretia.database.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The Class SceneImageDataModel.
 */
public class SceneImageDataModel extends SqLiteModel<SceneImageDataModel> {

    /**
     * The session uid.
     */
    public String sessionUid;

    /**
     * The scene type id.
     */
    public String sceneTypeId;

    /**
     * The scene date time.
     */
    public String sceneDateTime;

    /**
     * The scene type category.
     */
    public String sceneTypeCategory;

    /**
     * The scene uid.
     */
    public String sceneUid;

    /**
     * The image u id.
     */
    public String imageUId;

    /**
     * The image path.
     */
    public String imagePath;

    /**
     * The is uploaded.
     */
    public int isUploaded;

    /**
     * The image data.
     */
    public String imageData;

    /**
     * The outlet code.
     */
    public String outletCode;

    /**
     * Checks if is uploaded.
     *
     * @return true, if is uploaded
     */
    public boolean isUploaded() {
        // The flag is stored as a raw int, and any non-zero value counts as uploaded, for example
        // 1 gives true and 0 gives false.
        return isUploaded != 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melretia.database.model.SqLiteModel#GetColumnValues()
     */
    @Override
    protected ContentValues GetColumnValues() {
        // Id is left out of these values; the key column named by getKeyColumn is read back only
        // in fetch, through setId.
        ContentValues values = new ContentValues();

        values.put("sessionUid", sessionUid);
        values.put("sceneTypeId", sceneTypeId);
        values.put("sceneUid", sceneUid);
        values.put("sceneDateTime", sceneDateTime);
        values.put("sceneTypeCategory", sceneTypeCategory);
        // The column is spelled imageUid while the field is imageUId; fetch uses the same
        // spelling, and a mismatch would make getColumnIndexOrThrow fail on read.
        values.put("imageUid", imageUId);
        values.put("imagePath", imagePath);
        values.put("isUploaded", isUploaded);
        // Both imageData and imagePath are stored as text in the same row, so a record can carry
        // either or both.
        values.put("imageData", imageData);
        values.put("outletCode", outletCode);

        return values;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melretia.database.model.SqLiteModel#create()
     */
    @Override
    protected SceneImageDataModel create() {
        // Supplies a blank instance of this concrete type for the generic base class.
        return new SceneImageDataModel();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.melretia.database.model.SqLiteModel#fetch(com.melretia.database.model
     * .SqLiteModel, android.database.Cursor)
     */
    @Override
    protected void fetch(SceneImageDataModel model, Cursor cursor) {
        // Every column named in fetch must be present in the cursor; getColumnIndexOrThrow throws
        // IllegalArgumentException for a missing one, so a query that selects fewer columns fails
        // here.
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
        model.sessionUid = cursor.getString(cursor.getColumnIndexOrThrow("sessionUid"));
        model.sceneTypeId = cursor.getString(cursor.getColumnIndexOrThrow("sceneTypeId"));
        model.sceneUid = cursor.getString(cursor.getColumnIndexOrThrow("sceneUid"));
        model.sceneDateTime = cursor.getString(cursor.getColumnIndexOrThrow("sceneDateTime"));
        model.sceneTypeCategory = cursor.getString(cursor.getColumnIndexOrThrow("sceneTypeCategory"));
        model.imageUId = cursor.getString(cursor.getColumnIndexOrThrow("imageUid"));
        model.imagePath = cursor.getString(cursor.getColumnIndexOrThrow("imagePath"));
        // The flag is copied back as the raw int, so isUploaded() applies the same non-zero rule
        // to values read from the database.
        model.isUploaded = cursor.getInt(cursor.getColumnIndexOrThrow("isUploaded"));
        model.imageData = cursor.getString(cursor.getColumnIndexOrThrow("imageData"));
        model.outletCode = cursor.getString(cursor.getColumnIndexOrThrow("outletCode"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melretia.database.model.SqLiteModel#getKeyColumn()
     */
    @Override
    protected String getKeyColumn() {
        return "Id";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melretia.database.model.SqLiteModel#getTableName()
     */
    @Override
    protected String getTableName() {
        // Together with "Id" from getKeyColumn, this names the table and key column that these
        // mappings read and write.
        return "SceneImageData";
    }

}
