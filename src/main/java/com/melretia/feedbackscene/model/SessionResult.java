/*
 * Holds a session reply that Gson reads from JSON: status, message, and data carrying uploaded and
 * processed scene counts as strings, facings and scene images. The helpers check data before
 * reading it, so a missing data object or an empty count returns a default instead of throwing.
 */
package com.melretia.feedbackscene.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;

public class SessionResult {
    public boolean status;
    public String message;
    public Data data;

    /**
     * Copies data.facings into a new ArrayList, or returns null when data or facings is missing.
     */
    public ArrayList<SceneResult.Facings> getFacings() {
        if (data != null && data.facings != null) {
            return new ArrayList<>(Arrays.asList(data.facings));
        }
        return null;
    }

    /*=====Check All Scenes are processed or not============*/
     public boolean isPartialData()
     {
         // True only when both counts are present and differ as case-insensitive strings: uploaded
         // "5" with processed "3" gives true, "5" with "5" gives false, and a missing count gives
         // false.
         if (data != null && !TextUtils.isEmpty( data.scenesUploaded) && !TextUtils.isEmpty(data.scenesProcessed)){
             if (!data.scenesUploaded.equalsIgnoreCase(data.scenesProcessed))
                 return true;
             else
                 return false;
         }
         else
             return false;
     }
    /**
     * Returns "0" when data is null or the uploaded count is null or empty.
     */
    public String getSceneUploaded()
    {
        if (data != null && !TextUtils.isEmpty( data.scenesUploaded)){
            return data.scenesUploaded;
        }

        return "0";
    }
    public String getSceneProcessed()
    {
        if (data != null && !TextUtils.isEmpty( data.scenesProcessed)){
            return data.scenesProcessed;
        }
        return "0";
    }

    public static class Data {
        public String sessionUid;
        public String scenesUploaded;
        public String scenesProcessed;

        public String sceneType;
        public String message;
        @SerializedName("facing")
        public SceneResult.Facings[] facings;
        public SceneImages[] sceneImages;
    }

    public class Scenes {
        public String sceneType;
        @SerializedName("facing")
        public SceneResult.Facings[] facings;
    }

    public class SceneImages {
        public String originalImageUrl;
        public String processedImageUrl;
        public long captureTime;
    }

}
