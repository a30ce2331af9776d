/*
 * Holds the SceneImageData table name and column names as string constants, with a nested set of
 * attribute keys that describe each captured image.
 */
package com.melretia.database.table;

public class SceneImageData {
    public static final String TABLE_NAME = "SceneImageData";
    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_IMAGE_UID = "imageUid";
    public static final String COLUMN_SCENE_UID = "sceneUid";
    public static final String COLUMN_IMAGE_PATH = "imagePath";
    public static final String COLUMN_IMAGE_DATA = "imageData";
    public static final String COLUMN_OUTLET_CODE = "outletCode";
    public static final String COLUMN_SESSION_UID = "sessionUid";
    public static final String COLUMN_SCENE_TYPE_CATEGORY = "sceneTypeCategory";
    public static final String COLUMN_SCENE_TYPE_ID = "sceneTypeId";
    public static final String COLUMN_SCENE_DATE_TIME = "sceneDateTime";

    /**
     * Upload flag column, kept apart from the descriptive columns above.
     */
    public static final String COLUMN_IS_UPLOADED = "isUploaded";

    /**
     * Per-image attribute keys such as location, capture time, variance and camera orientation;
     * they are separate constants from the COLUMN_ names, though some share a string, e.g.
     * IMAGE_UID and COLUMN_IMAGE_UID are both imageUid.
     */
    public interface Attributes {

        String IMAGE_UID = "imageUid";
        String IMAGE_ID = "imageId";

        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";

        String IMAGE_VARIANCE = "imageVariance";
        String IMAGE_CAPTURE_TIME = "imageCaptureTime";
        String IMAGE_ATTRIBUTES = "imageAttributes";

        String CAMERA_ORIENTATION = "cameraOrientation";
        String SCREEN_ROTATION_AUTO = "screenRotationAuto";
    }
}
