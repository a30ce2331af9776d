/*
 * Holds the user's session token, identity, outlet and score. Gson fills the private fields by
 * name, so each field name must match its JSON key; the setters play no part in parsing.
 */
package com.melretia.model;

/**
 * The signed-in user as user/login and user/home return it (Gson).
 */
public class UserLoginModel {

    private boolean success;
    private String message;
    private String authToken;
    private String firstName;
    private String lastName;
    private String primaryEmail;
    private String outletCode;
    private String outletId;
    /**
     * The Boolean and Integer fields are boxed, so a key the answer leaves out reads back as null,
     * and unboxing one without a check throws NullPointerException.
     */
    private Boolean isEmployee;
    private Boolean isRetailer;
    private String profileImageURL;
    private Integer totalPoints;
    private String achievementLevel;
    private String achievementLevelURL;
    private Integer pointsToNextAchievementLevel;
    private Integer userRank;

    /**
     * success is a primitive, so a missing key reads as false.
     */
    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getAuthToken() { return authToken; }
    public String getFirstName() { return firstName; }
    /**
     * Only the names and the profile image URL can change after parsing; every other field keeps
     * the server's value.
     */
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getPrimaryEmail() { return primaryEmail; }
    public String getOutletCode() { return outletCode; }
    public String getOutletId() { return outletId; }
    public Boolean getIsEmployee() { return isEmployee; }
    public Boolean getIsRetailer() { return isRetailer; }
    public String getProfileImageURL() { return profileImageURL; }
    public void setProfileImageURL(String profileImageURL) { this.profileImageURL = profileImageURL; }
    public Integer getTotalPoints() { return totalPoints; }
    public String getAchievementLevel() { return achievementLevel; }
    public String getAchievementLevelURL() { return achievementLevelURL; }
    public Integer getPointsToNextAchievementLevel() { return pointsToNextAchievementLevel; }
    public Integer getUserRank() { return userRank; }
}
