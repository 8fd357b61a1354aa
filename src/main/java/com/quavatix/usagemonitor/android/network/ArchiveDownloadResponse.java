/*
 * Archive download result whose success and bytes follow the same rule as
 * ResourceDownloadResponse.
 */
package com.quavatix.usagemonitor.android.network;

/**
 * The same answer as a plain resource download: the bytes of a 200 with a non-empty body.
 */
public class ArchiveDownloadResponse extends ResourceDownloadResponse {

    ArchiveDownloadResponse(HttpResponse response) {
        super(response);
    }
}
