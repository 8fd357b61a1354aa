/*
 * Sends the device's virtual clock, not the system clock, as a POST form, and reads the reply as a
 * TimeSyncResponse.
 */
package com.quavatix.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.utils.VirtualDate;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the device's virtual time to the server, which answers with its own time.
 */
public class TimeReportRequest extends NetworkRequest<TimeSyncResponse> {

    public TimeReportRequest(String url, VirtualDate currentTime) {
        super(HttpMethod.POST, url, buildParams(currentTime));
    }

    private static Map<String, String> buildParams(VirtualDate currentTime) {
        Map<String, String> params = new HashMap<>();
        // clientTime is the getTime() value of the virtual time, in decimal. The reply's
        // serverTime is read as epoch milliseconds.
        params.put("clientTime", Long.toString(currentTime.getVirtualTime().getTime()));
        return params;
    }

    public TimeSyncResponse toTimeSyncResponse(HttpResponse response) { return new TimeSyncResponse(response); }

    @Override
    public TimeSyncResponse run(HttpResponse result) {
        return toTimeSyncResponse(result);
    }
}
