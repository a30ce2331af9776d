/*
 * Writes the parts of a saved visit into a request JSON object that the caller supplies: survey
 * answers under surveyDetail and reported issues under opportunityDetail. Survey photos also
 * become file entries appended to the caller's attachments array. The caller builds the request
 * and owns both objects; neither method sends anything itself.
 */
package com.melretia.webservice;

import android.content.Context;

import com.melretia.model.LocationImageModel;
import com.melretia.model.OpportunityDetailModel;
import com.melretia.model.SurveyQuestionCategoryModel;
import com.melretia.model.SurveyQuestionFeedbackModel;
import com.melretia.model.SurveyQuestionModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The consumer API's survey save endpoint, and the parts of a saved visit it sends: the survey
 * answers ("surveyDetail") and reported issues ("opportunityDetail"); a survey photo goes into the
 * attachments as {ImageFile_Key, ImageFile_Name, ImageFile_Path}.
 */
public class SurveySave extends WebConfig {

    public static void setSurveyDetailJsonandFile(Context context, JSONObject jsonObject, JSONArray attachments,
                                                  SurveyQuestionFeedbackModel surveyQuestionFeedbackModel) throws JSONException {
        // With no feedback or no category list, nothing is written, so the request lacks
        // surveyDetail altogether. An empty category list, by contrast, still gives an empty
        // array.
        if (surveyQuestionFeedbackModel == null || surveyQuestionFeedbackModel.getSurveyQuestionCategoryModel() == null) {
            return;
        }
        JSONArray details = new JSONArray();
        for (SurveyQuestionCategoryModel category : surveyQuestionFeedbackModel.getSurveyQuestionCategoryModel()) {
            // A category with no question list is skipped and adds no entries.
            if (category.getSurveyQuestion() == null) {
                continue;
            }
            for (SurveyQuestionModel question : category.getSurveyQuestion()) {
                JSONObject detail = new JSONObject();
                detail.put("surveyQuestionId", question.getSurveyQuestionId());
                // An unanswered question is still sent, with an empty response, so the server gets
                // one entry per question.
                detail.put("response", question.getResponse() == null ? "" : question.getResponse());
                LocationImageModel image = question.getLocationImageModel();
                if (image != null) {
                    // The key ties an answer to its file entry. Question 17 gets imageKey
                    // surveyImage_17, and the attachment with the same ImageFile_Key carries the
                    // file's name and path. Keys are unique only as far as question ids are.
                    String key = "surveyImage_" + question.getSurveyQuestionId();
                    detail.put("imageKey", key);
                    attachments.put(new JSONObject().put("ImageFile_Key", key).put("ImageFile_Name", image.getStoredFilename())
                            .put("ImageFile_Path", image.getLocationImageUrl()));
                }
                details.put(detail);
            }
        }
        // JSONObject.put replaces any surveyDetail already present, so a second call keeps only
        // the last list.
        jsonObject.put("surveyDetail", details);
    }

    public static void setOpportunityDetailJsonandFile(Context context, JSONObject jsonObject, JSONArray attachments,
                                                       List<OpportunityDetailModel> opportunityDetailModels) throws JSONException {
        // Without issues the key is left out entirely, rather than sent as an empty array.
        if (opportunityDetailModels == null || opportunityDetailModels.isEmpty()) {
            return;
        }
        JSONArray details = new JSONArray();
        for (OpportunityDetailModel opportunity : opportunityDetailModels) {
            // Issues carry no attachments. JSONObject.put removes a key whose value is null, so an
            // issue with no description is sent without that field.
            details.put(new JSONObject().put("opportunityType", opportunity.getOpportunityType()).put("description", opportunity.getDescription()));
        }
        jsonObject.put("opportunityDetail", details);
    }
}
