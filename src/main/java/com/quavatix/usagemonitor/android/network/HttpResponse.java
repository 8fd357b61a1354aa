/*
 * Wraps the body bytes and status code of one HTTP exchange, and exposes the body as raw bytes, as
 * text in the platform default charset, or as a JSON object.
 */
package com.quavatix.usagemonitor.android.network;

import com.quavatix.usagemonitor.android.utils.RMLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpResponse {

    private final byte[] body;
    private final int statusCode;

    public HttpResponse(byte[] body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    public final int getStatusCode() { return statusCode; }

    final byte[] getBody() { return body; }
    public final String getBodyText() {
        return body == null ? null : new String(body);
    }

    public final JSONObject parseJson() throws JSONException {
        JSONObject jsonObj = null;
        if (body != null)
        {
            JSONTokener jsonParser = new JSONTokener(getBodyText());
            Object tokenObj = jsonParser.nextValue();
            // A body such as [1,2] or "ok" parses but is not an object, so it is logged and null
            // is returned; malformed JSON throws JSONException to the caller instead.
            if (tokenObj == null || !(tokenObj instanceof JSONObject)) {
                RMLog.logE("Invalid response received: " + tokenObj);
            } else {
                jsonObj = (JSONObject) tokenObj;
            }
        }
        return jsonObj;
    }

}
