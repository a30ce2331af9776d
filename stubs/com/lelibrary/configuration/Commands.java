package com.lelibrary.configuration;

/**
 * Stand-in for the LE library's cooler command set (not served). Each command has a one-byte id;
 * the read commands that the upload service repeats from the server keep the ids it expects.
 */
public enum Commands {
    SET_VALIDATE_PASSWORD(1),
    SET_REAL_TIME_CLOCK(2),
    READ_AVAILABLE_UNREAD_EVENT(3),
    READ_OLDEST_N_EVENT(4),
    MODIFY_LAST_READ_EVENT_INDEX(5),
    ERASE_EVENT_DATA(6),
    READ_IMAGE_DATA(7),
    TAKE_PICTURE(8),
    ENABLE_TAKE_PICTURE(9),
    SET_STANDBY_MODE(10),
    SET_DEVICE_IN_DFU(11),
    RESET_DEVICE(12),
    DFU(13),
    STM_DFU(14),
    READ_STANDBY_STATUS(15),
    READ_TAKE_PICTURE_STATUS(16),
    CURRENT_TIME(130),
    EVENT_COUNT(134),
    READ_CONFIGURATION_PARAMETER(139),
    READ_GYROSCOPE_DATA(144),
    READ_CAMERA_SETTING(145),
    READ_CAMERA2_SETTING(150),
    READ_EDDYSTONE(157),
    READ_GLOBAL_TX_POWER(158);

    private final int value;

    Commands(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
