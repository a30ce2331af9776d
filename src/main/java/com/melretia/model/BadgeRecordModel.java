package com.melretia.model;

/**
 * A badge level (Bronze ... Diamond) and the points it takes.
 */
public class BadgeRecordModel {

    private String badges;
    private int pointsToAchieve;

    public String getBadges() { return badges; }
    public int getPointsToAchieve() { return pointsToAchieve; }
}
