/*
 * Holds one scene for display: its status, title, ids, category, processed flag and the list of
 * stored image records.
 */
package com.melretia.feedbackscene.model;

import com.melretia.database.model.SceneImageDataModel;

import java.util.List;

public class SceneItem {
    public String sceneStatus;
    public String sceneTitle;
    public String sceneId;
    public String sceneTypeCategory;
    public List<SceneImageDataModel> sceneImageItems;
    public boolean processed;
    public String sceneUid;
}
