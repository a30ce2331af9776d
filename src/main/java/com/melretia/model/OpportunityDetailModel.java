package com.melretia.model;

import java.io.Serializable;

/**
 * An issue reported at an outlet: its kind and what was said of it.
 */
public class OpportunityDetailModel implements Serializable {

    private final String opportunityType;
    private final String description;

    public OpportunityDetailModel(String opportunityType, String description) {
        this.opportunityType = opportunityType;
        this.description = description;
    }

    public String getOpportunityType() { return opportunityType; }
    public String getDescription() { return description; }
}
