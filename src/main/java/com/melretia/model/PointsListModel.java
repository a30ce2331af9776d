package com.melretia.model;

import java.util.List;

/**
 * The answer of points/list: the points the user earned, one record each.
 */
public class PointsListModel {

    private boolean success;
    private String message;
    private List<EarningsPointsModel> records;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<EarningsPointsModel> getRecords() { return records; }
}
