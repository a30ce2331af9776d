/*
 * Shows the location name from the intent and fills a spinner with the issue types of the
 * SurveyQuestionFeedbackModel passed in. On save it returns the chosen type and the trimmed
 * description as an OpportunityDetailModel with RESULT_OK and closes. Leaving any other way keeps
 * the default RESULT_CANCELED.
 */
package com.melretia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melretia.abstractclass.BaseActivity;
import com.melretia.model.OpportunityDetailModel;
import com.melretia.model.SurveyQuestionFeedbackModel;
import com.melretia.utility.TextViewUtils;
import com.melretia.validator.BlankValidator;

import java.util.ArrayList;

/**
 * Reports an issue at an outlet: one of the survey's issue kinds and a description, returned as
 * "key_opportunitydetail_model".
 */
public class IssueActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue);
        TextViewUtils.setText((TextView) findViewById(R.id.txt_issue_location), getIntent().getStringExtra("key_locationname"));
        SurveyQuestionFeedbackModel model = (SurveyQuestionFeedbackModel) getIntent().getSerializableExtra("key_surveyquestion_feedback_model");
        final Spinner spinner_issue_type = findViewById(R.id.spinner_issue_type);
        // A missing model or type list gives an empty spinner. Its selected item is then null, so
        // save can never succeed.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                model == null || model.getOpportunityTypeModel() == null ? new ArrayList<String>() : model.getOpportunityTypeModel());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_issue_type.setAdapter(adapter);
        final EditText edt_issue_description = findViewById(R.id.edt_issue_description);
        final BlankValidator blankValidator = new BlankValidator(this);
        findViewById(R.id.btn_issue_save).setOnClickListener(v -> {
            // Both a selected type and a description that passes BlankValidator are required.
            // Trimming applies only to the text that is returned.
            if (spinner_issue_type.getSelectedItem() != null && blankValidator.IsValid(edt_issue_description, true)) {
                setResult(RESULT_OK, new Intent().putExtra("key_opportunitydetail_model",
                        new OpportunityDetailModel((String) spinner_issue_type.getSelectedItem(), edt_issue_description.getText().toString().trim())));
                finish();
            }
        });
    }
}
