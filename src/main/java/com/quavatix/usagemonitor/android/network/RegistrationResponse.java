/*
 * Decodes a registration reply into a RegistrationResult plus the client key, title and identifier
 * list. Each field starts with a default (INVALID_RESPONSE, a null key, an empty title, an empty
 * array), and the default stays whenever the reply cannot supply that field.
 */
package com.quavatix.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.utils.RMLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's answer to a registration: {"result": name, ...}. SUCCESSFUL carries "clientKey";
 * SELECT_CLIENT carries "clientIdentifiers" to choose from and the "title" of that choice. No
 * answer gives NETWORK_ERROR, and any other status or an unreadable answer INVALID_RESPONSE.
 */
public class RegistrationResponse {

    public enum RegistrationResult {
        SUCCESSFUL,
        SELECT_CLIENT,
        INVALID_CREDENTIALS,
        INVALID_REQUEST,
        NETWORK_ERROR,
        INVALID_RESPONSE
    }

    /**
     * Stays the result for any status other than -1 or 200, and for a 200 whose body parses to
     * null.
     */
    private RegistrationResult result = RegistrationResult.INVALID_RESPONSE;
    private String clientKey;
    private String title = "";
    /**
     * Empty rather than null, so callers can iterate over it without a null check when no
     * identifiers were sent.
     */
    private String[] clientIdentifiers = new String[0];

    public RegistrationResult result() { return result; }

    /**
     * The new client's key, or null.
     */
    public String clientKey() { return clientKey; }

    public String title() { return title; }

    public String[] clientIdentifiers() { return clientIdentifiers; }

    RegistrationResponse(HttpResponse response) {
        if (response.getStatusCode() == -1) {
            result = RegistrationResult.NETWORK_ERROR;
        } else if (response.getStatusCode() == 200) {
            try {
                JSONObject jsonResult = response.parseJson();
                if (jsonResult != null) {
                    result = RegistrationResult.valueOf(jsonResult.getString("result"));
                    // optString with a null fallback leaves clientKey null when the key is absent,
                    // as in a SELECT_CLIENT reply.
                    clientKey = jsonResult.optString("clientKey", null);
                    title = jsonResult.optString("title", "");
                    JSONArray identifiers = jsonResult.optJSONArray("clientIdentifiers");
                    if (identifiers != null) {
                        clientIdentifiers = new String[identifiers.length()];
                        for (int i = 0; i < identifiers.length(); i++) {
                            clientIdentifiers[i] = identifiers.getString(i);
                        }
                    }
                }
            } catch (Exception ex) {
                // An unknown result name lands here too.
                RMLog.logE("RegistrationResponse " + ex.getMessage());
                // Fields read before the failure, such as clientKey or title, keep their values;
                // only the result is reset.
                result = RegistrationResult.INVALID_RESPONSE;
            }
        }
    }
}
