/*
 * Issues a GET with no parameters to host and path joined as plain strings, and wraps the reply as
 * a ComplianceResponse.
 */
package com.quavatix.usagemonitor.android.network.requests;

import com.quavatix.usagemonitor.android.network.HttpResponse;
import com.quavatix.usagemonitor.android.network.NetworkRequest;

public class ComplianceRequest extends NetworkRequest<ComplianceResponse> {

    public ComplianceRequest(String host, String path) {
        // No separator is inserted, so host "h" and path "/c" give "h/c".
        super(HttpMethod.GET, host + path, null);
    }

    public ComplianceResponse toComplianceResponse(HttpResponse response) { return new ComplianceResponse(response); }

    @Override
    public ComplianceResponse run(HttpResponse response) {
        return toComplianceResponse(response);
    }
}
