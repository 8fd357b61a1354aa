/*
 * Reads a compliance reply: the status code sets the initial compliant value, then JSON fields
 * fill in the day counts and the last update time. Fields absent from the body keep their defaults
 * of -1, -1 and an empty string.
 */
package com.quavatix.usagemonitor.android.network.requests;

import com.quavatix.usagemonitor.android.network.HttpResponse;
import com.quavatix.usagemonitor.android.utils.RMLog;

import org.json.JSONObject;

public class ComplianceResponse {

    private boolean compliant;
    private int validDays = -1;
    private int totalDays = -1;
    private String lastUpdated = "";
    private String error;

    public boolean getCompliant() { return compliant; }
    public int getValidDays() { return validDays; }
    public int getTotalDays() { return totalDays; }
    public String getLastUpdated() { return lastUpdated; }

    ComplianceResponse(HttpResponse response) {

        compliant = (response.getStatusCode() == 200);

        try {
            JSONObject jsonResult = response.parseJson();
            if (jsonResult != null) {
                // An error field overrides a 200 status and marks the result non-compliant, but
                // the remaining fields are still read.
                if (jsonResult.has("error")) {
                    error = jsonResult.getString("error");
                    compliant = false;
                }
                if (jsonResult.has("last_updated")) {
                    lastUpdated = jsonResult.getString("last_updated");
                }
                if (jsonResult.has("total_days")) {
                    totalDays = jsonResult.getInt("total_days");
                }
                if (jsonResult.has("valid_days")) {
                    validDays = jsonResult.getInt("valid_days");
                }
            } else {
                compliant = false;
            }
        } catch (Exception ex) {
            RMLog.logE("ComplianceResponse " + ex.getMessage());
            compliant = false;
        }
    }
}
