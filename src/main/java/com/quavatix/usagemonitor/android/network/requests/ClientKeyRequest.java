/*
 * Builds a POST to the given host that carries the client key as a clientKey query parameter and
 * has no body, and reports the outcome as a ClientKeyResponse.
 */
package com.quavatix.usagemonitor.android.network.requests;

import android.net.Uri;

import com.quavatix.usagemonitor.android.network.HttpResponse;
import com.quavatix.usagemonitor.android.network.NetworkRequest;

public class ClientKeyRequest extends NetworkRequest<ClientKeyResponse> {

    public ClientKeyRequest(String host, String clientKey) {
        super(HttpMethod.POST, buildUrl(host, clientKey), null);
    }

    private static String buildUrl(String host, String clientKey) {
        // The key is URL-encoded and added after any query already present in host.
        Uri.Builder uriBuilder = Uri.parse(host).buildUpon();
        uriBuilder.appendQueryParameter("clientKey", clientKey);
        return uriBuilder.toString();
    }

    public ClientKeyResponse toClientKeyResponse(HttpResponse response) { return new ClientKeyResponse(response); }

    @Override
    public ClientKeyResponse run(HttpResponse result) {
        return toClientKeyResponse(result);
    }


}
