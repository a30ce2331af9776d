/*
 * Holds a camera capture reply: a success flag, the scene type and scene ids, and for each image
 * its number, capture time, file path and attributes.
 */
package com.melretia.feedbackscene.model;

public class CameraResponse {
    public boolean success;
    public Data[] data;
    public String sceneTypeId;
    public String sceneUid;

    public static class Data{
        public int imageNumber;
        public long captureTime;
        public String filePath;
        public ImageAttributes imageAttributes;
    }

    public class ImageAttributes {
        public String latitude;
        public String longitude;
        public String imageVariance;
        public String cameraOrientation;
        public String screenRotationAuto;
    }
}
