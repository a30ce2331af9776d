/*
 * The answer of two profile calls: success is false unless the answer sets it, and message carries
 * the server's text.
 */
package com.melretia.model;

/**
 * The answer of user/update and user/removeProfilePicture.
 */
public class UserUpdateModel {

    private boolean success;
    private String message;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
