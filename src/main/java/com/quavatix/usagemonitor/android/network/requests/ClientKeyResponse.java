/*
 * Records whether a client key request succeeded, which here means only that the status code was
 * 200.
 */
package com.quavatix.usagemonitor.android.network.requests;

import com.quavatix.usagemonitor.android.network.HttpResponse;

public class ClientKeyResponse {

    private boolean success = false;

    public boolean getSuccess() { return success; }

    ClientKeyResponse(HttpResponse response) {
        success = (response.getStatusCode() == 200);
    }
}
