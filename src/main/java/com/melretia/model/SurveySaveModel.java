/*
 * Reports whether a survey was saved; success stays false unless the answer sets it, and message
 * carries the server's text.
 */
package com.melretia.model;

/**
 * The answer of survey/save.
 */
public class SurveySaveModel {

    private boolean success;
    private String message;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
