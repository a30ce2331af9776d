/*
 * Holds a paged outlet result whose location array is turned into a fresh mutable list on request.
 */
package com.melretia.feedbackscene.model;

import com.melretia.model.LocationModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OutletResponse {

    public boolean success;

    public int totalRecord;

    public int pageCount;

    public boolean isRecordAvailable;

    public LocationModel[] locations;

    public List<LocationModel> getOutletsList()
    {
        if (this.locations != null && this.locations.length > 0) {
            return new ArrayList<LocationModel>(Arrays.asList(this.locations));
        }

        // A null or empty array gives null, not an empty list.
        return null;
    }
}
