/*
 * Plain holder for one detail row: a name, a text value and an image URL.
 */
package com.melretia.feedbackscene.model;

public class SceneDetailOneItem {
    public String name;
    public String data;
    public String imageUrl;
}
