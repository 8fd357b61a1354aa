/*
 * Fetches one definition by id with a GET and turns the reply into a DefinitionResponse that holds
 * its JSON text.
 */
package com.quavatix.usagemonitor.android.network;

import java.util.HashMap;
import java.util.Map;

public class DefinitionRequest extends NetworkRequest<DefinitionResponse> {

    public DefinitionRequest(String url, String definitionId) {
        // The id travels as the query parameter "id".
        super(HttpMethod.GET, url, buildParams(definitionId));
    }

    private static Map<String, String> buildParams(String definitionId) {
        Map<String, String> params = new HashMap<>();
        params.put("id", definitionId);
        return params;
    }

    /**
     * run delegates here. This builds the response from any HttpResponse without running the
     * request.
     */
    public DefinitionResponse toDefinitionResponse(HttpResponse response) { return new DefinitionResponse(response); }

    @Override
    public DefinitionResponse run(HttpResponse result) {
        return toDefinitionResponse(result);
    }
}
