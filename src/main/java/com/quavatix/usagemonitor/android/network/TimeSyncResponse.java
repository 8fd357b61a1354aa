/*
 * Reads a time sync reply. A 200 whose JSON object holds "serverTime" gives the server's clock and
 * success. Anything else leaves success false.
 */
package com.quavatix.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.utils.RMLog;

import org.json.JSONObject;

public class TimeSyncResponse {

    private boolean success = false;
    private long serverTime;

    public boolean successful() { return success; }

    /**
     * The server's clock in epoch milliseconds; valid only when successful.
     */
    public long serverTimeMillis() { return serverTime; }

    TimeSyncResponse(HttpResponse response) {
        if (response.getStatusCode() == 200) {
            try {
                JSONObject jsonResult = response.parseJson();
                if (jsonResult != null && jsonResult.has("serverTime")) {
                    serverTime = jsonResult.getLong("serverTime");
                    // Set only after getLong succeeds, so a serverTime that is not a number leaves
                    // the response unsuccessful and serverTime at 0.
                    success = true;
                }
            } catch (Exception ex) {
                RMLog.logE("TimeSyncResponse " + ex.getMessage());
            }
        }
    }
}
