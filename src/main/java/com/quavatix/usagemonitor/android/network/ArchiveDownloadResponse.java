package com.quavatix.usagemonitor.android.network;

public class ArchiveDownloadResponse {

    private final byte[] fileBytes;

    /**
     * A 200 with a non-empty body.
     */
    public boolean successful() { return fileBytes != null; }

    public byte[] fileBytes() { return fileBytes; }

    ArchiveDownloadResponse(HttpResponse response) {
        byte[] body = response.getBody();
        fileBytes = (response.getStatusCode() == 200 && body != null && body.length > 0) ? body : null;
    }
}
