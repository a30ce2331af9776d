package com.melretia.modelretailer.leaderboard;

/**
 * One retailer of the leaderboard: rank label, name and points.
 */
public class LeaderData {

    private String leaderId;
    private String name;
    private int points;

    public String getLeaderId() { return leaderId; }
    public void setLeaderId(String leaderId) { this.leaderId = leaderId; }
    public String getName() { return name; }
    public int getPoints() { return points; }
}
