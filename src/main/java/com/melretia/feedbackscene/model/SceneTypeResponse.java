/*
 * Session reply whose JSON array under the key sceneType fills sceneTypes.
 */
package com.melretia.feedbackscene.model;

import com.google.gson.annotations.SerializedName;

public class SceneTypeResponse extends SessionResponse  {
    @SerializedName("sceneType")
    public SceneType[] sceneTypes;
}
