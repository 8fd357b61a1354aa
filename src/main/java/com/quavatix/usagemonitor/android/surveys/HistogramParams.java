/*
 * Reads optional histogram settings from a question's JSON object. Each absent key leaves its
 * field at the Java default, so the id stays null and update and sort stay false.
 */
package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONException;
import org.json.JSONObject;

class HistogramParams {
    private String histogramId;
    private boolean update;
    private boolean sort;   // sort answers before use

    HistogramParams( JSONObject parent ) throws JSONException {
        if (parent.has("id"))
            histogramId = parent.getString("id");
        if (parent.has("update"))
            update = parent.getBoolean("update");
        if (parent.has("sort"))
            sort = parent.getBoolean("sort");
    }

    String getHistogramId() { return histogramId; }
    boolean isUpdate() { return update; }
    boolean isSort() { return sort; }
}
