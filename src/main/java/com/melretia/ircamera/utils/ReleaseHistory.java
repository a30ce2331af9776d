package com.melretia.ircamera.utils;

/**
 * Holds the library version and its release notes as constants. Notes run newest first, and
 * entries are separated by a blank line.
 */
public class ReleaseHistory {

    /**
     * VERSION_CODE and VERSION_NAME describe the same release, so change them together, and add a
     * new notes entry when they change.
     */
    public static final int VERSION_CODE = 8;
    /**
     * This value forms the first heading of SDK_RELEASE_HISTORY. Changing it renames the newest
     * entry, so that entry's lines must be moved into a new heading for the previous version.
     */
    public static final String VERSION_NAME = "1.0.8";

    /**
     * Release history text for SDK.
     */
    public static final String SDK_RELEASE_HISTORY =
            // Current version of SDK. [e.g. 1.0.9, 1.1.0, 2.0.0 etc].
            "Library Version - " + VERSION_NAME + "\n" +
            // update the previous history lines with the new lines for updating the release notes.
            "Reduced the size of library module.\n" +
            "Removed the jniLibs folder from the main source of library which was packaging at a time of .aar file creation and increasing the size of library.\n" +
            "Added the documentation support for utils classes.\n\n" +

            // Add the previous version detail of SDK like public release, feature release.
            "Library Version - 1.0.7\n" +
            "Added the support to get the EXIF data of image to get the orientation info.\n" +
            "Fixed the issue related to orientation which was occurring for some Samsung devices.\n" +
            "Added the support to save image as bytes which is used for reducing the image size.\n" +
            "Increased the time duration for the 'poor image quality dialog'.\n" +
            "Added the support for maintaining the release history of library.\n\n" +

            // Add the previous version detail of SDK like public release, feature release.
            "Library Version - 1.0.6\n" +
            "Added the support for camera minimum resolution selection from highest_resolution and 8MP_resolution.\n" +
            "Fixed the status bar hide issue.\n" +
            "Added the support for Poor image quality dialog and removed the toast message.\n" +
            "Removed support of image scaling from the module.\n\n" +

            // Add the previous version detail of SDK like public release, feature release.
            "Library Version - 1.0.5\n" +
            "Added the support for camera to take 8MP_resolution.\n" +
            "Added support to scale the image to lower resolution so file size should be lower than usual.\n" +
            "Added the logs support in the classes.\n\n" +

            // Add the previous version detail of SDK like public release, feature release.
            "Library Version - 1.0.4\n" +
            "Added support of screen auto orientation setting into the CameraResponse.\n" +
            "Fixed the issue of 'sometimes not able to click on red (capture image) button'.\n" +
            "Fixed the issue of 'sometimes getting same image when captured two different images'.\n\n" +

            // Add the previous version detail of SDK like public release, feature release.
            "Library Version - 1.0.3\n" +
            "Created the IRCamera as a Library Module.\n" +
            "Fixed the issue of drawing the rectangle brackets on camera surface while application is resumed.\n\n" +

            // Add the previous version detail of SDK like public release, feature release.
            "App Version - 1.0.2\n" +
            "Added the support for returning the result of image captured to calling activity.\n" +
            "Added Gson library for parsing input/output data.\n" +
            "Added the support for drawing Rect brackets on the camera surface.\n\n" +

            // first version logs.
            "App Version - 1.0.1\n" +
            "First apk build for IRCamera application\n" +
            "Added the basic camera functionality like image captured, image saving.\n" +
            "Added the support for checking image blurriness using the variance of image which calculated by OpenCv library.";

}
