/*
 * Common reply header: a status flag, a message and a code string.
 */
package com.melretia.feedbackscene.model;

public class SessionResponse {
    public boolean status;
    public String message;
    public String code;
}
