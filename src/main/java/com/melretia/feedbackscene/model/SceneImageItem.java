/*
 * Empty placeholder type for a scene image; it declares no fields.
 */
package com.melretia.feedbackscene.model;

public class SceneImageItem {
}
