/*
 * Wraps the leaderboard: success, a message, and the retailers in the order the server sends them;
 * data is null when the answer has no list.
 */
package com.melretia.modelretailer.leaderboard;

import java.util.List;

/**
 * The answer of info/getLeaderBoard: the leading retailers, best first.
 */
public class LeaderBoardModel {

    private boolean success;
    private String message;
    private List<LeaderData> data;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<LeaderData> getData() { return data; }
}
