/*
 * Plain GET download of a URL with no parameters. Its reply is judged by ResourceDownloadResponse.
 */
package com.quavatix.usagemonitor.android.network;

/**
 * Plain download of the file at the URL.
 */
public class ResourceDownloadRequest extends NetworkRequest<ResourceDownloadResponse> {

    public ResourceDownloadRequest(String url) {
        // Params are null because everything the server needs is already in the URL.
        super(HttpMethod.GET, url, null);
    }

    public ResourceDownloadResponse toResourceDownloadResponse(HttpResponse response) { return new ResourceDownloadResponse(response); }

    @Override
    public ResourceDownloadResponse run(HttpResponse result) {
        return toResourceDownloadResponse(result);
    }
}
