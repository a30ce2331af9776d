/*
 * Holds the app's fixed strings and numbers: intent action names, bundle keys, image status
 * labels, scene action names, scene limits and notification channel settings. Each nested
 * interface groups one kind of value, and its fields are implicitly public static final, so
 * callers read them as Constant.BundleKeys.SESSION_ID and so on.
 */
package com.melretia.utility;

public class Constant {

    public static final String SESSION_EXPIRED_ACTION = "com.melretia.action.SESSION_EXPIRED";
    public static final String ACTION = "android.intent.action.MAX_IR_SESSION";
    public static final String LOCAL_IMAGE_PREFIX = "file://";
    public static final String CONNECTIVITY_CHANGE_ACTION = "ebest_connectivity_change_action";
    public static final int MAX_SCENE = 10;
    public static final int SCENE_IMAGE_MAX_COUNT = 100;

    /**
     * Each status is a capitalised display word rather than a key, so any code comparing against
     * these must match case exactly.
     */
    public interface ImageStatus {
        String STORED ="Stored";
        String UPLOADING ="Uploading";
        String UPLOADED ="Uploaded";
        String PROCESSING ="Processing";
        String PROCESSED ="Processed";
    }

    public interface BundleKeys {
        String SESSION_ID = "session_id";
        String SCENE_ID = "scene_id";
        String SCENE_NAME = "scene_name";
        String STATUS = "status";
    }

    public interface SceneActions {
        String START_SESSION = "start_session";
        String END_SESSION = "end_session";
        String DATA_UPLOADING_START = "data_uploading_start";
        String DATA_UPLOADED = "data_uploaded";
        String AUTO_LOGIN = "auto_login";
        String AUTO_LOGIN_FAIL = "auto_login_fail";
        String UPLOAD_IMAGE = "upload_image";
        String IMAGE_UPLOADED = "image_uploaded";

    }

    public interface KnownErrorCodes {
        int IMAGE_UUID_EXIST = 1505;
    }

    public interface NotificationChannelConstants {
        /**
         * These two are filled from the static interface methods below the first time the
         * interface is initialised; static methods in interfaces need Java 8 or later.
         */
        CharSequence NOTIFICATION_CHANNEL_NAME = getNotificationChannelName();
        CharSequence NOTIFICATION_TITLE = getNotificationTitle();
        String CHANNEL_ID = "DATA_UPLOADING_NOTIFICATION";
        String NOTIFICATION_CHANNEL_DESCRIPTION = "Shows notifications whenever work starts";

        static CharSequence getNotificationChannelName() {
            return "Data uploading Notifications";
        }
        static CharSequence getNotificationTitle() {
            return "Data uploading";
        }
    }
}
