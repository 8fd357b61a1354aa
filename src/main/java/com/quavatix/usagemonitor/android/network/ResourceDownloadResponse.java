/*
 * Keeps the body only for a 200 with at least one byte. For example, a 200 with an empty body, or
 * a 404, leaves fileBytes null and the response unsuccessful.
 */
package com.quavatix.usagemonitor.android.network;

public class ResourceDownloadResponse {

    private final byte[] fileBytes;

    /**
     * A 200 with a non-empty body.
     */
    public boolean successful() { return fileBytes != null; }

    public byte[] fileBytes() { return fileBytes; }

    ResourceDownloadResponse(HttpResponse response) {
        byte[] body = response.getBody();
        fileBytes = (response.getStatusCode() == 200 && body != null && body.length > 0) ? body : null;
    }
}
