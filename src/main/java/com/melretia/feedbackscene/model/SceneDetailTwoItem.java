/*
 * Plain holder for a detail row with a name, an integer value, a number and a brand.
 */
package com.melretia.feedbackscene.model;

public class SceneDetailTwoItem {
    public String name;
    public int data;
    public String number;
    public String brand;
}
