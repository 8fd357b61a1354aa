/*
 * GET request for one file, answered as an ArchiveDownloadResponse, so success means a 200 with a
 * non-empty body.
 */
package com.quavatix.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.utils.RMLog;

/**
 * Downloads one file whose URL already names it; the id only names the download in the log.
 */
public class ArchiveDownloadRequest extends NetworkRequest<ArchiveDownloadResponse> {

    private final String fileId;

    public ArchiveDownloadRequest(String url, String fileId) {
        super(HttpMethod.GET, url, null);
        this.fileId = fileId;
    }

    public ArchiveDownloadResponse toArchiveDownloadResponse(HttpResponse response) { return new ArchiveDownloadResponse(response); }

    @Override
    public ArchiveDownloadResponse run(HttpResponse result) {
        // The status is logged before wrapping, so failed downloads can be told apart in the log
        // by fileId.
        RMLog.logV("ArchiveDownloadRequest " + fileId + " status " + result.getStatusCode());
        return toArchiveDownloadResponse(result);
    }
}
