/*
 * Groups survey questions under one category name; it has no setters and is Serializable so it can
 * be passed between screens.
 */
package com.melretia.model;

import java.io.Serializable;
import java.util.List;

/**
 * One category of a survey and its questions.
 */
public class SurveyQuestionCategoryModel implements Serializable {

    private String questionCategory;
    private List<SurveyQuestionModel> surveyQuestion;

    public String getQuestionCategory() { return questionCategory; }
    public List<SurveyQuestionModel> getSurveyQuestion() { return surveyQuestion; }
}
