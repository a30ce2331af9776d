package com.melretia.model;

import java.io.Serializable;
import java.util.List;

/**
 * The answer of survey/question: an outlet's survey, by category, and the kinds of issue that can
 * be reported with it.
 */
public class SurveyQuestionFeedbackModel implements Serializable {

    private boolean success;
    private String message;
    private Integer surveyTypeId;
    private List<SurveyQuestionCategoryModel> surveyQuestionCategoryModel;
    private List<String> opportunityTypeModel;

    public boolean getSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Integer getSurveyTypeId() { return surveyTypeId; }
    public List<SurveyQuestionCategoryModel> getSurveyQuestionCategoryModel() { return surveyQuestionCategoryModel; }
    public List<String> getOpportunityTypeModel() { return opportunityTypeModel; }
}
