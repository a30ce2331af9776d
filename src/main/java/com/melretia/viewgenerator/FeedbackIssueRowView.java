/*
 * Builds or refills one list row for a reported issue, showing its type and description. A tap on
 * the row is passed to the listener given at construction, together with the model that row
 * currently shows.
 */
package com.melretia.viewgenerator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melretia.activity.R;
import com.melretia.model.OpportunityDetailModel;
import com.melretia.utility.TextViewUtils;

/**
 * One reported issue of a visit; a tap is handed to the listener.
 */
public class FeedbackIssueRowView {

    public interface IssueRowListener {
        void onIssueRowClick(OpportunityDetailModel opportunityDetailModel);
    }

    /**
     * Shared by every row this generator builds; a tap calls it with the tapped row's model.
     */
    private final IssueRowListener listener;

    public FeedbackIssueRowView(Context context, IssueRowListener listener) {
        this.listener = listener;
    }

    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent, final OpportunityDetailModel model) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.row_feedback_issue, parent, false);
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_issue_type), model.getOpportunityType());
        TextViewUtils.setText((TextView) view.findViewById(R.id.txt_issue_description), model.getDescription());
        // The listener is set again on every call, so a recycled row replaces its old lambda. A
        // tap then reports the model the row shows now, not the one it was first built for.
        view.setOnClickListener(v -> listener.onIssueRowClick(model));
        return view;
    }
}
