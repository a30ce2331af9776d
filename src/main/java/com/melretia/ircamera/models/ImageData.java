/*
 * Carries one captured image's details as a Gson-mapped bean: its number, capture time, saved file
 * path and a nested attribute object with rotation setting, variance and camera orientation. Each
 * field is read and written through plain getters and setters, and the @SerializedName keys tie
 * the JSON names to the fields.
 */
package com.melretia.ircamera.models;

import com.google.gson.annotations.SerializedName;

public class ImageData {

    /**
     * The JSON keys match the field names, so renaming a field leaves the serialized form
     * unchanged.
     */
    @SerializedName("imageNumber")
    private int imageNumber;

    @SerializedName("captureTime")
    private long captureTime;

    @SerializedName("filePath")
    private String filePath;

    @SerializedName("imageAttributes")
    private ImageAttributes imageAttributes;

    public int getImageNumber() {
        return imageNumber;
    }

    public void setImageNumber(int imageNumber) {
        this.imageNumber = imageNumber;
    }

    public long getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(long captureTime) {
        this.captureTime = captureTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public ImageAttributes getImageAttributes() {
        return imageAttributes;
    }

    public void setImageAttributes(ImageAttributes imageAttributes) {
        this.imageAttributes = imageAttributes;
    }

    /**
     * Declared as a non-static inner class, so each instance is bound to an enclosing ImageData.
     */
    public class ImageAttributes {
        @SerializedName("screenRotationAuto")
        private String screenRotationAuto;

        /**
         * Boxed so the variance can be null when the JSON omits it, unlike the primitive fields
         * above, which default to zero.
         */
        @SerializedName("imageVariance")
        private Double imageVariance;

        @SerializedName("cameraOrientation")
        private String cameraOrientation;

        public String getCameraOrientation() {
            return cameraOrientation;
        }

        public void setCameraOrientation(String cameraOrientation) {
            this.cameraOrientation = cameraOrientation;
        }

        public String getScreenRotationAuto() {
            return screenRotationAuto;
        }

        public void setScreenRotationAuto(String screenRotationAuto) {
            this.screenRotationAuto = screenRotationAuto;
        }

        public Double getImageVariance() {
            return imageVariance;
        }

        public void setImageVariance(Double imageVariance) {
            this.imageVariance = imageVariance;
        }
    }
}
