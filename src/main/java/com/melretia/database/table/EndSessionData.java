/*
 * Names the EndSessionData table and its columns as string constants, so queries and stored values
 * elsewhere can share one spelling of each name.
 */
package com.melretia.database.table;

public class EndSessionData {

    public static final String TABLE_NAME = "EndSessionData";
    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_SESSION_UID = "sessionUid";
    public static final String COLUMN_SESSION_END_TIME = "sessionEndTime";
    public static final String COLUMN_ABORTED = "aborted";
    public static final String COLUMN_TOTAL_IMAGES_CLICKED = "totalImagesClicked";
    public static final String COLUMN_IS_UPLOADED = "isUploaded";
}
