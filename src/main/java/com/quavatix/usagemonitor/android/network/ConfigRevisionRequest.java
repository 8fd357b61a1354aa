/*
 * Builds a POST form holding the client key and the current revision, and wraps the reply in a
 * MapResponse.
 */
package com.quavatix.usagemonitor.android.network;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for the settings of one client. The server answers with a flat JSON object of the settings
 * that differ from the given revision (only "revision" when there are none).
 */
public class ConfigRevisionRequest extends NetworkRequest<MapResponse> {

    public ConfigRevisionRequest(String url, String clientKey, int revision) {
        super(HttpMethod.POST, url, buildParams(clientKey, revision));
    }

    private static Map<String, String> buildParams(String clientKey, int revision) {
        Map<String, String> params = new HashMap<>();
        params.put("clientKey", clientKey);
        // Sent as decimal text, e.g. revision 12 becomes "12". The server compares it with its own
        // revision to choose which settings to send back.
        params.put("revision", Integer.toString(revision));
        return params;
    }

    public MapResponse toMapResponse(HttpResponse response) { return new MapResponse(response); }

    @Override
    public MapResponse run(HttpResponse result) {
        return toMapResponse(result);
    }
}
