/*
 * Holds one question's read-only definition plus the user's answer; only the answer has setters,
 * so it is filled in as the survey is taken.
 */
package com.melretia.model;

import java.io.Serializable;
import java.util.List;

/**
 * One survey question ("Yes,No", four options, or free text) and the answer given to it, with an
 * optional photo.
 */
public class SurveyQuestionModel implements Serializable {

    private int surveyQuestionId;
    /**
     * Boxed, so it stays null when the question carries no survey type, whereas surveyQuestionId
     * falls back to 0.
     */
    private Integer surveyTypeId;
    private String surveyQuestion;
    private String options;
    private boolean photo;
    private boolean customText;
    private List<String> productImages;
    /**
     * Both answer fields start null and change only through their setters.
     */
    private String response;
    private LocationImageModel locationImageModel;

    public int getSurveyQuestionId() { return surveyQuestionId; }
    public Integer getSurveyTypeId() { return surveyTypeId; }
    public String getSurveyQuestion() { return surveyQuestion; }
    public String getOptions() { return options; }
    public boolean getPhoto() { return photo; }
    public boolean getCustomText() { return customText; }
    public List<String> getProductImages() { return productImages; }
    public String getResponse() { return response; }
    public void setResponse(String response) { this.response = response; }
    public LocationImageModel getLocationImageModel() { return locationImageModel; }
    public void setLocationImageModel(LocationImageModel locationImageModel) { this.locationImageModel = locationImageModel; }
}
