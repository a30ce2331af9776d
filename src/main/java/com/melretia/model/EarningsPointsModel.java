package com.melretia.model;

/**
 * Points earned once: what for, how many and when.
 */
public class EarningsPointsModel {

    private String description;
    private int points;
    private String date;

    public String getDescription() { return description; }
    public int getPoints() { return points; }
    public String getDate() { return date; }
}
