/*
 * Describes one scene type; Gson fills each field from the capitalised JSON key named in its
 * annotation, such as SceneTypeName into name.
 */
package com.melretia.feedbackscene.model;

import com.google.gson.annotations.SerializedName;

public class SceneType {
    @SerializedName("SceneTypeName")
    public String name;
    @SerializedName("SceneId")
    public String sceneTypeId;
    @SerializedName("SceneTypeCategory")
    public String sceneTypeCategory;
    @SerializedName("CaptureCount")
    public int captureCount;
}
