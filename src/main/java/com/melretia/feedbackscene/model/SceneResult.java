/*
 * Holds a scene result reply that Gson reads from JSON: a status, a message, and data carrying the
 * scene ids, the recognised facings and the original and processed image URLs.
 */
package com.melretia.feedbackscene.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

public class SceneResult {
    public boolean status;
    public String message;
    public Data data;

    /**
     * Copies data.facings into a new ArrayList, so callers can add or remove entries without
     * touching the array; returns null when data or facings is missing.
     */
    public ArrayList<Facings> getFacings() {
        if (data != null && data.facings != null) {
            return new ArrayList<>(Arrays.asList(data.facings));
        }
        return null;
    }

    // ALL DETAILS PROPERTIES
    public static class Facings {
        public String name;
        public String ProductId;
        public String type;
        public String count;
        public String sku;
        public String category;
        public String productImageUrl;
    }


    public class Data {
        public String sceneUid;
        public String sceneType;
        public String message;

        @SerializedName("facing")
        public Facings[] facings;
        public SceneImages[] sceneImages;
    }

    public class SceneImages {
        public String originalImageUrl;
        public String processedImageUrl;
        public long captureTime;
    }
}
