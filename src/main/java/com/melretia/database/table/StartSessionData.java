/*
 * Names the StartSessionData table and its columns as string constants, plus a nested set of
 * device and camera attribute keys.
 */
package com.melretia.database.table;

public class StartSessionData {

    public static final String TABLE_NAME = "StartSessionData";
    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_SESSION_UID = "sessionUid";
    public static final String COLUMN_OUTLET_NUMBER = "outletNumber";
    public static final String COLUMN_VISIT_DATE = "visitDate";
    public static final String COLUMN_ATTRIBUTES = "attributes";
    /**
     * The stored name is localTimezone with a lower-case z, unlike the constant's spelling, so
     * queries should use the constant.
     */
    public static final String COLUMN_LOCAL_TIME_ZONE = "localTimezone";
    public static final String COLUMN_CLIENT_REF_ID = "clientReferenceIid";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_SESSION_START_TIME = "sessionStartTime";

    public static final String COLUMN_IS_UPLOADED = "isUploaded";
    /**
     * The stored name for this column is deleteSession, which differs from the constant name.
     */
    public static final String COLUMN_DELETE = "deleteSession";

    /**
     * Device and camera attribute keys, separate from the column constants; for example, the key
     * for DEVICE_OS_VERSION is stored as osVersion.
     */
    public interface Attributes {
        String DEVICE_MODEL = "deviceModel";
        String DEVICE_NAME = "deviceName";
        String DEVICE_OS_VERSION = "osVersion";
        String DEVICE_CAMERA_MANUFACTURER = "cameraManufacturer";
        String DEVICE_CAMERA_MODEL = "cameraModel";
        String DEVICE_CAMERA_RESOLUTION = "cameraResolution";
    }
}
