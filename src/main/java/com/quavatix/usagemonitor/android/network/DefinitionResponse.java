/*
 * Reads a definition reply. A 200 whose JSON object has "definition" keeps that text and marks
 * success. Any other status, a missing key or a parse error leaves success false and the
 * definition null.
 */
package com.quavatix.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.utils.RMLog;

import org.json.JSONObject;

public class DefinitionResponse {

    private boolean success = false;
    private String definition;

    public boolean successful() { return success; }

    /**
     * The definition's JSON text, or null unless successful.
     */
    public String definition() { return definition; }

    DefinitionResponse(HttpResponse response) {
        // Success needs a 200 whose object carries the definition text.
        if (response.getStatusCode() == 200) {
            try {
                JSONObject jsonResult = response.parseJson();
                if (jsonResult != null && jsonResult.has("definition")) {
                    definition = jsonResult.getString("definition");
                    // Set only after the text is read, so an exception from getString leaves the
                    // response unsuccessful.
                    success = true;
                }
            } catch (Exception ex) {
                RMLog.logE("DefinitionResponse " + ex.getMessage());
            }
        }
    }
}
